/*
 * Runs the whole exchange population job and reports it to the process monitor. main sends
 * RUNNING, then runs the equity populator and then the index and mutual-fund populator, each as
 * getExchanges followed by updateDatabase. It adds their record counts and asks the fundamental
 * service to clear its cache. Any exception or error stops the remaining steps, and the finally
 * block sends FAILURE with the trimmed message; otherwise it sends SUCCESS with the summed count.
 */
package ntp.equity.exchange;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Timestamp;

import ntp.logger.NTPLogger;
import ntp.util.DBProperty;

public class ExchangePopulator {
  public static void main(String[] args){
    int flag = 0;
    String reasonForFailure = "";
    int recordsProcessed = 0;
    try{
      fireProcessStatus(TYPE_INSERT, STATUS_RUNNING, 0, "");
      NTPLogger.info("Process Started");
      EquityExchangePopulator equityPopulator = new EquityExchangePopulator();
      equityPopulator.getExchanges();
      // An exception here skips the indices populator and the cache clear, and recordsProcessed
      // stays 0 in the report.
      int equityRecordsProcessed = equityPopulator.updateDatabase();
      IndicesMFExchangePopulator indicesPopulator = new IndicesMFExchangePopulator();
      indicesPopulator.getExchanges();
      int indicesPopulatorRecordsProcessed = indicesPopulator.updateDatabase();
      // For example, 1200 equity rows plus 300 index and fund rows report 1500.
      recordsProcessed = equityRecordsProcessed + indicesPopulatorRecordsProcessed;
      // Runs only after both database updates succeed; its own failures are printed and don't
      // change the reported status.
      clearFundamentalCache();
      System.out.println(new Timestamp(System.currentTimeMillis())+" Process complete");
    }catch(Exception e){
      e.printStackTrace();
      flag = 1;
      String message = e.getMessage();
      if(message!=null && message.length()>=254)
        reasonForFailure = message.substring(0, 254);
      else
        reasonForFailure = message;
    }catch(Error e)
    {
      // Catching Error sets the flag, so a run that dies this way is reported as FAILURE instead
      // of SUCCESS.
      e.printStackTrace();
      flag = 1;
      String message = e.getMessage();
      // A message longer than 254 characters keeps only its first 254.
      if(message!=null && message.length()>=254)
        reasonForFailure = message.substring(0, 254);
      else
        reasonForFailure = message;
    }finally{
      if(flag==0)
        fireProcessStatus(TYPE_UPDATE, STATUS_SUCCESS,recordsProcessed,reasonForFailure);
      else
        fireProcessStatus(TYPE_UPDATE, STATUS_FAILURE,recordsProcessed,reasonForFailure);
      NTPLogger.info("Process Completed");
    }
  }
  
  /**
   * Fixed once at class load, so the INSERT and the final UPDATE of a run share one id.
   */
  private static final String PROCESS_ID = "exchangePopulator"+System.currentTimeMillis();
  private static final String PROCESS_NAME = "exchangePopulator";
  private static final String COMMENT = "exchangePopulator.log";
  private static final String TYPE_INSERT = "INSERT";
  private static final String TYPE_UPDATE = "UPDATE";
  private static final String STATUS_RUNNING = "RUNNING";
  private static final String STATUS_SUCCESS = "SUCCESS";
  private static final String STATUS_FAILURE = "FAILURE";
  
  public static void fireProcessStatus(String type,String status, int count , String reason){
    try{
      // Only a non-empty reason is URL-encoded; an empty one leaves FAILURE_REASON blank.
      if(reason!=null && reason.length()>0)
        reason = URLEncoder.encode(reason, "UTF-8"); 
      String updatedURL = DBProperty.getInstance().getProperty("PROCESS_MONITORING_URL");
      if(updatedURL==null)
        updatedURL = "http://www.monitoring.example/app/internal/processMonitor.do";
      updatedURL = updatedURL+"?TYPE="+type+"&STATUS="+status+"&PROCESS_ID="+PROCESS_ID+"&PROCESS_NAME="+PROCESS_NAME+"&RECORD_COUNT="+count+"&COMMENT="+COMMENT+"&FAILURE_REASON="+reason;
      System.out.println(new Timestamp(System.currentTimeMillis())+" Executing Proces Monitoring Process- "+updatedURL);
      URL url = new URL(updatedURL);       
      URLConnection urlConnection = url.openConnection();   
      // Opening the input stream sends the GET; the response is closed unread, and any error is
      // only printed.
      InputStream in = urlConnection.getInputStream();
     in.close();
    }catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Sends a plain GET to the configured cache-clear URL, or to a built-in one when the property is
   * absent.
   */
  public static void clearFundamentalCache(){
    try{
      String updatedURL = DBProperty.getInstance().getProperty("FUNDAMENTAL_CLEAR_CACHE_URL");
      if(updatedURL==null)
        updatedURL = "http://www.monitoring.example/app/util/ClearCache.do";
      System.out.println(new Timestamp(System.currentTimeMillis())+" Executing Fundamental Clear Cache - "+updatedURL);
      URL url = new URL(updatedURL);       
      URLConnection urlConnection = url.openConnection();   
      InputStream in = urlConnection.getInputStream();
     in.close();
    }catch(Exception e)
    {
      e.printStackTrace();
    }
    
  }
}
