/*
 * Process-wide singleton, created once by getInstance, that holds reference data loaded from the
 * dated data directory and price series added at run time. The constructor fills a fixed table
 * from four-letter exchange codes to one-letter codes. It then reads four rates from the BILL
 * property of a properties file, a volatility per ticker from the seventh CSV column, a
 * root-to-underlyer map and a set of index symbols. Callers add timed prices with addEquityData
 * and addIndexData, and getEquityLast returns the latest price at or before a time, falling back
 * to the "I:"-prefixed index series. addSymbolToUnderLyer groups symbols under their underlyer.
 */
package ntp.pumpfix;

import com.csvreader.CsvReader;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;

public class PumpCache {

	private static volatile PumpCache instance = null;
	/**
	 * Keys are first-column tickers, with a leading "$" replaced by "I:".
	 */
	private HashMap<String, String> tickerVolatilitymap = new HashMap<String, String>();
	private HashMap<String, String> underlyerMap = new HashMap<String, String>();
	
	private HashMap<String, String> exchangeMap = new HashMap<String, String>();
	
	/**
	 * Each ticker keeps its prices in a TreeMap keyed by time, so that floorKey can find the
	 * latest price at or before a given time.
	 */
	private HashMap<String, TreeMap<Long, Double>> equityMap = new HashMap<String, TreeMap<Long, Double>>();	
	private HashMap<String, TreeMap<Long, Double>> indexMap = new HashMap<String, TreeMap<Long, Double>>();
	/**
	 * addIndexData keeps prices only for tickers in this set or in the volatility map.
	 */
	private HashSet<String> indexSet = new HashSet<String>();
	
	/**
	 * Each rate stays 0.0 if its BILL entry is absent or loading stops before it.
	 */
	private double rate30Day, rate90Day, rate180Day, rate360Day;
	
	/**
	 * Only this map is concurrent; the HashMaps are not synchronised, and adds to the HashSet
	 * values lock the set.
	 */
	private ConcurrentHashMap<String, HashSet<String>> underlyerSymbolMap = new ConcurrentHashMap<String, HashSet<String>>();
	
