/*
 * Two ticker sets are filled from database tables through the shared DBManager connection. Each
 * populate call adds its table's rows to its set rather than replacing it, so a repeated call
 * keeps the earlier tickers.
 */
package ntp.util;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;

import ntp.logger.NTPLogger;

/**
 * Singleton lists of index tickers (INDICES_TICKERS table) and mutual-fund tickers (MF_TICKERS
 * table), each filled from the database by its populate call.
 */
public class IndicesMFTickersPopulator {

	private static IndicesMFTickersPopulator instance = new IndicesMFTickersPopulator();
	private HashSet<String> indicesList = new HashSet<String>();
	private HashSet<String> mfList = new HashSet<String>();

	public static IndicesMFTickersPopulator getInstance() {
		return instance;
	}

	public void populateIndicesTickers() {
		readTickers("INDICES_TICKERS", indicesList);
	}

	public void populateMFTickers() {
		readTickers("MF_TICKERS", mfList);
	}

	/**
	 * Index and mutual-fund tickers together.
	 */
	public HashSet<String> getAllTickers() {
		// Built as a new set, so changes to the result leave both stored sets untouched.
		HashSet<String> all = new HashSet<String>(indicesList);
		all.addAll(mfList);
		return all;
	}

	public HashSet<String> getIndicesList() {
		return indicesList;
	}

	/**
	 * Any database failure is rethrown unchecked with the table name, so a populate call fails
	 * loudly instead of leaving a set silently empty.
	 */
	private void readTickers(String table, HashSet<String> list) {
		try {
			Statement stmt = DBManager.getConnection().createStatement();
			ResultSet rs = stmt.executeQuery("select ticker from " + table);
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			stmt.close();
			NTPLogger.info("Tickers from " + table + ": " + list.size());
		} catch (Exception e) {
			throw new RuntimeException("Unable to read tickers from " + table, e);
		}
	}
}
