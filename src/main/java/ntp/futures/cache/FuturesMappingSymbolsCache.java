/*
 * Caches futures contract data in memory and links futures tickers to UI symbols in both
 * directions. The first request for an underlying ticker fetches its contract chain from the
 * snapshot controller. That chain is indexed twice, by underlying ticker and by the instrument
 * name taken from each description, so later lookups by either key read memory only. Fundamental
 * data is fetched and cached per ticker the same way. Mapping a future to a UI symbol copies the
 * future's latest quote from the futures quote queue under the UI symbol and queues it.
 */
package ntp.futures.cache;

import QuoddFeed.msg.BlobTable;
import QuoddFeed.msg.Image;

import com.vallatro.bean.StockOptionBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ntp.bean.QTCPDMessageBean;
import ntp.futures.snap.FutureDataComparator;
import ntp.futures.snap.FuturesSnapController;
import ntp.logger.NTPLogger;
import ntp.util.FuturesUtility;

public class FuturesMappingSymbolsCache
{
	/**
	 * Future ticker to UI symbol; a future has one UI symbol, and a later put for the same future
	 * replaces it.
	 */
	private ConcurrentHashMap<String, String> futureSymbolMap = new ConcurrentHashMap<>();
	/**
	 * UI symbol to the futures it follows; the single-symbol add skips duplicates, the list add
	 * replaces the whole list.
	 */
	private HashMap<String, ArrayList<String>> uiFutureSymbolMapping = new HashMap<>();
	/**
	 * Filled lazily by getFundamentalData, keyed by ticker.
	 */
	private ConcurrentHashMap<String, StockOptionBean> fundamentalMap = new ConcurrentHashMap<>();
	/**
	 * Underlying ticker to (contract ticker to bean); filled by getFuturesChain and read by both
	 * chain lookups.
	 */
	private ConcurrentHashMap<String, HashMap<String, StockOptionBean>> baseSymbolMap = new ConcurrentHashMap<>();
	/**
	 * Instrument name (description up to the first comma) to (full description to bean), searched
	 * by getFutureChainByDescription.
	 */
	private ConcurrentHashMap<String, HashMap<String, StockOptionBean>> descSymbolMap = new ConcurrentHashMap<>();
	private FuturesSnapController snapController = null;
	private FuturesUtility utility = null;
	private static volatile FuturesMappingSymbolsCache futuresMappingSymbolCache = new FuturesMappingSymbolsCache();
	private static final int TICKER_POS = 0;
	private static final int DESCRIPTION_POS = 1;

	/**
	 * The instance is created eagerly when the class loads, so the lock only guards the read.
	 */
	public static synchronized FuturesMappingSymbolsCache getInstance()
	{
		return futuresMappingSymbolCache;
	}

	private FuturesMappingSymbolsCache()
	{
		this.snapController = FuturesSnapController.getInstance();
		this.utility = FuturesUtility.getInstance();
	}

	/**
	 * Besides recording the mapping, republishes any quote already held for the future under the
	 * UI symbol.
	 */
	public void addFutureMappedSymbol(String futureSymbol, String uiSymbol)
	{
		futureSymbolMap.put(futureSymbol, uiSymbol);

		updateMappedUISymbolBeanToQueue(uiSymbol, futureSymbol);
	}

	public void addUiMappedFutureSymbols(String uisymbol, ArrayList<String> mappedList)
	{
		uiFutureSymbolMapping.put(uisymbol, mappedList);
	}

	public void addUiMappedFutureSymbol(String uiSymbol, String mappedSymbol)
	{
		ArrayList<String> mappedSymbolList = uiFutureSymbolMapping.get(uiSymbol);

		if (mappedSymbolList == null)
		{
			mappedSymbolList = new ArrayList<>();
			uiFutureSymbolMapping.put(uiSymbol, mappedSymbolList);
		}

		if (!mappedSymbolList.contains(mappedSymbol))
		{
			mappedSymbolList.add(mappedSymbol);
		}
	}

	/**
	 * Returns the live map, not a copy, so changes made by callers alter this cache's mappings.
	 */
	public HashMap<String, ArrayList<String>> getUiFutureSymbolMap()
	{
		return uiFutureSymbolMapping;
	}

	public void addFundamentalBean(String ticker, StockOptionBean bean)
	{
		fundamentalMap.put(ticker, bean);
	}

	public String getUIMappedSymbol(String futureSymbol)
	{
		return futureSymbolMap.get(futureSymbol);
	}

