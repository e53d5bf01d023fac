/*
 * Chooses which futures contract each UI symbol follows and records the choices in the shared
 * mapping cache. mapSymbols runs three fixed tables through three selection rules: highest open
 * interest, the first contract in ExpirationDateComparator order expiring at least 8 days out, and
 * the first in that order expiring on or after this week's Monday. File-based mappings are applied
 * last. Each rule loads the root symbol's chain through the cache and reads fundamental data per
 * contract. It then asks the streaming controller to subscribe every contract in the chain, mapped
 * or not.
 */
package ntp.futures.snap;

import com.vallatro.bean.StockOptionBean;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import ntp.futures.cache.FuturesMappingSymbolsCache;
import ntp.futures.streamer.FuturesStreamingController;
import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;

public class FuturesSymbolMappingInitializer
{
	/**
	 * UI symbol to root symbol, selected by open interest in mapInterestRateSymbol.
	 */
	private HashMap<String, String> interestRateSymbolMapping = new HashMap<>();

	/**
	 * UI symbol to root symbol, selected by the 8-day expiration rule.
	 */
	private HashMap<String, String> eightExpirationSymbolMapping = new HashMap<>();

	/**
	 * UI symbol to root symbol, selected by the Monday expiration rule.
	 */
	private HashMap<String, String> mondayExpirationSymbolMapping = new HashMap<>();

	private FuturesMappingSymbolsCache cache = FuturesMappingSymbolsCache.getInstance();

	private FuturesStreamingController streamingController = FuturesStreamingController.getInstance();
	
	private FuturesOpenInterestParser openInterestParser = FuturesOpenInterestParser.getInstance();


	public FuturesSymbolMappingInitializer()
	{
		// UI symbol -> futures root symbol
		eightExpirationSymbolMapping.put(".N100E", "NQ");
		eightExpirationSymbolMapping.put(".SP500E", "ES");
		eightExpirationSymbolMapping.put(".SP500", "SP");
		eightExpirationSymbolMapping.put(".DJIA5", "YM");
		eightExpirationSymbolMapping.put(".RUSSELLE", "RJ");
		
		interestRateSymbolMapping.put(".EURO", "6E");
		interestRateSymbolMapping.put(".EUROE", "E7");
		interestRateSymbolMapping.put(".US", "DX");
		interestRateSymbolMapping.put(".TN10Y", "ZN");
		interestRateSymbolMapping.put(".TN5Y", "ZF");
		interestRateSymbolMapping.put(".TN2Y", "ZT");
		interestRateSymbolMapping.put(".YEN", "6J");
		interestRateSymbolMapping.put(".GOLD", "GC");
		interestRateSymbolMapping.put(".PLATINUM", "PL");
		interestRateSymbolMapping.put(".OILE", "QM");
		interestRateSymbolMapping.put(".NGAS", "NG");
		interestRateSymbolMapping.put(".COPPER", "HG");
		interestRateSymbolMapping.put(".SILVER", "SI");
		interestRateSymbolMapping.put(".OIL", "CL");
		interestRateSymbolMapping.put(".RBOB", "RB");
		interestRateSymbolMapping.put(".CORN", "ZC");
		
		mondayExpirationSymbolMapping.put(".NIKKEI", "NKD");
	}

	/**
	 * Iteration order within each HashMap is unspecified. The file is read last, so its lists
	 * replace the UI-to-futures lists built earlier for the same UI symbol.
	 */
	public void mapSymbols()
	{
		Set<String> keys = this.interestRateSymbolMapping.keySet();

		Iterator<String> it = keys.iterator();

		while (it.hasNext())
		{
			String symbol = it.next();
			String root = this.interestRateSymbolMapping.get(symbol);
			mapInterestRateSymbol(root, symbol);
		}

		keys = this.eightExpirationSymbolMapping.keySet();
		it = keys.iterator();

		while (it.hasNext())
		{
			String symbol = it.next();
			String root = this.eightExpirationSymbolMapping.get(symbol);
			mapEightExpirationSymbol(root, symbol);
		}

		keys = this.mondayExpirationSymbolMapping.keySet();
		it = keys.iterator();

		while (it.hasNext())
		{
			String symbol = it.next();
			String root = this.mondayExpirationSymbolMapping.get(symbol);
			mapMondayExpirationSymbol(root, symbol);
		}

		readMappingsFromFile();
	}

