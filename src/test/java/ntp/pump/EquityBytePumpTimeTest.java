/*
 * Replays one trade record through the fixed-width equity pump with the JVM default zone set, then
 * reads back the high and low fields of the trade line it writes.
 */
package ntp.pump;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ntp.TestEnv;
import ntp.pumpfix.EquityBytePump;

/** EquityBytePump in New York time, with the trade's open, high and low times as milliseconds past midnight. */
class EquityBytePumpTimeTest {

	@TempDir
	static Path dir;

	@Test
	void highAndLowTimesAreTimesOfTheTradeDate() throws Exception {
		// The default zone is set for the whole process before the pump is built, and it stays set
		// for later tests in the same JVM.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		TestEnv.settings("cpd.properties", "DO_PROCESS_EQUITY", "TRUE", "EOD_DIR", dir + "/eod");
		String idx = TestEnv.write(dir.resolve("TICKS.idx_20240315"), "").toString();
		String data = TestEnv.write(dir.resolve("TICKS.data_20240315"), "EQTrade tkr=IBM protocol=1 time=10:00:00.000 rtl=2"
				+ " _trdPrc=193.5 _trdVol=100 _trdID=1001 _mktCtr=XNYS _openTime=34201250 _high=194 _highTime=35100000"
				+ " _low=193 _lowTime=34500000\n").toString();

		EquityBytePump pump = new EquityBytePump(idx, data, "TZ", "20240315");
		pump.Start();
		pump.PumpAll("0900", "1600", false);
		pump.Destroy();
		pump.closeFile();
		String trade = Files.readAllLines(dir.resolve("eod/20240315/TZ_EquityTrades.txt")).get(0);
		// 35100000 ms is 9 h 45 min and 34500000 ms is 9 h 35 min. The 46 characters cut from the
		// end therefore read a high of 194 at 09:45, then a low of 193 at 09:35.
		assertEquals("000194.000009:45:00.000000193.000009:35:00.000", trade.substring(trade.length() - 62, trade.length() - 16));
	}
}
