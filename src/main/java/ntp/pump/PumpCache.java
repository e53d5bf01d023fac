/*
 * Holds one eagerly built instance that loads reference data from files when constructed and then
 * collects price series and symbol groupings at run time. The constructor takes each file path
 * from CPDProperty or a default inside a trade-dated data directory. It then reads four rates from
 * the BILL entry of a properties file, a volatility value per ticker, a ticker-to-underlyer
 * mapping and a set of index tickers. Callers add timestamped last prices per ticker and read them
 * back with a floor lookup that falls back to the "I:"-prefixed index series.
 */
package ntp.pump;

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

public class PumpCache
{
	/**
	 * Built during class initialization, so all file reading happens the first time the class is
	 * used; getInstance returns this same object every time.
	 */
	private static PumpCache instance = new PumpCache();

	/**
	 * Column 6 of each volatility record, kept as text and keyed by column 0 with a leading "$"
	 * rewritten to "I:"; getVolatility and addIndexData both look keys up here.
	 */
	private HashMap<String, String> tickerVolatilitymap = new HashMap<String, String>();
	/**
	 * Column 0 to column 1 of the underlyer file; getUnderlyer returns the ticker itself when it
	 * has no entry.
	 */
	private HashMap<String, String> underlyerMap = new HashMap<String, String>();
	/**
	 * Per-ticker price series keyed by time, so getEquityLast can take the latest price at or
	 * before a given time with floorKey.
	 */
	private HashMap<String, TreeMap<Long, Double>> equityMap = new HashMap<String, TreeMap<Long, Double>>();
	/**
	 * Same layout as equityMap, but filled only for tickers that addIndexData accepts.
	 */
	private HashMap<String, TreeMap<Long, Double>> indexMap = new HashMap<String, TreeMap<Long, Double>>();
	/**
	 * Column 0 of the index file; a ticker found here is accepted by addIndexData even without a
	 * volatility entry.
	 */
	private HashSet<String> indexSet = new HashSet<String>();
	// Rate for 30-day, 90-day, 180-day & 360-day
	private double rate30Day;
	private double rate90Day;
	private double rate180Day;
	private double rate360Day;
	
	/**
	 * Underlyer ticker to the full symbols added for it through addSymbolToUnderLyer.
	 */
	private ConcurrentHashMap<String, HashSet<String>> underlyerSymbolMap = new ConcurrentHashMap<String, HashSet<String>>();

