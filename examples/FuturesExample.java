import com.vallatro.bean.StockOptionBean;

import java.util.List;

import ntp.bean.QTCPDMessageBean;
import ntp.futures.cache.FuturesMappingSymbolsCache;
import ntp.futures.cache.FuturesQTMessageQueue;
import ntp.futures.snap.FuturesSymbolMappingInitializer;

/**
 * The host's part of the futures mapping: maps the UI symbols to contracts (feed server running on
 * stubs/data/futures.txt), then prints the mappings, a UI symbol's streamed quote and two chain look-ups.
 */
public class FuturesExample {

	public static void main(String[] args) throws Exception {
		// Runs first: the cache and quote map read below hold only what this mapping has filled
		// in.
		new FuturesSymbolMappingInitializer().mapSymbols();
		Thread.sleep(1000); // streamed images and updates arrive on the feed channel's thread

		FuturesMappingSymbolsCache cache = FuturesMappingSymbolsCache.getInstance();
		System.out.println("UI symbol -> contracts: " + cache.getUiFutureSymbolMap());
		// A UI symbol's quote is its mapped contract's message republished under that name. It
		// stays null until one has arrived, hence the check.
		QTCPDMessageBean quote = FuturesQTMessageQueue.getInstance().getSubsData().get(".NIKKEI");
		if (quote != null) {
			System.out.println(quote.getTicker() + " last " + quote.getLastPrice() + " bid " + quote.getBid() + " ask " + quote.getAsk());
		}
		List<StockOptionBean> chain = cache.getFutureChainByBaseSymbol("SP");
		System.out.print("SP chain:");
		for (StockOptionBean bean : chain) {
			System.out.print(" " + bean.getTicker());
		}
		System.out.print("\n'S&P 500' without pit contracts, page 0:");
		// Page 0 with true leaves out the pit contracts, as the printed label says.
		for (StockOptionBean bean : cache.getFutureChainByDescription("S&P 500", 0, true)) {
			System.out.print(" " + bean.getTicker());
		}
		System.out.println();
	}
}
