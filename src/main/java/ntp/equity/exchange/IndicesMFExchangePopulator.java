/*
 * Builds a ticker-to-exchange map for indices and mutual funds and writes it to the database.
 * getExchanges collects the index and fund tickers, takes a snapshot image for each, and names an
 * exchange per ticker. Tickers starting with "I:" are named by their image protocol, and all
 * others as protocol 70. updateDatabase runs afterwards and batches every entry to
 * INSERT_EXCHANGE, with type "I" for "I:" tickers and "M" for the rest.
 */
package ntp.equity.exchange;

import QuoddFeed.msg.Image;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ntp.logger.NTPLogger;
import ntp.util.DBManager;
import ntp.util.IndicesMFTickersPopulator;
import ntp.util.NTPConstants;
import ntp.util.UCSnap;

public class IndicesMFExchangePopulator
{
  private HashMap<String,String> indicesExchangeMap = new HashMap<String,String>();
  
  public void getExchanges()
  {
    IndicesMFTickersPopulator.getInstance().populateIndicesTickers();
    IndicesMFTickersPopulator.getInstance().populateMFTickers();
    HashSet<String> tickerList = IndicesMFTickersPopulator.getInstance().getAllTickers();
    UCSnap ucsnap = new UCSnap(NTPConstants.IP, NTPConstants.PORT, "exchMap", tickerList);
    HashMap<String,Image> imageMap =  ucsnap.getImageMap();
    for(String ticker : imageMap.keySet())
    {
      String exchangeCode = null;
      Image image = imageMap.get(ticker);
      // The "I:" prefix marks an index; any other ticker is treated as a mutual fund and always
      // gets "NASDAQ Mutual Funds".
      if(ticker.startsWith("I:"))
        exchangeCode = getExchangeCode(image.protocol());
      else
        exchangeCode = getExchangeCode(70);
      NTPLogger.info("INDEX_EXCHANGE "+ticker+" "+exchangeCode);
      indicesExchangeMap.put(ticker, exchangeCode);
    }    
  }
  
  public int updateDatabase() throws Exception
  {
    System.out.println(new Timestamp(System.currentTimeMillis())+" IndicesMFExchangePopulator Database updation started");
    Connection con = DBManager.getConnection();
    String databaseQuery = "{ call DATA_FEEDS_PKG.INSERT_EXCHANGE(?,?,?) }";
    CallableStatement cs = con.prepareCall(databaseQuery);
    Set<String> keys = indicesExchangeMap.keySet();
    Iterator<String> itr = keys.iterator();
    String tick;
    while (itr.hasNext())
    {
      tick = itr.next();
      // No entry is filtered out here, unlike in the equity populator, because getExchangeCode
      // never returns null or an empty string.
      cs.setString(1, tick);
      cs.setString(2, indicesExchangeMap.get(tick));
      if(tick.startsWith("I:"))
        cs.setString(3, "I");
      else
        cs.setString(3, "M");
      cs.addBatch();
    }
    // The returned count equals the number of map entries added to the batch.
    int[] response = cs.executeBatch();
    System.out.println(new Timestamp(System.currentTimeMillis())+" Records Processed : "+response.length);
    cs.close();
    DBManager.closeConnection();
    con = null;
    System.out.println(new Timestamp(System.currentTimeMillis())+" IndicesMFExchangePolulator Database updation is complete");
    return response.length;
  }
  
  private String getExchangeCode(int protocol)
  {
    switch (protocol)
    {
    case 39:
      return "INDEX NASDAQ (GIDS 2.0)";
    case 51:
      return "INDEX OPRA";
    case 41:
      return "INDEX NYSE GIF";
    case 140:
      return "INDEX S&P";
    case 141:
      return "INDEX Dow Jones";
    case 58:
      return "INDEX CBOE (CSMI)";
    case 70:
      return "NASDAQ Mutual Funds";
    default:
      // Protocols not listed here are stored as "N.A" instead of being dropped.
      return "N.A";
    }
  }
}
