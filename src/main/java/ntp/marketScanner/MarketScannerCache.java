/*
 * Shares one ConcurrentHashMap of fundamentals keyed by ticker across the program through an
 * instance created at class load. Callers get the map itself, not a copy, and read or write it
 * directly.
 */
package ntp.marketScanner;

import com.vallatro.bo.MarketScannerBO;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton map of market-scanner fundamentals by ticker, filled by MarketScannerDatabaseManager.
 */
public class MarketScannerCache {

	private static MarketScannerCache instance = new MarketScannerCache();
	private ConcurrentHashMap<String, MarketScannerBO> cacheMap = new ConcurrentHashMap<String, MarketScannerBO>();

	public static MarketScannerCache getInstance() {
		return instance;
	}

	public ConcurrentHashMap<String, MarketScannerBO> getCacheMap() {
		return cacheMap;
	}
}
