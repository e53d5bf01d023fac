/*
 * Runs the nightly corporate-action ticker fetch and reports its progress to a process-monitoring
 * HTTP endpoint. main first sends an INSERT with RUNNING status, then runs
 * CorpActionTickerCollector.fetchTickers. Its finally block then sends an UPDATE with SUCCESS or
 * FAILURE and the record count. fireProcessStatus puts these values as query parameters on a
 * configurable URL and only prints its own errors, so reporting never stops the run.
 */
package ntp.corp.app;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import ntp.logger.NTPLogger;
import ntp.util.DBProperty;

public class CorporateActionApplication {

  /**
   * Fixed once when the class loads, so the RUNNING call and the final call of one run carry the
   * same id.
   */
  private static final String PROCESS_ID = "corpActionNightlyProcess"+System.currentTimeMillis();
  private static final String PROCESS_NAME = "corpActionNightlyProcess";
  private static final String COMMENT = "corpActionNightlyProcess.log";
  private static final String TYPE_INSERT = "INSERT";
  private static final String TYPE_UPDATE = "UPDATE";
  private static final String STATUS_RUNNING = "RUNNING";
  private static final String STATUS_SUCCESS = "SUCCESS";
  private static final String STATUS_FAILURE = "FAILURE";
  
  
  public static void main(String[] args)
  {
    int flag = 0;
    String reasonForFailure = "";
    int recordsProcessed = 0;
    // With no argument, or with "1" as the first argument, the fetch runs with true; any other
    // first argument passes false.
    boolean isDayToday = true;
    if (args.length > 0)
    {
      NTPLogger.info("Arg is "+args[0]);
      if (args[0].equals("1"))
        isDayToday = true;
      else
        isDayToday = false;
    }
    try
    {
      fireProcessStatus(TYPE_INSERT, STATUS_RUNNING, 0, "");
      CorpActionTickerCollector collector = new CorpActionTickerCollector();
      recordsProcessed = collector.fetchTickers(isDayToday);
    }catch(Exception e)
    {
      e.printStackTrace();
      flag = 1;
      String message = e.getMessage();
      // Keeps the reason within 254 characters: a 300-character message is cut to its first 254,
      // and a shorter one is kept whole.
      if(message!=null && message.length()>=254)
        reasonForFailure = message.substring(0, 254);
      else
        reasonForFailure = message;
    }catch(Error e)
    {
      // Catching Error sets the flag; without it, the finally block would see flag 0 and report
      // SUCCESS for a run that died.
      e.printStackTrace();
      flag = 1;
      String message = e.getMessage();
      if(message!=null && message.length()>=254)
        reasonForFailure = message.substring(0, 254);
      else
        reasonForFailure = message;
    }
    finally{
      if(flag==0)
        fireProcessStatus(TYPE_UPDATE, STATUS_SUCCESS,recordsProcessed,reasonForFailure);
      else
        fireProcessStatus(TYPE_UPDATE, STATUS_FAILURE,recordsProcessed,reasonForFailure);
    }
  }
  
  public static void fireProcessStatus(String type,String status, int count , String reason){
    try{
      // Only a non-empty reason is URL-encoded, so spaces or '&' in the message don't break the
      // query string.
      if(reason!=null && reason.length()>0)
        reason = URLEncoder.encode(reason, "UTF-8"); 
      String updatedURL = DBProperty.getInstance().getProperty("PROCESS_MONITORING_URL");
      if(updatedURL==null)
        updatedURL = "http://www.monitoring.example/app/internal/processMonitor.do";
      updatedURL = updatedURL+"?TYPE="+type+"&STATUS="+status+"&PROCESS_ID="+PROCESS_ID+"&PROCESS_NAME="+PROCESS_NAME+"&RECORD_COUNT="+count+"&COMMENT="+COMMENT+"&FAILURE_REASON="+reason;
      NTPLogger.info("Executing Proces Monitoring Process- "+updatedURL);
      URL url = new URL(updatedURL);       
      URLConnection urlConnection = url.openConnection();   
      // Opening the input stream is what sends the GET request; the response is closed unread.
      InputStream in = urlConnection.getInputStream();
     in.close();
    }catch(Exception e)
    {
      e.printStackTrace();
    }
  }
}
