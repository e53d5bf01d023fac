package ntp.pumpfix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ntp.TestEnv;

/** The reference data the pumps' cache loads once. */
class PumpCacheTest {

	@TempDir
	static Path dir;

	@Test
	void readsEachBillEntryOnceAndLoadsTheFilesAfterIt() throws Exception {
		TestEnv.write(dir.resolve("bills.properties"), "BILL=BILL 1MO,x,5.28|BILL 2MO,x,5.31|BILL 3MO,x,5.37,note|BILL 1YR,x,5.01\n");
		TestEnv.write(dir.resolve("vol.csv"), "IBM,,,,,,22.5\n");
		TestEnv.write(dir.resolve("underlyers.opt"), "SPXW,SPX\n");
		TestEnv.write(dir.resolve("index.symbols"), "I:DJI\n");
		TestEnv.settings("cpd.properties", "STREETSOFT_FILENAME", dir + "/bills.properties", "VOLATILITY_FILENAME", dir + "/vol.csv",
				"UNDERLYER_FILENAME", dir + "/underlyers.opt", "INDEX_FILEMANE", dir + "/index.symbols");

		PumpCache cache = PumpCache.getInstance();
		assertEquals(5.28, cache.getRate30Day());
		assertEquals(5.37, cache.getRate90Day());
		assertEquals(5.01, cache.getRate360Day());
		assertEquals("22.5", cache.getVolatility("IBM"));
		assertEquals("SPX", cache.getUnderlyer("SPXW"));
	}
}