	public void mapMondayExpirationSymbol(String rootSymbol, String uiSymbol)
	{
		HashSet<String>  subscribeSymbols = new HashSet<>();
		Calendar expireDate = Calendar.getInstance();

		// from Tuesday to Friday, move back to the Monday of the current week
		int day = expireDate.get(Calendar.DAY_OF_WEEK);
		int daysToSubtract = 0;
		
		if (day == Calendar.FRIDAY) daysToSubtract = 4;
		else if (day == Calendar.THURSDAY) daysToSubtract = 3;
		else if (day == Calendar.WEDNESDAY) daysToSubtract = 2;
		else if (day == Calendar.TUESDAY) daysToSubtract = 1;
		
		// Saturday, Sunday and Monday subtract nothing, and the time of day is kept. Example: on a
		// Thursday the reference moves back 3 days to that Monday, same clock time.
		expireDate.add(Calendar.DAY_OF_WEEK, -daysToSubtract);

		String mappedSymbol = null;

		HashMap<String, Calendar> expirationDateMap = new HashMap<>();

		HashSet<StockOptionBean> beans = this.cache.getFuturesChain(rootSymbol);

		Iterator it = beans.iterator();

		while (it.hasNext())
		{
			StockOptionBean bean = (StockOptionBean)it.next();
			String futureSymbol= bean.getTicker();
			subscribeSymbols.add(futureSymbol);

			StockOptionBean fundamentalBean = this.cache.getFundamentalData(futureSymbol);

			// Contracts without fundamental data or an expiration date stay subscribed but cannot
			// be chosen.
			if ((fundamentalBean == null) || (fundamentalBean.getExpirationDate() == null)) continue;

			System.out.println(futureSymbol + " " + fundamentalBean.getExpirationDate());

			expirationDateMap.put(futureSymbol, fundamentalBean.getExpirationDate());
		}

		List<Map.Entry<String, Calendar>> list = new LinkedList<>(expirationDateMap.entrySet());

		Collections.sort(list, new ExpirationDateComparator());

		it = list.iterator();

		while (it.hasNext())
		{
			// Stops at the first qualifying entry in comparator order.
			if (mappedSymbol != null) {
				break;
			}

			Map.Entry<String, Calendar> entry = (Map.Entry)it.next();

			// Skips contracts already expired or expiring before the Monday reference.
			if ((entry.getValue().before(Calendar.getInstance())) || (entry.getValue().before(expireDate))) {
				continue;
			}

			// Either branch takes the entry, so the first contract at or after the reference wins,
			// whether or not it falls exactly on it.
			if (expireDate.equals(entry.getValue())) {
				mappedSymbol = entry.getKey();
			} else {
				mappedSymbol = entry.getKey();
			}

		}

		// When nothing qualifies, no mapping is recorded and only the log line is written.
		if (mappedSymbol != null)
		{
			this.cache.addFutureMappedSymbol(mappedSymbol, uiSymbol);

			this.cache.addUiMappedFutureSymbol(uiSymbol, mappedSymbol);

			NTPLogger.info("Monday Expired Mapped - " + mappedSymbol + " with " + uiSymbol);
		}
		else
		{
			NTPLogger.info("Monday Expired Mapped - " + mappedSymbol + " with " + uiSymbol);
		}

		// Subscribes the whole chain, including contracts that were skipped or not chosen.
		this.streamingController.addRequestedSymbols(subscribeSymbols);
	}

