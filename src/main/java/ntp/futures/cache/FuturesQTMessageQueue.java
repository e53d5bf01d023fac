package ntp.futures.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ntp.bean.QTCPDMessageBean;
import ntp.queue.MappedMessageQueue;

/**
 * The futures quotes: the latest message per symbol, and the queue that hands each changed
 * message on to distribution.
 */
public class FuturesQTMessageQueue {

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static volatile FuturesQTMessageQueue instance = new FuturesQTMessageQueue();

	/**
	 * Concurrent because the channel thread writes entries while other threads read them.
	 */
	private Map<String, QTCPDMessageBean> subsData = new ConcurrentHashMap<String, QTCPDMessageBean>();
	private MappedMessageQueue mQueue = new MappedMessageQueue();

	public static FuturesQTMessageQueue getInstance() {
		return instance;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, QTCPDMessageBean> getSubsData() {
		return subsData;
	}

	public MappedMessageQueue getmQueue() {
		return mQueue;
	}
}
