/*
 * Exercises futures symbol mapping against a local UltraCacheServer built from chain tables and
 * per-contract images. Settle dates are offsets from today, so the expiry rules hold whatever day
 * the test runs. @BeforeAll writes the feed, the spot file and the open interest csv. It also
 * takes the shared FuturesMappingSymbolsCache, which every test reads after an initializer call
 * has filled it.
 */
package ntp.futures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vallatro.bean.StockOptionBean;

import QuoddFeed.server.UltraCacheServer;
import QuoddFeed.util.FeedRecord;
import ntp.TestEnv;
import ntp.bean.QTCPDMessageBean;
import ntp.futures.cache.FuturesMappingSymbolsCache;
import ntp.futures.cache.FuturesQTMessageQueue;
import ntp.futures.snap.FutureDataComparator;
import ntp.futures.snap.FuturesSymbolMappingInitializer;

public class FuturesMappingTest {

	@TempDir
	static Path dir;

	static FuturesMappingSymbolsCache cache;

	/** A chain table and one image per "ticker:days to settlement" contract. */
	private static void chain(StringBuilder feed, String root, String desc, String... contracts) {
		// Table rows are "ticker|description, ticker", with the description escaped for the feed
		// line. Each image has protocol 80, which FUTURES_EXCHANGES lists.
		StringBuilder table = new StringBuilder("BlobTable query=/" + root + "*");
		for (String contract : contracts) {
			String[] c = contract.split(":");
			// Days may be negative: "/NKDZ26:-2" settled two days ago.
			String settle = LocalDate.now().plusDays(Integer.parseInt(c[1])).format(DateTimeFormatter.BASIC_ISO_DATE);
			table.append(" row=").append(c[0]).append('|').append(FeedRecord.escape(desc + ", " + c[0]));
			feed.append("Image tkr=" + c[0] + " protocol=80 _settleDate=" + settle + " _trdPrc=100\n");
		}
		feed.append(table).append('\n');
	}

	@BeforeAll
	static void start() throws Exception {
		StringBuilder feed = new StringBuilder();
		chain(feed, "6E", "Euro FX", "/6EH27:90", "/6EM27:180", "/6EU27:270");
		chain(feed, "SP", "S&P 500", "/SPZ26:5", "/SPZ26.P:5", "/SPH27:95", "/SPH27.P:95", "/SPM27:185");
		chain(feed, "NKD", "Nikkei", "/NKDZ26:-2", "/NKDH27:90");
		feed.append("EQTrade tkr=/NKDH27 protocol=80 _trdPrc=101.5\n");
		chain(feed, "QA", "Qa", "/QAZ26:7", "/QAH27:60", "/QAF27:30");
		chain(feed, "QB", "Qb", "/QBZ26:-1", "/QBF27:3", "/QBH27:40");
		chain(feed, "QD", "Qd", "/QDF27:30", "/QDG27:60", "/QDH27:90", "/QDJ27:120");
		// Ten years of twelve months give 120 rows for the paging test, from /QPF30 through
		// /QPZ39.
		StringBuilder paging = new StringBuilder("BlobTable query=/QP*");
		for (int year = 30; year < 40; year++) {
			for (char month : "FGHJKMNQUVXZ".toCharArray()) {
				paging.append(" row=/QP" + month + year + "|Qp%20Paging,%20" + month + year);
			}
		}
		UltraCacheServer server = new UltraCacheServer(TestEnv.write(dir.resolve("feed.txt"), feed + paging.toString()).toString(), 0, 0);
		server.start();
		TestEnv.settings("cpd.properties", "UC_IP", "127.0.0.1", "UC_PORT", "" + server.getFeedPort(), "FUTURES_EXCHANGES", "80:CME",
				"SPOT_FILE_PATH", TestEnv.write(dir.resolve("spot.txt"), ".OILSPOT=/CLF27\n").toString(),
				"FUTURES_OPEN_INTEREST_FILE", TestEnv.write(dir.resolve("oi.csv"),
						"/6EH27,500\n/6EM27,500\n/6EU27,20\n/QDF27,300\n/QDG27,300\n/QDH27,700\n").toString());
		cache = FuturesMappingSymbolsCache.getInstance();
	}

	private static List<String> tickers(List<StockOptionBean> beans) {
		List<String> tickers = new ArrayList<String>();
		for (StockOptionBean bean : beans) {
			tickers.add(bean.getTicker());
		}
		return tickers;
	}

