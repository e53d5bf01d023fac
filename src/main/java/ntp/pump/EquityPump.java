/*
 * Replays recorded equity feed messages through the TSQPump base class and turns each trade, BBO,
 * quote, market-maker quote, trade status and limit up/down message into one CSV row for one of
 * sixteen PumpFileWriter instances. Each writer runs on its own thread, started in the
 * constructor, which also queues a header row for each file. Trade, BBO and BBO MM rows go to a
 * regional writer when the ticker contains "/", and to the matching composite writer otherwise.
 * Rows are written only when DO_PROCESS_EQUITY is true, but every trade price still goes to the
 * shared PumpCache. closeFile must be called last: it stops every writer and then waits for each
 * thread to end.
 */
package ntp.pump;

import QuoddFeed.msg.EQBbo;
import QuoddFeed.msg.EQBboMM;
import QuoddFeed.msg.EQLimitUpDn;
import QuoddFeed.msg.EQMktStats;
import QuoddFeed.msg.EQQuote;
import QuoddFeed.msg.EQQuoteMM;
import QuoddFeed.msg.EQTrade;
import QuoddFeed.msg.EQTradeSts;
import QuoddFeed.msg.Image;
import QuoddFeed.util.TSQPump;

import java.util.HashSet;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;
import ntp.util.TSQConditionCodeGenerator;

public class EquityPump extends TSQPump {
	/**
	 * Process-wide singleton; every trade message updates it, whether or not CSV output is
	 * enabled.
	 */
	private ntp.pumpfix.PumpCache cache = ntp.pumpfix.PumpCache.getInstance();
	private String name;
	/**
	 * Composite (non-regional) outputs; each is paired with the thread of the same prefix, and
	 * both are created in the constructor and never reassigned.
	 */
	private PumpFileWriter tradeWriter, cancelTradeWriter, summaryWriter,
			tradeStsWriter, limitUpDownWriter, bboMMQuoteWriter, openTradeWriter,
			bboQuoteWriter;
	private Thread tradeThread, cancelTradeThread, summaryThread,
			tradeStsThread, limitUpDownThread, bboQuoteThread, bboMMQuoteThread,
			openTradeThread;

	/**
	 * Regional outputs, chosen when the ticker holds a "/". EQQuote and EQQuoteMM rows always go
	 * to regQuotesWriter and regMMQuotesWriter, whatever the ticker.
	 */
	private PumpFileWriter regTradeWriter, regCancelTradeWriter,
			regSummaryWriter, regBboMMQuoteWriter, regOpenTradeWriter,
			regBboQuoteWriter, regQuotesWriter, regMMQuotesWriter;
	private Thread regTradeThread, regCancelTradeThread, regSummaryThread,
			 regBboQuoteThread, regBboMMQuoteThread,
			regOpenTradeThread, regQuotesThread, regMMQuotesThread;
	
	/**
	 * Column separator for every row and header; columns are positional, so row builders and
	 * writeHeaders must keep the same order.
	 */
	private final String comma = ",";
	private String tradeDate;
	/**
	 * Platform line separator, so rows end in CRLF on Windows and LF elsewhere.
	 */
	final String newLine = System.getProperty("line.separator");
	/**
	 * One mebibyte, 1,048,576 bytes; each writer's size argument is a multiple of it, e.g. 512 *
	 * MB = 536,870,912.
	 */
	final long MB = 1024l * 1024l;
	/**
	 * Tickers whose open row has been written; entries are never removed, so each distinct ticker
	 * gets one open row per pump instance.
	 */
	private HashSet<String> openSymbols = new HashSet<String>();

	/**
	 * Gates all CSV output; false until the constructor reads the property.
	 */
	private boolean doprocessEquity = false;

