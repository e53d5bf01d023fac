/*
 * Exercises the Level 2 streamer without a live feed. setUp fills in settings, an MPID file, a
 * watched jump file and exchange-change rows, then builds one static channel whose books go to a
 * capturing dispatcher and whose subscriptions go into a set. The first three tests push parsed
 * feed messages into that channel and read the results back from sent or subscribed. The last
 * three drive TCPMessageDistributor and TCPMessageDispatcher directly: one checks coalescing in a
 * client queue, one removes runners during a publish, and one covers shutdown.
 */
package ntp.level2.streamer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import QuoddFeed.msg.BlobTable;
import QuoddFeed.msg.EQQuote;
import QuoddFeed.msg.EQQuoteMM;
import QuoddFeed.msg.Image;
import QuoddFeed.util.FeedRecord;
import ntp.TestEnv;
import ntp.bean.MarketMakerBean;
import ntp.bean.MarketMakerPrice;
import ntp.distributor.TCPMessageDispatcher;
import ntp.distributor.TCPMessageDistributor;
import ntp.level2.helper.Level2Cache;
import ntp.util.DBManager;

/** Rules the Level 2 streamer rests on; the channel has no feed (subscriptions are recorded). */
public class Level2StreamingChannelTest {

	@TempDir
	static Path dir;
	/**
	 * Holds the latest serialized book per symbol, and a later publish for the same symbol
	 * overwrites it.
	 */
	static Map<String, String> sent = new ConcurrentHashMap<String, String>();
	static Set<String> subscribed = new TreeSet<String>();
	static Level2StreamingChannel channel;
	static int port;

	@BeforeAll
	static void setUp() throws Exception {
		TestEnv.write(dir.resolve("mpid.txt"), "GSCO|M\n");
		// The two entries are split by ||: ABC has protocols 10 and 11 joined by #, and BAD has
		// too few fields. The first test expects both of ABC's protocols to be rejected and BAD's
		// entry to have no effect.
		TestEnv.write(dir.resolve("jump.properties"), "DATA=ABC,NBB,PNK,10#11||BAD,1\n");
		// Opening and closing a socket on port 0 yields a port that was free at that moment, and
		// the last test later connects to it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// MSCO in SHITCAN_MMIDS is expected to keep that market maker out of books.
		// EXCHG_PROTOCOL_DATA maps exchange codes to protocols, NAS to 2 and ARC to 3.
		TestEnv.settings("cpd.properties", "UC_IP", "127.0.0.1", "UC_PORT", "1", "SHITCAN_MMIDS", "MSCO",
				"LEVEL2_EXCHANGES", "XNAS", "MPIDLIST_LOCAL_DIR", dir.toString(), "MPIDLIST_LOCAL_FILENAME", "mpid.txt",
				"WATCH_DIRECTORY", dir.toString(), "WATCH_FILE", dir.resolve("jump.properties").toString(),
				"EXCHG_PROTOCOL_DATA", "NAS,2||ARC,3", "MESSAGE_DISPATCHER_PORT_NUMBER", "" + port);
		TestEnv.database();
		// The date is written in the MM/dd/yyyy form the rows use, so three rows take effect today
		// while OLD, dated 2020, is expected to change nothing.
		String today = LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
		String[][] rows = { { "XYZ", "NAS", "NYS", today }, { "SAME", "NAS", "NAS", today }, { "ARCA", "ARC", "ASE", today },
				{ "OLD", "NAS", "NYS", "01/02/2020" } };
		for (String[] row : rows) {
			try (PreparedStatement ins = DBManager.getConnection().prepareStatement("INSERT INTO mergent_corporate_data "
					+ "(primary_ticker, exchange_code, next_exchange, effective_date, description) VALUES (?, ?, ?, ?, 'Exchange Change')")) {
				for (int i = 0; i < 4; i++)
					ins.setString(i + 1, row[i]);
				ins.executeUpdate();
			}
		}
		TCPMessageDispatcher capture = new TCPMessageDispatcher() {
			public void addMessage(String symbol, MarketMakerBean bean) {
				sent.put(symbol, new String(bean.convertToByteArray()));
			}
		};
		// The subscribe override only records the ticker, so no feed connection is made.
		channel = new Level2StreamingChannel("test", "test", capture) {
			public void subscribe(String ticker) {
				subscribed.add(ticker);
			}
		};
	}

	static Object msg(String line) throws Exception {
		return FeedRecord.parse(line + " time=09:30:00.000 rtl=1", LocalDate.now());
	}

