/*
 * Loads fundamental rows into MarketScannerCache through the real SELECT_FUNDAMENTAL_DATA_QUERY
 * from conf/db.properties, run against a test database. A pre-seeded cache entry must be updated
 * in place. A stock without a sector row must still be added, with a null sector.
 */
package ntp.marketScanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vallatro.bo.MarketScannerBO;

import ntp.TestEnv;
import ntp.util.DBManager;

public class MarketScannerLoadTest {

	@Test
	public void loadsRowsIntoTheCacheUpdatingAnExistingEntry(@TempDir Path dir) throws Exception {
		Properties conf = new Properties();
		conf.load(new FileInputStream("conf/db.properties"));
		TestEnv.database("SELECT_FUNDAMENTAL_DATA_QUERY", conf.getProperty("SELECT_FUNDAMENTAL_DATA_QUERY"));
		Path rows = TestEnv.write(dir.resolve("rows.sql"), "INSERT INTO STOCK VALUES (101, 'IBM', 'IBM Corp'), (103, 'ABCD', 'ABCD Inc');"
				+ "INSERT INTO MARKET_GUIDE_DATA VALUES (101, 921000000), (103, 15000000);"
				+ "INSERT INTO INDUSTRY_STOCK VALUES (101, 3571), (103, 1040);"
				+ "INSERT INTO DATA_FEEDS VALUES (101, 199.18, 162.62), (103, 0.09, 0.03);"
				+ "INSERT INTO SECTOR_DATA VALUES ('IBM', 'Technology');");
		// RUNSCRIPT runs the SQL file in H2. Stocks 101 and 103 get rows in every table except
		// SECTOR_DATA, which only 101 has.
		DBManager.getConnection().createStatement().execute("RUNSCRIPT FROM '" + rows + "'");
		MarketScannerBO ibm = new MarketScannerBO();
		ibm.setCompanyName("old name");
		MarketScannerCache.getInstance().getCacheMap().put("IBM", ibm);

		new MarketScannerDatabaseManager().retrieveFundamentalData();

		MarketScannerBO bo = MarketScannerCache.getInstance().getCacheMap().get("IBM");
		// assertSame shows the loader changed the pre-seeded object rather than replacing it, and
		// its old name is overwritten.
		assertSame(ibm, bo);
		// DATA_FEEDS lists 199.18 then 162.62, and the expected text reads them back as the
		// 52-week high and the 52-week low.
		assertEquals("101 IBM Corp 3571 Technology 921000000 162.62 199.18", bo.getID() + " "
				+ bo.getCompanyName() + " " + bo.getIndustryCode() + " " + bo.getSector() + " " + bo.getSharesOutStd() + " "
				+ bo.getFiftyTwoWeekLowValue() + " " + bo.getFiftyTwoWeekHighValue());
		assertEquals(2, MarketScannerCache.getInstance().getCacheMap().size());
		assertNull(MarketScannerCache.getInstance().getCacheMap().get("ABCD").getSector());
	}
}
