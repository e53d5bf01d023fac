/*
 * Checks the closing-price file written under EOD_DIR from seven trades spread over two plain
 * tickers and one suffixed ticker.
 */
package ntp.pump;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ntp.TestEnv;

/** Job 5: main replays the UTP file of DATA_DIR and TRADE_DATE. */
class EquityClosingPricePumpTest {

	@TempDir
	Path dir;

	@Test
	void keepsTheLatestTradeWithVolumePerPlainTicker() throws Exception {
		TestEnv.settings("cpd.properties", "EOD_DIR", dir + "/eod", "TRADE_DATE", "20240315", "DATA_DIR", dir + "/tsq");
		TestEnv.write(dir.resolve("tsq_20240315/UTP.idx_20240315"), "");
		// For the first ticker, the 16:05 record has no volume and the /T record carries a suffix,
		// so the 15:59:58 trade closes with its _acVol of 400 and condition T. For the second
		// ticker, the 15:00 trade wins over the 10:00 one listed after it, and the 20:30 trade is
		// not taken despite its volume.
		TestEnv.write(dir.resolve("tsq_20240315/UTP.data_20240315"), String.join("\n",
				"EQTrade tkr=MSFT protocol=2 time=09:30:00.500 rtl=1 _trdPrc=420.10 _trdVol=300 _rptType=1 _acVol=300 _openPrc=420.10 _high=420.10 _low=420.10",
				"EQTrade tkr=MSFT protocol=2 time=15:59:58.000 rtl=2 _trdPrc=416.42 _trdVol=100 _rptFlags=8 _acVol=400 _openPrc=420.10 _high=420.10 _low=416.42",
				"EQTrade tkr=MSFT protocol=2 time=16:05:00.000 rtl=3 _trdPrc=416.60",
				"EQTrade tkr=MSFT/T protocol=2 time=16:01:00.000 rtl=4 _trdPrc=416.50 _trdVol=100 _acVol=500",
				"EQTrade tkr=AAPL protocol=2 time=15:00:00.000 rtl=1 _trdPrc=172.62 _trdVol=50 _acVol=75 _openPrc=171.00 _high=173.00 _low=170.50",
				"EQTrade tkr=AAPL protocol=2 time=10:00:00.000 rtl=2 _trdPrc=171.50 _trdVol=25 _acVol=25",
				"EQTrade tkr=AAPL protocol=2 time=20:30:00.000 rtl=3 _trdPrc=172.00 _trdVol=10 _acVol=85"));

		EquityClosingPricePump.main(new String[0]);

		List<String> lines = Files.readAllLines(dir.resolve("eod/UTP_EquityClosePrice.txt"));
		assertEquals("SYMBOL,OPEN_PRICE,HIGH_PRICE,LOW_PRICE,CLOSE_PRICE,VOLUME,TRADE_TIME,CONDITION_CODES", lines.get(0));
		// Rows are sorted before comparing because only their content is asserted, not their
		// order. Open, high and low are the chosen trade's own fields.
		assertEquals(List.of("AAPL,171.0000,173.0000,170.5000,172.6200,75,15:00:00.000,@",
				"MSFT,420.1000,420.1000,416.4200,416.4200,400,15:59:58.000,T"), lines.subList(1, lines.size()).stream().sorted().toList());
	}
}