	public EquityPump(String idxFile, String dataFile, String name,
			String tradeDate) {
		super(idxFile, dataFile);
		this.name = name;
		this.tradeDate = tradeDate;

		// A missing property is logged and treated as "FALSE", so output is off unless explicitly
		// enabled.
		String equityFlag = CPDProperty.getInstance().getProperty(
				"DO_PROCESS_EQUITY");
		if (equityFlag == null) {
			NTPLogger.missingProperty("DO_PROCESS_EQUITY");
			equityFlag = "FALSE";
			NTPLogger.defaultSetting("DO_PROCESS_EQUITY", equityFlag);
		}

		try {
			// parseBoolean returns true only for "true" in any case; values such as "YES" or "1"
			// turn output off.
			doprocessEquity = Boolean.parseBoolean(equityFlag);
		} catch (Exception e) {
			doprocessEquity = false;
		}

		// Trade
		tradeWriter = new PumpFileWriter("EquityTrades", name, tradeDate,
				512 * MB);
		tradeThread = new Thread(tradeWriter, "EquityTrades");
		tradeThread.start();

		// Cancelled
		cancelTradeWriter = new PumpFileWriter("EquityCancelTrades", name,
				tradeDate, 8 * MB);
		cancelTradeThread = new Thread(cancelTradeWriter, "EquityCancelTrades");
		cancelTradeThread.start();

		// Summary
		summaryWriter = new PumpFileWriter("EquitySummary", name, tradeDate,
				4 * MB);
		summaryThread = new Thread(summaryWriter, "EquitySummary");
		summaryThread.start();

		// TradeSts
		tradeStsWriter = new PumpFileWriter("EquityTradeSts", name, tradeDate,
				4 * MB);
		tradeStsThread = new Thread(tradeStsWriter, "EquityTradeSts");
		tradeStsThread.start();

		// LimitUpDown
		limitUpDownWriter = new PumpFileWriter("EquityLimitUpDown", name,
				tradeDate, 128 * MB);
		limitUpDownThread = new Thread(limitUpDownWriter, "EquityLimitUpDown");
		limitUpDownThread.start();

		// BboQuote
		bboQuoteWriter = new PumpFileWriter("EquityBboQuotes", name, tradeDate,
				512 * MB);
		bboQuoteThread = new Thread(bboQuoteWriter, "EquityBboQuotes");
		bboQuoteThread.start();

		// BboMMQuote
		bboMMQuoteWriter = new PumpFileWriter("EquityBboMMQuotes", name,
				tradeDate, 16 * MB);
		bboMMQuoteThread = new Thread(bboMMQuoteWriter, "EquityBboMMQuotes");
		bboMMQuoteThread.start();

		// OpenTrade
		openTradeWriter = new PumpFileWriter("EquityOpenTrade", name, tradeDate,
				128 * MB);
		openTradeThread = new Thread(openTradeWriter, "EquityOpenTrade");
		openTradeThread.start();

		// Reg Start		
		regTradeWriter = new PumpFileWriter("RegionalTrades", name, tradeDate,
				512 * MB);
		// Regional threads use names shorter than their file prefixes (e.g. "RegTrades" for
		// "RegionalTrades"), which matters when matching thread names in logs.
		regTradeThread = new Thread(regTradeWriter,"RegTrades");
		regTradeThread.start(); 

		regCancelTradeWriter = new PumpFileWriter("RegionalCancelTrades",
				name, tradeDate, 8 * MB);
		regCancelTradeThread = new Thread(regCancelTradeWriter,"RegCancelTrades");
		regCancelTradeThread.start(); 

		regSummaryWriter = new PumpFileWriter("RegionalSummaryTrades", name,
				tradeDate, 4 * MB);
		regSummaryThread = new Thread(regSummaryWriter,"RegSummaryTrades");
		regSummaryThread.start(); 

		regBboQuoteWriter = new PumpFileWriter("RegionalBboQuotes", name,
				tradeDate, 64 * MB);
		regBboQuoteThread = new Thread(regBboQuoteWriter,"RegionalBboQuotes");
		regBboQuoteThread.start(); 

		regBboMMQuoteWriter = new PumpFileWriter("RegionalBboMMQuotes", name,
				tradeDate, 64 * MB);
		regBboMMQuoteThread = new Thread(regBboMMQuoteWriter,"RegionalBboMMQuotes");
		regBboMMQuoteThread.start(); 

		regQuotesWriter = new PumpFileWriter("RegionalQuotes", name, tradeDate,
				512 * MB);
		regQuotesThread = new Thread(regQuotesWriter,"RegionalQuotes");
		regQuotesThread.start(); 

		regMMQuotesWriter = new PumpFileWriter("RegionalMMQuotes", name,
				tradeDate, 256 * MB);
		regMMQuotesThread = new Thread(regMMQuotesWriter,"RegionalMMQuotes");
		regMMQuotesThread.start(); 

		regOpenTradeWriter = new PumpFileWriter("RegionalOpenTrades", name,
				tradeDate, 128 * MB);
		regOpenTradeThread = new Thread(regOpenTradeWriter,"RegionalOpenTrades");
		regOpenTradeThread.start(); 
		// Reg End

		writeHeaders();
	}

