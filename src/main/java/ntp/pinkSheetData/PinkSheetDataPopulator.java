/*
 * Clears two tables, then batches pairs of a dually-quoted flag and a ticker into a stored
 * procedure call and runs them together. Calls must follow this order: construct the populator,
 * call populateSnapData for each ticker, then call executeBatchData once. reloadTomcatCache does
 * not use the database and only requests a reload URL.
 */
package ntp.pinkSheetData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;
import ntp.util.DBManager;

public class PinkSheetDataPopulator {

	private Connection dbConnection = null;
	private CallableStatement fundamentalDataStmt = null;
	private PreparedStatement deleteTableStatement = null;

	/**
	 * Construction deletes every row of both tables at once; any SQL failure propagates to the
	 * caller.
	 */
	public PinkSheetDataPopulator() throws Exception {

		dbConnection = DBManager.getConnection();

		NTPLogger.info("Dropping all data from database table UNIQUE_PINK_SYMBOLS");
		deleteTableStatement = dbConnection.prepareStatement("delete from UNIQUE_PINK_SYMBOLS");
		deleteTableStatement.execute();
		deleteTableStatement.close();

		NTPLogger.info("Dropping all data from database table OTCBB_Dually_Quoted");
		deleteTableStatement = dbConnection.prepareStatement("delete from OTCBB_Dually_Quoted");
		deleteTableStatement.execute();
		deleteTableStatement.close();

		// Prepared once and reused for every batch entry; parameter 1 is the flag and parameter 2
		// is the ticker.
		fundamentalDataStmt = dbConnection.prepareCall("{ call DATA_FEEDS_PKG.OTC_PINK(?,?) }");
	}

	/**
	 * A null ticker is skipped without notice; nothing reaches the database until
	 * executeBatchData.
	 */
	public void populateSnapData(int bbquoted, String ticker) throws SQLException {
		if (ticker != null) {
			// to store if dually quoted
			fundamentalDataStmt.setInt(1, bbquoted);
			// to store ticker
			fundamentalDataStmt.setString(2, ticker);
			fundamentalDataStmt.addBatch();
		}
	}

	public int executeBatchData() throws SQLException {

		NTPLogger.info("Starting batch execution in database");

		// The returned count is the number of batched entries; for example, three populateSnapData
		// calls with non-null tickers give 3.
		int res[] = fundamentalDataStmt.executeBatch();

		NTPLogger.info("" + res.length + "  rows added in database");

		DBManager.closeConnection();

		return res.length;
	}

	/**
	 * Appends the cache number as CACHETYPE, for example ...?CACHETYPE=3. The response is read to
	 * its end and echoed to stdout, and I/O errors propagate.
	 */
	public void reloadTomcatCache(int cacheNumber) throws IOException {

		NTPLogger.info("Reloading Symbol Updater Cache on Tomcat. Cache Nunber: " + cacheNumber);

		String updatedURL = CPDProperty.getInstance().getProperty("RELOAD_TOMCAT_CACHE_URL");
		if (updatedURL == null) {
			updatedURL = "http://www.market-data.example/app/internal/reloadSymbolUpdaterCache.do";
		}

		URL url = new URL(updatedURL + "?CACHETYPE=" + cacheNumber);
		URLConnection conn = url.openConnection();

		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			System.out.println(inputLine);
		}
		in.close();
	}
}
