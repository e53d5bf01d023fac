/*
 * Runs EquityController for the ticker IBM over an EQUITY file that mixes IBM and MSFT messages,
 * and checks the fixed-width files it writes under eod/<date>. These files have no header line. A
 * second run with no ticker must leave the BBO file as it was.
 */
package ntp.pumpfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ntp.TestEnv;

/** Job 6: one ticker of the EQUITY file; without a ticker the run only reports the error. */
class EquityControllerTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		TestEnv.write(dir.resolve("tsq_20240315/EQUITY.idx_20240315"), "");
		// Only the BBO, trade and status lines carry the ticker IBM; the MSFT lines and the IBM/P
		// quote must not appear in the output.
		TestEnv.write(dir.resolve("tsq_20240315/EQUITY.data_20240315"), String.join("\n",
				"EQBbo tkr=IBM protocol=1 time=09:30:00.100 rtl=4 _bid=193.00 _bidSize=200 _bidMktCtr=XNYS _ask=193.10 _askSize=300 _askMktCtr=ARCX _bboCond=R _bboFlags=25 _luldFlags=1",
				"EQTrade tkr=IBM protocol=1 time=10:15:30.000 rtl=10 _trdPrc=193.40 _trdVol=200 _trdID=1002 _mktCtr=XNAS _acVol=700 _openPrc=193.05 _openTime=09:30:01.250 _openVol=500 _tnOvr=135205",
				"EQTrade tkr=MSFT protocol=2 time=10:15:31.000 rtl=2 _trdPrc=420.10 _trdVol=100 _acVol=100",
				"EQBbo tkr=MSFT protocol=2 time=09:30:00.200 rtl=1 _bid=420.05 _bidSize=300 _bidMktCtr=XNAS _ask=420.15 _askSize=200 _askMktCtr=EDGX _bboCond=R",
				"EQQuote tkr=IBM/P protocol=1 time=09:30:02.000 rtl=9 _bid=193.01 _bidSize=100 _ask=193.09 _askSize=200 _mktCtr=ARCX _qteCond=R",
				"EQTradeSts tkr=IBM protocol=1 time=12:00:00.000 rtl=10 _trdStatus=H _halted=true _regSHO=A",
				"EQLimitUpDn tkr=MSFT protocol=2 time=09:30:00.000 rtl=3 _upLimit=441.00 _downLimit=399.00"));
		TestEnv.write(dir.resolve("ram.sh"), "mkdir -p ram\n");
		TestEnv.settings("cpd.properties", "TRADE_DATE", "20240315", "DATA_DIR", dir + "/tsq", "RAM_DIR", dir + "/ram",
				"EOD_DIR", dir + "/eod", "RAMDISK_SCRIPT_PATH", dir.toString(), "RAMDISK_FILE_NAME", "ram.sh",
				"DO_PROCESS_JORDAN_EQUITY", "TRUE");
	}

	private static List<String> lines(String file) throws Exception {
		return Files.readAllLines(dir.resolve("eod/20240315/EQPump_" + file + ".txt"));
	}

	@Test
	void pumpsOnlyTheTickerGiven() throws Exception {
		EquityController.main(new String[] { "IBM" });

		// The row starts with the quote time and the ticker, padded with spaces on the left to ten
		// characters.
		assertEquals(List.of("09:30:00.100       IBM00101000193.00000000200N000193.10000000300P0000004R0019"), lines("EquityBboQuotes"));
		assertEquals(List.of("12:00:00.000       IBM001H111"), lines("EquityTradeSts"));
		assertEquals(1, lines("EquityTrades").size());
		// The message argument prints the row when the prefix check fails.
		assertTrue(lines("EquityTrades").get(0).startsWith("10:15:30.000T       IBM0000000200000193.4000"), lines("EquityTrades").get(0));
		// Both files exist with no rows: the only price band is MSFT's, and the regional quote's
		// ticker is IBM/P.
		assertEquals(List.of(), lines("EquityLimitUpDown"));
		assertEquals(List.of(), lines("RegionalQuotes"));

		// Without a ticker the run reports its error and writes nothing, so the IBM row is still
		// the only one.
		EquityController.main(new String[0]);
		assertEquals(1, lines("EquityBboQuotes").size());
	}
}
