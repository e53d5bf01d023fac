/*
 * Builds two close-price files from snapshot images. embark runs four steps in a fixed order:
 * index values are snapped and added to the non-ARCA set together with a TB3M line, subscription
 * tickers are mapped to exchange-suffixed symbols, those symbols are snapped and each traded price
 * is sorted into the ARCA or non-ARCA set, and both sets are written to date-stamped files.
 * setTB3M must be called before embark for the TB3M line to carry a yield instead of 0.
 */
package ntp.wedbush.process;

import QuoddFeed.msg.Image;

import com.csvreader.CsvReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ntp.bean.BillDataBean;
import ntp.logger.NTPLogger;
import ntp.streetsoft.util.StreetSoftConstants;
import ntp.util.CPDProperty;
import ntp.util.IndicesMFTickersPopulator;
import ntp.util.NTPConstants;
import ntp.util.UCSnap;

public class WedbushEquityClosePriceGenerator {

	/**
	 * Exchange-suffixed symbols requested from the snapshot, such as "IBM/N" and "IBM/P".
	 */
	private HashSet<String> normalizedTickerList = new HashSet<String>();
	/**
	 * Lines "root|price|exchange" built from /P symbols, written to the ARCA file.
	 */
	private HashSet<String> arcaSet = new HashSet<String>();
	/**
	 * Index lines, the TB3M line and every equity line not ending in /P, written to the ALL file.
	 */
	private HashSet<String> nonArcaSet = new HashSet<String>();
	/**
	 * Index tickers left after the suffix filter in fetchIndiciesData.
	 */
	private HashSet<String> indiciesSet = new HashSet<String>();
	/**
	 * Exchange name for both the suffixed symbols and the bare ticker; used to label output lines.
	 */
	private Map<String, String> tickerList = new HashMap<String, String>();

	/**
	 * Yield of the BILL 3MO entry set by setTB3M; stays 0 when none is found.
	 */
	private double tb3mValue = 0;

	/**
	 * Order matters: the index step reads tb3mValue, and the snapshot step needs the symbols and
	 * map filled by populateExchangeList.
	 */
	public void embark() {
		
		NTPLogger.info("Indicies processing started");
		fetchIndiciesData();
		NTPLogger.info("Indicies processing ended");

		NTPLogger.info("Processing tickers from file started");
		populateExchangeList();
		NTPLogger.info("Processed tickers from file");

		// Fetch the data from Ultra Cache
		NTPLogger.info("Starting to fetch exchange specific data");
		fetchExchangeSpecificData();
		NTPLogger.info("exchange specific data fetched");

		NTPLogger.info("Going to write to files");
		writeOutputFiles();
		NTPLogger.info("Data written to files");
	}

	private void writeOutputFiles() {
		// Get data from properties file. If not found, set default values.
		String outputFileAll = CPDProperty.getInstance().getProperty("OUTPUT_FILE_ALL");
		String outputFileArca = CPDProperty.getInstance().getProperty("OUTPUT_FILE_ARCA");

		if (outputFileAll == null) {
			NTPLogger.missingProperty("OUTPUT_FILE_ALL");
			outputFileAll = "/home/wedbush/quotes/WedbushEquityClose";
			NTPLogger.defaultSetting("OUTPUT_FILE_ALL", outputFileAll);
		}
		if (outputFileArca == null) {
			NTPLogger.missingProperty("OUTPUT_FILE_ARCA");
			outputFileArca = "/home/wedbush/quotes/WedbushEquityCloseARCA";
			NTPLogger.defaultSetting("OUTPUT_FILE_ARCA", outputFileArca);
		}

		// Names of output files have the current date appended.
		NTPLogger.info("Equity output file: "+outputFileAll + getFilePostfix());
		NTPLogger.info("ARCA output file: "+outputFileArca + getFilePostfix());
		// Each call takes the postfix from the current clock, giving names like
		// "WedbushEquityClose_MMddyyyy.out".
		writeToFile(outputFileAll + getFilePostfix(), nonArcaSet);
		writeToFile(outputFileArca + getFilePostfix(), arcaSet);
	}