	public void OnImage(String StreamName, Image img) {
		ntp.logger.NTPLogger.info("Image " + img.tkr());
	}

	/**
	 * Writes an open row the first time a ticker is seen, then one summary, cancel or trade row,
	 * and finally records the price in the cache. With ticker "ABC/X", index is 3, so rows go to
	 * the regional writers and the cache key is "ABC"; with "ABC", index is -1 and composite
	 * writers are used.
	 */
	public void OnUpdate(String StreamName, EQTrade qm) {
		String ticker = qm.tkr();
		int index = ticker.indexOf("/");

		if (doprocessEquity) {
			// Built once and used only by the cancel and trade rows.
			String tradeQuoteCondition = TSQConditionCodeGenerator
					.generateConditionCode(qm._setlType, qm._rptType,
							qm._rptDetail, qm._rptFlags);
			// CSV Handling
			tradeQuoteCondition = tradeQuoteCondition.replace(',', '|');

			// Runs before the summary/cancel/trade branch, so the first message for a ticker
			// yields an open row even if it is a summary or a cancel.
			if (!openSymbols.contains(ticker)) {
				
				/* Write open data */
				StringBuilder sb = new StringBuilder();
				// Five columns matching the open-trade header: symbol, protocol, open price, open
				// time, open volume.
				sb.append(ticker).append(comma).append(qm.protocol()).append(comma);
				ntp.util.NTPUtility.appendTo4(sb, qm._openPrc);
				sb.append(comma);
				ntp.util.NTPUtility.parseDateLong(sb, qm._openTime, true);
				sb.append(comma).append(qm._openVol).append(newLine);

				if (index > 0){
					regOpenTradeWriter.add(sb.toString().getBytes());
				} else {
					openTradeWriter.add(sb.toString().getBytes());	
				}
				
				openSymbols.add(ticker);
			}

			// IsSummary is tested before IsCxl, so a message flagged as both is written only as a
			// summary.
			if (qm.IsSummary()) {

				/* Write summary data */
				StringBuilder sb = new StringBuilder();
				// Ten columns matching the summary header; unlike trade and cancel rows there is
				// no market center or condition.
				sb.append(qm.tkr()).append(comma).append(qm.protocol());
				sb.append(comma);
				ntp.util.NTPUtility.appendTo4(sb, qm._trdPrc);
				sb.append(comma).append(qm._trdVol).append(comma);
				sb.append(qm._trdID).append(comma).append(tradeDate).append(comma);
				ntp.util.NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
				sb.append(comma).append(qm.RTL()).append(comma)
						.append(qm._acVol);
				sb.append(comma);
				ntp.util.NTPUtility.appendTo4(sb, qm._vwap);
				sb.append(newLine);

				if (index > 0){
					regSummaryWriter.add(sb.toString().getBytes());
				} else {
					summaryWriter.add(sb.toString().getBytes());
				}
				
				
			} else if (qm.IsCxl()) {

				/* Write cancel data */

				StringBuilder sb = new StringBuilder();
				// Twelve columns matching the cancel header, ending with the pipe-separated
				// condition code.
				sb.append(qm.tkr()).append(comma).append(qm.protocol())
						.append(comma);
				ntp.util.NTPUtility.appendTo4(sb, qm._trdPrc);
				sb.append(comma).append(qm._trdVol).append(comma)
						.append(qm._mktCtr).append(comma).append(qm._trdID)
						.append(comma).append(tradeDate).append(comma);
				ntp.util.NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
				sb.append(comma).append(qm.RTL()).append(comma)
						.append(qm._acVol);
				sb.append(comma);
				ntp.util.NTPUtility.appendTo4(sb, qm._vwap);
				sb.append(comma).append(tradeQuoteCondition).append(newLine);
				
				if (index > 0){
					regCancelTradeWriter.add(sb.toString().getBytes());
				} else {
					cancelTradeWriter.add(sb.toString().getBytes());
				}
				
				
			} else {

				/* Write trade data */
				StringBuilder sb = new StringBuilder();
				// Twenty-two columns matching the trade header; prcTck fills the UP_DOWN column,
				// and any change here must be mirrored in writeHeaders.
				sb.append(qm.tkr()).append(comma);
				sb.append(qm.protocol()).append(comma);
				ntp.util.NTPUtility.appendTo4(sb, qm._trdPrc);
				sb.append(comma).append(qm._trdVol).append(comma);
				sb.append(qm._mktCtr).append(comma).append(qm._trdID)
						.append(comma).append(tradeDate).append(comma);
				ntp.util.NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
				sb.append(comma).append(qm.RTL()).append(comma)
						.append(qm._acVol);
				sb.append(comma);
				ntp.util.NTPUtility.appendTo4(sb, qm._vwap);
				sb.append(comma).append(qm.prcTck());
				sb.append(comma).append(tradeQuoteCondition);
				sb.append(comma).append(qm._eligFlags);
				sb.append(comma).append(qm._participantVol);
				sb.append(comma);
				ntp.util.NTPUtility.appendTo4(sb, qm._netChg);
				sb.append(comma);
				ntp.util.NTPUtility.appendTo4(sb, qm._pctChg);
				sb.append(comma);
				ntp.util.NTPUtility.appendTo4(sb, qm._high);
				sb.append(comma);
				ntp.util.NTPUtility.parseDateLong(sb, qm._highTime, true);
				sb.append(comma);
				ntp.util.NTPUtility.appendTo4(sb, qm._low);
				sb.append(comma);
				ntp.util.NTPUtility.parseDateLong(sb, qm._lowTime, true);
				sb.append(comma).append(qm._tnOvr).append(newLine);

				if (index > 0){
					regTradeWriter.add(sb.toString().getBytes());
				} else {
					tradeWriter.add(sb.toString().getBytes());
				}
				
			}
		}

		// Add equity price to the cache under the base ticker
		if (index >= 0) {
			ticker = ticker.substring(0, index);
		}
		// Uses the trade time and price fields, not MsgTimeMs, for the cache entry.
		cache.addEquityData(ticker, qm._trdTime, qm._trdPrc);
	}

