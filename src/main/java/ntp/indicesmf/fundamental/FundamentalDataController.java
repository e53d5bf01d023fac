/*
 * Runs one batch job that fetches index fundamental data over UltraChan, stores it through stored
 * procedures and then calls a cache-reload URL, reporting progress to a process-monitoring URL.
 * main reports RUNNING first, then logs in, fetches a BlobTable synchronously, stops the channel,
 * and hands the table to FundamentalDataParser and the resulting map to FundamentalDataPopulator.
 * Any Exception or Error sets status to 1 and keeps at most 254 characters of its message. The
 * finally block then sends one UPDATE with SUCCESS or FAILURE and the record count. Both HTTP
 * helpers catch their own exceptions, so reporting cannot end the run.
 */
package ntp.indicesmf.fundamental;

import QuoddFeed.msg.BlobTable;
import QuoddFeed.util.UltraChan;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;
import ntp.util.DBProperty;
import ntp.util.NTPConstants;

public class FundamentalDataController {

	
	public static void main (String args[]){

		// 0 means success. Only the catch blocks set it to 1, and the finally block reads it to
		// choose the final status.
		int status = 0;
		String comment = "";
		// Set only when populate returns, so a run that fails earlier reports a count of 0.
		int recordCount = 0;
		try
		{
			// Registers the run before any feed or database work. The final call uses TYPE_UPDATE
			// with the same PROCESS_ID.
			fireProcessStatus(TYPE_INSERT, STATUS_RUNNING, 0, comment);

			UltraChan ultraChan = new UltraChan(NTPConstants.IP,
					NTPConstants.PORT, "indiFund", "indiFund",false);
			//login to uc
			ultraChan.Start();
			NTPLogger.requestUC("SyncGetFundamentalData", null,
					0);

			// The channel is stopped right after this call, so everything the parser needs must
			// already be in this table.
			BlobTable resultTable = ultraChan.SyncGetFundamentalData(new Object(), UltraChan.AssetClass.INDEX);
		
			//we can probably close the connection
			ultraChan.Stop();
			
			FundamentalDataParser dataParser = new FundamentalDataParser();
			HashMap<String, FundamentalDataBean> indexDataMap = dataParser.parseFundamentalData(resultTable);
			
			//start to populate the data into the table
			//get the connection
			FundamentalDataPopulator dataPopulator = new FundamentalDataPopulator();
			// Counts executed batch entries, not feed rows. Rows dropped by the parser and blank
			// tickers are not included.
			recordCount = dataPopulator.populate(indexDataMap);
			//close the connection
			dataPopulator.closeConnection();	
			// Reached only after populate succeeds, so a failed load never triggers a reload.
			updateFundamentalCache();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			status = 1;
			// A 300-character message becomes its first 254 characters. Shorter messages, and a
			// null message, are kept as they are.
			if(e.getMessage() != null && e.getMessage().length() >= 254) {
				comment = e.getMessage().substring(0, 254);
			} else {
				comment = e.getMessage();
			}
			
		}catch (Error e)
		{
			e.printStackTrace();
			status = 1;
			if(e.getMessage() != null && e.getMessage().length() >= 254) {
				comment = e.getMessage().substring(0, 254);
			} else {
				comment = e.getMessage();
			}
		}finally {
			if(status ==0) {
				fireProcessStatus(TYPE_UPDATE, STATUS_SUCCESS, recordCount, comment);
			} else {
				fireProcessStatus(TYPE_UPDATE, STATUS_FAILURE, recordCount, comment);
			}
		}
	}
	
	/**
	 * Fixed once at class load, so the INSERT and UPDATE calls of one run carry the same id: the
	 * prefix followed by the load time in milliseconds.
	 */
	private static final String PROCESS_ID = "IndicesFundamental" + System.currentTimeMillis();
	private static final String PROCESS_NAME = "IndicesFundamental";
	private static String COMMENT = "fundamentaldata.log";
	
	private static final String TYPE_INSERT = "INSERT";
	private static final String TYPE_UPDATE = "UPDATE";
	
	private static final String STATUS_RUNNING = "RUNNING";
	private static final String STATUS_SUCCESS = "SUCCESS";
	private static final String STATUS_FAILURE = "FAILURE";
	/**
	 * Only reason is URL-encoded. Type, status, id, name, count and COMMENT are appended to the
	 * query string as they are.
	 */
	private static void fireProcessStatus(String type, String status, int count, String reason) {
		try {
			if(reason != null && reason.length() > 0) {
				reason = URLEncoder.encode(reason, "UTF-8");
			}
			String updatedURL =  DBProperty.getInstance().getProperty("PROCESS_MONITORING_URL");
			if(updatedURL == null) {
				updatedURL = "http://www.vendor.example/app/internal/processMonitor.do";
			}
			// For example, a successful run with 42 records produces
			// "?TYPE=UPDATE&STATUS=SUCCESS&PROCESS_ID=...&RECORD_COUNT=42&...".
			updatedURL += "?" + "TYPE=" + type 
					+ "&" + "STATUS=" + status
					+ "&" + "PROCESS_ID=" + PROCESS_ID
					+ "&" + "PROCESS_NAME=" + PROCESS_NAME 
					+ "&" + "RECORD_COUNT=" + count
					+ "&" + "COMMENT=" + COMMENT
					+ "&" + "FAILURE_REASON=" + reason;
					
			
			
			NTPLogger.info("Executing Proces Monitoring Process- " + updatedURL);
			URL url = new URL(updatedURL);
                     	URLConnection urlConnection = url.openConnection();
			// Opening the input stream is what sends the GET. The response body is ignored and the
			// stream is closed at once.
			InputStream in = urlConnection.getInputStream();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reads its URL from CPDProperty, unlike fireProcessStatus, which uses DBProperty. It falls
	 * back to a fixed URL when the property is absent.
	 */
	private static void updateFundamentalCache() {
		try {
			String updatedURL =  CPDProperty.getInstance().getProperty("FUNDAMENTAL_RELOAD_URL");
			if(updatedURL == null) {
				updatedURL = "http://www.vendor.example/app/util/ClearCache.do";
			}
			NTPLogger.info("Executing RELOAD on Fundamental- " + updatedURL);
			URL url = new URL(updatedURL);
                     	URLConnection urlConnection = url.openConnection();
			InputStream in = urlConnection.getInputStream();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
