/*
 * Drives three nightly jobs through their main methods: corporate actions, index fundamentals and
 * the Wedbush close files. All tests share one local UltraCacheServer and one in-memory database.
 * The @BeforeAll step writes the feed file and starts the server. It also writes settings that
 * point each job at the server's feed and admin ports, at a local HTTP recorder for reload and
 * status calls, and at files under the shared temp directory. Each test checks the job's files or
 * tables and the last status call the job sent.
 */
package ntp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import QuoddFeed.server.UltraCacheServer;
import ntp.corp.app.CorporateActionApplication;
import ntp.indicesmf.fundamental.FundamentalDataController;
import ntp.util.DBManager;
import ntp.util.UCSnap;
import ntp.wedbush.application.WedbushApplication;

/** Jobs 8, 10 and 12 through their mains against one feed server stand-in and one database. */
public class CorpFundamentalWedbushTest {

	@TempDir
	static Path dir;
	static UltraCacheServer server;

	@BeforeAll
	static void start() throws Exception {
		// Images ABCE, WXYA, NEWF and GHIJ start without a close; the corporate action test reads
		// their closes back afterwards. The BlobTable rows serve the index test. The suffixed
		// trade images and the I: values serve the Wedbush test.
		Path feed = TestEnv.write(dir.resolve("corpFundWedbushFeed.txt"), String.join("\n",
				"Image tkr=ABCD protocol=14 _BBquoted=1 _close=0.043", "Image tkr=WXYZ protocol=10 _close=0.011",
				"Image tkr=QRST protocol=14 _BBquoted=1 _close=1.25", "Image tkr=OLDF protocol=70 _fundNav=25.5 _close=24",
				"Image tkr=GHIK protocol=2 _close=12.34", "Image tkr=NULX protocol=9 _close=2", "Image tkr=ABCE", "Image tkr=WXYA", "Image tkr=NEWF", "Image tkr=GHIJ",
				"BlobTable query=ULTRACACHE_FUNDAMENTAL-INDEX row=I:SPX|S&P%20500|USD|648815108|IDX|20240315|42"
						+ " row=I:TSX||CAD|87261X108|IDX|20240315|59 row=I:OLD|Old|USD||IDX|20240315| row=I:BAD|Bad|USD||IDX||N/A",
				"Image tkr=I:SPX protocol=42 _value=5117.09", "Image tkr=I:DJI protocol=38 _value=38714.77",
				"Image tkr=I:NDX.SO protocol=42 _value=18000", "Image tkr=I:ZERO protocol=42 _value=0",
				"Image tkr=I:OTH protocol=5 _value=99.5", "Image tkr=IBM/P _trdPrc=193.05", "Image tkr=IBM/N _trdPrc=193.06",
				"Image tkr=MSFT/T _trdPrc=416.42", "Image tkr=SPY/P _trdPrc=512.345678", "Image tkr=RY/T _trdPrc=134.5",
				"Image tkr=ABC/U _trdPrc=0.04256", "Image tkr=ZERO/A _trdPrc=0"));
		server = new UltraCacheServer(feed.toString(), 0, 0);
		server.start();
		String http = TestEnv.httpBase();
		TestEnv.settings("cpd.properties", "UC_IP", "127.0.0.1", "UC_PORT", "" + server.getFeedPort(), "TELNET_IPS",
				"127.0.0.1,localhost", "TELNET_PORT", "" + server.getAdminPort(), "FILE_PATH", dir + "/corpActions.txt",
				"FUNDAMENTAL_RELOAD_URL", http + "/reload", "INPUT_EQUITY_FILE", dir + "/subs.csv",
				"MARKET_CENTER_FILE_PATH", dir + "/mc.csv", "OUTPUT_FILE_ALL", dir + "/all", "OUTPUT_FILE_ARCA", dir + "/arca");
		TestEnv.settings("streetsoft.properties", "DESTINATION_FILE", dir + "/treasury.properties");
		TestEnv.database("PROCESS_MONITORING_URL", http + "/status");
	}

	static Statement sql() throws Exception {
		return DBManager.getConnection().createStatement();
	}

	/**
	 * Flattens the result into one list: every column of a row, in order, before the next row.
	 */
	static List<String> rows(String query) throws Exception {
		List<String> rows = new ArrayList<String>();
		ResultSet rs = sql().executeQuery(query);
		while (rs.next())
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				rows.add(rs.getString(i));
		return rows;
	}