	static Image img(String line) throws Exception {
		// The 09:30 bid and ask times become the 09:30:00 time column in each expected book row.
		return (Image) msg(line + " _bidTime=09:30:00.000 _askTime=09:30:00.000");
	}

	@Test
	public void exchangeJumpsFromDatabaseAndWatchedFileDropProtocols() throws Exception {
		Level2Cache cache = Level2Cache.getInstance();
		// XYZ moves off NAS today, so NAS's protocol 2 is rejected for it while protocol 1 passes.
		// SAME's unchanged exchange keeps protocol 2.
		assertFalse(cache.isCorrectProtocol("XYZ", "2"));
		assertTrue(cache.isCorrectProtocol("XYZ", "1"));
		assertTrue(cache.isCorrectProtocol("SAME", "2"));
		assertTrue(cache.isCorrectProtocol("ARCA", "3"));
		assertTrue(cache.isCorrectProtocol("OLD", "2"));
		assertFalse(cache.isCorrectProtocol("ABC", "10"));
		assertFalse(cache.isCorrectProtocol("ABC", "11"));
		assertTrue(cache.isCorrectProtocol("BAD", "1"));
		// This protocol-2 image is expected to be dropped, so no NITE quote reaches the XYZ book.
		channel.OnImage("XYZ/NITE", img("Image tkr=XYZ/NITE protocol=2 _bidMktCtr=NITE _bid=10 _bidSize=100 _ask=11 _askSize=100"));
		assertFalse(sent.containsKey("XYZ") && sent.get("XYZ").contains("NITE"));

		// Rewriting the watched file replaces its entries, and the loop waits up to 100 × 100 ms
		// for the reload to reject QRS's protocol 3.
		TestEnv.write(dir.resolve("jump.properties"), "DATA=QRS,ARC,NYS,3\n");
		for (int i = 0; i < 100 && cache.isCorrectProtocol("QRS", "3"); i++)
			Thread.sleep(100);
		assertFalse(cache.isCorrectProtocol("QRS", "3"));
	}

	@Test
	public void sizesScaleToRoundLotsExceptPinkSheets() throws Exception {
		// Sizes are expected as round lots: bids of 250, 1999 and 300 become 2, 19 and 3, while
		// asks of 50, 99 and 20 each become 1.
		channel.OnImage("SZ/XNAS", img("Image tkr=SZ/XNAS protocol=1 _bidMktCtr=XNAS _bid=10 _bidSize=250 _ask=11 _askSize=50"));
		channel.OnImage("SZ/MSCO", img("Image tkr=SZ/MSCO protocol=1 _bidMktCtr=MSCO _bid=10.5 _bidSize=900 _ask=10.6 _askSize=900"));
		channel.OnUpdate("SZ/GSCO", (EQQuoteMM) msg("EQQuoteMM tkr=SZ/GSCO protocol=1 _bid=9 _bidSize=1999 _ask=12 _askSize=99 _qteFlags=25"));
		channel.OnUpdate("SZ/ARCX", (EQQuote) msg("EQQuote tkr=SZ/ARCX protocol=1 _mktCtr=ARCX _bid=8 _bidSize=300 _ask=13 _askSize=20 _qteFlags=25"));
		// Protocol 13 on PINX goes to the separate SZ.PK book, where sizes stay raw, so 250
		// remains 250 and an ask size of 0 stays 0.
		channel.OnImage("SZ/PINX", img("Image tkr=SZ/PINX protocol=13 _bidMktCtr=PINX _bid=1 _bidSize=250 _ask=2 _askSize=0 _qteFlags=3"));
		// The MSCO quote is absent even though its 10.50 bid would lead. The remaining bids run
		// 10, 9, 8 from best down and the asks run 11, 12, 13 up.
		assertEquals("ticker=SZ.MM2restricted=falsebids=||O,XNAS,10.00,2,09:30:00||O,GSCO,9.00,19,09:30:00||O,ARCX,8.00,3,09:30:00endbids"
				+ "asks=||O,XNAS,11.00,1,09:30:00||O,GSCO,12.00,1,09:30:00||O,ARCX,13.00,1,09:30:00endasks", sent.get("SZ"));
		assertEquals("ticker=SZ.PK.MM2restricted=falsebids=||O,PINX,1.00,250,09:30:00endbids"
				+ "asks=||O,PINX,0.00,0,09:30:00endasks", sent.get("SZ.PK"));
	}

