/*
 * Runs OptionsTradePump.main twice against a trade-id file holding a cut-off two minutes in the
 * past. Only trades after the cut-off and at least 10 s old are expected, and they are written
 * once. The first run stores a new cut-off about 10 s before its own start. The second run then
 * finds nothing new, leaving one header and one row.
 */
package ntp.pump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ntp.TestEnv;

public class OptionsTradePumpTest {

	@TempDir
	Path dir;

	@Test
	public void writesTradesSinceLastCutOffOnce() throws Exception {
		TestEnv.settings("cpd.properties", "DATA_DIR", dir.toString(), "EOD_DIR", dir + "/eod", "START_TIME", "00:00",
				"END_TIME", "23:59:59.999", "UNDERLYER_FILENAME", TestEnv.write(dir.resolve("und.opt"), "IBMX,IBM\n").toString(),
				"TRADE_ID_FILENAME", dir + "/tradeId.csv");
		long now = System.currentTimeMillis(), cut = now - 120000;
		TestEnv.write(dir.resolve("tradeId.csv"), cut + "\n");
		String c = "OPTrade tkr=O:IBMX\\24C15\\190.00/C protocol=50 _trdVol=2 _mktCtr=XCBO _trdCond=I rtl=";
		// 601 sits exactly on the cut-off and is excluded, and 602 at cut+1 is the one expected
		// row. 603 is only 3 s old, and 604 with mt=S is not expected either.
		TestEnv.write(dir.resolve("OPRA1.data"), c + "1 _trdID=601 time=" + cut + "\n" + c + "2 _trdID=602 time=" + (cut + 1)
				+ " _trdPrc=2 _acVol=2 _bid=1.9 _ask=2.1 EQ_bid=190 EQ_ask=190.5\n" + c + "3 _trdID=603 time=" + (now - 3000) + "\n"
				+ "OPTrade tkr=O:IBMX\\24C15\\190.00 mt=S time=" + (now - 60000) + " _trdID=604\n");
		TestEnv.write(dir.resolve("OPRA1.idx"), "");

		OptionsTradePump.main(new String[0]);
		long cutOff = Long.parseLong(Files.readString(dir.resolve("tradeId.csv")).trim());
		// The stored cut-off must fall between 10 s before the test began and 10 s before this
		// check.
		assertTrue(cutOff >= now - 10000 && cutOff <= System.currentTimeMillis() - 10000);
		OptionsTradePump.main(new String[0]);

		List<String> rows = Files.readAllLines(dir.resolve("eod/" + new SimpleDateFormat("yyyyMMdd").format(new Date())
				+ "/PumpOPRA1_OptionsTrade.txt"));
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).startsWith("UNDERLYER_SYMBOL,SYMBOL,ROOT,EXPIRY,STRIKE,TYPE,EXCHANGE_ID,TRADE_PRICE"));
		// The root resolves to its underlyer through und.opt, and the trade time is the epoch
		// value cut+1 formatted in local time.
		assertEquals("IBM,O:IBMX\\24C15\\190.00/C,IBMX,20240315,190.0000,C,XCBO,2.0000,2,"
				+ new SimpleDateFormat("yyyyMMdd,HH:mm:ss.SSS").format(new Date(cut + 1))
				+ ",I,2,1.9000,2.1000,190.0000,190.5000,2,602", rows.get(1));
	}
}