	private PumpCache()
	{
		try
		{
			String tradeDate = CPDProperty.getInstance().getProperty("TRADE_DATE");
			if (tradeDate == null)
			{
				NTPLogger.missingProperty("TRADE_DATE");
				// The default trade date is the current local date in yyyyMMdd form, which also
				// names the data directory below.
				tradeDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
				NTPLogger.defaultSetting("TRADE_DATE", tradeDate);
			}
			String dataDir = CPDProperty.getInstance().getProperty("DATA_DIR");
			if (dataDir == null)
			{
				NTPLogger.missingProperty("DATA_DIR");
				dataDir = "/data1/tsq";
				NTPLogger.defaultSetting("DATA_DIR", dataDir);
			}
			// Appends an underscore and the trade date, so base "/x" and date D give "/x_D"; only
			// the default file paths below are built inside it, and configured paths are used as
			// given.
			dataDir = dataDir + "_" + tradeDate;
			
			String streetSoftFile = CPDProperty.getInstance().getProperty("STREETSOFT_FILENAME");
			if (streetSoftFile == null)
			{
				NTPLogger.missingProperty("STREETSOFT_FILENAME");
				streetSoftFile = dataDir + "/QUODD.CSV";
				NTPLogger.defaultSetting("STREETSOFT_FILENAME", streetSoftFile);
			}
			
			Properties prop = new Properties();
			File file = new File(streetSoftFile);
			FileInputStream stream = new FileInputStream(file);
			
			prop.load(stream);
			String billData = prop.getProperty("BILL");
			// BILL holds groups separated by "|", each with comma-separated fields read as issue
			// name, one ignored field and a rate; for example "BILL 3MO, a, 4.7" sets rate90Day to
			// 4.7.
			StringTokenizer stringTokenizer = new StringTokenizer(billData, "|");
			while(stringTokenizer.hasMoreTokens()){
				String billdataTokens = stringTokenizer.nextToken();
				StringTokenizer stringTokenizer2=new StringTokenizer(billdataTokens,",");
				while(stringTokenizer2.hasMoreElements()){
					String issue=stringTokenizer2.nextToken().trim();
					// Discards the middle field; a group with fewer than three fields makes
					// nextToken throw, which ends the constructor and skips every file loaded
					// after this one.
					stringTokenizer2.nextToken();
					// The rate of an issue other than the four listed is skipped. Rates not found
					// stay at 0.0.
					if(issue.equals("BILL 1MO"))
					{
						rate30Day =  Double.parseDouble(stringTokenizer2.nextToken().trim());
					} else if(issue.equals("BILL 3MO")){
						rate90Day = Double.parseDouble(stringTokenizer2.nextToken().trim());
					} else if(issue.equals("BILL 6MO")){
						rate180Day = Double.parseDouble(stringTokenizer2.nextToken().trim());
					} else if(issue.equals("BILL 1YR")){
						rate360Day = Double.parseDouble(stringTokenizer2.nextToken().trim());
					} else {
						// Reading the rate token keeps the tokenizer in step, so the next token
						// read is the next issue name.
						stringTokenizer2.nextToken();
					}
				}
			}
			
			stream.close();
			
			String volatilityFileName = CPDProperty.getInstance().getProperty("VOLATILITY_FILENAME");
			if (volatilityFileName == null)
			{
				NTPLogger.missingProperty("VOLATILITY_FILENAME");
				volatilityFileName = dataDir + "/dd7stock.txt";
				NTPLogger.defaultSetting("VOLATILITY_FILENAME", volatilityFileName);
			}
			CsvReader reader = new CsvReader(volatilityFileName);
			while(reader.readRecord())
			{
				String optionTicker = reader.get(0);
				// Tickers beginning with "$" are stored under "I:" instead, e.g. "$ABC" becomes
				// "I:ABC", matching the prefixed keys used by getVolatility and addIndexData.
				if( optionTicker.startsWith("$"))
					optionTicker = optionTicker.replaceFirst("\\$", "I:");
				// A ticker that appears twice keeps the value from its last record.
				tickerVolatilitymap.put(optionTicker, reader.get(6));
			}
			reader.close();
			
			String underlyerFileName = CPDProperty.getInstance().getProperty("UNDERLYER_FILENAME");
			if (underlyerFileName == null)
			{
				NTPLogger.missingProperty("UNDERLYER_FILENAME");
				underlyerFileName = dataDir + "/underlyers.opt";
				NTPLogger.defaultSetting("UNDERLYER_FILENAME", underlyerFileName);
			}
			reader = new CsvReader(underlyerFileName);
			while(reader.readRecord())
			{
				underlyerMap.put(reader.get(0), reader.get(1));
			}
			reader.close();
			
			String indexFileName = CPDProperty.getInstance().getProperty("INDEX_FILEMANE");
			if(indexFileName == null)
			{
				NTPLogger.missingProperty("INDEX_FILEMANE");
				indexFileName = dataDir + "/index.symbols";
				NTPLogger.defaultSetting("INDEX_FILEMANE", indexFileName);
			}
			reader = new CsvReader(indexFileName);
			while(reader.readRecord())
			{
				indexSet.add(reader.get(0));
			}
			reader.close();
			
		} catch(Exception e) {
			// The failure is only printed, so the instance still exists with whatever was loaded
			// before the failing step; unread rates stay 0.0 and later maps stay empty.
			e.printStackTrace();
		}
	}