	/**
	 * BBO rows route on indexOf == -1, unlike the other handlers' index > 0 test, so a ticker
	 * starting with "/" goes to the regional file here.
	 */
	public void OnUpdate(String StreamName, EQBbo qm) {
		if (!doprocessEquity)
			return;

		String ticker = qm.tkr();

		/* Write BBO data */
		StringBuilder sb = new StringBuilder();
		// LimitUpDown() is written twice, once under LULD and again under LIMIT_UP_DOWN, giving
		// fifteen columns to match the BBO header.
		sb.append(qm.tkr()).append(comma).append(qm.protocol()).append(comma)
				.append(qm.LimitUpDown()).append(comma);
		ntp.util.NTPUtility.appendTo4(sb, qm._bid);
		sb.append(comma).append(qm._bidSize).append(comma)
				.append(qm._bidMktCtr).append(comma);
		ntp.util.NTPUtility.appendTo4(sb, qm._ask);
		sb.append(comma).append(qm._askSize).append(comma)
				.append(qm._askMktCtr).append(comma).append(tradeDate)
				.append(comma);
		ntp.util.NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
		sb.append(comma).append(qm.LimitUpDown()).append(comma)
				.append(qm.RTL()).append(comma).append(qm._bboCond)
				.append(comma).append(qm._bboFlags).append(newLine);
		// getBytes uses the platform default charset.
		byte[] byteArr = sb.toString().getBytes();

		if(ticker.indexOf("/") == -1) {
			bboQuoteWriter.add(byteArr);
		} else {
			regBboQuoteWriter.add(byteArr);
		}
	}

