/*
 * Loads the PumpCache singleton from settings that name small rate, volatility, underlyer and
 * index files, then checks the rates it reads and two look-ups.
 */
package ntp.pump;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ntp.TestEnv;

public class PumpCacheTest {

	@TempDir
	Path dir;

	@Test
	public void billRecordsOfOtherIssuesAreSkipped() throws Exception {
		TestEnv.settings("cpd.properties",
				"STREETSOFT_FILENAME", TestEnv.write(dir.resolve("ss.txt"), "BILL=BILL 2MO,x,5.31|BILL 1MO,x,5.28|BILL 1YR,x,5.01\n").toString(),
				"VOLATILITY_FILENAME", TestEnv.write(dir.resolve("vol.csv"), "IBM,,,,,,22.5\n").toString(),
				"UNDERLYER_FILENAME", TestEnv.write(dir.resolve("und.opt"), "SPXW,SPX\n").toString(),
				"INDEX_FILEMANE", TestEnv.write(dir.resolve("index.symbols"), "I:DJI\n").toString());
		PumpCache cache = PumpCache.getInstance();
		// Only the 1MO and 1YR bills fill rates here. With no 3MO or 6MO entry the 90 and 180 day
		// rates stay 0.0, and the 2MO bill is ignored.
		assertEquals(List.of(5.28, 0.0, 0.0, 5.01),
				List.of(cache.getRate30Day(), cache.getRate90Day(), cache.getRate180Day(), cache.getRate360Day()));
		assertEquals("22.5", cache.getVolatility("IBM"));
		assertEquals("SPX", cache.getUnderlyer("SPXW"));
	}
}
