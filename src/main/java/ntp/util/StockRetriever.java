package ntp.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;

import ntp.logger.NTPLogger;

/**
 * Singleton list of feed tickers, read by exchange from the EXCHANGE_TICKERS table; each
 * populateTickerCache call adds that exchange's tickers to the one list.
 */
public class StockRetriever {

	private static StockRetriever instance = new StockRetriever();
	private HashSet<String> tickerList = new HashSet<String>();

	public static StockRetriever getInstance() {
		return instance;
	}

	public void populateTickerCache(String exchange) {
		try {
			PreparedStatement stmt = DBManager.getConnection()
					.prepareStatement("select ticker from EXCHANGE_TICKERS where exchange = ?");
			stmt.setString(1, exchange);
			ResultSet rs = stmt.executeQuery();
			int count = 0;
			while (rs.next()) {
				// The set keeps a ticker listed on two exchanges once, but count counts every row
				// read.
				tickerList.add(rs.getString(1));
				count++;
			}
			stmt.close();
			NTPLogger.info("Tickers of exchange " + exchange + ": " + count);
		} catch (Exception e) {
			// A database failure becomes unchecked and reaches the caller.
			throw new RuntimeException("Unable to read tickers of exchange " + exchange, e);
		}
	}

	public HashSet<String> getTickerList() {
		return tickerList;
	}
}