	/**
	 * Every quote row goes to the regional quotes file; there is no composite quote writer.
	 */
	public void OnUpdate(String StreamName, EQQuote qm) {
		if (!doprocessEquity)
			return;

		StringBuilder sb = new StringBuilder();
		sb.append(qm.tkr()).append(comma).append(qm.protocol()).append(comma);
		ntp.util.NTPUtility.appendTo4(sb, qm._bid);
		sb.append(comma).append(qm._bidSize).append(comma);
		ntp.util.NTPUtility.appendTo4(sb, qm._ask);
		sb.append(comma).append(qm._askSize).append(comma).append(qm._mktCtr)
				.append(comma).append(tradeDate).append(comma);
		ntp.util.NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
		// Condition comes before RTL here, in the order of the regional quotes header.
		sb.append(comma).append(qm._qteCond).append(comma).append(qm.RTL())
				.append(comma).append(qm._qteFlags).append(newLine);

		byte[] byteArr = sb.toString().getBytes();

		regQuotesWriter.add(byteArr);
	}

	public void OnUpdate(String StreamName, EQBboMM qm) {
		if (!doprocessEquity)
			return;

		String ticker = qm.tkr();
		int index = ticker.indexOf("/");
		
		/* Write BBO MM data */
		StringBuilder sb = new StringBuilder();
		// Fourteen columns matching the BBO MM header; the market center is written after the
		// quote time, under EXCHANGE.
		sb.append(qm.tkr()).append(comma).append(qm.protocol()).append(comma);
		ntp.util.NTPUtility.appendTo4(sb, qm._bid);
		sb.append(comma).append(qm._bidSize).append(comma).append(qm._bidMmid)
				.append(comma);
		ntp.util.NTPUtility.appendTo4(sb, qm._ask);
		sb.append(comma).append(qm._askSize).append(comma).append(qm._askMmid)
				.append(comma).append(tradeDate).append(comma);
		ntp.util.NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
		sb.append(comma).append(qm._mktCtr).append(comma).append(qm.RTL())
				.append(comma).append(qm._bboCond).append(comma)
				.append(qm._bboFlags).append(newLine);

		if (index > 0){
			regBboMMQuoteWriter.add(sb.toString().getBytes());
		} else {
			bboMMQuoteWriter.add(sb.toString().getBytes());
		}
		
	}

	/**
	 * Trade status rows always go to the composite file, even for tickers containing "/".
	 */
	public void OnUpdate(String StreamName, EQTradeSts qm) {
		if (!doprocessEquity)
			return;

		/* Write Trade Status Data */
		StringBuilder sb = new StringBuilder();
		sb.append(qm.tkr()).append(comma).append(qm.protocol()).append(comma)
				.append(tradeDate).append(comma);
		ntp.util.NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
		// Nine columns matching the trade status header; the two flags are written from IsRegSHO
		// and IsShortSaleRestricted.
		sb.append(comma).append(qm._trdStatus).append(comma)
				.append(qm._halted).append(comma).append(qm._haltReason)
				.append(comma).append(qm.IsRegSHO()).append(comma)
				.append(qm.IsShortSaleRestricted()).append(newLine);

		tradeStsWriter.add(sb.toString().getBytes());
	}

	/**
	 * Routed to the regional market-maker file for every ticker; the market center sits between
	 * bid size and ask price, as in its header.
	 */
	public void OnUpdate(String StreamName, EQQuoteMM qm) {
		if (!doprocessEquity)
			return;

		StringBuilder sb = new StringBuilder();
		sb.append(qm.tkr()).append(comma).append(qm.protocol()).append(comma);
		ntp.util.NTPUtility.appendTo4(sb, qm._bid);
		sb.append(comma).append(qm._bidSize).append(comma).append(qm._mktCtr)
				.append(comma);
		ntp.util.NTPUtility.appendTo4(sb, qm._ask);
		sb.append(comma).append(qm._askSize).append(comma).append(qm._mmid)
				.append(comma).append(tradeDate).append(comma);
		ntp.util.NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
		sb.append(comma).append(qm.RTL()).append(comma).append(qm._qteCond)
				.append(comma).append(qm._qteFlags).append(newLine);

		regMMQuotesWriter.add(sb.toString().getBytes());
	}

