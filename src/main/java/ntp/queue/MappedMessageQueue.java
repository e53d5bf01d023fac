package ntp.queue;

import java.util.LinkedHashMap;

/**
 * Conflating queue keyed by symbol: a newer value for a pending key replaces the old one in its
 * place, and removeAll waits for work, then hands back every pending value in arrival order.
 */
public class MappedMessageQueue {

	private LinkedHashMap<String, Object> pending = new LinkedHashMap<String, Object>();

	public synchronized void add(String key, Object value) {
		pending.put(key, value);
		// notifyAll, not notify, so every thread blocked in removeAll is woken, not just one.
		notifyAll();
	}

	public synchronized Object[] removeAll() throws InterruptedException {
		// A loop, not an if: a woken thread may find the values already taken by another caller.
		while (pending.isEmpty()) {
			wait();
		}
		Object[] items = pending.values().toArray();
		pending.clear();
		return items;
	}

	public synchronized int getSize() {
		return pending.size();
	}
}
