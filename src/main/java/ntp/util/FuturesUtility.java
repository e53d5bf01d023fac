package ntp.util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

import ntp.logger.NTPLogger;

/**
 * Futures helpers: the exchange of a contract from its feed protocol, the expiration date from
 * the image's settlement date, and whether a chain ticker is a contract of its root.
 */
public class FuturesUtility {

	private static volatile FuturesUtility instance = new FuturesUtility();

	/** feed protocol -> exchange name, from FUTURES_EXCHANGES ("protocol:exchange,...") */
	private HashMap<Integer, String> exchangeMap = new HashMap<Integer, String>();

	public static FuturesUtility getInstance() {
		return instance;
	}

	private FuturesUtility() {
		String exchanges = CPDProperty.getInstance().getProperty("FUTURES_EXCHANGES");
		if (exchanges == null) {
			NTPLogger.missingProperty("FUTURES_EXCHANGES");
			exchanges = "";
			NTPLogger.defaultSetting("FUTURES_EXCHANGES", exchanges);
		}

		for (String entry : exchanges.split(",")) {
			// Entries without a colon, or starting with one, are skipped.
			int colon = entry.indexOf(':');
			if (colon > 0) {
				// A protocol that is not a number throws while the class initializes, so
				// getInstance fails from then on.
				exchangeMap.put(Integer.valueOf(entry.substring(0, colon).trim()), entry.substring(colon + 1).trim());
			}
		}
	}

	/**
	 * The exchange of the protocol; a protocol not in FUTURES_EXCHANGES is logged and gives "N/A",
	 * as chain entries have.
	 */
	public String getExchange(int protocol, String ticker) {
		String exchange = exchangeMap.get(protocol);
		if (exchange == null) {
			NTPLogger.warning("No exchange for protocol " + protocol + " of " + ticker);
			exchange = "N/A";
		}
		return exchange;
	}

	/**
	 * The settlement date (yyyyMMdd) as a date at midnight; 0, an image without one, gives null.
	 */
	public Calendar getExpirationDate(int settleDate) {
		if (settleDate == 0) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		// clear drops the current time of day, so the result is at midnight with zero
		// milliseconds.
		cal.clear();
		// 20241220 gives year 2024, month 12 - 1 = 11 (Calendar months count from 0) and day 20.
		cal.set(settleDate / 10000, settleDate / 100 % 100 - 1, settleDate % 100);
		return cal;
	}

	/**
	 * A chain ticker belongs to its root when it is "/" + root + month code + two year digits,
	 * optionally followed by the pit suffix ".P" or the ".ICE" suffix: "/ESZ24", "/SPZ24.P",
	 * "/RJZ24.ICE". Spreads, options and other roots' contracts are not.
	 */
	public boolean validateFuturesSymbol(String root, String ticker) {
		// quote makes the root literal, so a root holding "." matches only itself. matches needs
		// the whole ticker to fit.
		return Pattern.matches("/" + Pattern.quote(root) + "[FGHJKMNQUVXZ]\\d{2}(\\.P|\\.ICE)?", ticker);
	}
}