	/**
	 * Seven columns; up and down limits are appended as-is rather than through appendTo4 like
	 * other prices, and the limit time is written after them.
	 */
	public void OnUpdate(String StreamName, EQLimitUpDn st) {
		if (!doprocessEquity)
			return;

		/* Write Limit Up Down Data */
		StringBuilder sb = new StringBuilder();
		sb.append(st.tkr()).append(comma).append(st.protocol()).append(comma)
				.append(tradeDate).append(comma);
		ntp.util.NTPUtility.parseDateLong(sb, st.MsgTimeMs(), true);
		sb.append(comma).append(st._upLimit).append(comma)
				.append(st._downLimit).append(comma);
		ntp.util.NTPUtility.parseDateLong(sb, st._time, true);
		sb.append(newLine);
		limitUpDownWriter.add(sb.toString().getBytes());
	}

	/**
	 * Market statistics are only logged, never written to any file.
	 */
	public void OnUpdate(String StreamName, EQMktStats st) {
		ntp.logger.NTPLogger.info("EQMktStats " + st.tkr());
	}

	/**
	 * Signals every writer to stop without waiting, so all sixteen can finish in parallel before
	 * closeFile joins them.
	 */
	private void closeWriters() {
		bboQuoteWriter.stopThread();
		tradeWriter.stopThread();
		cancelTradeWriter.stopThread();
		summaryWriter.stopThread();
		tradeStsWriter.stopThread();
		limitUpDownWriter.stopThread();
		bboMMQuoteWriter.stopThread();
		openTradeWriter.stopThread();
		regTradeWriter.stopThread();
		regCancelTradeWriter.stopThread();
		regSummaryWriter.stopThread();
		regOpenTradeWriter.stopThread();
		regBboMMQuoteWriter.stopThread();
		regBboQuoteWriter.stopThread();
		regQuotesWriter.stopThread();
		regMMQuotesWriter.stopThread();
	}

