package ntp.util;

import java.util.HashSet;

import ntp.logger.NTPLogger;

/**
 * Singleton holding the exchange codes a Level 2 root is subscribed on (one "ROOT/CODE" stream
 * each), read once from the comma-separated LEVEL2_EXCHANGES setting.
 */
public class ExchangeMapPopulator {

	/**
	 * Created eagerly, so the setting is read when the class is first used and never again.
	 */
	private static ExchangeMapPopulator instance = new ExchangeMapPopulator();
	private HashSet<String> exchanges = new HashSet<String>();

	private ExchangeMapPopulator() {
		String exchangeList = CPDProperty.getInstance().getProperty("LEVEL2_EXCHANGES");
		if (exchangeList == null) {
			NTPLogger.missingProperty("LEVEL2_EXCHANGES");
			exchangeList = "";
			NTPLogger.defaultSetting("LEVEL2_EXCHANGES", exchangeList);
		}
		// An empty setting splits to one empty string. Blank entries are dropped, so "A, ,B" gives
		// two codes.
		for (String exchange : exchangeList.split(",")) {
			exchange = exchange.trim();
			if (exchange.length() > 0) {
				exchanges.add(exchange);
			}
		}
		NTPLogger.info("Level2 exchanges : " + exchanges);
	}

	public static ExchangeMapPopulator getInstance() {
		return instance;
	}

	public HashSet<String> getExchanges() {
		return exchanges;
	}
}
