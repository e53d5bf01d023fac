/*
 * Points the database at an H2 file that does not exist, then checks that after
 * convertSymbologyNew any thread named symbolWriter ends within five seconds.
 */
package ntp.pumpfix;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ntp.TestEnv;

/** Job 7's conversions when the database cannot be reached. */
class EquitySymbolConverterFailureTest {

	@TempDir
	Path dir;

	@Test
	void stopsTheWriterThreadWhenTheDatabaseIsUnreachable() throws Exception {
		TestEnv.settings("cpd.properties", "EOD_DIR", dir + "/eod");
		// IFEXISTS=TRUE stops H2 from creating the database, so every connection attempt fails.
		TestEnv.settings("db.properties", "DB_URL", "jdbc:h2:" + dir + "/none;IFEXISTS=TRUE", "DB_USER", "sa", "DB_PASSWORD", "");
		TestEnv.write(dir.resolve("tsq_20240315/outputPrimaryMcEquity.csv"), "IBM,XNYS\n");

		new EquitySymbolConverter().convertSymbologyNew(dir + "/tsq_20240315", "20240315");

		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("symbolWriter")) {
				t.join(5000);
				assertFalse(t.isAlive(), "writer thread still running");
			}
	}
}