	/**
	 * Keeps the last recorded call that names the process. The PROCESS_ID parameter changes per
	 * run, so it is removed and the rest can be matched exactly.
	 */
	static String lastStatus(String process) {
		String last = null;
		for (String call : TestEnv.httpCalls)
			if (call.contains("PROCESS_NAME=" + process))
				last = call.replaceAll("PROCESS_ID=\\w+&", "");
		return last;
	}

	@Test
	void corporateActionsPushClosesToTheNewSymbols() throws Exception {
		DateTimeFormatter mdy = DateTimeFormatter.ofPattern("MM/dd/yyyy");
		// Seven rows are dated today. Only TMRW is dated tomorrow, and it never appears in the
		// report.
		String today = LocalDate.now().format(mdy), tomorrow = LocalDate.now().plusDays(1).format(mdy);
		sql().execute("INSERT INTO MERGENT_CORPORATE_DATA VALUES ('ABCD','ABCE','ABCD','OTC','NAS','Exchange Change','" + today
				+ "'), ('WXYZ','WXYA','WXYZ','NBB','OTC','Exchange Change','" + today
				+ "'), ('QRST','QRST','QRST','NAS','OTC','Exchange Change','" + today
				+ "'), ('NULX',NULL,'NULX','OTC',NULL,'Exchange Change','" + today
				+ "'), ('OLDF','NEWF','OLDF','NAS',NULL,'Ticker Change','" + today
				+ "'), ('GHIJ',NULL,'GHIK','NYS',NULL,'Ticker Change','" + today
				+ "'), (NULL,NULL,'NEWI','OTC',NULL,'New Issue','" + today
				+ "'), ('TMRW','TMRX','TMRW','OTC','NAS','Exchange Change','" + tomorrow + "')");
		sql().execute("INSERT INTO OTCBB_DUALLY_QUOTED VALUES ('ABCD'), ('QRST'), ('KEEP')");
		CorporateActionApplication.main(new String[0]);
		String report = Files.readString(dir.resolve("corpActions.txt"));
		// A second run with argument "1" must leave the report file exactly as the first run wrote
		// it.
		CorporateActionApplication.main(new String[] { "1" });
		assertEquals(report, Files.readString(dir.resolve("corpActions.txt")));
		assertTrue(report.startsWith("Exchange change event got these tickers: \n"), report);
		assertTrue(report.contains("\nNew issues: \nNEWI\n\nTicker(s) to be deleted is/are: \n"), report);
		List<String> lines = new ArrayList<String>(List.of(report.split("\n")));
		// Sorted because the order within each section is not fixed; the three empty strings are
		// the blank lines between sections.
		Collections.sort(lines);
		assertEquals(List.of("", "", "", "ABCD", "DELETE ABCD", "DELETE GHIJ", "DELETE NEWF", "DELETE NEWI", "DELETE NULX", "DELETE QRST",
				"DELETE WXYZ", "Exchange change event got these tickers: ", "GHIK = GHIJ", "NEWI", "NULX", "New issues: ", "OLDF = NEWF",
				"QRST", "Ticker change event got these tickers(old = new): ", "Ticker(s) to be deleted is/are: ", "WXYZ"), lines);
		// ABCD and QRST are removed from the dually quoted table, while KEEP stays.
		assertEquals(List.of("KEEP"), rows("SELECT TICKER FROM OTCBB_DUALLY_QUOTED"));
		// A record count of 7 matches the seven rows dated today.
		assertTrue(lastStatus("corpActionNightlyProcess").contains("TYPE=UPDATE&STATUS=SUCCESS&PROCESS_NAME="
				+ "corpActionNightlyProcess&RECORD_COUNT=7&"));
		TreeMap<String, Double> closes = new TreeMap<String, Double>();
		// Snaps the new symbols from the feed server. Each now carries the old symbol's value:
		// NEWF gets OLDF's _fundNav of 25.5 rather than its _close of 24, and GHIJ gets GHIK's
		// 12.34.
		new UCSnap("127.0.0.1", server.getFeedPort(), "check", Set.of("ABCE", "WXYA", "NEWF", "GHIJ", "QRST"))
				.getImageMap().forEach((t, image) -> closes.put(t, image._close));
		assertEquals("{ABCE=0.043, GHIJ=12.34, NEWF=25.5, QRST=1.25, WXYA=0.011}", closes.toString());
	}

