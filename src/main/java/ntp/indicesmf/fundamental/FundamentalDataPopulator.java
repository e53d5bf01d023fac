/*
 * Writes parsed index data to the database through two batched stored-procedure calls prepared on
 * one connection. The constructor gets a connection from DBManager and prepares both calls. If
 * that fails, the exception is only printed and the fields stay null. populate adds one fund-data
 * call per non-blank ticker, populateTickerDescData adds one description call per map entry, and
 * each executes its batch once and returns the number of results. closeConnection is called once
 * loading ends.
 */
package ntp.indicesmf.fundamental;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;

import ntp.logger.NTPLogger;
import ntp.util.DBManager;

/*
 * This class is used to populate fundamental data for Indices
 */
public class FundamentalDataPopulator {
	
	private Connection aConnection = null;
	private CallableStatement fundamentalDataStmt = null;
	private CallableStatement companyDescStmt = null;

	public FundamentalDataPopulator() {
		try {
			aConnection = DBManager.getConnection();
			fundamentalDataStmt= aConnection
					.prepareCall("{call DATA_FEEDS_PKG.INSERT_INDICES_FUND_DATA(?, ?, ?, ?,?,?,?)}");
			companyDescStmt = aConnection.prepareCall("{call DATA_FEEDS_PKG.INSERT_INDICES_DESCRIPTION(?,?)}");

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public int populate(HashMap<String, FundamentalDataBean> fundamentalDataMap) throws SQLException {
		Set<String> tickers = fundamentalDataMap.keySet();
		// HashMap order, so the batch order is arbitrary.
		for(String ticker : tickers) {
			
			//if there is no valid ticker, skip
			if(ticker == null || ticker.length() <=0) {
				continue;
			}
			//get the fundamental data bean
			FundamentalDataBean bean = fundamentalDataMap.get(ticker);
			// Parameter order must match the procedure's seven placeholders: ticker, sedol, cusip,
			// exchange code, stock type, currency, exchange name.
			fundamentalDataStmt.setString(1, bean.getTicker());
			fundamentalDataStmt.setString(2, bean.getSedol());
			fundamentalDataStmt.setString(3, bean.getCusip());
			fundamentalDataStmt.setString(4, bean.getExchngCode());
			fundamentalDataStmt.setString(5, bean.getStockType());
			fundamentalDataStmt.setString(6, bean.getCurrency());
			fundamentalDataStmt.setString(7, bean.getExchangeName());
			fundamentalDataStmt.addBatch();
		}
		//now process the batch here
		NTPLogger.info("Starting executing fundamental batch");
		// One result per added call. For example, three keys with one empty key gives 2.
		int[] res = fundamentalDataStmt.executeBatch();
		NTPLogger.info("Number of records added " + res.length);
		return res.length;
	}

	public int populateTickerDescData(HashMap<String,String> tickerDescMap) throws SQLException {

		//now process the batch here
		for(String ticker:tickerDescMap.keySet())
		{
			String description = tickerDescMap.get(ticker);	
			
			// A null description is sent as an empty string, so every ticker still gets a call.
			description = (description == null)?"":description;
			
			companyDescStmt.setString(1, ticker);
			companyDescStmt.setString(2, description);
			companyDescStmt.addBatch();
		
		}
		
		NTPLogger.info("Starting executing company data batch");
		int[] res = companyDescStmt.executeBatch();
		NTPLogger.info("Number of records added " + res.length);

	
		return res.length;
	}
	
	/*
	 * close the connection
	 */

	public void closeConnection() {
		try {
			// Closes through the static DBManager method rather than through the held connection
			// field.
			if (aConnection != null) {
				DBManager.closeConnection();
			}

		} catch (Exception exc) {
			exc.printStackTrace();

		}
	}
}
