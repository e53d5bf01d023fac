/*
 * Runs the Level 2 bean end to end. A local UltraCacheServer replays a feed file of market maker
 * images and one quote update, and settings and an in-memory database are written first. A TCP
 * client then reads the '?'-ended book records the bean writes, and the last record per root is
 * compared with the expected book.
 */
package com.vallatro.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import QuoddFeed.server.UltraCacheServer;
import ntp.TestEnv;
import ntp.util.DBManager;

/** The Level 2 streamer from its start, the bean: feed stand-in in, '?'-ended records out on the port. */
public class Level2SubscriberBeanTest {

	@Test
	public void streamsBooksOfSubscribedRootsToTcpClients(@TempDir Path dir) throws Exception {
		// Shared quote-time suffix, so every image carries the same 09:30:00 bid, ask and trade
		// times and _qteFlags=25.
		String q = " time=09:30:00.000 _bidTime=09:30:00.000 _askTime=09:30:00.000 _qteFlags=25";
		Path feed = TestEnv.write(dir.resolve("feed.txt"), String.join("\n",
				"Image tkr=XYZ/XNAS protocol=1 rtl=1 _bidMktCtr=XNAS _bid=10.125 _bidSize=250 _ask=10.2 _askSize=50" + q,
				"Image tkr=XYZ/GSCO protocol=1 rtl=1 _bidMktCtr=GSCO _bid=10.05 _bidSize=500 _ask=10.3 _askSize=500" + q,
				"Image tkr=XYZ/MSCO protocol=1 rtl=1 _bidMktCtr=MSCO _bid=10.5 _bidSize=100 _ask=10.6 _askSize=100" + q,
				"Image tkr=XYZ/NITE protocol=2 rtl=1 _bidMktCtr=NITE _bid=10.4 _bidSize=100 _ask=10.45 _askSize=100" + q,
				"EQQuoteMM tkr=XYZ/GSCO protocol=1 time=09:31:00.000 rtl=2 _bid=10.15 _bidSize=700 _ask=10.22 _askSize=0 _qteFlags=25",
				"Image tkr=ABC/PINX protocol=13 rtl=1 _bidMktCtr=PINX _bid=1.25 _bidSize=5000 _ask=1.3 _askSize=2500" + q,
				"Image tkr=ABC/GSCO protocol=13 rtl=1 _bidMktCtr=GSCO _bid=1.27 _bidSize=100 _ask=1.28 _askSize=100 _qteFlags=0",
				"Image tkr=ABC/XNAS protocol=10 rtl=1 _bidMktCtr=XNAS _bid=1.26 _bidSize=300 _ask=1.29 _askSize=300" + q, ""));
		TestEnv.write(dir.resolve("mpid.txt"), "GSCO|M\nMSCO|M\nNITE|M\n");
		TestEnv.write(dir.resolve("jump.properties"), "DATA=ABC,NBB,PNK,10\n");
		UltraCacheServer server = new UltraCacheServer(feed.toString(), 0, 0);
		server.start();
		int port;
		// Binding port 0 and closing the socket at once gives a port number that was free, used
		// for the dispatcher setting.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		TestEnv.settings("cpd.properties", "UC_IP", "127.0.0.1", "UC_PORT", "" + server.getFeedPort(),
				"MESSAGE_DISPATCHER_PORT_NUMBER", "" + port, "STREAMER_CHANNEL_COUNT", "2", "PRICING_SCALE", "2",
				"SHITCAN_MMIDS", "MSCO", "LEVEL2_EXCHANGES", "XNAS", "MPIDLIST_LOCAL_DIR", dir.toString(),
				"MPIDLIST_LOCAL_FILENAME", "mpid.txt", "WATCH_DIRECTORY", dir.toString(),
				"WATCH_FILE", dir.resolve("jump.properties").toString(), "EXCHG_PROTOCOL_DATA", "NAS,2");
		TestEnv.database();
		try (PreparedStatement ins = DBManager.getConnection().prepareStatement("INSERT INTO mergent_corporate_data "
				+ "(primary_ticker, exchange_code, next_exchange, description, effective_date) VALUES ('XYZ', 'NAS', 'NYS', "
				+ "'Exchange Change', ?)")) {
			// The effective date is today in MM/dd/yyyy form, so the row counts as an event of the
			// current day.
			ins.setString(1, LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
			ins.executeUpdate();
		}

		Level2Subscriber bean = new Level2SubscriberBean();
		// The client connects only after this first call with an empty subscription; the connect
		// helper retries for about five seconds.
		bean.subscribe("", new Object[0]);
		Socket client = TestEnv.connect(port);
		bean.subscribe("XYZ.MM2", new Object[] { "XYZ.MM2", "ABC.PK.MM2" });

		// Expected XYZ book: GSCO's 09:31 update replaces its bid with 10.15 at size 7 (from 700)
		// and drops its ask of size 0. XNAS 10.125 prints as 10.13 at scale 2. MSCO and NITE are
		// absent.
		String xyz = "ticker=XYZ.MM2restricted=falsebids=||O,GSCO,10.15,7,09:31:00||O,XNAS,10.13,2,09:30:00endbids"
				+ "asks=||O,XNAS,10.20,1,09:30:00endasks";
		// Expected ABC.PK book holds only PINX; the GSCO image with _qteFlags=0 and the protocol
		// 10 XNAS image do not appear.
		String abc = "ticker=ABC.PK.MM2restricted=falsebids=||O,PINX,1.25,5000,09:30:00endbidsasks=||O,PINX,1.30,2500,09:30:00endasks";
		Map<String, String> last = new HashMap<String, String>();
		client.setSoTimeout(3000);
		InputStream in = client.getInputStream();
		StringBuilder record = new StringBuilder();
		try {
			// Reads until three seconds pass with no byte, which ends in the caught
			// SocketTimeoutException; each '?' closes one record.
			for (int c = in.read(); c >= 0; c = in.read()) {
				if (c != '?') {
					record.append((char) c);
					continue;
				}
				String r = record.toString();
				// "ticker=" is seven characters, so the key is the root before ".MM2", for example
				// "XYZ" or "ABC.PK". A later record for the same root overwrites an earlier one.
				last.put(r.substring(7, r.indexOf(".MM2")), r);
				record.setLength(0);
			}
		} catch (SocketTimeoutException quiet) {
		}
		assertEquals(xyz, last.get("XYZ"));
		assertEquals(abc, last.get("ABC.PK"));
		// Exactly two keys shows that no other root was streamed.
		assertEquals(2, last.size());
		server.stop();
	}
}
