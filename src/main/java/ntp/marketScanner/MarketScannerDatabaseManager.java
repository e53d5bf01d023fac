/*
 * Loads fundamental rows from the database into the shared MarketScannerCache map, keyed by
 * ticker. It updates an existing business object in place when one is cached, so fields set
 * elsewhere are kept and only the listed fields are overwritten. The query comes from DBProperty,
 * with a built-in join as the fallback. Errors are printed, not thrown.
 */
package ntp.marketScanner;

import com.vallatro.bo.MarketScannerBO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

import ntp.logger.NTPLogger;
import ntp.util.DBManager;
import ntp.util.DBProperty;

public class MarketScannerDatabaseManager {

	public void retrieveFundamentalData() {

		ConcurrentHashMap<String, MarketScannerBO> dbCacheMap = MarketScannerCache.getInstance().getCacheMap();

		try {

			Connection conn = DBManager.getConnection();
			Statement stmt = conn.createStatement();

			String query = DBProperty.getInstance().getProperty("SELECT_FUNDAMENTAL_DATA_QUERY");

			// fall back to the built-in query when none is configured
			if (query == null) {
				// The loop reads columns by position: company id is 1st and ticker is 8th. A
				// configured query must return the same column order.
				StringBuffer sb = new StringBuffer();
				sb.append("SELECT STOCK.COMPANY_ID,");
				sb.append("\t\t  MARKET_GUIDE_DATA.SHARES_OUTSTD,");
				sb.append("\t\t  STOCK.COMPANY_NAME,");
				sb.append("\t\t  INDUSTRY_STOCK.INDUSTRY_ID,");
				sb.append("\t\t  SECTOR_DATA.SECTOR,");
				sb.append("\t\t  DATA_FEEDS.FIFTYTWO_WK_HIGH_VALUE,");
				sb.append("\t\t  DATA_FEEDS.FIFTYTWO_WK_LOW_VALUE,");
				sb.append("\t\t  STOCK.TICKER");
				sb.append("\t\t  FROM MARKET_GUIDE_DATA,");
				sb.append("\t\t  STOCK,");
				sb.append("\t\t  INDUSTRY_STOCK,");
				sb.append("\t\t  SECTOR_DATA,");
				sb.append("\t\t  DATA_FEEDS where");
				sb.append("       \t  STOCK.COMPANY_ID = MARKET_GUIDE_DATA.COMPANY_ID");
				sb.append("\t\t  AND STOCK.COMPANY_ID = INDUSTRY_STOCK.COMPANY_ID");
				// Oracle (+) outer join: tickers without a SECTOR_DATA row still appear, with a
				// null sector.
				sb.append("\t\t  AND STOCK.TICKER = SECTOR_DATA.TICKER (+) ");
				sb.append("\t\t  AND STOCK.COMPANY_ID = DATA_FEEDS.COMPANY_ID");
				query = sb.toString();
			}

			NTPLogger.info("Executing query - " + query);
			ResultSet rs = stmt.executeQuery(query);

			int count = 0;
			while (rs.next()) {
				count++;

				// The ticker is read first because it is the cache key used to find any existing
				// object.
				String ticker = rs.getString(8);
				MarketScannerBO bo = dbCacheMap.get(ticker);

				if (bo == null) {
					bo = new MarketScannerBO();
				}

				bo.setID(rs.getInt(1));
				bo.setSharesOutStd(rs.getString(2));
				bo.setCompanyName(rs.getString(3));
				bo.setIndustryCode(rs.getInt(4));
				bo.setSector(rs.getString(5));
				bo.setFiftyTwoWeekHighValue(rs.getString(6));
				bo.setFiftyTwoWeekLowValue(rs.getString(7));
				bo.setTicker(ticker);

				// If a ticker appears in several rows, the last row's values remain.
				dbCacheMap.put(ticker, bo);
			}
			NTPLogger.info("Database execution completed. Count = " + count);

			stmt.close();
			conn.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
