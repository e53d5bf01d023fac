import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import com.vallatro.ejb.Level2Subscriber;
import com.vallatro.ejb.Level2SubscriberBean;

import QuoddFeed.server.UltraCacheServer;
import ntp.util.CPDProperty;
import ntp.util.DBManager;

/**
 * The Level 2 streamer without a container. Run from the repository root:
 *   java -cp "target/classes:target/lib/*:conf" examples/Level2Example.java
 * The container's part: the feed stand-in on UC_PORT with stubs/data/level2feed.txt, today's
 * Exchange Change of XYZ (NAS -> NYS) in the database, the watched exchange-jump file, the bean.
 * Then a client subscribes through the bean, reads the dispatcher's port and prints the records;
 * after the watched file changes, QRS.MM2 shows the reloaded filter (its ARCX stream is dropped).
 */
public class Level2Example {

	public static void main(String[] args) throws Exception {
		CPDProperty prop = CPDProperty.getInstance();
		// Started before the bean so the streamer has a feed on UC_PORT to connect to.
		new UltraCacheServer("stubs/data/level2feed.txt", Integer.parseInt(prop.getProperty("UC_PORT")), 0).start();

		Connection conn = DBManager.getConnection();
		// Deleting first lets the example rerun without a second XYZ row.
		try (PreparedStatement del = conn.prepareStatement("DELETE FROM mergent_corporate_data WHERE primary_ticker = ?")) {
			del.setString(1, "XYZ");
			del.executeUpdate();
		}
		try (PreparedStatement ins = conn.prepareStatement("INSERT INTO mergent_corporate_data "
				+ "(primary_ticker, exchange_code, next_exchange, description, effective_date) VALUES (?, ?, ?, ?, ?)")) {
			ins.setString(1, "XYZ");
			ins.setString(2, "NAS");
			ins.setString(3, "NYS");
			ins.setString(4, "Exchange Change");
			// Effective today, as MM/dd/yyyy text, so the exchange change applies to this run.
			ins.setString(5, LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
			ins.executeUpdate();
		}
		Path watched = Path.of(prop.getProperty("WATCH_FILE"));
		// The parent directory must exist before writing; createDirectories also succeeds when it
		// is already there.
		Files.createDirectories(watched.getParent());
		// Initial filter: only the ABC record.
		Files.writeString(watched, "DATA=ABC,NBB,PNK,10\n");

		Level2Subscriber bean = new Level2SubscriberBean();

		// The first subscribe comes before connecting. connect keeps retrying until the
		// dispatcher's port accepts.
		System.out.println("subscribed " + bean.subscribe("XYZ.MM2", new Object[] { "XYZ.MM2" }));
		Socket client = connect(Integer.parseInt(prop.getProperty("MESSAGE_DISPATCHER_PORT_NUMBER")));
		System.out.println("subscribed " + bean.subscribe("ABC.PK.MM2", new Object[] { "ABC.PK.MM2" }));
		print(client, 3000);

		// Adds a QRS record. The sleep gives the watcher thread time to reload before QRS is
		// subscribed.
		Files.writeString(watched, "DATA=ABC,NBB,PNK,10||QRS,ARC,NYS,3\n");
		Thread.sleep(1000);
		System.out.println("watched file changed; subscribed " + bean.subscribe("QRS.MM2", new Object[] { "QRS.MM2" }));
		print(client, 3000);
		// Exits explicitly rather than by returning, which ends any threads still running.
		System.exit(0);
	}

	private static Socket connect(int port) throws Exception {
		// Makes up to 51 attempts 100 ms apart, about 5 s in all, and rethrows the last failure.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (Exception e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/** Prints each '?'-terminated record that arrives within the given time. */
	private static void print(Socket client, long ms) throws Exception {
		InputStream in = client.getInputStream();
		StringBuilder record = new StringBuilder();
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// The read timeout is the time left, at least 1 ms, because a timeout of 0 would wait
			// forever.
			client.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
			int c;
			try {
				c = in.read();
			} catch (java.net.SocketTimeoutException e) {
				// A timeout ends the window, and a partly read record is not printed.
				break;
			}
			// -1 means the server closed the connection.
			if (c < 0)
				break;
			if (c == '?') {
				System.out.println(record);
				record.setLength(0);
			} else {
				// Each byte becomes one char, so only single-byte text prints as sent.
				record.append((char) c);
			}
		}
	}
}
