package ntp.util;

import QuoddFeed.msg.Image;
import QuoddFeed.msg.Status;
import QuoddFeed.util.UltraChan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import ntp.logger.NTPLogger;

/**
 * One snapshot over the UltraCache feed: subscribes every ticker, waits until each has answered with
 * its image or a dead status, then disconnects. The image map is keyed by the subscribed ticker;
 * dead tickers are left out.
 */
public class UCSnap extends UltraChan {

	private String ip;
	private String name;
	private Set<String> tickers;
	private HashSet<String> pending = new HashSet<String>();
	private HashMap<String, Image> imageMap = new HashMap<String, Image>();
	private boolean sessionUp = true;

	public UCSnap(String ip, int port, String name, Set<String> tickers) {
		super(ip, port, name, name, false);
		this.ip = ip;
		this.name = name;
		this.tickers = tickers;
	}

	/**
	 * Returns once every ticker is answered, or early when the session goes down first.
	 */
	public HashMap<String, Image> getImageMap() {
		synchronized (this) {
			// Filled before Start() so a reply arriving before the wait loop still finds its
			// ticker here. Added later, that early remove would do nothing and the ticker would
			// stay pending until the session drops.
			pending.addAll(tickers);
		}
		Start();
		NTPLogger.connectChannel(name, ip);
		int requestId = 0;
		for (String ticker : tickers) {
			// Request ids run from 1 in subscription order.
			NTPLogger.subscribe(ticker, name, Subscribe(ticker, ++requestId));
		}
		synchronized (this) {
			try {
				// The condition is rechecked after every wake-up: notifyAll fires once per answer,
				// and wait may also return spuriously.
				while (!pending.isEmpty() && sessionUp) {
					wait();
				}
			} catch (InterruptedException e) {
				NTPLogger.warning(name + " snap interrupted");
				// Restores the interrupt flag; the partial map is still returned after Stop().
				Thread.currentThread().interrupt();
			}
		}
		Stop();
		synchronized (this) {
			NTPLogger.info(name + " snap: " + imageMap.size() + " images, " + pending.size() + " unanswered, of "
					+ tickers.size() + " tickers");
			// a copy: the reader thread may still be handing in a late message
			return new HashMap<String, Image>(imageMap);
		}
	}

	public void OnImage(String StreamName, Image image) {
		NTPLogger.image(name, image);
		synchronized (this) {
			imageMap.put(StreamName, image);
			pending.remove(StreamName);
			notifyAll();
		}
	}

	public void OnStatus(String StreamName, Status sts) {
		char mt = sts.mt();
		// Only status type 'x' counts as an answer. Any other status leaves the ticker pending.
		if (mt == 'x') {
			NTPLogger.dead(StreamName, name);
			synchronized (this) {
				pending.remove(StreamName);
				notifyAll();
			}
		} else {
			NTPLogger.unknown(StreamName, name, mt);
		}
	}

	public void OnSession(String txt, boolean bUP) {
		NTPLogger.onSessionUC(name, txt, bUP);
		if (!bUP) {
			synchronized (this) {
				// Ends the wait early; unanswered tickers stay in pending and show in the log
				// count.
				sessionUp = false;
				notifyAll();
			}
		}
	}
}