	private PumpCache()
	{
		NTPLogger.info("Init PumpCache");
		// The first failure stops loading and is only printed; data loaded before it stays, later
		// tables stay empty, and the instance is still returned.
		try
		{
			exchangeMap.put("XASE", "A");
			exchangeMap.put("XBOS", "B");
			exchangeMap.put("XCIS", "C");
			exchangeMap.put("FINY", "D");
			exchangeMap.put("XISE", "I");
			exchangeMap.put("EDGA", "J");
			exchangeMap.put("EDGX", "K");
			exchangeMap.put("XCHI", "M");
			exchangeMap.put("XNYS", "N");
			exchangeMap.put("XNAS", "T");
			exchangeMap.put("ARCX", "P");
			exchangeMap.put("CBSX", "W");
			exchangeMap.put("XPHL", "X");
			// Several codes share a letter: both XPHL and XPSX give X, and FINY, XADF, FINN and
			// FINC all give D.
			exchangeMap.put("XPSX", "X");
			exchangeMap.put("BATY", "Y");
			exchangeMap.put("BATS", "Z");

			exchangeMap.put("XADF","D");
			exchangeMap.put("FINN","D");
			exchangeMap.put("FINC","D");
			
			exchangeMap.put("LTSE","L");
			exchangeMap.put("IEXG","V");
			

			String tradeDate = CPDProperty.getInstance().getProperty("TRADE_DATE");
			if(tradeDate == null )
			{
				NTPLogger.missingProperty("TRADE_DATE");
				tradeDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
				NTPLogger.defaultSetting("TRADE_DATE", tradeDate);
			}

			String dataDir = CPDProperty.getInstance().getProperty("DATA_DIR");
			if(dataDir == null)
			{
				NTPLogger.missingProperty("DATA_DIR");
				dataDir = "/data1/tsq";
				NTPLogger.defaultSetting("DATA_DIR", dataDir);
			}
			
			dataDir = dataDir+"_"+tradeDate;
			
			String streetSoftFile = CPDProperty.getInstance().getProperty("STREETSOFT_FILENAME");
			if(streetSoftFile == null)
			{
				NTPLogger.missingProperty("STREETSOFT_FILENAME");
				streetSoftFile = dataDir + "/QUODD.CSV";
				NTPLogger.defaultSetting("STREETSOFT_FILENAME", streetSoftFile);
			}

			Properties prop = new Properties();
			File file = new File(streetSoftFile);
			FileInputStream stream = new FileInputStream(file);
			prop.load(stream);
			stream.close();

			// A missing BILL key gives null, which makes the StringTokenizer constructor throw and
			// ends loading through the outer catch.
			String billData = prop.getProperty("BILL");

			// BILL entries are separated by '|', each entry is "issue,<skipped>,rate,..."
			StringTokenizer stringTokenizer = new StringTokenizer(billData, "|");
			while (stringTokenizer.hasMoreTokens()) 
			{
				String billdataTokens = stringTokenizer.nextToken();
				StringTokenizer stringTokenizer2 = new StringTokenizer(billdataTokens, ",");
				if (stringTokenizer2.hasMoreElements()) 
				{
					// Tracing "BILL 3MO,x,5.1": issue is "BILL 3MO", "x" is skipped and rate90Day
					// becomes 5.1; an entry with only one field throws NoSuchElementException.
					String issue = stringTokenizer2.nextToken().trim();
					stringTokenizer2.nextToken();
					if (issue.equals("BILL 1MO")) 
					{
						// Only the first three fields of an entry are read; any further fields
						// are ignored.
						this.rate30Day = Double.parseDouble(stringTokenizer2.nextToken().trim());
					}
					else if (issue.equals("BILL 3MO")) 
					{
						this.rate90Day = Double.parseDouble(stringTokenizer2.nextToken().trim());
					}
					else if (issue.equals("BILL 6MO")) 
					{
						this.rate180Day = Double.parseDouble(stringTokenizer2.nextToken().trim());
					}
					else if (issue.equals("BILL 1YR")) 
					{
						this.rate360Day = Double.parseDouble(stringTokenizer2.nextToken().trim());
					}
				}

			}

			String volatilityFileName = CPDProperty.getInstance().getProperty("VOLATILITY_FILENAME");
			if(volatilityFileName == null)
			{
				NTPLogger.missingProperty("VOLATILITY_FILENAME");
				volatilityFileName = dataDir +"/dd7stock.txt";
				NTPLogger.defaultSetting("VOLATILITY_FILENAME", volatilityFileName);
			}
			
			CsvReader reader = new CsvReader(volatilityFileName);
			String optionTicker = null;
			while(reader.readRecord())
			{
				optionTicker = reader.get(0);
				// "$ABC" becomes "I:ABC"; only the first "$" is replaced, and only when the ticker
				// starts with it.
				if(optionTicker.startsWith("$"))
					optionTicker = optionTicker.replaceFirst("\\$", "I:");

				// A repeated ticker keeps the value from the last row.
				tickerVolatilitymap.put(optionTicker, reader.get(6));
			}
			reader.close();
			
			String underlyerFileName = CPDProperty.getInstance().getProperty("UNDERLYER_FILENAME");
			if(underlyerFileName == null)
			{
				NTPLogger.missingProperty("UNDERLYER_FILENAME");
				underlyerFileName = dataDir +"/underlyers.opt";
				NTPLogger.defaultSetting("UNDERLYER_FILENAME", underlyerFileName);
			}
			
			reader = new CsvReader(underlyerFileName);
			while(reader.readRecord())
			{
				// Column 0 is the root and column 1 its underlyer; later rows overwrite earlier
				// ones.
				underlyerMap.put(reader.get(0), reader.get(1));
			}
			
			reader.close();

			String indexFileName = CPDProperty.getInstance().getProperty("INDEX_FILEMANE");
			if(indexFileName == null)
			{
				NTPLogger.missingProperty("INDEX_FILEMANE");
				indexFileName = dataDir +"/index.symbols";
				NTPLogger.defaultSetting("INDEX_FILEMANE", indexFileName);
			}
			
			reader = new CsvReader(indexFileName);
			while(reader.readRecord())
			{
				indexSet.add(reader.get(0));
			}
			
			reader.close();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * An unmapped code, and also null since HashMap.get(null) returns null here, gives a single
	 * space.
	 */
	public String  getExchange(String exchange)
	{
		String e = exchangeMap.get(exchange);
		if(e==null)
			e=" ";
		return e;
	}
	
	public void addSymbolToUnderLyer(String symbol)
	{
		// The regex "\\\\" matches one backslash; the part before it, minus its first two
		// characters, is the root, so "ABXYZ\rest" gives the root "XYZ", and a part shorter than
		// two characters throws.
		String []arr = symbol.split("\\\\");
		String rootTicker = arr[0].substring(2);
		String underlyingTicker = getUnderlyer(rootTicker);
		// A new underlyer's set is created atomically, so concurrent callers share one set.
		HashSet<String>  symbolSet = underlyerSymbolMap.get(underlyingTicker);
		if(symbolSet == null)
		{
			symbolSet = underlyerSymbolMap.computeIfAbsent(underlyingTicker, k -> new HashSet<String>());
		}
		
		synchronized(symbolSet)
		{
			symbolSet.add(symbol);
		}
	}
	
	/**
	 * Returns the map's live key view, so keys added later show up in it.
	 */
	public Set<String> getUnderLyerKeySet()
	{
		return underlyerSymbolMap.keySet();
	}
			
	/**
	 * Returns the shared set itself, or null for an unknown underlyer; addSymbolToUnderLyer adds
	 * to it while holding its lock.
	 */
	public HashSet<String> getSymbolsOfUnderLyer(String underlyer)
	{
		return underlyerSymbolMap.get(underlyer);
	}
	/**
	 * Synchronized, so the constructor runs at most once even when called from several threads.
	 */
	public static synchronized PumpCache getInstance()
	{
		if(instance == null)
		{
			instance = new PumpCache();
		}
		
		return instance;
	}
	
	public String getUnderlyer(String ticker)
	{
		String underlyer = underlyerMap.get(ticker);
		if(underlyer==null)
			return ticker;
		return underlyer;
	}
	
	/**
	 * Tries the ticker first, then its "I:" form, and returns null if neither is present.
	 */
	public String getVolatility(String ticker)
	{
		String volatility =  tickerVolatilitymap.get(ticker);
		if(volatility == null)
			volatility = tickerVolatilitymap.get("I:"+ticker);
		
		return volatility;
	}
	
	/**
	 * True only when the ticker has no equity series and an index series exists under its "I:"
	 * key.
	 */
	public boolean isIndexOptions(String ticker)
	{
		if(equityMap.get(ticker) == null && indexMap.get("I:"+ticker) != null)
			return true;
		return false;
	}
	public void addEquityData(String ticker,long time, double last )
	{
		TreeMap<Long, Double> map = equityMap.get(ticker);
		if(map == null)
		{
			map = new TreeMap<Long, Double>();
			equityMap.put(ticker, map);
		}
		map.put(time, last);
	}
	
	/**
	 * The ticker is stored as given, so getEquityLast and isIndexOptions find index data only if
	 * it was added under its "I:" key.
	 */
	public void addIndexData(String ticker, long time, double last)
	{
		if(tickerVolatilitymap.containsKey(ticker) || indexSet.contains(ticker))
		{
			TreeMap<Long, Double> map = indexMap.get(ticker);
			if(map == null)
			{
				map = new TreeMap<Long, Double>();
				indexMap.put(ticker, map);
			}
			
			map.put(time, last);
		}
	}
	
	/**
	 * For the series {100: 10.0, 200: 10.5}, time 150 gives 10.0 and time 50 has no floor key and
	 * returns 0. The index fallback is tried only when the ticker has no equity series at all, and
	 * 0 means no price was found.
	 */
	public double getEquityLast(String ticker, long time)
	{
		TreeMap<Long, Double> map = equityMap.get(ticker);
		if(map != null)
		{
			Long key = map.floorKey(time);
			if(key != null)
			{
				return map.get(key);
			}
			else
			{
				System.out.println("Null key for "+ticker+" "+time);
			}
		}
		else
		{
			String indexTicker = "I:"+ticker;
			map = indexMap.get(indexTicker);
			if(map != null)
			{
				System.out.println("Mapped with index "+indexTicker);
				Long key = map.floorKey(time);
				if(key != null)
				{
					return map.get(key);
				}
				else
				{
					System.out.println("Null key for "+indexTicker+" "+time);
				}
			}
			else
			{
				System.out.println("Null map for "+ticker);
			}
		}
		return 0;
	}
	
	/**
	 * The four rate getters return the values parsed in the constructor, or 0.0.
	 */
	public double getRate30Day()
	{
		return rate30Day;
	}
	
	public double getRate90Day()
	{
		return rate90Day;
	}
	
	public double getRate180Day()
	{
		return rate180Day;
	}
	
	public double getRate360Day()
	{
		return rate360Day;
	}

	
}