	/**
	 * Call once after the replay ends; join blocks until each writer's run method returns.
	 */
	public void closeFile() {
		try {
			NTPLogger.info("Started closing Pump");
			closeWriters();
			// If a join throws, the exception is printed and the remaining threads are left
			// unjoined.
			tradeThread.join();
			cancelTradeThread.join();
			summaryThread.join();
			tradeStsThread.join();
			limitUpDownThread.join();
			bboQuoteThread.join();
			bboMMQuoteThread.join();
			openTradeThread.join();
			regTradeThread.join();
			regCancelTradeThread.join();
			regSummaryThread.join();
			regOpenTradeThread.join();
			regBboQuoteThread.join();
			regBboMMQuoteThread.join();
			regQuotesThread.join();
			regMMQuotesThread.join();
			NTPLogger.info("All thread closed");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The lifecycle callbacks below only log, tagged with the pump name.
	 */
	public void OnIndexFileStart(String idxFile) {
		ntp.logger.NTPLogger.info("Index File Started for " + name + " "
				+ idxFile);
	}

	public void OnIndexFileLoaded(String idxFile) {
		ntp.logger.NTPLogger.info("Index File Loaded for " + name + " "
				+ idxFile);
	}

	public void OnDataFileLoaded(String dataFile) {
		ntp.logger.NTPLogger.info("Data File Loaded for " + name + " "
				+ dataFile);
	}

	public void OnQueryStart(boolean bSorted) {
		ntp.logger.NTPLogger.info("Data File onQueryStart for " + name + " "
				+ bSorted);
	}

	public void OnFileMapped(String dFile, String tm, long off, long len) {
		ntp.logger.NTPLogger.info("OnFileMapped " + name + " " + dFile + " "
				+ tm + " " + off + " " + len);
	}

	public void OnSortComplete(int total) {
		ntp.logger.NTPLogger.info("OnSortComplete " + name + " " + total);
	}

	public void OnError(String txt) {
		ntp.logger.NTPLogger.info("OnError " + name + " " + txt);
	}

	/**
	 * Called from the constructor before any handler runs, so each header is queued ahead of every
	 * data row. Tables sharing a layout reuse one builder for both the composite and the regional
	 * writer.
	 */
	private void writeHeaders() {
		StringBuilder sb = new StringBuilder();
		sb.append("SYMBOL").append(comma);
		sb.append("PROTOCOL").append(comma);
		sb.append("TRADE_PRICE").append(comma);
		sb.append("TRADE_VOLUME").append(comma);
		sb.append("TRADE_MARKET_CENTER").append(comma);
		sb.append("TRADE_ID").append(comma);
		sb.append("TRADE_DATE").append(comma);
		sb.append("TRADE_TIME").append(comma);
		sb.append("RTL").append(comma);
		sb.append("VOLUME").append(comma);
		sb.append("VWAP").append(comma);
		sb.append("UP_DOWN").append(comma);
		sb.append("TRADE_CONDITION").append(comma);
		sb.append("ELIGIBLE_FLAGS").append(comma);
		sb.append("PARTICIPANT_VOL").append(comma);
		sb.append("NET_CHANGE").append(comma);
		sb.append("PERCENT_CHANGE").append(comma);
		sb.append("HIGH").append(comma);
		sb.append("HIGH_TIME").append(comma);
		sb.append("LOW").append(comma);
		sb.append("LOW_TIME").append(comma);
		sb.append("TURNOVER").append(newLine);
		// The same header goes to both trade writers so their columns line up.
		tradeWriter.add(sb.toString().getBytes());

		regTradeWriter.add(sb.toString().getBytes());

		sb = new StringBuilder();
		sb.append("SYMBOL").append(comma);
		sb.append("PROTOCOL").append(comma);
		sb.append("TRADE_PRICE").append(comma);
		sb.append("TRADE_VOLUME").append(comma);
		sb.append("TRADE_MARKET_CENTER").append(comma);
		sb.append("TRADE_ID").append(comma);
		sb.append("TRADE_DATE").append(comma);
		sb.append("TRADE_TIME").append(comma);
		sb.append("RTL").append(comma);
		sb.append("VOLUME").append(comma);
		sb.append("VWAP").append(comma);
		sb.append("TRADE_CONDITION").append(newLine);
		cancelTradeWriter.add(sb.toString().getBytes());

		regCancelTradeWriter.add(sb.toString().getBytes());

		sb = new StringBuilder();
		sb.append("SYMBOL").append(comma);
		sb.append("PROTOCOL").append(comma);
		sb.append("TRADE_PRICE").append(comma);
		sb.append("TRADE_VOLUME").append(comma);
		sb.append("TRADE_ID").append(comma);
		sb.append("TRADE_DATE").append(comma);
		sb.append("TRADE_TIME").append(comma);
		sb.append("RTL").append(comma);
		sb.append("VOLUME").append(comma);
		sb.append("VWAP").append(newLine);
		summaryWriter.add(sb.toString().getBytes());

		regSummaryWriter.add(sb.toString().getBytes());

		sb = new StringBuilder();
		sb.append("SYMBOL").append(comma);
		sb.append("PROTOCOL").append(comma);
		sb.append("TRADE_DATE").append(comma);
		sb.append("TRADE_TIME").append(comma);
		sb.append("STATUS").append(comma);
		sb.append("HALTED").append(comma);
		sb.append("HALT_REASON").append(comma);
		sb.append("IS_REG_SHO").append(comma);
		sb.append("IS_SHORT_SALE_RESTRICTED").append(newLine);
		// Only the composite trade status file gets a header, matching the handler, which never
		// writes regional status rows.
		tradeStsWriter.add(sb.toString().getBytes());

		sb = new StringBuilder();
		sb.append("SYMBOL").append(comma);
		sb.append("PROTOCOL").append(comma);
		sb.append("DATE").append(comma);
		sb.append("MSG_TIME").append(comma);
		sb.append("UP_LIMIT").append(comma);
		sb.append("DOWN_LIMIT").append(comma);
		sb.append("TIME").append(newLine);
		// MSG_TIME holds MsgTimeMs and TIME holds the message's own limit time.
		limitUpDownWriter.add(sb.toString().getBytes());

		sb = new StringBuilder();
		sb.append("SYMBOL").append(comma);
		sb.append("PROTOCOL").append(comma);
		sb.append("LULD").append(comma);
		sb.append("BID_PRICE").append(comma);
		sb.append("BID_SIZE").append(comma);
		sb.append("BID_EXCHANGE").append(comma);
		sb.append("ASK_PRICE").append(comma);
		sb.append("ASK_SIZE").append(comma);
		sb.append("ASK_EXCHANGE").append(comma);
		sb.append("QUOTE_DATE").append(comma);
		sb.append("QUOTE_TIME").append(comma);
		sb.append("LIMIT_UP_DOWN").append(comma);
		sb.append("RTL").append(comma);
		sb.append("CONDITION_CODE").append(comma);
		sb.append("FLAG").append(newLine);
		bboQuoteWriter.add(sb.toString().getBytes());

		regBboQuoteWriter.add(sb.toString().getBytes());

		sb = new StringBuilder();
		sb.append("SYMBOL").append(comma);
		sb.append("PROTOCOL").append(comma);
		sb.append("BID_PRICE").append(comma);
		sb.append("BID_SIZE").append(comma);
		sb.append("BID_MMID").append(comma);
		sb.append("ASK_PRICE").append(comma);
		sb.append("ASK_SIZE").append(comma);
		sb.append("ASK_MMID").append(comma);
		sb.append("QUOTE_DATE").append(comma);
		sb.append("QUOTE_TIME").append(comma);
		sb.append("EXCHANGE").append(comma);
		sb.append("RTL").append(comma);
		sb.append("CONDITION_CODE").append(comma);
		sb.append("FLAG").append(newLine);
		bboMMQuoteWriter.add(sb.toString().getBytes());

		regBboMMQuoteWriter.add(sb.toString().getBytes());

		sb = new StringBuilder();
		sb.append("SYMBOL").append(comma);
		sb.append("PROTOCOL").append(comma);
		sb.append("PRICE").append(comma);
		sb.append("TIME").append(comma);
		sb.append("VOLUME").append(newLine);
		openTradeWriter.add(sb.toString().getBytes());

		regOpenTradeWriter.add(sb.toString().getBytes());

		sb = new StringBuilder();
		sb.append("SYMBOL").append(comma);
		sb.append("PROTOCOL").append(comma);
		sb.append("BID_PRICE").append(comma);
		sb.append("BID_SIZE").append(comma);
		sb.append("ASK_PRICE").append(comma);
		sb.append("ASK_SIZE").append(comma);
		sb.append("EXCHANGE").append(comma);
		sb.append("QUOTE_DATE").append(comma);
		sb.append("QUOTE_TIME").append(comma);
		sb.append("CONDITION_CODE").append(comma);
		sb.append("RTL").append(comma);
		sb.append("FLAG").append(newLine);
		// The regional quote and market-maker quote files have no composite twins, so each gets
		// its own header.
		regQuotesWriter.add(sb.toString().getBytes());

		sb = new StringBuilder();
		sb.append("SYMBOL").append(comma);
		sb.append("PROTOCOL").append(comma);
		sb.append("BID_PRICE").append(comma);
		sb.append("BID_SIZE").append(comma);
		sb.append("EXCHANGE").append(comma);
		sb.append("ASK_PRICE").append(comma);
		sb.append("ASK_SIZE").append(comma);
		sb.append("MMID").append(comma);
		sb.append("QUOTE_DATE").append(comma);
		sb.append("QUOTE_TIME").append(comma);
		sb.append("RTL").append(comma);
		sb.append("CONDITION_CODE").append(comma);
		sb.append("FLAG").append(newLine);

		// Header for rows from the EQQuoteMM handler; its column order differs from the BBO MM
		// header.
		regMMQuotesWriter.add(sb.toString().getBytes());
	}
}
