package QuoddFeed.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import QuoddFeed.msg.BlobTable;
import QuoddFeed.msg.EQBboMM;
import QuoddFeed.msg.EQQuote;
import QuoddFeed.msg.EQQuoteMM;
import QuoddFeed.msg.EQTrade;
import QuoddFeed.msg.Image;
import QuoddFeed.msg.Status;

/**
 * Stand-in for the feed vendor's client library: one session with the UltraCache feed server over
 * TCP. Start() connects and logs in; a reader thread then calls the callbacks. Subscribe opens a
 * stream on a ticker (answered by its Image or a dead Status, then its EQQuote / EQQuoteMM /
 * EQBboMM / EQTrade updates; updates of other types have no callback here) or on a table query
 * (answered by OnBlobTable). The line protocol is described in stubs/README.md. Subclasses
 * override the callbacks they want; the others do nothing. The stand-in does not reconnect, so it
 * never calls OnResubscribe.
 */
public class UltraChan {

	public enum AssetClass {
		INDEX
	}

	/** Query name of an asset class's fundamentals table on the server. */
	private static final String FUNDAMENTAL_QUERY = "ULTRACACHE_FUNDAMENTAL-";

	private final String ip;
	private final int port;
	private final String user;
	private final String password;
	private Socket socket;
	private PrintWriter out;
	/** True from a successful connect until the reader thread sees the session end. */
	private volatile boolean sessionOpen = false;
	private final AtomicInteger nextStreamId = new AtomicInteger(0);
	/** Open streams: stream id -> subscribed name. */
	private final Map<Integer, String> streams = new ConcurrentHashMap<Integer, String>();
	/** SyncGetFundamentalData calls waiting for their table, by stream id. */
	private final Map<Integer, CompletableFuture<BlobTable>> pending = new ConcurrentHashMap<Integer, CompletableFuture<BlobTable>>();

	/** The last argument is accepted as the callers pass it; the stand-in has no use for it. */
	public UltraChan(String ip, int port, String user, String password, boolean b) {
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/** Connects and logs in; a failed connection is reported through OnSession(reason, false). */
	public void Start() {
		try {
			socket = new Socket(ip, port);
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		} catch (Exception e) {
			OnSession("Cannot connect to " + ip + ":" + port + " " + e, false);
			return;
		}
		sessionOpen = true;
		OnConnect();
		Thread reader = new Thread(this::readLoop, "UltraChan-" + user);
		reader.setDaemon(true);
		reader.start();
		send("LOGIN " + FeedRecord.escape(user) + " " + FeedRecord.escape(password));
	}

	/** Closes the session; the reader thread then reports the disconnect. */
	public void Stop() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Opens a stream on a ticker or table query; returns its stream id. */
	public int Subscribe(String ticker, int reqId) {
		int streamId = nextStreamId.incrementAndGet();
		streams.put(streamId, ticker);
		send("SUB " + streamId + " " + FeedRecord.escape(ticker));
		return streamId;
	}

	/** Closes a stream: nothing more arrives on it. */
	public void Unsubscribe(int streamId) {
		streams.remove(streamId);
		send("UNSUB " + streamId);
	}

	/**
	 * Asks for the asset class's fundamentals table and waits for it; arg is the caller's own tag
	 * and is not sent. Throws IllegalStateException when the server has no such table or the
	 * session ends first.
	 */
	public BlobTable SyncGetFundamentalData(Object arg, AssetClass assetClass) {
		CompletableFuture<BlobTable> answer = new CompletableFuture<BlobTable>();
		int streamId = nextStreamId.incrementAndGet();
		pending.put(streamId, answer);
		if (!sessionOpen) {
			answer.completeExceptionally(new IllegalStateException("no session with " + ip + ":" + port));
		}
		String query = FUNDAMENTAL_QUERY + assetClass.name();
		send("SUB " + streamId + " " + FeedRecord.escape(query));
		try {
			return answer.get();
		} catch (Exception e) {
			throw new IllegalStateException("No " + query + " table: " + e.getMessage(), e);
		} finally {
			pending.remove(streamId);
		}
	}

	private void send(String line) {
		if (out == null) {
			return;
		}
		synchronized (out) {
			out.println(line);
		}
	}

	/** Reads the server's lines until the session ends: "SESSION UP|DOWN text" or "streamId record". */
	private void readLoop() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				try {
					handle(line);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			if (!socket.isClosed()) {
				e.printStackTrace();
			}
		}
		sessionOpen = false;
		for (CompletableFuture<BlobTable> answer : pending.values()) {
			answer.completeExceptionally(new IllegalStateException("session closed"));
		}
		OnSession("session closed", false);
		OnDisconnect();
	}

	private void handle(String line) throws Exception {
		if (line.startsWith("SESSION ")) {
			String[] parts = line.split(" ", 3);
			String text = parts.length > 2 ? FeedRecord.unescape(parts[2]) : "";
			OnSession(text, parts[1].equals("UP"));
			return;
		}
		int space = line.indexOf(' ');
		int streamId = Integer.parseInt(line.substring(0, space));
		Object msg = FeedRecord.parse(line.substring(space + 1), LocalDate.now());
		CompletableFuture<BlobTable> answer = pending.get(streamId);
		if (answer != null) {
			if (msg instanceof BlobTable) {
				answer.complete((BlobTable) msg);
			} else {
				answer.completeExceptionally(new IllegalStateException("dead query"));
			}
			return;
		}
		String name = streams.get(streamId);
		if (name == null) {
			return;
		}
		if (msg instanceof BlobTable) {
			OnBlobTable(name, (BlobTable) msg);
		} else if (msg instanceof Status) {
			OnStatus(name, (Status) msg);
		} else if (msg instanceof Image) {
			OnImage(name, (Image) msg);
		} else if (msg instanceof EQQuoteMM) {
			OnUpdate(name, (EQQuoteMM) msg);
		} else if (msg instanceof EQQuote) {
			OnUpdate(name, (EQQuote) msg);
		} else if (msg instanceof EQBboMM) {
			OnUpdate(name, (EQBboMM) msg);
		} else if (msg instanceof EQTrade) {
			OnUpdate(name, (EQTrade) msg);
		}
	}

	public void OnConnect() {
	}

	public void OnDisconnect() {
	}

	public void OnSession(String txt, boolean bUP) {
	}

	public void OnStatus(String StreamName, Status sts) {
	}

	public void OnImage(String StreamName, Image img) {
	}

	public void OnUpdate(String StreamName, EQQuote qm) {
	}

	public void OnUpdate(String StreamName, EQQuoteMM qm) {
	}

	public void OnUpdate(String StreamName, EQBboMM qm) {
	}

	public void OnUpdate(String StreamName, EQTrade qm) {
	}

	public void OnResubscribe(String tkr, int oldStreamID, int newStreamID) {
	}

	public void OnBlobTable(String query, BlobTable table) {
	}
}