	public void storeMappingByDescription(StockOptionBean sob, String desc)
	{
		try
		{
			String instrName = desc;

			// Null or empty descriptions are not indexed at all.
			if (desc == null) {
					return;
			}
			
			if (desc.equals("")) {
					return;
			}
			
			// instrument name is the part of the description before the first comma
			int comma = desc.indexOf(',');
		
			// A comma at index 0 fails this test, so the whole description becomes the key.
			// Example: "Gold Futures, Dec" is keyed under "Gold Futures".
			if(comma > 0)
			{
				instrName = desc.substring(0, comma);
			}

			HashMap<String, StockOptionBean> temp = descSymbolMap.get(instrName);

			if (temp == null)
			{
				temp = new HashMap<>();
				// Within one instrument name, a bean with an identical full description replaces
				// the earlier one.
				temp.put(desc, sob);
				descSymbolMap.put(instrName, temp);
			}
			else
			{
				temp.put(desc, sob);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void storeMappingByBaseSymbol(StockOptionBean sob, String underlyingTicker, String ticker)
	{
		HashMap<String, StockOptionBean> temp = baseSymbolMap.get(underlyingTicker);

		if (temp == null)
		{
			temp = new HashMap<>();
			temp.put(ticker, sob);
			baseSymbolMap.put(underlyingTicker, temp);
		}
		else
		{
			// A repeated ticker under the same underlying replaces the earlier bean.
			temp.put(ticker, sob);
		}
	}

	public StockOptionBean getFundamentalData(String ticker)
	{
		StockOptionBean bean = this.fundamentalMap.get(ticker);
	
		if (bean == null)
		{
			// Cache miss: build the bean from a snapshot image. A null image is not cached, so the
			// next call tries the snapshot again.
			Image image = this.snapController.getFuturesFundamentalData(ticker);
	
			if (image == null) {
				NTPLogger.warning("Null IMAGE for " + ticker);
				return null;
			}
	
			bean = new StockOptionBean();
			bean.setTickerInDB(ticker);
			bean.setTicker(ticker);
			bean.setExchange(this.utility.getExchange(image.protocol(), ticker));
	
			bean.setExpirationDate(FuturesUtility.getInstance().getExpirationDate(image._settleDate));
	
			bean.setContractSize(99999999);
	
			bean.setLastClosedPrice(image._close);
			bean.setSecurityDesc(image.Description());
	
			// The image supplies no 52-week range, so both are set to zero.
			bean.setHighIn52Week(0.0D);
			bean.setLowIn52Week(0.0D);
	
			bean.setOpenInterest(image._openVol);
	
			bean.setOpenPrice(image._open);
			bean.setOpenPriceRange2(image._open2);
	
			addFundamentalBean(ticker, bean);
		}
	
		return bean;
	}

	public HashSet<StockOptionBean> getFuturesChain(String underlyingTicker)
	{
		HashSet<StockOptionBean> resultSet = new HashSet<>();
	
		HashMap<String, StockOptionBean> temp = baseSymbolMap.get(underlyingTicker);
	
		// Only an underlying never seen before is fetched; once any contract is stored for it, the
		// cached beans are returned and the snapshot is not queried again.
		if(temp == null)
		{
			BlobTable blobTable = this.snapController.getFutureChain(underlyingTicker);

			if(blobTable != null)
			{
				int rowCount = blobTable.nRow();

				for(int count=0; count < rowCount; count++)
				{
					String ticker = blobTable.GetCell(count, TICKER_POS);

					String desc = blobTable.GetCell(count, DESCRIPTION_POS);

					// Rows failing validation are dropped and indexed nowhere. If the blob is null
					// or every row fails, nothing is cached and the next call fetches again.
					if(!utility.validateFuturesSymbol(underlyingTicker, ticker))
					{
						NTPLogger.dropSymbol(ticker, "Invalid");
					}
					else
					{
						StockOptionBean sob = new StockOptionBean();
						sob.setTicker(ticker);

						System.out.println("Chain " + ticker+ " " + underlyingTicker);
						sob.setUnderlyingStockTicker(underlyingTicker);

						sob.setExchange("N/A");
						sob.setSecurityDesc(desc);
						
						// The same bean instance goes into both indexes and the result, so a
						// change made through one is seen through the others.
						storeMappingByBaseSymbol(sob, underlyingTicker, ticker);
						storeMappingByDescription(sob, desc);						
						resultSet.add(sob);
					}
				}
			}
		}
		else
		{
			resultSet.addAll(temp.values());
		}

		return resultSet;
	}
	
	public ArrayList<StockOptionBean> getFutureChainByDescription(String description, int pagingIndex, boolean isFilterOn)
	{
		ArrayList<StockOptionBean> results = new ArrayList<>();
		
		if (description == null) return results;
		// Blank input returns an empty list; the length test runs on the untrimmed string, so
		// single-character input is also rejected.
		if ("".equals(description.trim())) return results;
		if (description.length() < 2) return results;
		
		ArrayList<StockOptionBean> tempList = new ArrayList<>();
		
		try 
		{
			Set<String> keys = descSymbolMap.keySet();
			for (String key : keys)
			{
				String newKey = key.toUpperCase();
				description = description.toUpperCase();
				// Case-insensitive substring match against instrument names only, not full
				// descriptions; every bean under each matching name is collected.
				if (newKey.contains(description))
				{
					HashMap<String, StockOptionBean> temp = descSymbolMap.get(key);
					tempList.addAll(temp.values());
				}
			}
			
			if (tempList != null && tempList.size() > 0) {
				Collections.sort(tempList, new FutureDataComparator());
			}
			
			int startIndex = pagingIndex * 100;
			// Each page is 100 entries wide: page 0 takes indexes 0 to 99, page 1 takes 100 to 199.
			int endIndex =   (pagingIndex + 1) * 100;
			if (isFilterOn) 
			{
				// Filtering happens after sorting and before slicing, so page boundaries count
				// only the kept entries.
				tempList = filterElectronicContracts(tempList);
				int size = tempList.size();
				// Clamps the last page. Example: pagingIndex 2 with 250 entries gives subList(200,
				// 250).
				if (endIndex > size) {
					results.addAll(tempList.subList(startIndex, size));
				}
				else {
					results.addAll(tempList.subList(startIndex, endIndex));
				}
			}
			else 
			{
				int size = tempList.size();
				if (endIndex > size) {
					results.addAll(tempList.subList(startIndex, size));
				}
				else {
					results.addAll(tempList.subList(startIndex, endIndex));
				}
			}
			
		} catch (Exception e) {
			// Any exception is logged, and the method still returns results, which only the final
			// addAll fills.
			NTPLogger.error("FuturesMemoryDB getFutureChainByDescription " + description + " " + e.getMessage());
			e.printStackTrace();
		}
		
		return results;
	}
	
	/**
	 * Reads only what getFuturesChain already cached; it never fetches, so an unseen underlying
	 * yields an empty list.
	 */
	public ArrayList<StockOptionBean> getFutureChainByBaseSymbol(String underlyingTicker)
	{
		HashMap<String, StockOptionBean> map = null;
		ArrayList<StockOptionBean> results = new ArrayList<>();
		
		try 
		{
			if (underlyingTicker == null) return results;
			if ("".equals(underlyingTicker.trim())) return results;

			map = baseSymbolMap.get(underlyingTicker);
			
			System.out.println(baseSymbolMap.size());
			
			if(map != null)
			{
				results.addAll(map.values());
				
				Collections.sort(results, new FutureDataComparator());
			}
		} 
		catch (Exception e) 
		{
			NTPLogger.error("FuturesMemoryDB getFutureChainByBaseSymbol " + underlyingTicker + " " + e.getMessage());
		}
		
		return results;
	}
	
	/**
	 * Returns a new list holding the beans whose ticker does not end in ".P"; the input list is
	 * not changed.
	 */
	private ArrayList<StockOptionBean> filterElectronicContracts(ArrayList<StockOptionBean> list)
	{
		ArrayList<StockOptionBean> temp = new ArrayList<>();
		
		for(StockOptionBean sob : list)
		{
			String ticker = sob.getTicker();
			
			if(!ticker.endsWith(".P")){
				temp.add(sob);
			}
		}
		
		return temp;
	}
	
	public void updateMappedUISymbolBeanToQueue(String uiSymbol, String futureSymbol)
	{
		if ((uiSymbol == null) || (futureSymbol == null))
		{
			return;
		}
		
		// Futures ending in ".P" never get a quote copied under a UI symbol.
		if (futureSymbol.endsWith(".P"))
		{
			return;
		}

		Map<String, QTCPDMessageBean> qtMap = FuturesQTMessageQueue.getInstance().getSubsData();
		
		QTCPDMessageBean cachedBean = qtMap.get(futureSymbol);

		// Without a quote already held for the future, nothing is published here.
		if (cachedBean != null)
		{
			QTCPDMessageBean bean = null;
			try
			{
				// republish the cached quote under the UI symbol
				bean = (QTCPDMessageBean)cachedBean.clone();

				// The copy carries the UI symbol as both ticker and system ticker, stored in the
				// subscription data under that symbol and then enqueued.
				bean.setTicker(uiSymbol);
				bean.setSystemTicker(uiSymbol);

				FuturesQTMessageQueue.getInstance().getSubsData().put(uiSymbol, bean);

				FuturesQTMessageQueue.getInstance().getmQueue().add(uiSymbol, bean);
			}
			catch (CloneNotSupportedException e)
			{
				// If cloning fails, the stack trace is printed and nothing is stored or queued.
				e.printStackTrace();
			}
		}
	}
}
