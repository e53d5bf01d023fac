/*
 * Gathers the day's corporate-action events from the mergent_corporate_DATA table, pushes close
 * prices to renamed tickers on each configured host, and writes a report file of affected tickers.
 * The constructor opens the database connection into a static field shared by every instance and
 * reads the host list and port, so it must run before fetchTickers. fetchTickers runs three
 * queries in order on one statement: exchange changes, ticker changes, then new issues. For the
 * first two it snapshots the old tickers, takes a close price from each snapshot and sends it
 * under the next ticker. All three queries feed a set of symbols that is written out as DELETE
 * lines.
 */
package ntp.corp.app;

import QuoddFeed.msg.Image;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ntp.logger.NTPLogger;
import ntp.splitData.ClosePricePopulator;
import ntp.util.CPDProperty;
import ntp.util.DBManager;
import ntp.util.NTPConstants;
import ntp.util.UCSnap;

public class CorpActionTickerCollector {
	/**
	 * Static, so constructing another collector replaces the connection every instance uses; it
	 * stays unchanged if opening fails.
	 */
	private static Connection aConnection = null;
	private String[] ipList;
	private int port;
		
	public CorpActionTickerCollector() {
		try {
			aConnection = DBManager.getConnection();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		CPDProperty prop = CPDProperty.getInstance();
		// A comma-separated list, split into ipList at the end of the constructor; a default host
		// is used when the property is absent.
		String ip = prop.getProperty("TELNET_IPS");
		if (ip == null) {
			NTPLogger.missingProperty("TELNET_IPS");
			ip = "192.168.192.81";
			NTPLogger.defaultSetting("TELNET_IPS", ip);
		}
		
		try {
			// A missing property makes parseInt throw just as a non-numeric one does, so both fall
			// back to the default port.
			port = Integer.parseInt(prop.getProperty("TELNET_PORT"));
		} catch (Exception exception) {
			exception.printStackTrace();
			port = 4321;
			NTPLogger.defaultSetting("TELNET_PORT", "" + port);
		}
		ipList = ip.split(",");
	}
 	
	public int fetchTickers(boolean isDayToday) throws SQLException, IOException{
		// 0 selects events effective today and 1 those effective tomorrow, through sysdate plus
		// this increment in each query.
		int sysDateIncrement = 0;
		if (!isDayToday)
			sysDateIncrement = 1;
		int count = 0;
		// Shared by all three queries; running a new query on it closes the previous result set,
		// so each set is read fully before the next query runs.
		Statement statement = aConnection.createStatement();	
		String query = 
			"select * from mergent_corporate_DATA where "+
			" to_date(EFFECTIVE_DATE,'MM/DD/YYYY') = (select TO_date(sysdate+"+sysDateIncrement+") from dual)" +
			"and (exchange_code in ('OTC','NBB')or next_exchange in ('OTC','NBB')) " +
			"and description like '%Exchange Change%' and EFFECTIVE_DATE IS NOT NULL AND EFFECTIVE_DATE NOT LIKE '%nticip%'"
		;
		NTPLogger.info("Executing query " + query);
		ResultSet resultSet = statement.executeQuery(query);		
		String ticker		= null;
		String nextTicker 	= null;
		Set<String> primaryTickers = new HashSet<String>();
		Map<String, String> tickerMap = new HashMap<String, String>(); // <Ticker, Next_Ticker>
		// A ticker on several rows keeps only the last row's next ticker.
		while(resultSet.next()){
			ticker 		= resultSet.getString("TICKER");
			nextTicker	= resultSet.getString("NEXT_TICKER");
			primaryTickers.add(resultSet.getString("PRIMARY_TICKER"));
			tickerMap.put(ticker, nextTicker);
		}
		
		NTPLogger.info("Ticker map from 1st query: " + tickerMap);
		
		ClosePricePopulator closePricePopulator = new ClosePricePopulator();
		Set<String> tickerSet = tickerMap.keySet();
		if (tickerSet.size() > 0){
			UCSnap ucsnap = new UCSnap(NTPConstants.IP, NTPConstants.PORT, "corpNht", tickerSet);
			HashMap<String, Image> imageMap = ucsnap.getImageMap();
			// The loop walks the snapshot's image map, so a queried ticker missing from it gets no
			// push.
			for (String tkr : imageMap.keySet()){
				Image image = imageMap.get(tkr);
				int protocol = image.protocol();
				double close = 0.0;
				int bbo = image._BBquoted;
				
				// A nonzero _BBquoted removes the ticker's rows from otcbb_dually_quoted before
				// its price is pushed.
				if(bbo!=0){
					NTPLogger.info("Going to delete data from unique_pink_symbols for ticker: "+tkr+" "+image._BBquoted);
					PreparedStatement deleteStatement = aConnection.prepareStatement("delete from otcbb_dually_quoted where ticker = ?");
					deleteStatement.setString(1, tkr);
					deleteStatement.executeUpdate();
					deleteStatement.close();
				}
				else
					NTPLogger.info("not BBO ticker: "+tkr);
				
				// protocol is an int compared with the character code of F; those snapshots use
				// the fund NAV and all others use the close.
				if (protocol == 'F'){
					close = image._fundNav;
				}
				else 
					close = image._close;
				nextTicker = tickerMap.get(tkr);
				// A ticker with no next ticker, or one equal to itself, gets no price push; the push
				// goes to every configured host in turn.
				if (nextTicker != null && !nextTicker.equals(tkr)){
					// An exception from a push here is not caught, so it ends fetchTickers; the
					// ticker change loop below catches per host and carries on.
					for (int i = 0; i < ipList.length; i++){
						String ip = ipList[i];
						NTPLogger.info("Updating UC : " + ip);
						closePricePopulator.updatePrices(nextTicker, close, ip, port);
					}
				}
			}
		}

		NTPLogger.info("For ticker change events");
		query = 
			"select * from mergent_corporate_DATA where "+
			" to_date(EFFECTIVE_DATE,'MM/DD/YYYY') = (select TO_date(sysdate+"+sysDateIncrement+") from dual)" +
			"and (exchange_code in ('ARC','ASE','NAS','NYS','OTC','TSX','TVX','NMS','NBB')) " +
			"and description like '%Ticker Change%' and EFFECTIVE_DATE IS NOT NULL AND EFFECTIVE_DATE NOT LIKE '%nticip%' "
		;

		NTPLogger.info("Executing query " + query);
		ResultSet resultSet2 = statement.executeQuery(query);		
		
		Map<String, String> tickerDataMap = new HashMap<String, String>();
 		
		while(resultSet2.next()){
			String originalTicker 	= resultSet2.getString("TICKER");
			String newTicker 		= resultSet2.getString("NEXT_TICKER");
			String primaryTicker 	= resultSet2.getString("PRIMARY_TICKER");

			// With no NEXT_TICKER the row is keyed by its primary ticker instead, so
			// PRIMARY_TICKER XYZ with TICKER ABC pushes XYZ's close under ABC.
			if(newTicker!=null)
				tickerDataMap.put(originalTicker, newTicker);
			else
				tickerDataMap.put(primaryTicker, originalTicker);
		}

		NTPLogger.info("Ticker map from 2nd query: " + tickerDataMap);
		
		tickerSet = tickerDataMap.keySet();
		if (tickerSet.size() > 0){
			UCSnap ucsnap = new UCSnap(NTPConstants.IP, NTPConstants.PORT, "corpNht", tickerSet);
			HashMap<String, Image> imageMap = ucsnap.getImageMap();
			for (String tkr : imageMap.keySet()){
				Image image = imageMap.get(tkr);
				int protocol = image.protocol();
				double close = 0.0;
				if (protocol == 'F'){
					close = image._fundNav;
				}
				else 
					close = image._close;
				nextTicker = tickerDataMap.get(tkr);
				// Entries that map a ticker to itself get no push.
				if (!nextTicker.equals(tkr)){
					// Each host is tried separately; a failure is printed and the next host is
					// still updated.
					for (int i = 0; i < ipList.length; i++) {
						try {
							String ip = ipList[i];
							NTPLogger.info("Updating UC : " + ip);
							closePricePopulator.updatePrices(nextTicker, close, ip, port);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		NTPLogger.info("Exchange tickers : " + tickerMap + " ticker change " + tickerDataMap);
		// FILE_PATH names the report file, which is created if absent.
		File file = new File(CPDProperty.getInstance().getProperty("FILE_PATH"));
		if(!file.exists()) {
			file.createNewFile();
			NTPLogger.info("file is created at " + file.getAbsolutePath());
		}
		// FileWriter without append truncates, so each run replaces the previous report.
		FileWriter fileWriter = new FileWriter(file);
		
		Set<String> oldTickerSet = tickerMap.keySet();
		Set<String> toBeDeletedList = new HashSet<String>();
		
		boolean haveDeletedTickers = false;
		StringBuilder tobeDeletedBuffer = new StringBuilder();
		// Every exchange-change ticker is marked for deletion under its old symbol and counted.
		for (String oldSymbol : oldTickerSet) {
			haveDeletedTickers = true;
			toBeDeletedList.add(oldSymbol);
			tobeDeletedBuffer.append(oldSymbol);
			tobeDeletedBuffer.append("\n");
			count++;
		}
		printLogsToFile(haveDeletedTickers, tobeDeletedBuffer, "Exchange change event got these tickers: \n", "No Exchange change events\n", fileWriter);

		boolean haveTickerChangeEvent = false;
		StringBuilder tickerChangeBuffer = new StringBuilder();
		Set<String> oldExchangeTickerSet = tickerDataMap.keySet();
		for (String oldSymbol : oldExchangeTickerSet) {
			String newSymbol = tickerDataMap.get(oldSymbol);
			haveTickerChangeEvent = true;
			tickerChangeBuffer.append(oldSymbol);
			tickerChangeBuffer.append(" = ");
			tickerChangeBuffer.append(newSymbol);
			tickerChangeBuffer.append("\n");
			// For ticker changes it is the new symbol that is marked for deletion, e.g. the entry
			// ABC = XYZ adds XYZ.
			toBeDeletedList.add(newSymbol);
			count++;
		}
		printLogsToFile(haveTickerChangeEvent, tickerChangeBuffer, "Ticker change event got these tickers(old = new): \n", "No ticker change event\n", fileWriter);

		boolean isNewIssueEvent = false;
		StringBuilder newIssueBuffer = new StringBuilder();
		query = 
			"select primary_ticker from mergent_corporate_DATA where "+
			" to_date(EFFECTIVE_DATE,'MM/DD/YYYY') = (select TO_date(sysdate+"+sysDateIncrement+") from dual)" +
			"and (exchange_code in ('OTC','NBB')or next_exchange in ('OTC','NBB')) " +
			"and description like '%New Issue%' and EFFECTIVE_DATE IS NOT NULL AND EFFECTIVE_DATE NOT LIKE '%nticip%'"
		;
		NTPLogger.info("Executing query " + query);
		ResultSet newIssueData = statement.executeQuery(query);
		while (newIssueData.next()) {
			String newIssue = newIssueData.getString("primary_ticker");
			// New-issue primary tickers are marked for deletion as well.
			toBeDeletedList.add(newIssue);
			newIssueBuffer.append(newIssue);
			newIssueBuffer.append("\n");
			isNewIssueEvent = true;
			// count adds one per entry in each section, while toBeDeletedList is a set, so a
			// symbol found in two sections counts twice but gives one DELETE line; 2 exchange
			// changes, 1 ticker change and 3 new issues return 6.
			count++;
		}
		statement.close();
		printLogsToFile(isNewIssueEvent, newIssueBuffer, "New issues: \n", "No new issue(s)\n", fileWriter);

		boolean haveTickersToBeDeleted = false;
		StringBuilder tickersBuffer = new StringBuilder();
		for (String symbol : toBeDeletedList) {
			haveTickersToBeDeleted = true;
			tickersBuffer.append("DELETE ");
			tickersBuffer.append(symbol);
			tickersBuffer.append("\n");
		}
		printLogsToFile(haveTickersToBeDeleted, tickersBuffer, "Ticker(s) to be deleted is/are: \n", "No ticker(s) to be deleted\n", fileWriter);
		fileWriter.close();
		return count; 
	}
	
	/**
	 * Writes the header, the buffered lines and a blank line when isAnyData holds, otherwise only
	 * the fallback message and a newline.
	 */
	private void printLogsToFile(boolean isAnyData, StringBuilder data, String ifString, String elseString, FileWriter fileWriter) throws IOException {
		if(isAnyData) {
			fileWriter.write(ifString + data.toString() + "\n");
		} else {
			fileWriter.write(elseString + "\n");
		}
	}
}
