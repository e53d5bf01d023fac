/*
 * Runs a batch job: it reports RUNNING to a monitoring URL, loads the BBO ticker list, snaps
 * images and keeps tickers with protocol 9 or 34. It stores each kept ticker's _BBquoted flag
 * through the populator, executes the batch and triggers cache reloads 3 and 4. It then reports
 * SUCCESS with the record count and triggers the fundamental OTC reload. Any Exception or Error is
 * reported as FAILURE with a truncated message.
 */
package ntp.pinkSheetData;

import QuoddFeed.msg.Image;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;
import ntp.util.DBManager;
import ntp.util.NTPConstants;
import ntp.util.StockRetriever;
import ntp.util.UCSnap;

public class PinkSheetSnapManager {

	public static void main(String[] args) {

		// Stays null on success, so the SUCCESS call sends the literal text FAILURE_REASON=null.
		String reasonForFailure = null;
		// Remains 0 if the job fails before executeBatchData.
		int recordsProcessed = 0;

		try {

			fireProcessStatus(TYPE_INSERT, STATUS_RUNNING, 0, "");

			NTPLogger.info("PinkSheetSnapManager started");

			String exchange = "BBO";

			NTPLogger.info("Connecting with UC IP: " + NTPConstants.IP + " Port: " + NTPConstants.PORT
					+ " Username: PinkList");
			// Get Ticker list from cache
			NTPLogger.info("Fetching ticker list from " + exchange + " exchange");
			StockRetriever.getInstance().populateTickerCache(exchange);// populates
																								// ticker
																								// list
																								// to
																								// hashset

			HashSet<String> tickerSet = StockRetriever.getInstance().getTickerList();
			NTPLogger.info("Ticker list evaluation completed. Total tickers : " + tickerSet.size());

			NTPLogger.info("Fetching ticker snap to determine image._BBquoted");
			UCSnap snap = new UCSnap(NTPConstants.IP, NTPConstants.PORT, "OtcList", tickerSet);
			HashMap<String, Image> imageMap = snap.getImageMap();

			// Constructed only after the snap has succeeded, so a failure during the snap leaves
			// both tables untouched.
			PinkSheetDataPopulator dataPopulator = new PinkSheetDataPopulator();

			Set<String> keys = imageMap.keySet();
			for (String ticker : keys) {
				Image image = imageMap.get(ticker);

				int protocolId = image.protocol();

				// include only OTC protocol 9 and 34 tickers
				if (protocolId != 9 && protocolId != 34) {
					continue;
				}

				int dually_quoted = image._BBquoted;

				// this value shows if it is an OTCBB dually quoted ticker
				// if it is 0 (false) then it is an PINK SHEETS ticker
				if (dually_quoted != 0)
					NTPLogger.info("otcbb dually quoted ticker " + ticker + " having value " + dually_quoted);
				else
					NTPLogger.info("unique pink sheet ticker " + ticker + " having value " + dually_quoted);

				dataPopulator.populateSnapData(dually_quoted, ticker);
			}

			// Equals the number of tickers with protocol 9 or 34.
			recordsProcessed = dataPopulator.executeBatchData();

			// A failure here is reported as FAILURE, with recordsProcessed already set to the
			// batch size.
			dataPopulator.reloadTomcatCache(3);
			dataPopulator.reloadTomcatCache(4);

			fireProcessStatus(TYPE_UPDATE, STATUS_SUCCESS, recordsProcessed, reasonForFailure);

			updateFundamentalCache();

			NTPLogger.info("PinkSheetSnapManager completed");
		} catch (Exception e) {

			e.printStackTrace();
			DBManager.closeConnection();

			// truncate
			if (e.getMessage() != null && e.getMessage().length() >= 254) {
				reasonForFailure = e.getMessage().substring(0, 254);
			} else {
				reasonForFailure = e.getMessage();
			}

			fireProcessStatus(TYPE_UPDATE, STATUS_FAILURE, recordsProcessed, reasonForFailure);
		} catch (Error er) {
			er.printStackTrace();

			// truncate
			if (er.getMessage() != null && er.getMessage().length() >= 254) {
				reasonForFailure = er.getMessage().substring(0, 254);
			} else {
				reasonForFailure = er.getMessage();
			}

			fireProcessStatus(TYPE_UPDATE, STATUS_FAILURE, recordsProcessed, reasonForFailure);

		}

	}

	/**
	 * Computed once when the class is initialized, so the RUNNING call and the final call of one
	 * run carry the same id.
	 */
	private static final String PROCESS_ID = "otcList" + System.currentTimeMillis();
	private static final String PROCESS_NAME = "otcList";
	private static final String COMMENT = "otcList.log";

	private static final String TYPE_INSERT = "INSERT";
	private static final String TYPE_UPDATE = "UPDATE";

	private static final String STATUS_RUNNING = "RUNNING";
	private static final String STATUS_SUCCESS = "SUCCESS";
	private static final String STATUS_FAILURE = "FAILURE";

	/**
	 * Only a non-empty reason is URL-encoded in UTF-8; the other values are concatenated as they
	 * are. Opening the input stream sends the request and the body is ignored. Errors are printed
	 * and never thrown, so a reporting failure never aborts the job.
	 */
	private static void fireProcessStatus(String type, String status, int count, String reason) {
		try {

			if (reason != null && reason.length() > 0) {
				reason = URLEncoder.encode(reason, "UTF-8");
			}

			String updatedURL = CPDProperty.getInstance().getProperty("PROCESS_MONITORING_URL");
			if (updatedURL == null) {
				updatedURL = "http://www.market-data.example/app/internal/processMonitor.do";
			}

			// The configured URL must not already contain a query string, because parameters are
			// joined with ?; an example is
			// ?TYPE=UPDATE&STATUS=SUCCESS&PROCESS_ID=otcList…&RECORD_COUNT=42….
			updatedURL = updatedURL + "?TYPE=" + type + "&STATUS=" + status + "&PROCESS_ID=" + PROCESS_ID
					+ "&PROCESS_NAME=" + PROCESS_NAME + "&RECORD_COUNT=" + count + "&COMMENT=" + COMMENT
					+ "&FAILURE_REASON=" + reason;

			NTPLogger.info("Executing Proces Monitoring Process- " + updatedURL);

			URL url = new URL(updatedURL);
			URLConnection urlConnection = url.openConnection();
			InputStream in = urlConnection.getInputStream();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds UPCLOSETICKER=OTCCACHE to the reload URL and requests it; failures are only printed.
	 */
	private static void updateFundamentalCache() {
		try {
			String updatedURL = CPDProperty.getInstance().getProperty("FUNDAMENTAL_RELOAD_URL");
			if (updatedURL == null) {
				updatedURL = "http://www.market-data.example/app/util/ClearCache.do";
			}

			updatedURL = updatedURL + "?UPCLOSETICKER=OTCCACHE";

			NTPLogger.info("Executing OTC RELOAD on Fundamental- " + updatedURL);

			URL url = new URL(updatedURL);
			URLConnection urlConnection = url.openConnection();
			InputStream in = urlConnection.getInputStream();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
