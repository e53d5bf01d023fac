/*
 * Replays six images from a feed server and seeds EXCHANGE_TICKERS plus a stale
 * UNIQUE_PINK_SYMBOLS row. It then runs PinkSheetSnapManager.main and checks both result tables
 * and the HTTP calls recorded by TestEnv. Protocol 9 and 34 tickers with a nonzero _BBquoted are
 * expected in OTCBB_DUALLY_QUOTED, and those without it in UNIQUE_PINK_SYMBOLS. OTCE on protocol
 * 10 and the protocol-1 listing land in neither table.
 */
package ntp.pinkSheetData;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import QuoddFeed.server.UltraCacheServer;
import ntp.TestEnv;
import ntp.util.DBManager;

public class PinkSheetSnapManagerTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		Path feed = TestEnv.write(dir.resolve("feed.txt"), "Image tkr=PNKA protocol=9 _BBquoted=1\n"
				+ "Image tkr=PNKB protocol=9\nImage tkr=PNKC protocol=34 _BBquoted=2\nImage tkr=PNKD protocol=34\n"
				+ "Image tkr=IBM protocol=1 _priMktCtr=XNYS\nImage tkr=OTCE protocol=10 _BBquoted=1\n");
		UltraCacheServer server = new UltraCacheServer(feed.toString(), 0, 0);
		server.start();
		String http = TestEnv.httpBase();
		TestEnv.settings("cpd.properties", "UC_IP", "127.0.0.1", "UC_PORT", "" + server.getFeedPort(),
				"PROCESS_MONITORING_URL", http + "/monitor", "RELOAD_TOMCAT_CACHE_URL", http + "/reload",
				"FUNDAMENTAL_RELOAD_URL", http + "/clear");
		TestEnv.database();
		// GONE is listed but absent from the feed, and PNKX sits under XTSE, so neither is
		// expected in the output. The pre-existing OLD row is expected to be gone after the run.
		DBManager.getConnection().createStatement().execute("insert into EXCHANGE_TICKERS values ('BBO','PNKA'),"
				+ "('BBO','PNKB'),('BBO','PNKC'),('BBO','PNKD'),('BBO','IBM'),('BBO','OTCE'),('BBO','GONE'),"
				+ "('XTSE','PNKX'); insert into UNIQUE_PINK_SYMBOLS values ('OLD')");
	}

	/**
	 * Returns one table's tickers sorted, so the comparisons do not depend on insert order.
	 */
	private static List<String> tickers(Connection con, String table) throws Exception {
		List<String> list = new ArrayList<String>();
		ResultSet rs = con.createStatement().executeQuery("select ticker from " + table + " order by ticker");
		while (rs.next())
			list.add(rs.getString(1));
		return list;
	}

	@Test
	public void splitsOtcTickersIntoDuallyQuotedAndUniquePinkThenReloadsAndReports() throws Exception {
		PinkSheetSnapManager.main(new String[0]);

		Connection con = DBManager.getConnection();
		assertEquals(List.of("PNKA", "PNKC"), tickers(con, "OTCBB_DUALLY_QUOTED"));
		assertEquals(List.of("PNKB", "PNKD"), tickers(con, "UNIQUE_PINK_SYMBOLS"));
		List<String> calls = new ArrayList<String>(TestEnv.httpCalls);
		// The process id is otcList followed by digits that vary per run, so it is normalised to
		// ID before comparing.
		calls.replaceAll(c -> c.replaceAll("otcList\\d+", "ID"));
		// The expected order is a RUNNING insert, two cache reloads, then a SUCCESS update whose
		// RECORD_COUNT of 4 is two dually quoted plus two unique pink tickers, and finally the
		// clear call.
		assertEquals(List.of(
				"/monitor?TYPE=INSERT&STATUS=RUNNING&PROCESS_ID=ID&PROCESS_NAME=otcList&RECORD_COUNT=0&COMMENT=otcList.log&FAILURE_REASON=",
				"/reload?CACHETYPE=3", "/reload?CACHETYPE=4",
				"/monitor?TYPE=UPDATE&STATUS=SUCCESS&PROCESS_ID=ID&PROCESS_NAME=otcList&RECORD_COUNT=4&COMMENT=otcList.log&FAILURE_REASON=null",
				"/clear?UPCLOSETICKER=OTCCACHE"), calls);
	}
}
