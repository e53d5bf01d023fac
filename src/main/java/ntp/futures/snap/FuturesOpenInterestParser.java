package ntp.futures.snap;

import com.csvreader.CsvReader;

import java.util.HashMap;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;

/**
 * Open interest of futures contracts, read once from the file FUTURES_OPEN_INTEREST_FILE: one
 * "ticker,openInterest" record per line.
 */
public class FuturesOpenInterestParser {

	/**
	 * Created when the class loads, so the file is read once and later edits to it are not seen.
	 */
	private static volatile FuturesOpenInterestParser instance = new FuturesOpenInterestParser();

	/**
	 * Filled only in the constructor and only read afterwards.
	 */
	private HashMap<String, String> openInterestMap = new HashMap<String, String>();

	public static FuturesOpenInterestParser getInstance() {
		return instance;
	}

	/**
	 * An unreadable file is logged and leaves the map empty, so every contract has no open
	 * interest.
	 */
	private FuturesOpenInterestParser() {
		String fileName = CPDProperty.getInstance().getProperty("FUTURES_OPEN_INTEREST_FILE");
		if (fileName == null) {
			NTPLogger.missingProperty("FUTURES_OPEN_INTEREST_FILE");
			// Used when the property is missing, and the fallback is logged.
			fileName = "/usr/jboss-6.0.0/properties/futuresOpenInterest.csv";
			NTPLogger.defaultSetting("FUTURES_OPEN_INTEREST_FILE", fileName);
		}

		try {
			CsvReader reader = new CsvReader(fileName);
			while (reader.readRecord()) {
				// Every line is a record, the first included. When a ticker repeats, its last
				// record wins.
				openInterestMap.put(reader.get(0), reader.get(1));
			}
			reader.close();
			NTPLogger.info("Open interest loaded for " + openInterestMap.size() + " contracts from " + fileName);
		} catch (Exception e) {
			// Records read before the failure stay in the map.
			NTPLogger.error("Unable to read open interest file " + fileName + " " + e.getMessage());
		}
	}

	/**
	 * Returns the open interest text of the ticker, or null when the file has no record for it.
	 */
	public String getOpenInterest(String ticker) {
		return openInterestMap.get(ticker);
	}
}