	/**
	 * Splits on a backslash and drops the first two characters of the first part to get the root
	 * ticker, e.g. "XYABC\rest" gives root "ABC"; a first part shorter than two characters throws
	 * StringIndexOutOfBoundsException. The root goes through getUnderlyer, so an unmapped root
	 * becomes its own group key, and adding the same symbol twice keeps one copy.
	 */
	public void addSymbolToUnderLyer(String symbol)
	{
		String[] arr = symbol.split("\\\\");
		String rootTicker = arr[0].substring(2);
		String underlyingTicker = getUnderlyer(rootTicker); 
		HashSet<String> symbolSet = underlyerSymbolMap .get(underlyingTicker);
		if( symbolSet == null)
		{
			symbolSet = new HashSet<String>();
			underlyerSymbolMap.put(underlyingTicker, symbolSet );
		}
		symbolSet.add(symbol);
	}
	
	/**
	 * Returns the live key view of the map, so groups added later appear in it.
	 */
	public Set<String> getUnderLyerKeySet()
	{
		return underlyerSymbolMap.keySet();
	}
	
	public HashSet<String> getSymbolsOfUnderLyer(String underlyer)
	{
		return underlyerSymbolMap.get(underlyer);
	}
	
	public static PumpCache getInstance()
	{
		return instance;
	}
	public String getUnderlyer(String ticker)
	{
		String underlyer = underlyerMap.get(ticker);
		if(underlyer == null)
			return ticker;
		return underlyer;
	}
	/**
	 * Tries the ticker as given, then with the "I:" prefix that "$" tickers were stored under;
	 * null when neither exists.
	 */
	public String getVolatility(String ticker)
	{
		String volatility = tickerVolatilitymap.get(ticker);
		if(volatility == null)
			volatility = tickerVolatilitymap.get("I:"+ticker);
		return volatility;
	}

	/**
	 * True only when the ticker has no equity series and an index series exists under "I:" plus
	 * the ticker.
	 */
	public boolean isIndexOptions(String ticker)
	{
		if( equityMap.get(ticker) == null &&
		    indexMap.get("I:"+ticker) != null ) 
			return true;
		return false;
	}
	public void addEquityData(String ticker, long time, double last)
	{
		TreeMap<Long, Double> map =  equityMap.get(ticker);
		if (map == null)
		{
			map = new TreeMap<Long, Double>();
			equityMap.put(ticker, map);
		}
		map.put(time, last);
	}
	public void addIndexData(String ticker, long time, double last)
	{
		// Prices for any other ticker are dropped without notice.
		if ( tickerVolatilitymap.containsKey(ticker)  || indexSet.contains(ticker))
		{
			// Add iff this index is required in case of index options
			TreeMap<Long, Double> map =  indexMap.get(ticker);
			if (map == null)
			{
				map = new TreeMap<Long, Double>();
				indexMap.put(ticker, map);
			}
			// A second price at the same time replaces the first.
			map.put(time, last);	
		}
	}
	public double getEquityLast(String ticker, long time)
	{
		TreeMap<Long, Double> map =  equityMap.get(ticker);
		if ( map != null)
		{
			// floorKey picks the latest time not after the request: with prices at 0 and 100, time
			// 150 returns the price at 100 and time -1 finds no key.
			Long key = map.floorKey(time);
			if( key != null)
				return map.get(key);
			else System.out.println("Null key for "+ ticker + " " + time );
		} else {
			// Without an equity series, the same lookup is tried on the "I:"-prefixed index
			// series.
			String indexTicker = "I:"+ticker;
			map =  indexMap.get(indexTicker);
			if ( map != null)
			{
				System.out.println("Mapped with index " + indexTicker);
				Long key = map.floorKey(time);
				if( key != null)
					return map.get(key);
				else System.out.println("Null key for "+ indexTicker + " " + time );
			} else System.out.println("Null map for "+ ticker );
		}
		// Zero comes back for a missing series or a time before the first entry, so callers can't
		// tell it from a real zero price.
		return 0;
	}
	
    public double getRate30Day(){
    	return rate30Day;
    }
    
    public double getRate90Day(){
    	return rate90Day;
    }
    
    public double getRate180Day(){
    	return rate180Day;
    }
    
    public double getRate360Day(){
    	return rate360Day;
    }
	
}
