package ntp.futures.streamer;

import QuoddFeed.msg.EQQuote;
import QuoddFeed.msg.EQTrade;
import QuoddFeed.msg.Image;
import QuoddFeed.msg.Status;
import QuoddFeed.util.UltraChan;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ntp.bean.QTCPDMessageBean;
import ntp.futures.cache.FuturesMappingSymbolsCache;
import ntp.futures.cache.FuturesQTMessageQueue;
import ntp.logger.NTPLogger;
import ntp.util.NTPConstants;

/**
 * Streams the futures contracts the mapping asks for. Each symbol is subscribed once on the
 * futures channel; its image and updates keep its latest QTCPDMessageBean in FuturesQTMessageQueue,
 * each change is queued, and a contract mapped to a UI symbol is republished under it too.
 */
public class FuturesStreamingController {

	/**
	 * Created when the class loads, and construction opens the FutStr channel.
	 */
	private static volatile FuturesStreamingController instance = new FuturesStreamingController();

	/**
	 * A concurrent set whose add result decides who subscribes a symbol.
	 */
	private Set<String> requestedSymbols = ConcurrentHashMap.newKeySet();
	private FuturesStreamingChannel channel = new FuturesStreamingChannel("FutStr");

	public static FuturesStreamingController getInstance() {
		return instance;
	}

	public void addRequestedSymbols(Set<String> symbols) {
		for (String symbol : symbols) {
			addRequestedSymbol(symbol);
		}
	}

	/**
	 * A symbol already requested is not subscribed again.
	 */
	public void addRequestedSymbol(String symbol) {
		// add returns false for a symbol already present, so even concurrent callers subscribe it
		// at most once.
		if (requestedSymbols.add(symbol)) {
			channel.subscribe(symbol);
		}
	}

	/**
	 * The feed channel; its callbacks run on the channel's reader thread.
	 */
	private static class FuturesStreamingChannel extends UltraChan {

		private String name;
		private int subscriptionCount = 0;
		private FuturesQTMessageQueue queue = FuturesQTMessageQueue.getInstance();

		FuturesStreamingChannel(String name) {
			super(NTPConstants.IP, NTPConstants.PORT, name, name, false);
			this.name = name;
			Start();
			NTPLogger.connectChannel(name, NTPConstants.IP);
		}

		/**
		 * synchronized keeps stream ids distinct when several threads subscribe.
		 */
		synchronized void subscribe(String ticker) {
			int streamID = Subscribe(ticker, ++subscriptionCount);
			NTPLogger.subscribe(ticker, name, streamID);
		}

		public void OnStatus(String StreamName, Status sts) {
			if (sts.mt() == 'x') {
				// A dead symbol stays in requestedSymbols, so requesting it again does not
				// resubscribe it.
				NTPLogger.dead(sts.tkr(), name);
			} else {
				NTPLogger.unknown(sts.tkr(), name, sts.mt());
			}
		}

		public void OnImage(String StreamName, Image image) {
			NTPLogger.image(name, image);
			// An image sets trade, quote and close together. Each update below changes only its
			// own fields.
			QTCPDMessageBean bean = getBean(image.tkr());
			bean.setLastPrice(image._trdPrc);
			bean.setBid(image._bid);
			bean.setBidSize(image._bidSize);
			bean.setAsk(image._ask);
			bean.setAskSize(image._askSize);
			bean.setClosePrice(image._close);
			publish(image.tkr(), bean);
		}

		public void OnUpdate(String StreamName, EQQuote quote) {
			QTCPDMessageBean bean = getBean(quote.tkr());
			// A quote update leaves last price and close unchanged.
			bean.setBid(quote._bid);
			bean.setBidSize(quote._bidSize);
			bean.setAsk(quote._ask);
			bean.setAskSize(quote._askSize);
			publish(quote.tkr(), bean);
		}

		public void OnUpdate(String StreamName, EQTrade trade) {
			QTCPDMessageBean bean = getBean(trade.tkr());
			bean.setLastPrice(trade._trdPrc);
			publish(trade.tkr(), bean);
		}

		/**
		 * The symbol's cached message, made on its first message.
		 */
		private QTCPDMessageBean getBean(String ticker) {
			// Runs only from the callbacks, so the get and put are never interleaved by another
			// caller here.
			QTCPDMessageBean bean = queue.getSubsData().get(ticker);
			if (bean == null) {
				bean = new QTCPDMessageBean();
				bean.setTicker(ticker);
				bean.setSystemTicker(ticker);
				queue.getSubsData().put(ticker, bean);
			}
			return bean;
		}

		private void publish(String ticker, QTCPDMessageBean bean) {
			// Queued before the mapping step, so the contract's own message goes out first.
			queue.getmQueue().add(ticker, bean);

			FuturesMappingSymbolsCache cache = FuturesMappingSymbolsCache.getInstance();
			// Runs for every message. The mapping cache decides from the UI symbol it finds for
			// the contract.
			cache.updateMappedUISymbolBeanToQueue(cache.getUIMappedSymbol(ticker), ticker);
		}
	}
}