	@Test
	public void mapsUiSymbolsStreamsTheirQuotesAndLooksUpChains() throws Exception {
		new FuturesSymbolMappingInitializer().mapSymbols();

		// Compared as a set because the order is not fixed. /6EU27 is left out, with open interest
		// of 20 against 500 for the other two.
		assertEquals(Set.of("/6EH27", "/6EM27"), new HashSet<String>(cache.getUiFutureSymbolMap().get(".EURO")));
		// /SPZ26 settles in five days and is passed over for the March pair.
		assertEquals(List.of("/SPH27", "/SPH27.P"), cache.getUiFutureSymbolMap().get(".SP500"));
		assertEquals(List.of("/NKDH27"), cache.getUiFutureSymbolMap().get(".NIKKEI"));
		// Mapped from the spot file, with no chain in the feed.
		assertEquals(List.of("/CLF27"), cache.getUiFutureSymbolMap().get(".OILSPOT"));
		assertEquals(".SP500", cache.getUIMappedSymbol("/SPH27.P"));

		QTCPDMessageBean quote = null;
		// Polls up to fifty times at 100 ms until the streamed 101.5 trade on /NKDH27 reaches the
		// .NIKKEI quote.
		for (int i = 0; i < 50 && (quote == null || quote.getLastPrice() != 101.5); i++) {
			Thread.sleep(100);
			quote = FuturesQTMessageQueue.getInstance().getSubsData().get(".NIKKEI");
		}
		assertEquals(".NIKKEI 101.5", quote.getTicker() + " " + quote.getLastPrice());

		// "s&p 5" matches "S&P 500", and the true argument leaves out the .P contracts that the
		// base symbol lookup keeps.
		assertEquals(List.of("/SPZ26", "/SPH27", "/SPM27"), tickers(cache.getFutureChainByDescription("s&p 5", 0, true)));
		assertEquals(List.of("/SPZ26", "/SPZ26.P", "/SPH27", "/SPH27.P", "/SPM27"), tickers(cache.getFutureChainByBaseSymbol("SP")));
	}

	@Test
	public void picksTheNearestContractPastTheExpiryRule() {
		FuturesSymbolMappingInitializer init = new FuturesSymbolMappingInitializer();
		// QA's seven-day contract is passed over for /QAF27 at thirty days. For QB, the expired
		// contract is dropped and /QBF27, three days out, is picked.
		init.mapEightExpirationSymbol("QA", ".QA");
		init.mapMondayExpirationSymbol("QB", ".QB");
		assertEquals(List.of("/QAF27"), cache.getUiFutureSymbolMap().get(".QA"));
		assertEquals(List.of("/QBF27"), cache.getUiFutureSymbolMap().get(".QB"));
	}

	@Test
	public void picksTheLargestOpenInterestDroppingALowerTie() {
		// Open interest of 700 for /QDH27 beats the 300 tie of /QDF27 and /QDG27, and /QDJ27 has
		// no open interest row.
		new FuturesSymbolMappingInitializer().mapInterestRateSymbol("QD", ".QD");
		assertEquals(List.of("/QDH27"), cache.getUiFutureSymbolMap().get(".QD"));
	}

	@Test
	public void ordersContractsByRootThenDate() {
		List<StockOptionBean> beans = new ArrayList<StockOptionBean>();
		for (String ticker : Arrays.asList("/ESM27", "/ESH27.P", "SPREAD", "/ESH27", "/ESZ26", "/6EH27")) {
			StockOptionBean bean = new StockOptionBean();
			bean.setTicker(ticker);
			beans.add(bean);
		}
		beans.sort(new FutureDataComparator());
		// Roots sort first, then year and month code (Z26 before H27 before M27). A .P contract
		// follows its base, and SPREAD, without a slash, comes last.
		assertEquals(List.of("/6EH27", "/ESZ26", "/ESH27", "/ESH27.P", "/ESM27", "SPREAD"), tickers(beans));
	}

	@Test
	public void pagesTheDescriptionSearchAHundredAtATime() {
		// The QP chain is requested before the description search pages through it.
		cache.getFuturesChain("QP");
		List<String> all = new ArrayList<String>();
		for (int page = 0; page < 2; page++) {
			all.addAll(tickers(cache.getFutureChainByDescription("qp paging", page, false)));
		}
		// Pages 0 and 1 together yield all 120 rows with no repeats.
		assertEquals(120, all.size());
		assertEquals(120, new HashSet<String>(all).size());
		assertEquals("/QPF30 /QPZ39", all.get(0) + " " + all.get(119));
	}
}
