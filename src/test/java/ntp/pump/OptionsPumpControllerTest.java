/*
 * setUp configures a full options end-of-day run: price, rate, volatility, underlyer and JNJ
 * symbol files, scripts that create a ram folder and mark shipping, and one STOCK row. The main
 * test writes equity and OPRA tick files, runs OptionsPumpController.main, and checks each output
 * file plus the symbol master files and the effects of the scripts. The other two tests cover the
 * static jnjOptionSymbolMapping filled by the constructor, and how OptionsPump turns an option
 * ticker into strike, expiry date and side.
 */
package ntp.pump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import QuoddFeed.msg.OPTrade;
import QuoddFeed.util.FeedRecord;
import ntp.TestEnv;
import ntp.util.DBManager;

public class OptionsPumpControllerTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		// OPTION_CHANNELS 1,12 selects two of the 12 channels, so the OPRA5 file written later is
		// expected to produce no output. The JNJ file has five lines, one blank and one with an
		// extra ,x field, and the map is expected to hold exactly the other four symbols.
		TestEnv.settings("cpd.properties", "TRADE_DATE", "20240315", "DATA_DIR", dir + "/tsq", "RAM_DIR", dir + "/ram",
				"EOD_DIR", dir + "/eod", "RAMDISK_SCRIPT_PATH", dir.toString(), "RAMDISK_FILE_NAME", "ram.sh",
				"SHIPFILES_SCRIPT_PATH", dir.toString(), "SHIPFILES_FILE_NAME", "ship.sh",
				"EQUITY_PRICE_FILE", TestEnv.write(dir.resolve("prices.csv"), "IBM,193\n").toString(),
				"STREETSOFT_FILENAME", TestEnv.write(dir.resolve("ss.txt"), "BILL=BILL 1MO,x,5.25|BILL 6MO,x,5.20\n").toString(),
				"VOLATILITY_FILENAME", TestEnv.write(dir.resolve("vol.csv"), "IBM,,,,,,25\n").toString(),
				"UNDERLYER_FILENAME", TestEnv.write(dir.resolve("und.opt"), "IBMX,IBM\n").toString(),
				"JNJ_OPTIONS_SYMBOL_FILE", TestEnv.write(dir.resolve("jnj.txt"),
						"IBM  240315C00190000,x\n\nIBM  241015P00195500\nSPXW 241231P05000500\nF    250117C00012500\n").toString(),
				"OPRA_CHANNEL_COUNT", "12", "OPTION_CHANNELS", "1,12", "DO_PROCESS_JORDAN_EQUITY", "TRUE",
				"DO_PROCESS_JORDAN_OPTIONS", "TRUE", "DO_PROCESS_ISE", "TRUE", "DO_PROCESS_BESTX", "TRUE");
		TestEnv.database();
		DBManager.getConnection().createStatement().execute("INSERT INTO STOCK VALUES (1, 'IBM', 'Intl Business Machines')");
		// The test later expects dir/ram to exist and be empty, and dir/shipped.txt to exist.
		TestEnv.write(dir.resolve("ram.sh"), "mkdir -p ram\n");
		TestEnv.write(dir.resolve("ship.sh"), "echo done > shipped.txt\n");
	}

	/**
	 * Writes one stream's data file plus an empty index under tsq_20240315.
	 */
	private static void tick(String name, String records) throws Exception {
		TestEnv.write(dir.resolve("tsq_20240315/" + name + ".data_20240315"), records);
		TestEnv.write(dir.resolve("tsq_20240315/" + name + ".idx_20240315"), "");
	}

	private static List<String> out(String file) throws Exception {
		return Files.readAllLines(dir.resolve("eod/20240315/" + file + ".txt"));
	}

	@Test
	public void pumpsEquityAndOptionChannelsConvertsSymbolsAndShipsFiles() throws Exception {
		String t = " _trdTime=09:30:01.250 _mktCtr=XNYS _acVol=500 _vwap=193.05 _openPrc=193.05 _openTime=09:30:01.250 _openVol=500";
		tick("CTA_A", "EQTrade tkr=IBM protocol=1 time=09:30:01.250 rtl=2 _trdPrc=193.05 _trdVol=500 _trdID=1001 _prcTck=^"
				+ " _eligFlags=3 _participantVol=500 _high=193.05 _highTime=09:30:01.250 _low=193.05 _lowTime=09:30:01.250"
				+ " _tnOvr=96525" + t + "\nEQTrade tkr=IBM/N protocol=1 time=09:31:00.000 rtl=3 _trdPrc=193.05 _trdVol=100"
				+ " _trdID=1002" + t + "\n");
		tick("CTA_B", "EQTrade tkr=BRK.A protocol=2 time=10:15:00.000 rtl=1 _trdPrc=612000.5 _trdVol=1 _trdID=2001\n");
		tick("UTP", "EQTrade tkr=MSFT protocol=3 time=11:00:00.000 rtl=1 _trdPrc=415.2 _trdVol=200 _trdID=3001 _mktCtr=XNAS\n");
		tick("OTCBB", "EQTrade tkr=ABCD protocol=4 time=13:00:00.000 rtl=1 _trdPrc=0.0123 _trdVol=10000 _trdID=4001\n");
		// The 190.00 quote matches a JNJ symbol and the 200.00 quote does not, so only the 190.00
		// quote is expected in PumpOPRA1_JnjOptionsBbo.
		tick("OPRA1", "OPTrade tkr=O:IBM\\24C15\\190.00/C protocol=50 time=10:20:00.000 rtl=1 _trdPrc=3.45 _trdVol=10 _trdID=501"
				+ " _mktCtr=XCBO _trdCond=I\nOPBbo tkr=O:IBM\\24C15\\190.00 time=10:19:59.000 _bid=3.40 _bidSize=25"
				+ " _bidMktCtr=XCBO _ask=3.50 _askSize=40 _askMktCtr=XISE _qteCond=R\nOPBbo tkr=O:IBM\\24C15\\200.00"
				+ " time=10:19:59.000 _bid=1.40 _bidMktCtr=XCBO _ask=1.50 _askMktCtr=XISE\n");
		// The root is mapped to its underlyer through und.opt. X18 in 24X18 reads as a put
		// expiring 20241218.
		tick("OPR12", "OPTrade tkr=O:IBMX\\24X18\\195.50/X protocol=50 time=11:05:00.000 rtl=1 _trdPrc=2.10 _trdVol=5 _trdID=502"
				+ " _mktCtr=XPHL _trdCond=J\nOPBbo tkr=O:IBM\\24V15\\195.50 time=11:04:00.000 _bid=2.05 _bidSize=10"
				+ " _bidMktCtr=XPHL _ask=2.15 _askSize=12 _askMktCtr=XBOX _qteCond=F\n");
		tick("OPRA5", "OPTrade tkr=O:IBM\\24C15\\190.00/C time=10:20:00.000 _trdPrc=9.99 _trdVol=1 _trdID=599\n");
		TestEnv.write(dir.resolve("tsq_20240315/outputPrimaryMcEquity.csv"), "IBM,XNYS\nBRK.A,XNYS\n");

		OptionsPumpController.main(new String[0]);
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("Thread-"))
				thread.join(); // the symbol-conversion thread, which main does not wait for

		assertEquals(List.of("09:30:01.250N       IBM0000000500000193.0500000000000000100100100000020000000000000500000193.0500^"
				+ "000000000000030000000000000500000193.050009:30:01.250000193.050009:30:01.2500000000000096525"),
				out("EQCTAA_EquityTrades"));
		// The /N trade adds a second open-trade line marked N.
		assertEquals(List.of("09:30:01.250     IBM001  000193.050000005000000002",
				"09:30:01.250     IBM001 N000193.050000005000000003"), out("EQCTAA_EquityOpenTrade"));
		assertEquals("IBM,193.0500,500,XNYS,1001,20240315,09:30:01.250,2,500,193.0500,^,@,3,193.0500,09:30:01.250,"
				+ "193.0500,09:30:01.250,96525", out("EQCTAA_BestxEquityTrades").get(1));
		assertTrue(out("EQCTAB_EquityTrades").get(0).startsWith("10:15:00.000      BRK.A0000000001612000.5000"));
		assertTrue(out("EQUTP_EquityTrades").get(0).startsWith("11:00:00.000T      MSFT0000000200000415.2000"));
		assertTrue(out("EQOtcbb_EquityTrades").get(0).startsWith("13:00:00.000       ABCD0000010000000000.0123"));
		// Volatility 25 from vol.csv appears as 0.2500. The bill rates 5.25 and 5.20 appear as
		// 0.0525 here, for the 20240315 expiry, and as 0.0520 for the 20241218 expiry below.
		assertEquals("O:IBM\\24C15\\190.00/C,IBM,IBM,190.0000,20240315,C,3.4500,10,XCBO,20240315,10:20:00.000,0.2500,0.0525,"
				+ "1,I,501", out("PumpOPRA1_OptionsTrade").get(1));
		assertEquals("O:IBMX\\24X18\\195.50/X,IBMX,IBM,195.5000,20241218,P,2.1000,5,XPHL,20240315,11:05:00.000,0.2500,"
				+ "0.0520,1,J,502", out("PumpOPRA12_OptionsTrade").get(1));
		assertEquals(List.of("IBM  240315C00190000000003.40000000025XCBO000003.50000000040XISE10:19:59.000   R"),
				out("PumpOPRA1_JnjOptionsBbo"));
		assertEquals(List.of("IBM  241015P00195500000002.05000000010XPHL000002.15000000012XBOX11:04:00.000NFRM"),
				out("PumpOPRA12_JnjOptionsBbo"));
		assertFalse(Files.exists(dir.resolve("eod/20240315/PumpOPRA5_OptionsTrade.txt")));
		// The dotted class-A ticker keeps its dot in the first symbol column and drops it in the
		// last one.
		assertEquals(List.of("       IBMXNYS       IBM       IBM      ", "     BRK.AXNYS     BRK.A       BRKA     "),
				out("EquitySymbolMasterFile_symbolWriter"));
		List<String> named = out("EquitySymbolMasterFileNew_symbolWriter");
		// Fields of 10, 4, 10, 10 and 6 characters make 40, and 178 spaces plus the 22-character
		// STOCK name bring the line to 240. The ticker with no STOCK row is still padded to 240.
		assertEquals("       IBMXNYS       IBM       IBM      " + " ".repeat(178) + "Intl Business Machines", named.get(0));
		assertEquals(240, named.get(1).length());
		assertTrue(Files.exists(dir.resolve("shipped.txt")));
		assertEquals(0, dir.resolve("ram").toFile().list().length);
	}

	@Test
	public void jordanSymbolsConvertToFeedTickers() {
		new OptionsPumpController();
		// Each root is padded to six characters and each strike carries three implied decimals, so
		// 00195500 is 195.50. 241015P becomes V15 because the month letters A to L mark calls for
		// January to December and M to X mark puts.
		assertEquals(Map.of("O:IBM\\24C15\\190.00", "IBM  240315C00190000", "O:IBM\\24V15\\195.50", "IBM  241015P00195500",
				"O:SPXW\\24X31\\5000.50", "SPXW 241231P05000500", "O:F\\25A17\\12.50", "F    250117C00012500"),
				OptionsPumpController.jnjOptionSymbolMapping);
	}

	@Test
	public void optionTickersParseToStrikeExpiryAndSide() throws Exception {
		// Records are passed straight to OnUpdate instead of being read by PumpAll.
		OptionsPumpController.doProcessIse = true;
		OptionsPump pump = new OptionsPump("none", "none", "Rule", "20240315");
		// A19 of 24 gives 20240119 C, and X20 gives 20241220 P. Strikes of 7.5 and 1025 are still
		// printed with four decimals.
		for (String tkr : new String[] { "O:IBM\\24A19\\150.00/C", "O:IBM\\24L20\\7.5/C", "O:F\\25M17\\12.50/X", "O:F\\24X20\\1025/X" })
			pump.OnUpdate(tkr, (OPTrade) FeedRecord.parse("OPTrade tkr=" + tkr + " time=10:00:00.000", LocalDate.of(2024, 3, 15)));
		pump.closeFile();
		List<String> rows = out("Rule_OptionsTrade");
		String[] expected = { "150.0000,20240119,C", "7.5000,20241220,C", "12.5000,20250117,P", "1025.0000,20241220,P" };
		for (int i = 0; i < expected.length; i++)
			assertTrue(rows.get(i + 1).contains("," + expected[i] + ","), rows.get(i + 1));
	}
}
