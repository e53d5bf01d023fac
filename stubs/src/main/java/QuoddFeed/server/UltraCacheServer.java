package QuoddFeed.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import QuoddFeed.msg.BlobTable;
import QuoddFeed.msg.Image;
import QuoddFeed.msg.QuoddMsg;
import QuoddFeed.msg.Status;
import QuoddFeed.util.FeedRecord;

/**
 * Stand-in for the UltraCache feed server. Loads a feed file of FeedRecord lines (images, updates,
 * blob tables) and serves it on two ports. Feed port: UltraChan sessions log in, subscribe
 * (a ticker's Image, or a dead Status mt 'x', then the ticker's update records in file order; a
 * blob table's name answers with the table), unsubscribe. Admin port: "SETCLOSE ticker close"
 * sets a ticker's Image._close, answered "OK"; later snaps show the new close.
 * Usage: UltraCacheServer feedFile feedPort adminPort (port 0 takes a free port).
 */
public class UltraCacheServer {

	private final Map<String, Image> images = new ConcurrentHashMap<String, Image>();
	private final Map<String, List<QuoddMsg>> updates = new ConcurrentHashMap<String, List<QuoddMsg>>();
	private final Map<String, BlobTable> tables = new ConcurrentHashMap<String, BlobTable>();
	private final String feedFile;
	private ServerSocket feedSocket;
	private ServerSocket adminSocket;
	private final int feedPortWanted;
	private final int adminPortWanted;

	public UltraCacheServer(String feedFile, int feedPort, int adminPort) {
		this.feedFile = feedFile;
		this.feedPortWanted = feedPort;
		this.adminPortWanted = adminPort;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: UltraCacheServer <feed file> <feed port> <admin port>");
			System.exit(1);
		}
		UltraCacheServer server = new UltraCacheServer(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		server.start();
		System.out.println("UltraCache stand-in: " + server.images.size() + " images, " + server.tables.size()
				+ " tables from " + args[0] + "; feed port " + server.getFeedPort() + ", admin port "
				+ server.getAdminPort());
		Thread.currentThread().join();
	}

	/** Loads the feed file, then listens on both ports, each on its own daemon thread. */
	public void start() throws Exception {
		load();
		feedSocket = new ServerSocket(feedPortWanted);
		adminSocket = new ServerSocket(adminPortWanted);
		acceptLoop(feedSocket, "UltraCache-feed", this::serveFeed);
		acceptLoop(adminSocket, "UltraCache-admin", this::serveAdmin);
	}

	public void stop() throws Exception {
		feedSocket.close();
		adminSocket.close();
	}

	public int getFeedPort() {
		return feedSocket.getLocalPort();
	}

	public int getAdminPort() {
		return adminSocket.getLocalPort();
	}

	private void load() throws Exception {
		LocalDate tradeDate = FeedRecord.tradeDate(feedFile);
		try (BufferedReader reader = new BufferedReader(new FileReader(feedFile))) {
			String line;
			int lineNo = 0;
			while ((line = reader.readLine()) != null) {
				lineNo++;
				Object msg;
				try {
					msg = FeedRecord.parse(line, tradeDate);
				} catch (Exception e) {
					throw new IllegalArgumentException(feedFile + " line " + lineNo + ": " + e, e);
				}
				if (msg instanceof BlobTable) {
					tables.put(((BlobTable) msg).query(), (BlobTable) msg);
				} else if (msg instanceof Image) {
					images.put(((Image) msg).tkr(), (Image) msg);
				} else if (msg instanceof QuoddMsg) {
					updates.computeIfAbsent(((QuoddMsg) msg).tkr(), k -> new ArrayList<QuoddMsg>()).add((QuoddMsg) msg);
				}
			}
		}
	}

	private interface Session {
		void serve(Socket socket) throws Exception;
	}

	private void acceptLoop(ServerSocket server, String name, Session session) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread s = new Thread(() -> {
						try (Socket c = socket) {
							session.serve(c);
						} catch (Exception e) {
							if (!socket.isClosed()) {
								e.printStackTrace();
							}
						}
					}, name + "-" + socket.getPort());
					s.setDaemon(true);
					s.start();
				} catch (Exception e) {
					if (!server.isClosed()) {
						e.printStackTrace();
					}
				}
			}
		}, name);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * One UltraChan session. Answers are queued to a writer thread so that reading the client's
	 * requests never waits on the client reading answers; a stream's queued lines are dropped once
	 * it is unsubscribed.
	 */
	private void serveFeed(Socket socket) throws Exception {
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		Set<Integer> open = ConcurrentHashMap.newKeySet();
		LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
		Thread writer = new Thread(() -> {
			try {
				while (true) {
					Object[] item = queue.take();
					Integer streamId = (Integer) item[0];
					if (streamId == null || open.contains(streamId)) {
						out.println(item[1]);
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "UltraCache-writer-" + socket.getPort());
		writer.setDaemon(true);
		writer.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] words = line.trim().split(" ");
				if (words[0].equals("LOGIN")) {
					queue.put(new Object[] { null, "SESSION UP " + FeedRecord.escape("Welcome " + FeedRecord.unescape(words[1])) });
				} else if (words[0].equals("SUB")) {
					int streamId = Integer.parseInt(words[1]);
					open.add(streamId);
					for (String answer : answer(FeedRecord.unescape(words[2]))) {
						queue.put(new Object[] { streamId, streamId + " " + answer });
					}
				} else if (words[0].equals("UNSUB")) {
					open.remove(Integer.parseInt(words[1]));
				}
			}
		} finally {
			writer.interrupt();
		}
	}

	/** The record lines a subscription gets, in the wire's full-timestamp form. */
	private List<String> answer(String name) throws Exception {
		List<String> lines = new ArrayList<String>();
		Image image = images.get(name);
		BlobTable table = tables.get(name);
		if (image != null) {
			synchronized (image) {
				lines.add(FeedRecord.format(image, null));
			}
			for (QuoddMsg update : updates.getOrDefault(name, new ArrayList<QuoddMsg>())) {
				lines.add(FeedRecord.format(update, null));
			}
		} else if (table != null) {
			lines.add(FeedRecord.format(table, null));
		} else {
			lines.add("Status tkr=" + FeedRecord.escape(name) + " mt=x");
		}
		return lines;
	}

	/** Admin (telnet) session: "SETCLOSE ticker close" lines, each answered "OK" or "ERR reason". */
	private void serveAdmin(Socket socket) throws Exception {
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+");
			if (words.length != 3 || !words[0].equals("SETCLOSE")) {
				out.println("ERR expected SETCLOSE <ticker> <close>");
				continue;
			}
			Image image = images.get(words[1]);
			if (image == null) {
				out.println("ERR unknown ticker " + words[1]);
				continue;
			}
			double close;
			try {
				close = Double.parseDouble(words[2]);
			} catch (NumberFormatException e) {
				out.println("ERR bad close " + words[2]);
				continue;
			}
			synchronized (image) {
				image._close = close;
			}
			out.println("OK");
		}
	}
}