	@Test
	void indexFundamentalsWithANumericExchangeCodeAreStored() throws Exception {
		FundamentalDataController.main(new String[0]);
		// Only I:SPX and I:TSX are stored, because I:OLD has an empty exchange code and I:BAD has
		// "N/A". SEDOL and EXCHANGE_NAME come out as "NA".
		assertEquals(List.of("I:SPX", "NA", "648815108", "42", "IDX", "USD", "NA", "I:TSX", "NA", "87261X108", "59", "IDX",
				"CAD", "NA"), rows("SELECT TICKER, SEDOL, CUSIP, EXCHANGE_CODE, STOCK_TYPE, CURRENCY, EXCHANGE_NAME"
						+ " FROM INDICES_FUND_DATA ORDER BY TICKER"));
		// The job must have called the reload URL.
		assertTrue(TestEnv.httpCalls.contains("/reload"));
		assertTrue(lastStatus("IndicesFundamental").contains("TYPE=UPDATE&STATUS=SUCCESS&PROCESS_NAME=IndicesFundamental"
				+ "&RECORD_COUNT=2&"));
	}

	@Test
	void wedbushWritesClosesIndicesAndTB3M() throws Exception {
		// I:MISS has no image in the feed.
		sql().execute("INSERT INTO INDICES_TICKERS VALUES ('I:SPX'),('I:DJI'),('I:NDX.SO'),('I:ZERO'),('I:OTH'),('I:MISS')");
		TestEnv.write(dir.resolve("subs.csv"), "IBM,MSFT,SPY,RY,ABC.PK,NOMC,ZERO\n");
		TestEnv.write(dir.resolve("mc.csv"), "IBM,N\nMSFT,T\nSPY,P\nRY,XTSE\nABC,U\nZERO,A\n");
		Path treasury = TestEnv.write(dir.resolve("treasury.properties"),
				"BILL=BILL 1MO,04/11/2024,5.28|BILL 3MO,06/13/2024, 5.37 |BILL 1YR,03/20/2025,4.98\n");
		// Output file names end in _MMddyyyy.out for today's date.
		String day = "_" + new java.text.SimpleDateFormat("MMddyyyy").format(new java.util.Date()) + ".out";
		// IBM comes from IBM/N because mc.csv maps IBM to N, and RY is priced from RY/T. ABC.PK is
		// priced from ABC/U, with 0.04256 rounded to 0.0426. SPY, NOMC (no market center) and ZERO
		// (price 0) are absent, as are I:NDX.SO, I:ZERO, I:OTH and I:MISS.
		Set<String> all = Set.of("IBM|193.06|NYSE", "MSFT|416.42|Nasdaq", "RY|134.5|Toronto", "ABC|0.0426|OTCBB",
				"I:SPX|5117.09|INDEX", "I:DJI|38714.77|INDEX");
		// The first pass reads TB3M 5.37 from the BILL 3MO record, trimmed of spaces. The treasury
		// file is then deleted, so the second pass writes 0.0.
		for (String tb3m : new String[] { "5.37", "0.0" }) {
			WedbushApplication.main(new String[0]);
			Set<String> expected = new java.util.HashSet<String>(all);
			expected.add("TB3M|" + tb3m + "|INDEX");
			assertEquals(expected, Set.of(Files.readString(dir.resolve("all" + day)).split("\r\n")));
			// The ARCA file holds the IBM/P and SPY/P prices, with SPY's 512.345678 rounded to
			// four places.
			assertEquals(Set.of("IBM|193.05|NYSE", "SPY|512.3457|ARCA"), Set.of(Files.readString(dir.resolve("arca" + day))
					.split("\r\n")));
			Files.deleteIfExists(treasury);
		}
		Files.delete(dir.resolve("subs.csv"));
		// With subs.csv gone, only the indices and TB3M are written.
		WedbushApplication.main(new String[0]);
		assertEquals(Set.of("I:SPX|5117.09|INDEX", "I:DJI|38714.77|INDEX", "TB3M|0.0|INDEX"),
				Set.of(Files.readString(dir.resolve("all" + day)).split("\r\n")));
	}
}