	@Test
	public void newIssuesSubscribeTheirLevel2Roots() throws Exception {
		// With MNO already in the ticker cache, its new-issue row is expected to add nothing.
		Level2Cache.getInstance().getTickerCache().put("MNO", "MNO");
		channel.OnBlobTable("ULTRACACHE_NEW-ISSUES", (BlobTable) FeedRecord.parse("BlobTable query=ULTRACACHE_NEW-ISSUES"
				+ " row=NEWCO/XNAS|a|LVL2 row=GHI/A|b|LVL2 row=JKL/PR/ARCX|c|OTC row=MNO/XNAS|d|LVL2 row=DEF|e|LVL2"
				+ " row=PQR/TOOLONG|f|LVL2 row=.TIME|g|LVL2 row=O:NEWCO\\24F21\\20.00|h|OPT", LocalDate.now()));
		// NEWCO/XNAS and JKL/PR/ARCX subscribe as given, and GHI/A fans out to eight venue
		// suffixes. DEF, PQR/TOOLONG, .TIME, the option row and the cached MNO add nothing.
		assertEquals(new TreeSet<String>(Set.of("NEWCO/XNAS", "JKL/PR/ARCX", "GHI/A/XNAS", "GHI/A/GSCO", "GHI/A/XOTC",
				"GHI/A/OOTC", "GHI/A/OTCB", "GHI/A/OTCQ", "GHI/A/PINX", "GHI/A/PSGM")), subscribed);
	}

	@Test
	public void clientQueueKeepsOnlyTheNewestBookPerTicker() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TCPMessageDistributor distributor = new TCPMessageDistributor(out, null, 0);
		// XYZ is queued twice before the runner starts. The expected output keeps XYZ in its first
		// slot but carrying the later CCCC book, with ABC written second.
		String[][] books = { { "XYZ", "AAAA" }, { "ABC", "BBBB" }, { "XYZ", "CCCC" } };
		for (String[] book : books) {
			MarketMakerBean bean = new MarketMakerBean(book[0]);
			MarketMakerPrice bid = new MarketMakerPrice();
			bid.setMarketMakerID(book[1]);
			bid.setTime(LocalDate.now().atTime(9, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
			bean.updateTopBidList(bid);
			distributor.addMessage(book[0], bean);
		}
		Thread t = new Thread(distributor);
		t.setDaemon(true);
		t.start();
		// Each book ends with '?', so two parts after the split means both books are out; the wait
		// is capped near 5 s.
		for (int i = 0; i < 100 && out.toString().split("\\?").length < 2; i++)
			Thread.sleep(50);
		assertEquals("ticker=XYZ.MM2restricted=falsebids=||O,CCCC,0.00,0,09:30:00endbids?"
				+ "ticker=ABC.MM2restricted=falsebids=||O,BBBB,0.00,0,09:30:00endbids?", out.toString());
	}

	@Test
	public void dispatcherPublishesWhileRunnersRemoveThemselves() {
		TCPMessageDispatcher dispatcher = new TCPMessageDispatcher();
		for (int id = 1; id <= 2; id++) {
			final int tid = id;
			// Each runner removes itself while the dispatcher is publishing. One publish must
			// reach both runners and leave the map empty, and an exception from the iteration
			// fails the test.
			dispatcher.runners.put(id, new TCPMessageDistributor(new ByteArrayOutputStream(), dispatcher, id) {
				public void addMessage(String symbol, MarketMakerBean bean) {
					dispatcher.remove(tid); // as when this runner's write fails meanwhile
				}
			});
		}
		dispatcher.addMessage("XYZ", new MarketMakerBean("XYZ"));
		assertTrue(dispatcher.runners.isEmpty());
	}

	@Test
	public void stoppedDispatcherEndsAloneAndClosesItsClients() throws Exception {
		TCPMessageDispatcher dispatcher = new TCPMessageDispatcher();
		Thread accepting = new Thread(dispatcher);
		accepting.start();
		// Connects on the port chosen in setUp, then waits for the dispatcher to register the
		// client as a runner.
		Socket client = TestEnv.connect(port);
		for (int i = 0; i < 100 && dispatcher.runners.isEmpty(); i++)
			Thread.sleep(50);
		dispatcher.stopDispatcher();
		// A publish after stopDispatcher is expected to put at most one empty XYZ book on the
		// wire.
		dispatcher.addMessage("XYZ", new MarketMakerBean("XYZ"));
		accepting.join(5000);
		assertFalse(accepting.isAlive());
		client.setSoTimeout(5000);
		// readAllBytes returns only at end of stream, so getting a result means the dispatcher
		// closed the client; the 5 s timeout turns a hang into a failure.
		String out = new String(client.getInputStream().readAllBytes());
		assertTrue(out.isEmpty() || out.equals("ticker=XYZ.MM2restricted=false?"), out);
	}
}
