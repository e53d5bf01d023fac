/*
 * Builds a ticker-to-exchange map for equities and writes it to the database. getExchanges loads
 * the BBO, XTSE and XTSX ticker lists and takes a snapshot image for each ticker. It takes the
 * exchange from the image's tier or from its primary market center mapped to a display name. It
 * then reads a market-center CSV whose rows replace or add entries. updateDatabase must run after
 * getExchanges; it sends each non-empty entry in one batch to the INSERT_EXCHANGE procedure with
 * type "E".
 */
package ntp.equity.exchange;

import QuoddFeed.msg.Image;

import com.csvreader.CsvReader;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;
import ntp.util.DBManager;
import ntp.util.NTPConstants;
import ntp.util.NTPTickerValidator;
import ntp.util.StockRetriever;
import ntp.util.UCSnap;

public class EquityExchangePopulator
{
  HashMap<String,String> exchangeMap = new HashMap<String,String>();
  /**
   * Set by getExchanges only after all three ticker caches are populated.
   */
  HashSet<String> tickerList;
  public void getExchanges()
  {
    StockRetriever.getInstance().populateTickerCache("BBO");
    StockRetriever.getInstance().populateTickerCache("XTSE");
    StockRetriever.getInstance().populateTickerCache("XTSX");
    tickerList = StockRetriever.getInstance().getTickerList();
    UCSnap ucsnap = new UCSnap(NTPConstants.IP, NTPConstants.PORT, "exchMap", tickerList);
    HashMap<String,Image> imageMap = ucsnap.getImageMap();
    for(String ticker : imageMap.keySet())
    {
      Image image = imageMap.get(ticker);
      int protocol = image.protocol();
      String exchangeCode = null;
      if(protocol == 14 || protocol == 10 || protocol == 9 || protocol == 34) // these protocols use the tier as exchange
      {
        try
        {
          // Drops everything from the last '/', so "ABC/X" becomes "ABC". A ticker with no '/'
          // makes substring(0, -1) throw, which is ignored and leaves the ticker unchanged.
          ticker = ticker.substring(0,ticker.lastIndexOf('/'));
        }
        catch(Exception e)
        {

        }
        // A ticker such as "/X" leaves an empty root and keeps exchangeCode null, so it is skipped
        // below.
        if(ticker.length() > 0)
          exchangeCode = image.Tier();
        NTPLogger.info("OTC_EXCHANGE_UC "+ticker+" "+image._tier+" "+exchangeCode);
        // Tickers with an empty root, or whose tier is "No Tier" or blank, are left out of the map.
        if(exchangeCode == null || exchangeCode.equals("No Tier") || exchangeCode.trim().length() == 0)
          continue;
      }
      else
      {
        ticker = NTPTickerValidator.canadianToQuoddSymbology(ticker);
        exchangeCode = getMappedExchangeCode(image._priMktCtr);
        NTPLogger.info("EQUITY_EXCHANGE_UC "+ticker+" "+exchangeCode);
      }
      // A later value for the same key, including a CSV row below, overwrites this one.
      exchangeMap.put(ticker, exchangeCode);
    }
    try
    {
      String primaryFileName = CPDProperty.getInstance().getProperty("MARKET_CENTER_FILE_PATH");
      if(primaryFileName==null){
        NTPLogger.missingProperty("MARKET_CENTER_FILE_PATH");
        primaryFileName = "/home/excgFund/outputPrimaryMcEquity.csv"; //default path
        NTPLogger.defaultSetting("MARKET_CENTER_FILE_PATH", primaryFileName);
      }
      CsvReader primaryFileReader = new CsvReader(primaryFileName);
      // Column 0 of each row is the ticker and column 1 a raw exchange code, mapped the same way
      // as market centers; these rows take precedence over snapshot values.
      while(primaryFileReader.readRecord())
      {
        String ticker = primaryFileReader.get(0);
        String exchange = primaryFileReader.get(1);
        NTPLogger.info("EQUITY_EXCHANGE_META "+ticker+" "+getMappedExchangeCode(exchange));
        exchangeMap.put(ticker, getMappedExchangeCode(exchange));
      }
      primaryFileReader.close();
    }
    catch(Exception e)
    {
      // A missing or unreadable file is only printed, and the entries from the snapshot stay in
      // the map.
      e.printStackTrace();
    }
  }

  public int updateDatabase() throws Exception
  {
    NTPLogger.info("EquityExchangePolulator Database updation started");
    Connection con = DBManager.getConnection();
    String databaseQuery = "{ call DATA_FEEDS_PKG.INSERT_EXCHANGE(?,?,?) }";
    CallableStatement cs = con.prepareCall(databaseQuery);
    String exchange;
    for (String tick : exchangeMap.keySet())
    {
      exchange = exchangeMap.get(tick);
      // Null or empty exchanges are left out of the batch, so the returned count can be smaller
      // than the map size.
      if(exchange!=null && exchange.length() > 0){
	      cs.setString(1, tick);
	      cs.setString(2, exchange);
	      cs.setString(3, "E");
	      cs.addBatch();
      }
    }
    // The array holds one result per batched statement, so its length is the number of rows sent,
    // not of rows changed.
    int[] response = cs.executeBatch();
    NTPLogger.info("Records Processed : "+response.length);
    cs.close();
    DBManager.closeConnection();
    con = null;
    NTPLogger.info("EquityExchangePolulator Database updation is complete");
    return response.length;
   }
  /**
   * Maps one-letter and four-letter market codes to one name, e.g. "N" and "XNYS" both give
   * "NYSE"; an unknown code such as "XYZ" is returned unchanged.
   */
  private String getMappedExchangeCode(String exchange) {    
    switch(exchange) {
    case "T":
    case "XNAS":
      return "NASDAQ";
      
    case "N":
    case "XNYS":
      return "NYSE";
      
    case "A":
    case "XASE":
      return "NYSE MKT";

    case "P":
    case "ARCX":
      return "NYSE ARCA";
      
    case "Z":
      return "BATS";
      
    case "BB":
    case "XOTC":
      return "OTCBB";
      
    case "XTSE":
      return "Toronto";
      
    case "XTSX":
      return "TSX Venture";
      
    default:
      return exchange;    
    }
  }
}
