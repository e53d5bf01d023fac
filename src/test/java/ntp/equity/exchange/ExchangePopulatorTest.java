/*
 * Runs ExchangePopulator's main against a local UltraCacheServer whose images carry primary market
 * centers, tiers and protocols. The inputs also include a market-center csv and an in-memory
 * database seeded with equity, index and fund tickers. The test then reads the whole
 * TICKER_EXCHANGE table and the HTTP calls the job made.
 */
package ntp.equity.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import QuoddFeed.server.UltraCacheServer;
import ntp.TestEnv;
import ntp.util.DBManager;

public class ExchangePopulatorTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		Path feed = TestEnv.write(dir.resolve("feed.txt"), "Image tkr=IBM protocol=1 _priMktCtr=XNYS\n"
				+ "Image tkr=MSFT protocol=2 _priMktCtr=T\nImage tkr=SPY protocol=3 _priMktCtr=ARCX\n"
				+ "Image tkr=REI.UN protocol=60 _priMktCtr=XTSE\nImage tkr=BAM.PR.B protocol=61 _priMktCtr=XTSX\n"
				+ "Image tkr=OTCA/PINX protocol=9 _tier=3\nImage tkr=OTCB protocol=14 _tier=1\n"
				+ "Image tkr=OTCN protocol=34 _tier=0\nImage tkr=/PINX protocol=9 _tier=3\nImage tkr=I:SPX protocol=140\nImage tkr=I:NEW protocol=42\n"
				+ "Image tkr=VFIAX protocol=70\n");
		// GE and NEWB exist only in this file, while IBM also appears in the feed with XNYS.
		Path csv = TestEnv.write(dir.resolve("mc.csv"), "GE,N\nIBM,A\nNEWB,BB\n");
		UltraCacheServer server = new UltraCacheServer(feed.toString(), 0, 0);
		server.start();
		String http = TestEnv.httpBase();
		TestEnv.settings("cpd.properties", "UC_IP", "127.0.0.1", "UC_PORT", "" + server.getFeedPort(),
				"MARKET_CENTER_FILE_PATH", csv.toString());
		TestEnv.database("PROCESS_MONITORING_URL", http + "/monitor", "FUNDAMENTAL_CLEAR_CACHE_URL", http + "/clear");
		// GONE, I:GONE and the empty-root /PINX have no usable image, and the IBM row with X
		// exists before the run.
		DBManager.getConnection().createStatement().execute("insert into EXCHANGE_TICKERS values ('BBO','IBM'),"
				+ "('BBO','MSFT'),('BBO','SPY'),('BBO','OTCA/PINX'),('BBO','OTCB'),('BBO','OTCN'),('BBO','/PINX'),('BBO','GONE'),"
				+ "('XTSE','REI.UN'),('XTSX','BAM.PR.B'); insert into INDICES_TICKERS values ('I:SPX'),('I:NEW'),"
				+ "('I:GONE'); insert into MF_TICKERS values ('VFIAX'); insert into TICKER_EXCHANGE values ('IBM','X','E')");
	}

	@Test
	public void storesExchangeOfEquityIndexAndFundTickersAndReports() throws Exception {
		ExchangePopulator.main(new String[0]);

		List<String> rows = new ArrayList<String>();
		ResultSet rs = DBManager.getConnection().createStatement()
				.executeQuery("select ticker || ' ' || exchange || ' ' || type from TICKER_EXCHANGE order by ticker");
		while (rs.next())
			rows.add(rs.getString(1));
		// Symbols are rewritten: REI.UN becomes REI=, BAM.PR.B becomes BAM-B and OTCA/PINX becomes
		// OTCA. IBM's X row is gone and IBM ends as NYSE MKT. OTCN with tier 0, GONE, /PINX and
		// I:GONE are absent.
		assertEquals(List.of("BAM-B TSX Venture E", "GE NYSE E", "I:NEW N.A I", "I:SPX INDEX S&P I",
				"IBM NYSE MKT E", "MSFT NASDAQ E", "NEWB OTCBB E", "OTCA Pink Current E", "OTCB OTCQX E",
				"REI= Toronto E", "SPY NYSE ARCA E", "VFIAX NASDAQ Mutual Funds M"), rows);
		List<String> calls = new ArrayList<String>(TestEnv.httpCalls);
		// The process id has a numeric suffix that changes per run, so it is masked as ID.
		calls.replaceAll(c -> c.replaceAll("exchangePopulator\\d+", "ID"));
		// The calls must come in order: the RUNNING insert, then the cache clear, then SUCCESS
		// with a count of twelve, the number of stored rows.
		assertEquals(List.of("/monitor?TYPE=INSERT&STATUS=RUNNING&PROCESS_ID=ID&PROCESS_NAME=exchangePopulator"
				+ "&RECORD_COUNT=0&COMMENT=exchangePopulator.log&FAILURE_REASON=", "/clear",
				"/monitor?TYPE=UPDATE&STATUS=SUCCESS&PROCESS_ID=ID&PROCESS_NAME=exchangePopulator"
						+ "&RECORD_COUNT=12&COMMENT=exchangePopulator.log&FAILURE_REASON="), calls);
	}
}
