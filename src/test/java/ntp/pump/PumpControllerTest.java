/*
 * Runs PumpController once over the EQUITY, INDEX and OPRA1 channels of 20240315, with equity,
 * BBO, regional and Greek processing on, and checks each CSV file it writes under eod/<date>.
 * setUp builds the day's data files, the closing-price, bill-rate, volatility, underlyer and
 * index-symbol files, and the settings, once for the class. The test then compares the rows past
 * each file's header. For the option trade files it keeps only the columns that carry the Greek
 * inputs and the theoretical value.
 */
package ntp.pump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ntp.TestEnv;

/** Job 1: the equity, index and option channels of one trade date, Greeks on. */
class PumpControllerTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		// The files go to tsq_20240315 while DATA_DIR names dir/tsq, so the day's folder is
		// expected to be the setting plus an underscore and the trade date.
		Path tsq = dir.resolve("tsq_20240315");
		// Each message goes to its own file: IBM's first trade, a cancel (_rptFlags=1), a regional
		// IBM/N trade, a summary (mt=S), then a BBO, a regional quote, a status and a price band.
		// The MSFT trade shows up in no checked file.
		TestEnv.write(tsq.resolve("EQUITY.data_20240315"), String.join("\n",
				"EQTrade tkr=IBM protocol=1 time=09:30:01.250 rtl=5 _trdPrc=193.05 _trdVol=500 _trdTime=09:30:01.250 _trdID=1001 _mktCtr=XNYS _prcTck=^ _rptType=1 _rptFlags=4 _eligFlags=3 _acVol=500 _participantVol=500 _vwap=193.05 _openPrc=193.05 _openTime=09:30:01.250 _openVol=500 _high=193.05 _highTime=09:30:01.250 _low=193.05 _lowTime=09:30:01.250 _tnOvr=96525",
				"EQTrade tkr=IBM protocol=1 time=10:16:00.000 rtl=6 _trdPrc=193.40 _trdVol=200 _trdTime=10:15:30.000 _trdID=1002 _mktCtr=XNAS _rptFlags=1 _acVol=500 _vwap=193.05",
				"EQTrade tkr=IBM/N protocol=1 time=10:30:00.000 rtl=7 _trdPrc=193.10 _trdVol=100 _trdTime=10:30:00.000 _trdID=1003 _mktCtr=XNYS _acVol=600 _vwap=193.06",
				"EQTrade tkr=IBM protocol=1 mt=S time=16:15:00.000 rtl=8 _trdPrc=193.06 _trdVol=1800 _trdTime=15:59:59.900 _trdID=1005 _acVol=1800 _vwap=193.03",
				"EQTrade tkr=MSFT protocol=2 time=02:00:00.000 rtl=1 _trdPrc=419.00 _trdVol=10 _trdTime=02:00:00.000 _trdID=2000",
				"EQBbo tkr=IBM protocol=1 time=09:30:00.100 rtl=4 _bid=193.00 _bidSize=200 _bidMktCtr=XNYS _ask=193.10 _askSize=300 _askMktCtr=ARCX _bboCond=R _bboFlags=25 _luldFlags=1",
				"EQQuote tkr=IBM/P protocol=1 time=09:30:02.000 rtl=9 _bid=193.01 _bidSize=100 _ask=193.09 _askSize=200 _mktCtr=ARCX _qteCond=R _qteFlags=25",
				"EQTradeSts tkr=IBM protocol=1 time=12:00:00.000 rtl=10 _trdStatus=H _halted=true _haltReason=News _regSHO=A",
				"EQLimitUpDn tkr=IBM protocol=1 time=09:30:00.000 rtl=3 _upLimit=202.71 _downLimit=183.41 _time=09:30:00.000"));
		TestEnv.write(tsq.resolve("INDEX.data_20240315"), "IDXValue tkr=I:SPX protocol=42 time=09:30:15.000 rtl=1 _value=5130.21\n");
		// The first IBM option trade, at 09:00, comes before IBM's first tick at 09:30:01.250. The
		// SPXW trades at 09:10 and 09:40 fall either side of the 09:30:15 index value, so each
		// option pair checks both price sources. The trade with no suffix yields no option trade
		// row.
		TestEnv.write(tsq.resolve("OPRA1.data_20240315"), String.join("\n",
				"OPTrade tkr=O:IBM\\24F21\\190.00/C protocol=50 time=09:00:00.000 rtl=1 _trdPrc=11.50 _trdVol=10 _trdID=501 _mktCtr=XCBO _trdCond=I _ask=11.70",
				"OPTrade tkr=O:IBM\\24R21\\195.00/X protocol=50 time=10:00:00.000 rtl=2 _trdPrc=8.50 _trdVol=5 _trdID=502 _mktCtr=XPHL _trdCond=I _ask=8.60",
				"OPTrade tkr=O:SPXW\\24F21\\5100.00/W protocol=50 time=09:10:00.000 rtl=3 _trdPrc=210.00 _trdVol=1 _trdID=503 _mktCtr=XCBO _trdCond=I",
				"OPTrade tkr=O:SPXW\\24F21\\5100.00/W protocol=50 time=09:40:00.000 rtl=4 _trdPrc=200.00 _trdVol=1 _trdID=504 _mktCtr=XCBO _trdCond=I",
				"OPTrade tkr=O:IBM\\24F21\\190.00 protocol=50 time=11:00:00.000 rtl=5 _trdPrc=11.60 _trdVol=1 _trdID=505",
				"OPBbo tkr=O:IBM\\24F21\\190.00 protocol=50 time=10:19:59.000 rtl=6 _bid=11.40 _bidSize=25 _bidMktCtr=XCBO _ask=11.70 _askSize=40 _askMktCtr=XISE _qteCond=F",
				"OPQuote tkr=O:SPXW\\24F21\\5100.00/W protocol=50 time=10:19:58.000 rtl=7 _bid=209.00 _bidSize=5 _ask=212.00 _askSize=5 _mktCtr=XCBO _qteCond=O"));
		for (String name : new String[] { "EQUITY", "INDEX", "OPRA1" })
			TestEnv.write(tsq.resolve(name + ".idx_20240315"), "");
		TestEnv.write(dir.resolve("equity.csv"), "IBM,192.50\nIBM/N,1.00\n");
		TestEnv.write(dir.resolve("index.csv"), "I:SPX,5150.00\n");
		// The 3MO bill's 5.37 is the rate the option rows expect.
		TestEnv.write(dir.resolve("bills.properties"), "BILL=BILL 1MO,x,5.28|BILL 3MO,x,5.37|BILL 6MO,x,5.30|BILL 1YR,x,5.01\n");
		// Volatility sits in the seventh comma field; the index's row is keyed $SPX.
		TestEnv.write(dir.resolve("vol.csv"), "IBM,,,,,,22.5\n$SPX,,,,,,13.2\n");
		TestEnv.write(dir.resolve("underlyers.opt"), "SPXW,SPX\n");
		TestEnv.write(dir.resolve("index.symbols"), "I:SPX\n");
		TestEnv.write(dir.resolve("ram.sh"), "mkdir -p ram\n");
		TestEnv.settings("cpd.properties", "TRADE_DATE", "20240315", "DATA_DIR", dir + "/tsq", "RAM_DIR", dir + "/ram",
				"EOD_DIR", dir + "/eod", "RAMDISK_SCRIPT_PATH", dir.toString(), "RAMDISK_FILE_NAME", "ram.sh",
				"EQUITY_PRICE_FILE", dir + "/equity.csv", "INDEX_PRICE_FILE", dir + "/index.csv",
				"STREETSOFT_FILENAME", dir + "/bills.properties", "VOLATILITY_FILENAME", dir + "/vol.csv",
				"UNDERLYER_FILENAME", dir + "/underlyers.opt", "INDEX_FILEMANE", dir + "/index.symbols",
				"DO_PROCESS_EQUITY", "TRUE", "DO_PROCESS_BBO", "TRUE", "DO_PROCESS_REGIONAL", "TRUE", "DO_PROCESS_GREEK", "TRUE");
	}

	private static List<String> rows(String file) throws Exception {
		List<String> lines = Files.readAllLines(dir.resolve("eod/20240315/" + file + ".txt"));
		return lines.subList(1, lines.size());
	}

	/** Columns of the option trade rows: symbol, underlyer, expiry, call/put, equity last, rate, years, theoretical value. */
	private static List<String> greeks(String file) throws Exception {
		List<String> out = new ArrayList<String>();
		for (String row : rows(file)) {
			String[] c = row.split(",");
			// Joining with | keeps one string per row; the indexes refer to the comma split, so no
			// kept cell may contain a comma.
			out.add(String.join("|", c[0], c[2], c[4], c[5], c[11], c[13], c[15], c[18]));
		}
		return out;
	}

	@Test
	void pumpsTheDaysChannelsIntoCsvFiles() throws Exception {
		PumpController.main(new String[0]);

		assertEquals(List.of("IBM,1,193.0500,500,XNYS,1001,20240315,09:30:01.250,5,500,193.0500,^,O|F,3,500,0.0000,0.0000,193.0500,09:30:01.250,193.0500,09:30:01.250,96525"),
				rows("EQPump_EquityTrades"));
		// The cancelled trade keeps its own price, volume and time but ends with condition @.
		assertEquals(List.of("IBM,1,193.4000,200,XNAS,1002,20240315,10:16:00.000,6,500,193.0500,@"), rows("EQPump_EquityCancelTrades"));
		// The summary row carries the mt=S line's volume and vwap and has no market centre.
		assertEquals(List.of("IBM,1,193.0600,1800,1005,20240315,16:15:00.000,8,1800,193.0300"), rows("EQPump_EquitySummary"));
		assertEquals(List.of("IBM,1,193.0500,09:30:01.250,500"), rows("EQPump_EquityOpenTrade"));
		// Only the start of the row is fixed, up to the @ condition field.
		assertTrue(rows("EQPump_RegionalTrades").get(0).startsWith("IBM/N,1,193.1000,100,XNYS,1003,20240315,10:30:00.000,7,600,193.0600, ,@,"));
		// The U follows _luldFlags=1, which marks the ask at limit up.
		assertEquals(List.of("IBM,1,U,193.0000,200,XNYS,193.1000,300,ARCX,20240315,09:30:00.100,U,4,R,25"), rows("EQPump_EquityBboQuotes"));
		assertEquals(List.of("IBM/P,1,193.0100,100,193.0900,200,ARCX,20240315,09:30:02.000,R,9,25"), rows("EQPump_RegionalQuotes"));
		// _regSHO=A counts both as a Reg SHO indicator and as a short-sale restriction, which
		// gives the last two true values.
		assertEquals(List.of("IBM,1,20240315,12:00:00.000,H,true,News,true,true"), rows("EQPump_EquityTradeSts"));
		assertEquals(List.of("IBM,1,20240315,09:30:00.000,202.71,183.41,09:30:00.000"), rows("EQPump_EquityLimitUpDown"));
		assertEquals("SYMBOL,PROTOCOL,TRADE_PRICE,TRADE_VOLUME,TRADE_MARKET_CENTER,TRADE_ID,TRADE_DATE,TRADE_TIME,RTL,VOLUME,VWAP,TRADE_CONDITION",
				Files.readAllLines(dir.resolve("eod/20240315/EQPump_EquityCancelTrades.txt")).get(0));

		// The underlyer's price at the trade time: the closing-price backfill before the day's first tick.
		assertEquals(List.of("O:IBM\\24F21\\190.00/C|IBM|20240621|C|192.5000|0.0537|0.2685|11.6809",
				"O:IBM\\24R21\\195.00/X|IBM|20240621|P|193.0500|0.0537|0.2685|8.5400"), greeks("PumpOPRA1_OptionsTrade"));
		// 5150.0000 is the index closing price, used before the 09:30:15 value, and 5130.2100 is
		// that value, used at 09:40. In every row 0.0537 is the 3MO bill's 5.37 as a fraction, and
		// 0.2685 is the 98 days from 20240315 to 20240621 over 365.
		assertEquals(List.of("O:SPXW\\24F21\\5100.00/W|SPX|20240621|C|5150.0000|0.0537|0.2685|208.9011",
				"O:SPXW\\24F21\\5100.00/W|SPX|20240621|C|5130.2100|0.0537|0.2685|196.2280"), greeks("PumpOPRA1_IndexOptionsTrade"));
		// Quote condition F comes out as NFRM here, and O as OPEN in the next file.
		assertEquals(List.of("O:IBM\\24F21\\190.00,11.4000,25,XCBO,11.7000,40,XISE,20240315,10:19:59.000,NFRM"), rows("PumpOPRA1_OptionsBbo"));
		assertEquals(List.of("O:SPXW\\24F21\\5100.00/W,209.0000,5,212.0000,5,XCBO,20240315,10:19:58.000,OPEN"), rows("PumpOPRA1_IndexOptionsRegional"));
		// The RAM folder that the script creates is empty once the run ends.
		assertTrue(Files.list(dir.resolve("ram")).findAny().isEmpty());
	}
}
