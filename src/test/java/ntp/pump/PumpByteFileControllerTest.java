/*
 * Runs PumpByteFileController over one day's EQUITY channel and checks the binary trade file it
 * leaves for each ticker under eod/<ticker>/<date>. The settings steer every directory into the
 * temp folder. The record helper decodes one fixed-size record so that the assertions can compare
 * whole lists of fields.
 */
package ntp.pump;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ntp.TestEnv;

public class PumpByteFileControllerTest {

	@TempDir
	Path dir;

	/** The 17 fields of each record: ints 4 bytes, doubles and longs 8 bytes each. */
	private static List<Object> record(ByteBuffer b, int at) {
		// Absolute gets leave the buffer's position alone. An 'i' reads a 4-byte int, a 'd' a
		// double, and any other letter a long of 8 bytes, so the 2 ints and 15 eight-byte fields
		// span 128 bytes, which is the record stride.
		List<Object> fields = new ArrayList<Object>();
		for (char type : "idllllldildddldll".toCharArray()) {
			fields.add(type == 'i' ? (Object) b.getInt(at) : type == 'd' ? (Object) b.getDouble(at) : (Object) b.getLong(at));
			at += type == 'i' ? 4 : 8;
		}
		return fields;
	}

	private static long ms(int h, int m, int s, int milli) {
		// Expected times are epoch milliseconds in the system zone on the trade date; milli times
		// 1000000 gives the nanosecond field.
		return LocalDateTime.of(2024, 3, 15, h, m, s, milli * 1000000).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	public void writesEachPlainTradeAsOneRecordInItsTickersFile() throws Exception {
		TestEnv.settings("cpd.properties", "TRADE_DATE", "20240315", "DATA_DIR", dir + "/tsq", "RAM_DIR", dir + "/ram",
				"EOD_DIR", dir + "/eod", "RAMDISK_SCRIPT_PATH", dir.toString(), "RAMDISK_FILE_NAME", "ram.sh",
				"DO_PROCESS_EQUITY", "TRUE", "EQUITY_PRICE_FILE", TestEnv.write(dir.resolve("eq.csv"), "IBM,193\n").toString(),
				"INDEX_PRICE_FILE", TestEnv.write(dir.resolve("ix.csv"), "I:SPX,5100\n").toString());
		TestEnv.write(dir.resolve("ram.sh"), "mkdir -p ram\n");
		TestEnv.write(dir.resolve("tsq_20240315/EQUITY.idx_20240315"), "");
		// The second IBM line sets _rptFlags=1, the cancel bit, and must yield no record.
		TestEnv.write(dir.resolve("tsq_20240315/EQUITY.data_20240315"), "EQTrade tkr=IBM protocol=1 time=09:30:01.250 rtl=2"
				+ " _trdPrc=193.05 _trdVol=500 _trdID=1001 _acVol=500 _vwap=193.04 _eligFlags=3 _participantVol=400 _netChg=-0.01"
				+ " _pctChg=-0.0052 _high=193.2 _highTime=09:30:00.000 _low=192.9 _lowTime=09:30:01.000 _tnOvr=96525\n"
				+ "EQTrade tkr=IBM protocol=1 time=10:00:00.000 rtl=3 _trdPrc=193.1 _trdVol=100 _trdID=1002 _rptFlags=1\n"
				+ "EQTrade tkr=IBM protocol=1 time=11:00:00.000 rtl=4 _trdPrc=193.2 _trdVol=300 _trdID=1003\n"
				+ "EQTrade tkr=MSFT protocol=3 time=11:30:00.000 rtl=1 _trdPrc=415.2 _trdVol=200 _trdID=3001\n");

		PumpByteFileController.main(new String[0]);
		// The MSFT length check below shows that this save left the file one record long.
		new PumpByteFileWriter("MSFT", "EQPump", "20240315", 1024).save(); // nothing queued: the file stays as it is

		ByteBuffer ibm = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("eod/IBM/20240315/EQPump_trades.txt")));
		// Three IBM trades minus the cancel leave two records: 2 × 128 = 256.
		assertEquals(256, ibm.capacity());
		assertEquals(List.of(1, 193.05, 500L, 1001L, ms(9, 30, 1, 250), 2L, 500L, 193.04, 3, 400L, -0.01, -0.0052, 193.2,
				ms(9, 30, 0, 0), 192.9, ms(9, 30, 1, 0), 96525L), record(ibm, 0));
		// The second record, at offset 128, is trade 1003, not the cancelled 1002.
		assertEquals(List.of(1, 193.2, 300L, 1003L, ms(11, 0, 0, 0), 4L), record(ibm, 128).subList(0, 6));
		ByteBuffer msft = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("eod/MSFT/20240315/EQPump_trades.txt")));
		assertEquals(128, msft.capacity());
		assertEquals(List.of(3, 415.2, 200L, 3001L), record(msft, 0).subList(0, 4));
	}
}
