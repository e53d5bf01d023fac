package ntp.pump;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ntp.TestEnv;
import ntp.pumpfix.EquityBytePump;

/** Job 17: EquityTSQPump and EquityBytePump driven as a caller would: construct, Start, PumpAll, Destroy, closeFile. */
public class EquityCallerPumpsTest {

	@TempDir
	static Path dir;
	static String idx, data;

	@BeforeAll
	static void setUp() throws Exception {
		TestEnv.settings("cpd.properties", "DO_PROCESS_EQUITY", "TRUE", "EOD_DIR", dir + "/eod", "TRADE_DATE", "20240315");
		// The index file is left empty, yet all four records still count in PumpAll.
		idx = TestEnv.write(dir.resolve("TICKS.idx_20240315"), "").toString();
		data = TestEnv.write(dir.resolve("TICKS.data_20240315"), "EQTrade tkr=IBM protocol=1 time=09:30:01.250 rtl=2"
				+ " _trdPrc=193.05 _trdVol=500 _trdID=1001 _mktCtr=XNYS _prcTck=^ _eligFlags=3 _acVol=500 _participantVol=500"
				+ " _vwap=193.05 _netChg=-0.01 _openPrc=193.05 _openTime=09:30:01.250 _openVol=500 _high=193.05"
				+ " _highTime=09:30:01.250 _low=193.05 _lowTime=09:30:01.250 _tnOvr=96525\n"
				+ "EQTrade tkr=IBM/N protocol=1 time=09:31:00.000 rtl=3 _trdPrc=193.1 _trdVol=100 _trdID=1002 _mktCtr=XNYS"
				+ " _rptFlags=1 _acVol=500 _vwap=193.05\nEQBbo tkr=IBM protocol=1 time=09:30:00.100 rtl=1 _bid=193 _bidSize=200"
				+ " _bidMktCtr=XNYS _ask=193.1 _askSize=300 _askMktCtr=ARCX _bboCond=R _bboFlags=25 _luldFlags=1\n"
				+ "EQTradeSts tkr=IBM protocol=1 time=12:00:00.000 rtl=4 _trdStatus=H _halted=true _haltReason=News _regSHO=A\n")
				.toString();
	}

	private static List<String> out(String file) throws Exception {
		return Files.readAllLines(dir.resolve("eod/20240315/" + file + ".txt"));
	}

	@Test
	public void tsqPumpWritesCsvRows() throws Exception {
		EquityTSQPump pump = new EquityTSQPump(idx, data, "TSQ", "20240315");
		pump.Start();
		// The CSV pump takes times with a colon and true, and PumpAll returns 4, one per record.
		assertEquals(4, pump.PumpAll("09:00", "16:00", true));
		pump.Destroy();
		pump.closeFile();
		// Prices come out with four decimals, so 193.05 is written as 193.0500 and the net change
		// -0.01 as -0.0100.
		assertEquals("IBM,193.0500,500,XNYS,1001,20240315,09:30:01.250,2,500,193.0500,^,@,3,500,-0.0100,0.0000,193.0500,"
				+ "09:30:01.250,193.0500,09:30:01.250,96525", out("TSQ_EquityTrades").get(1));
		assertEquals(List.of("SYMBOL,PRICE,TIME,VOLUME", "IBM,193.0500,09:30:01.250,500"), out("TSQ_EquityOpenTrade"));
		assertEquals("IBM/N,193.1000,100,XNYS,1002,20240315,09:31:00.000,3,500,193.0500,@", out("TSQ_RegionalCancelTrades").get(1));
		assertEquals("IBM,193.0000,200,XNYS,193.1000,300,ARCX,20240315,09:30:00.100,U,1,R,25", out("TSQ_EquityBboQuotes").get(1));
		assertEquals("IBM,20240315,12:00:00.000,H,true,News,true,true", out("TSQ_EquityTradeSts").get(1));
	}

	@Test
	public void bytePumpWritesFixedWidthRows() throws Exception {
		EquityBytePump pump = new EquityBytePump(idx, data, "BYTE", "20240315");
		pump.Start();
		// The fixed-width pump takes times without a colon and false, and it still counts all four
		// records.
		assertEquals(4, pump.PumpAll("0900", "1600", false));
		pump.Destroy();
		pump.closeFile();
		// EquityTrades holds a single line, so the /N trade with _rptFlags=1 goes only to
		// RegionalCancelTrades.
		assertEquals(List.of("09:30:01.250N       IBM0000000500000193.050000000000000010010100000020000000000000500000193.0500^"
				+ "000000000000030000000000000500000193.050009:30:01.250000193.050009:30:01.2500000000000096525"),
				out("BYTE_EquityTrades"));
		assertEquals(List.of("09:30:01.250     IBM01 000193.050000005000000002"), out("BYTE_EquityOpenTrade"));
		assertEquals(List.of("09:31:00.000N       IBM0000000100000193.100000000000000010020100000030000000000000500000193.0500"
				+ "0000000001"), out("BYTE_RegionalCancelTrades"));
		assertEquals(List.of("09:30:00.100       IBM0101000193.00000000200N000193.10000000300P0000001R0019"), out("BYTE_EquityBboQuotes"));
		assertEquals(List.of("12:00:00.000       IBM01H111"), out("BYTE_EquityTradeSts"));
	}
}
