package ntp.futures.snap;

import QuoddFeed.msg.BlobTable;
import QuoddFeed.msg.Image;
import QuoddFeed.msg.Status;
import QuoddFeed.util.UltraChan;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;
import ntp.util.NTPConstants;

/**
 * Snapshots from the feed for the futures mapping, on its own channel: one contract's image, or
 * a root's chain as a blob table (query "/" + root + "*", one row per contract: ticker,
 * description). One request at a time: the name is subscribed, the answer awaited, the stream
 * dropped. A dead name, or no answer within FUTURES_SNAP_TIMEOUT ms, gives null.
 */
public class FuturesSnapController extends UltraChan {

	private static final String NAME = "FutSnap";

	/**
	 * Created when the class loads, and construction connects the channel.
	 */
	private static volatile FuturesSnapController instance = new FuturesSnapController();

	private final Object lock = new Object();
	private long timeout;
	private int requestCount = 0;
	private String pendingName = null;
	private Object answer = null;
	private boolean answered = false;

	public static FuturesSnapController getInstance() {
		return instance;
	}

	private FuturesSnapController() {
		super(NTPConstants.IP, NTPConstants.PORT, NAME, NAME, false);

		String value = CPDProperty.getInstance().getProperty("FUTURES_SNAP_TIMEOUT");
		if (value == null) {
			NTPLogger.missingProperty("FUTURES_SNAP_TIMEOUT");
			value = "5000";
			NTPLogger.defaultSetting("FUTURES_SNAP_TIMEOUT", value);
		}
		// A non-numeric setting throws here, so construction fails.
		timeout = Long.parseLong(value.trim());

		Start();
		NTPLogger.connectChannel(NAME, NTPConstants.IP);
	}

	public Image getFuturesFundamentalData(String ticker) {
		return (Image) snap(ticker);
	}

	public BlobTable getFutureChain(String root) {
		return (BlobTable) snap("/" + root + "*");
	}

	private Object snap(String name) {
		synchronized (lock) {
			// Cleared before subscribing so a previous request's answer is never returned.
			pendingName = name;
			answer = null;
			answered = false;

			// Each request gets a new id.
			int streamID = Subscribe(name, ++requestCount);
			NTPLogger.subscribe(name, NAME, streamID);

			long end = System.currentTimeMillis() + timeout;
			long left = timeout;
			try {
				// The loop absorbs early wakeups by waiting only the time left. With a 5000 ms
				// timeout and a wakeup after 1200 ms, it waits 3800 more.
				while (!answered && left > 0) {
					lock.wait(left);
					left = end - System.currentTimeMillis();
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag. The request then ends early with whatever answer is
				// set.
				Thread.currentThread().interrupt();
			}

			// Unsubscribed even after a timeout, so the stream stops.
			Unsubscribe(streamID);
			// From here on, late answers for this name are ignored.
			pendingName = null;

			if (!answered) {
				NTPLogger.warning(NAME + " no answer for " + name + " in " + timeout + " ms");
			}
			// Null after a timeout, an interrupt or a dead stream.
			return answer;
		}
	}

	/**
	 * Hands an answer to the waiting request; an answer on any other stream name is ignored.
	 */
	private void answer(String name, Object value) {
		synchronized (lock) {
			// Chain answers arrive under the query text, so it must match the "/" + root + "*"
			// string that was subscribed.
			if (name != null && name.equals(pendingName)) {
				answer = value;
				answered = true;
				lock.notifyAll();
			}
		}
	}

	public void OnImage(String StreamName, Image image) {
		answer(StreamName, image);
	}

	public void OnBlobTable(String query, BlobTable blobTable) {
		answer(query, blobTable);
	}

	public void OnStatus(String StreamName, Status sts) {
		// 'x' marks a dead stream. Answering null ends the wait now rather than at the timeout.
		if (sts.mt() == 'x') {
			NTPLogger.dead(StreamName, NAME);
			answer(StreamName, null);
		} else {
			NTPLogger.unknown(sts.tkr(), NAME, sts.mt());
		}
	}
}