	public void mapEightExpirationSymbol(String rootSymbol, String uiSymbol)
	{
		HashSet<String>  subscribeSymbols = new HashSet<>();
		Calendar expireDate = Calendar.getInstance();

		// contracts expiring within the next 8 days are skipped
		expireDate.add(Calendar.DATE, 8);

		String mappedSymbol = null;
		String secondMappedSymbol = null;

		HashMap<String, Calendar> expirationDateMap = new HashMap<>();

		HashSet<StockOptionBean> beans = this.cache.getFuturesChain(rootSymbol);

		Iterator it = beans.iterator();
		
		boolean isPitSymbols = false;
		// Only root "SP" can map two contracts, one ending in ".P" and one not.
		if (rootSymbol.equals("SP")) isPitSymbols = true;
		
		while (it.hasNext())
		{
			StockOptionBean bean = (StockOptionBean)it.next();
			String futureSymbol = bean.getTicker();
			subscribeSymbols.add(futureSymbol);

			// Tickers ending in ".P" are skipped unless they start with "/SP"; they were still
			// added to the subscription set above.
			if (!((futureSymbol.endsWith(".P")) && (!futureSymbol.startsWith("/SP")))) {
				StockOptionBean fundamentalBean = this.cache.getFundamentalData(futureSymbol);
				
				// ICE contracts take the expiration date of the matching /YM contract
				if (futureSymbol.endsWith(".ICE")) 
				{
					try 
					{
						// Takes the characters at indexes 3 to 5 of the ticker; a ticker too short
						// throws, and the catch prints it and keeps the bean's own date.
						String tempTicker = "/YM" + futureSymbol.substring(3, 6);
						
						StockOptionBean tempBean = this.cache.getFundamentalData(tempTicker);
						
						if (tempBean != null) {
						
							// The bean is the instance held in the fundamental cache, so the
							// borrowed date stays on the cached entry too.
							fundamentalBean.setExpirationDate(tempBean.getExpirationDate());
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
				
				if ((fundamentalBean == null) || (fundamentalBean.getExpirationDate() == null)) continue;
	
				System.out.println(futureSymbol + " " + fundamentalBean.getExpirationDate());
	
				expirationDateMap.put(futureSymbol, fundamentalBean.getExpirationDate());
			}
		}

		List<Map.Entry<String, Calendar>> list = new LinkedList<>(expirationDateMap.entrySet());

		Collections.sort(list, new ExpirationDateComparator());

		it = list.iterator();

		while (it.hasNext())
		{
			// The pit root keeps scanning until both slots are filled; every other root stops
			// after one.
			if (isPitSymbols) {
				if ((mappedSymbol != null) && (secondMappedSymbol != null)) {
					break;
				}
			} else {
				if (mappedSymbol != null) {
					break;
				}
			}

			Map.Entry<String, Calendar> entry = (Map.Entry)it.next();

			if ((entry.getValue().before(Calendar.getInstance())) || (entry.getValue().before(expireDate))) {
				continue;
			}

			if (isPitSymbols)
			{
				// Each later qualifying entry overwrites its slot until both slots are filled.
				if (entry.getKey().endsWith(".P")) {
					secondMappedSymbol = entry.getKey();
				} else {
					mappedSymbol = entry.getKey();
				}
			}
			else {
				mappedSymbol = entry.getKey();
			}
		}

		if (mappedSymbol != null)
		{
			this.cache.addFutureMappedSymbol(mappedSymbol, uiSymbol);

			this.cache.addUiMappedFutureSymbol(uiSymbol, mappedSymbol);

			NTPLogger.info("Eigth Expired Mapped - " + mappedSymbol + " with " + uiSymbol);
		}

		// Both contracts are mapped to the same UI symbol and each is added to that UI symbol's
		// list.
		if (secondMappedSymbol != null)
		{
			this.cache.addFutureMappedSymbol(secondMappedSymbol, uiSymbol);

			this.cache.addUiMappedFutureSymbol(uiSymbol, secondMappedSymbol);

			NTPLogger.info("Eigth Expired Second Mapped - " + secondMappedSymbol + " with " + uiSymbol);
		}

		this.streamingController.addRequestedSymbols(subscribeSymbols);
	}

	public void mapInterestRateSymbol(String rootSymbol, String uiSymbol)
	{
		HashSet<String>  subscribeSymbols = new HashSet<>();
		String mappedSymbol = null;
		String secondMappedSymbol = null;
		// Starting at zero means a contract needs a positive open interest to become the primary
		// choice.
		long maxOpenInterest = 0L;

		HashSet<StockOptionBean> beans = this.cache.getFuturesChain(rootSymbol);

		Iterator<StockOptionBean> it = beans.iterator();

		// map the contract with the highest open interest; a tie keeps a second one
		while (it.hasNext())
		{
			StockOptionBean bean = it.next();
			String futureSymbol = bean.getTicker();
			subscribeSymbols.add(futureSymbol);

			StockOptionBean fundamentalBean = this.cache.getFundamentalData(futureSymbol);

			// Contracts without fundamental data are subscribed but not ranked.
			if (fundamentalBean == null) {
				continue;
			}

			String oi = this.openInterestParser.getOpenInterest(futureSymbol);
			
			long openInterest = 0L;

			// A missing open interest counts as zero.
			if (oi == null) {
				openInterest = 0L;
			}
			else {
				openInterest = Long.parseLong(oi);
			}

			System.out.println(futureSymbol + " " + openInterest);

			// A new maximum clears any earlier tie. Example: values 0, 500, 500 in iteration order
			// give the first 500 as primary and the second 500 as second. If all are zero, no
			// primary is set and the last zero contract becomes second. Which tied contract comes
			// first depends on HashSet order.
			if (openInterest > maxOpenInterest)
			{
				mappedSymbol = futureSymbol;
				maxOpenInterest = openInterest;
				secondMappedSymbol = null;
			}
			else if (openInterest == maxOpenInterest)
			{
				secondMappedSymbol = futureSymbol;
			}

		}

		// The ".P" test runs after selection, so a ".P" winner leaves the UI symbol without a
		// primary mapping; no other contract replaces it.
		if ((mappedSymbol != null) && (!mappedSymbol.endsWith(".P")))
		{
			this.cache.addFutureMappedSymbol(mappedSymbol, uiSymbol);

			this.cache.addUiMappedFutureSymbol(uiSymbol, mappedSymbol);
			NTPLogger.info("Mapped - " + mappedSymbol + " with " + uiSymbol);
		}

		if ((secondMappedSymbol != null) && (!secondMappedSymbol.endsWith(".P")))
		{
			this.cache.addFutureMappedSymbol(secondMappedSymbol, uiSymbol);

			this.cache.addUiMappedFutureSymbol(uiSymbol, secondMappedSymbol);
			NTPLogger.info("Mapped second- " + secondMappedSymbol + " with " + uiSymbol);
		}

		this.streamingController.addRequestedSymbols(subscribeSymbols);
	}

	private void readMappingsFromFile()
	{
		try
		{
			String spotFileName = "/usr/jboss-6.0.0/properties/futureSpotSymbol.txt";
			try
			{
				// The configured path wins; if reading the property throws, the built-in default
				// path is logged and used.
				spotFileName = CPDProperty.getInstance().getProperty("SPOT_FILE_PATH");
			}
			catch (Exception e)
			{
				NTPLogger.missingProperty("SPOT_FILE_PATH");
				spotFileName = "/usr/jboss-6.0.0/properties/futureSpotSymbol.txt";
				NTPLogger.defaultSetting("SPOT_FILE_PATH", spotFileName);
			}

			File spotFile = new File(spotFileName);

			if (!spotFile.exists())
			{
				NTPLogger.warning("File " + spotFileName + " not found");
				// Without the file, no file-based mappings are added.
				return;
			}

			// each entry: uiSymbol=futureSymbol1,futureSymbol2,...
			Properties properties = new Properties();
			FileInputStream spotStream = new FileInputStream(spotFile);
			properties.load(spotStream);
			spotStream.close();

			Enumeration iter = properties.keys();

			while (iter.hasMoreElements())
			{
				String uiSymbol = (String)iter.nextElement();
				String value = properties.getProperty(uiSymbol);
				ArrayList<String> mappedSymbolsList = new ArrayList<>();

				// Values are split on commas without trimming, so any spaces become part of the
				// symbols.
				String[] valueArray = value.split(",");

				for (String mappedSymbol : valueArray)
				{
					this.cache.addFutureMappedSymbol(mappedSymbol, uiSymbol);
					NTPLogger.warning("Mapped Futures " + mappedSymbol + " " + uiSymbol);
					mappedSymbolsList.add(mappedSymbol);
					
					// Each listed symbol is subscribed one by one, not as a batch.
					this.streamingController.addRequestedSymbol(mappedSymbol);
				}

				// Replaces any list already held for this UI symbol, including one built by the
				// selection rules.
				this.cache.addUiMappedFutureSymbols(uiSymbol, mappedSymbolsList);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
