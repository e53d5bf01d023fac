import com.vallatro.bo.MarketScannerBO;

import ntp.marketScanner.MarketScannerCache;
import ntp.marketScanner.MarketScannerDatabaseManager;
import ntp.util.DBManager;

/**
 * The host's part of the market scanner load: puts sample companies into the database stand-in
 * (stubs/data/marketScanner.sql), loads them into MarketScannerCache and prints the cache.
 */
public class MarketScannerExample {

	public static void main(String[] args) throws Exception {
		// RUNSCRIPT runs the SQL file on this connection, loading the sample companies the manager
		// reads next.
		DBManager.getConnection().createStatement().execute("RUNSCRIPT FROM 'stubs/data/marketScanner.sql'");

		// Fills MarketScannerCache from the rows the script loaded.
		new MarketScannerDatabaseManager().retrieveFundamentalData();

		// Iteration order of the concurrent map is unspecified, so tickers print in no fixed
		// order.
		for (MarketScannerBO bo : MarketScannerCache.getInstance().getCacheMap().values()) {
			System.out.println(bo.getTicker() + " id " + bo.getID() + " " + bo.getCompanyName() + ", industry "
					+ bo.getIndustryCode() + ", sector " + bo.getSector() + ", shares " + bo.getSharesOutStd()
					+ ", 52-week " + bo.getFiftyTwoWeekLowValue() + " - " + bo.getFiftyTwoWeekHighValue());
		}
	}
}