	/**
	 * Only the first line of the input file is read, split on commas. If the file is missing or
	 * empty (readLine returns null), the exception is printed and the ticker array stays empty.
	 */
	private void populateExchangeList() {
		// Fetch the filename from properties file. If not found, go for default
		String fileName = CPDProperty.getInstance().getProperty("INPUT_EQUITY_FILE");
		if (fileName == null) {
			NTPLogger.missingProperty("INPUT_EQUITY_FILE");
			fileName = "/home/wedbush/subscriptions/WedbushSubscriptionEquities.csv";
			NTPLogger.defaultSetting("INPUT_EQUITY_FILE", fileName);
		}

		String[] interestedTickers = new String[0];
		try {
			FileReader reader = new FileReader(new File(fileName));
			BufferedReader bufferedReader = new BufferedReader(reader);
			String line;
			line = bufferedReader.readLine();
			interestedTickers = line.split(",");
			bufferedReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		NTPLogger.info("Tickers requested: " + interestedTickers.length);

		// Column 0 is the ticker and column 1 its exchange code; a later row for the same ticker
		// overwrites an earlier one.
		HashMap<String , String> primaryMarketTickerMap = new HashMap<String, String>();
		// Now map the ticker with market center.
		try {
			// read the database file to find the primary market exchange info
			String primaryFileName = CPDProperty.getInstance().getProperty("MARKET_CENTER_FILE_PATH");
			if (primaryFileName == null) {
				NTPLogger.missingProperty("MARKET_CENTER_FILE_PATH");
				primaryFileName = "/home/wbcloseprice/ntpWedbush/properties/outputPrimaryMcEquity.csv";
				NTPLogger.defaultSetting("MARKET_CENTER_FILE_PATH", primaryFileName);
			}

			CsvReader primaryFileReader = new CsvReader(primaryFileName);
			while (primaryFileReader.readRecord()) {
				String ticker = primaryFileReader.get(0);
				String exchange = primaryFileReader.get(1);

				primaryMarketTickerMap.put(ticker, exchange);
			}
			primaryFileReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (String ticker : interestedTickers) {
			// "ABCD.PK" becomes "ABCD" before the lookup.
			if (ticker.endsWith(".PK"))
				ticker=ticker.substring(0, ticker.length()-3);
			String exchg = primaryMarketTickerMap.get(ticker);
			if (exchg == null) {
				NTPLogger.warning("No market Center for " + ticker);
				continue;
			}
			// NYSE, AMEX and Nasdaq listings also get the /P quote
			if (exchg.equals("N") || exchg.equals("A") || exchg.equals("T")) {
				normalizedTickerList.add(ticker + "/P");
				tickerList.put(ticker + "/P", getExchange(exchg));
			}
			
			// Multi-letter codes use the /T suffix: "RY" with "XTSE" gives "RY/T" mapped to
			// "Toronto".
			if (exchg.length() > 1) {
				normalizedTickerList.add(ticker + "/T");
				tickerList.put(ticker + "/T", getExchange(exchg));
			} else {
				normalizedTickerList.add(ticker + "/" + exchg);
				tickerList.put(ticker + "/" + exchg, getExchange(exchg));
			}

			tickerList.put(ticker, getExchange(exchg));
			
			// Printed on every loop pass, so it shows the running count.
			System.out.println("Total symbols for equity Subscription "+normalizedTickerList.size());
		}
	}

	private void fetchExchangeSpecificData() {
		UCSnap snap = new UCSnap(NTPConstants.IP, NTPConstants.PORT, "Wedbush", normalizedTickerList);
		HashMap<String, Image> imageMap = snap.getImageMap();

		for (String ticker : imageMap.keySet()) {
			Image img = imageMap.get(ticker);
			// Snapshot keys may carry a quote character and trailing text; they are cut there so
			// the key matches tickerList.
			int quoteIndex = ticker.indexOf("\"");
			if (quoteIndex != -1)
				ticker = ticker.substring(0, quoteIndex);

			// "IBM/P" gives root "IBM"; a symbol without a slash is its own root.
			String rootTicker = ticker;
			if (ticker.lastIndexOf("/") != -1) {
				rootTicker = ticker.substring(0, ticker.lastIndexOf("/"));
			}

			// exchange not present, don't process
			if (tickerList.get(ticker).length() < 1) {
				NTPLogger.warning("Ticker: " + ticker + " not included");
				continue;
			}

			// quotes missing, dont process
			if (img._trdPrc == 0.0) {
				NTPLogger.warning("Ticker: " + ticker + " with price 0");
				continue;
			}

			// traded price
			if (ticker.endsWith("/P"))
				arcaSet.add(rootTicker + "|" + getFormattedValue(img._trdPrc, "#.0000") + "|" + tickerList.get(ticker));
			else
				nonArcaSet.add(rootTicker + "|" + getFormattedValue(img._trdPrc, "#.0000") + "|" + tickerList.get(ticker));

		}

	}

	/**
	 * Runs before the equity steps, so when it logs, nonArcaSet holds only index lines and TB3M.
	 */
	private void fetchIndiciesData() {
		IndicesMFTickersPopulator populator = IndicesMFTickersPopulator.getInstance();
		populator.populateIndicesTickers(); 	// Populate the indices list
		HashSet<String> indicesCompleteSet = populator.getIndicesList();

		// Filter off indices with postfixes used by other feeds.
		for (String ticker : indicesCompleteSet) {
			// Tickers with any of these six suffixes are dropped before the snapshot.
			if (ticker.endsWith(".SO") // Ticker for other feeds.
					|| ticker.endsWith(".NV") // filter off tickers ending with
												// this postfix
					|| ticker.endsWith(".DV")
					|| ticker.endsWith(".TC")
					|| ticker.endsWith(".EU")
					|| ticker.endsWith(".IV")) {
				continue;
			}
			indiciesSet.add(ticker);
		}

		NTPLogger.info("Indicies from UC: " + indiciesSet.size());
		UCSnap snap = new UCSnap(NTPConstants.IP, NTPConstants.PORT, "Wedbush", indiciesSet);
		HashMap<String, Image> imageMap = snap.getImageMap();

		for (String ticker : imageMap.keySet()) {
			Image img = imageMap.get(ticker);
			int quoteIndex = ticker.indexOf("\"");
			if (quoteIndex != -1)
				ticker = ticker.substring(0, quoteIndex);

			if (img._value == 0.0) {
				NTPLogger.warning("Ticker: " + ticker + " with value 0");
				continue;
			}
			// Only images whose protocol is one of these nine ids are written; others are dropped
			// without a log entry.
			if (img.protocol() == 42 || img.protocol() == 38 || img.protocol() == 39 || img.protocol() == 48 || img.protocol() == 49 || img.protocol() == 58 || img.protocol() == 59
					|| img.protocol() == 140 || img.protocol() == 141)
				nonArcaSet.add(ticker + "|" + getFormattedValue(img._value, "#.0000") + "|INDEX");

		}

		// The yield is written unformatted, so 0 gives "TB3M|0.0|INDEX".
		nonArcaSet.add("TB3M|"+tb3mValue+"|INDEX");
		
		NTPLogger.info("Indicies after filtering protocol ids: " + nonArcaSet.size());
		
	}

	/**
	 * Overwrites the file and ends each entry with CRLF; line order follows HashSet iteration and
	 * is unspecified. Errors are printed, not thrown.
	 */
	private void writeToFile(String fileName, HashSet<String> set) {
		try {
			FileWriter wr = new FileWriter(new File(fileName));
			for (String line : set) {
				wr.write(line);
				wr.write("\r\n");
			}
			wr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Format value with the given decimal pattern
	private Double getFormattedValue(Double value, String format) {
		try {
			DecimalFormat decimalFormat = new DecimalFormat(format);
			value = Double.valueOf(decimalFormat.format(value));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	// Get exchange name from exchange code
	private String getExchange(String exchange) {
		if (exchange.equals("P"))
			return "ARCA";
		else if (exchange.equals("A"))
			return "AMEX";
		else if (exchange.equals("N"))
			return "NYSE";
		else if (exchange.equals("XTSE"))
			return "Toronto";
		else if (exchange.equals("XTSX"))
			return "TSX Venture";
		else if (exchange.equals("T"))
			return "Nasdaq";
		else
			return "OTCBB";
	}

	// MMDDYYYY appended for filename.
	private String getFilePostfix() {
		// Uses the default time zone, giving "_MMddyyyy.out".
		DateFormat formatter = new SimpleDateFormat("MMddyyyy");
		return "_" + formatter.format(new Date()) + ".out";
	}

	/**
	 * Scans the list under the BILL key; if several entries have issue "BILL 3MO", the last one's
	 * yield is kept.
	 */
	public void setTB3M(HashMap<String, ArrayList<BillDataBean>> streetSoftTreasuryMap) {
		if (streetSoftTreasuryMap == null || streetSoftTreasuryMap.size() < 1) {
			NTPLogger.warning("Got no data from street soft file");
			return;
		}

		ArrayList<BillDataBean> beansList = streetSoftTreasuryMap.get(StreetSoftConstants.BILL);
		for(BillDataBean billDataBean:beansList){

			String issue=billDataBean.getIssue();
			if(issue.equals(StreetSoftConstants.THREE_MONTHS)){
				tb3mValue=billDataBean.getYield();
				
			}
				
		}

	}

}
