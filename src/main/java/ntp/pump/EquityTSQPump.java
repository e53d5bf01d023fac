/*
 * Turns equity messages replayed by a TSQPump from an index file and a data file into
 * comma-separated rows, and queues each row to one of sixteen background PumpFileWriter threads:
 * eight equity files and eight regional ones. The constructor reads DO_PROCESS_EQUITY, starts
 * every writer thread and queues a header row into each. The OnUpdate callbacks then build rows
 * whose columns match those headers, choosing the regional or equity file from a '/' in the
 * ticker. Trade callbacks also feed the shared PumpCache, even when file output is off. closeFile
 * stops every writer and then joins every thread.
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
import ntp.pumpfix.PumpCache;
import ntp.util.CPDProperty;
import ntp.util.NTPUtility;
import ntp.util.TSQConditionCodeGenerator;

public class EquityTSQPump extends TSQPump {

	/**
	 * Process-wide cache singleton; only the EQTrade callback writes to it, with the ticker
	 * trimmed at its first '/'.
	 */
	private PumpCache cache = PumpCache.getInstance();
	/**
	 * Label passed to every writer and put into each lifecycle log line, so logs from several
	 * pumps can be told apart.
	 */
	private String name;
	private PumpFileWriter tradeWriter;
	private PumpFileWriter cancelTradeWriter;
	private PumpFileWriter summaryWriter;
	private PumpFileWriter tradeStsWriter;
	private PumpFileWriter limitUpDownWriter;
	private PumpFileWriter bboMMQuoteWriter;
	private PumpFileWriter openTradeWriter;
	private PumpFileWriter bboQuoteWriter;

	private Thread tradeThread;
	private Thread cancelTradeThread;
	private Thread summaryThread;
	private Thread tradeStsThread;
	private Thread limitUpDownThread;
	private Thread bboQuoteThread;
	private Thread bboMMQuoteThread;
	private Thread openTradeThread;

	private PumpFileWriter regTradeWriter;
	private PumpFileWriter regCancelTradeWriter;
	private PumpFileWriter regSummaryWriter;
	private PumpFileWriter regBboMMQuoteWriter;
	private PumpFileWriter regOpenTradeWriter;
	private PumpFileWriter regBboQuoteWriter;
	private PumpFileWriter regQuotesWriter;
	private PumpFileWriter regMMQuotesWriter;

	private Thread regTradeThread;
	private Thread regCancelTradeThread;
	private Thread regSummaryThread;
	private Thread regBboQuoteThread;
	private Thread regBboMMQuoteThread;
	private Thread regOpenTradeThread;
	private Thread regQuotesThread;
	private Thread regMMQuotesThread;

	/**
	 * Column separator for every row and header; rows stay aligned only while no field itself
	 * holds a comma, which is why condition codes are rewritten with '|'.
	 */
	private final String comma = ",";
	private String tradeDate;
	/**
	 * Platform line separator, so row endings follow the host OS.
	 */
	final String newLine = System.getProperty("line.separator");
	/**
	 * Sizes passed to the writers are multiples of this: 1024 * 1024 = 1,048,576, so 512 * MB =
	 * 536,870,912; the long literal keeps these products out of int arithmetic.
	 */
	final long MB = 1024l * 1024;
	/**
	 * Tickers whose open-trade row has already been queued; entries are never removed, so each
	 * ticker gets at most one open row for the life of this pump.
	 */
	private HashSet<String> openSymbols = new HashSet<String>();
	/**
	 * Gates all file output; false unless the property parses as true.
	 */
	private boolean doprocessEquity = false;

	/**
	 * The index and data file go straight to TSQPump; name and tradeDate label the output files,
	 * and tradeDate also fills the date column of most rows.
	 */
	public EquityTSQPump(String idxFile, String dataFile, String name, String tradeDate) {
		super(idxFile, dataFile);
		this.name = name;
		this.tradeDate = tradeDate;

		// A missing DO_PROCESS_EQUITY is logged and treated as "FALSE", so file output stays off
		// by default.
		String equityFlag = CPDProperty.getInstance().getProperty("DO_PROCESS_EQUITY");
		if (equityFlag == null) {
			NTPLogger.missingProperty("DO_PROCESS_EQUITY");
			equityFlag = "FALSE";
			NTPLogger.defaultSetting("DO_PROCESS_EQUITY", equityFlag);
		}
		// Boolean.parseBoolean returns true only for "true" in any letter case and does not throw;
		// "TRUE" gives true, while "yes" or "1" give false.
		try {
			doprocessEquity = Boolean.parseBoolean(equityFlag);
		} catch (Exception e) {
			doprocessEquity = false;
		}

		// Missing EOD_DIR is logged with its default, as for the flag above.
		String eodDir = CPDProperty.getInstance().getProperty("EOD_DIR");
		if (eodDir == null) {
			NTPLogger.missingProperty("EOD_DIR");
			eodDir = "/data6/eod";
			NTPLogger.defaultSetting("EOD_DIR", eodDir);
		}

		// Each writer is created and its thread started at once, one pair per output file; the
		// first argument picks the file, the last is a size in MB multiples, here 512 * MB =
		// 536,870,912.
		tradeWriter = new PumpFileWriter("EquityTrades", name, tradeDate, 512 * MB);
		tradeThread = new Thread(tradeWriter, "EquityTrades");
		tradeThread.start();

		cancelTradeWriter = new PumpFileWriter("EquityCancelTrades", name, tradeDate, 8 * MB);
		cancelTradeThread = new Thread(cancelTradeWriter, "EquityCancelTrades");
		cancelTradeThread.start();

		summaryWriter = new PumpFileWriter("EquitySummary", name, tradeDate, 4 * MB);
		summaryThread = new Thread(summaryWriter, "EquitySummary");
		summaryThread.start();

		tradeStsWriter = new PumpFileWriter("EquityTradeSts", name, tradeDate, 4 * MB);
		tradeStsThread = new Thread(tradeStsWriter, "EquityTradeSts");
		tradeStsThread.start();

		limitUpDownWriter = new PumpFileWriter("EquityLimitUpDown", name, tradeDate, 128 * MB);
		limitUpDownThread = new Thread(limitUpDownWriter, "EquityLimitUpDown");
		limitUpDownThread.start();

		bboQuoteWriter = new PumpFileWriter("EquityBboQuotes", name, tradeDate, 512 * MB);
		bboQuoteThread = new Thread(bboQuoteWriter, "EquityBboQuotes");
		bboQuoteThread.start();

		bboMMQuoteWriter = new PumpFileWriter("EquityBboMMQuotes", name, tradeDate, 16 * MB);
		bboMMQuoteThread = new Thread(bboMMQuoteWriter, "EquityBboMMQuotes");
		bboMMQuoteThread.start();

		openTradeWriter = new PumpFileWriter("EquityOpenTrade", name, tradeDate, 128 * MB);
		openTradeThread = new Thread(openTradeWriter, "EquityOpenTrade");
		openTradeThread.start();

		// Regional file init as per tickers
		regTradeWriter = new PumpFileWriter("RegionalTrades", name, tradeDate, 512 * MB);
		// Regional writers mirror the equity ones and add two quote files, RegionalQuotes and
		// RegionalMMQuotes, that have no equity counterpart.
		regTradeThread = new Thread(regTradeWriter, "RegTrades");
		regTradeThread.start();

		regCancelTradeWriter = new PumpFileWriter("RegionalCancelTrades", name, tradeDate, 8 * MB);
		regCancelTradeThread = new Thread(regCancelTradeWriter, "RegCancelTrades");
		regCancelTradeThread.start();

		regSummaryWriter = new PumpFileWriter("RegionalSummaryTrades", name, tradeDate, 4 * MB);
		regSummaryThread = new Thread(regSummaryWriter, "RegSummaryTrades");
		regSummaryThread.start();

		regBboQuoteWriter = new PumpFileWriter("RegionalBboQuotes", name, tradeDate, 64 * MB);
		regBboQuoteThread = new Thread(regBboQuoteWriter, "RegionalBboQuotes");
		regBboQuoteThread.start();

		regBboMMQuoteWriter = new PumpFileWriter("RegionalBboMMQuotes", name, tradeDate, 64 * MB);
		regBboMMQuoteThread = new Thread(regBboMMQuoteWriter, "RegionalBboMMQuotes");
		regBboMMQuoteThread.start();

		regQuotesWriter = new PumpFileWriter("RegionalQuotes", name, tradeDate, 512 * MB);
		regQuotesThread = new Thread(regQuotesWriter, "RegionalQuotes");
		regQuotesThread.start();

		regMMQuotesWriter = new PumpFileWriter("RegionalMMQuotes", name, tradeDate, 256 * MB);
		regMMQuotesThread = new Thread(regMMQuotesWriter, "RegionalMMQuotes");
		regMMQuotesThread.start();

		regOpenTradeWriter = new PumpFileWriter("RegionalOpenTrades", name, tradeDate, 128 * MB);
		regOpenTradeThread = new Thread(regOpenTradeWriter, "RegionalOpenTrades");
		regOpenTradeThread.start();

		// Must run after every writer field is assigned, because it adds to all sixteen; it is the
		// first thing this class queues to each writer, so headers lead their files.
		writeHeaders();
	}

	@Override
	public void OnImage(String StreamName, Image img) {
		NTPLogger.info("Image " + img.tkr());
	}

	@Override
	public void OnUpdate(String StreamName, EQTrade qm) {

		String ticker = qm.tkr();
		// Position of the first '/': a value above 0 routes rows to the regional writers, and any
		// value of 0 or more trims the cache key below. For "A/B" it is 1, so rows go regional and
		// the cache key becomes "A".
		int index = ticker.indexOf("/");

		if (doprocessEquity) {
			// The four report fields become one condition string; commas inside it are turned into
			// '|' so it stays one column, for example "X,Y" becomes "X|Y".
			String tradeQuoteCondition = TSQConditionCodeGenerator.generateConditionCode(qm._setlType, qm._rptType, qm._rptDetail, qm._rptFlags);
			tradeQuoteCondition = tradeQuoteCondition.replace(',', '|');

			// open trade is written once per symbol
			if (!openSymbols.contains(ticker)) {
				// The set is checked and filled before the row is built, so only the first trade
				// message seen for a ticker supplies the open price, time and volume.
				openSymbols.add(ticker);
				StringBuilder sb = new StringBuilder();
				sb.append(ticker);
				sb.append(comma);
				NTPUtility.appendTo4(sb, qm._openPrc);
				sb.append(comma);
				NTPUtility.parseDateLong(sb, qm._openTime, true);
				sb.append(comma);
				sb.append(qm._openVol);
				sb.append(newLine);
				if (index > 0) {
					// The open row has four columns, matching the SYMBOL, PRICE, TIME, VOLUME
					// header.
					regOpenTradeWriter.add(sb.toString().getBytes());
				} else {
					openTradeWriter.add(sb.toString().getBytes());
				}
			}

			// Summary is tested before cancel, so a message that is both lands only in the summary
			// file; the summary row has nine columns, with no market center and no condition code.
			if (qm.IsSummary()) {
				StringBuilder sb = new StringBuilder();
				sb.append(qm.tkr());
				sb.append(comma);
				NTPUtility.appendTo4(sb, qm._trdPrc);
				sb.append(comma);
				sb.append(qm._trdVol);
				sb.append(comma);
				sb.append(qm._trdID);
				sb.append(comma);
				sb.append(tradeDate);
				sb.append(comma);
				NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
				sb.append(comma);
				sb.append(qm.RTL());
				sb.append(comma);
				sb.append(qm._acVol);
				sb.append(comma);
				NTPUtility.appendTo4(sb, qm._vwap);
				sb.append(newLine);

				if (index > 0) {
					regSummaryWriter.add(sb.toString().getBytes());
				} else {
					summaryWriter.add(sb.toString().getBytes());
				}
			} else if (qm.IsCxl()) {
				StringBuilder sb = new StringBuilder();
				sb.append(qm.tkr());
				sb.append(comma);
				NTPUtility.appendTo4(sb, qm._trdPrc);
				sb.append(comma);
				sb.append(qm._trdVol);
				sb.append(comma);
				sb.append(qm._mktCtr);
				sb.append(comma);
				sb.append(qm._trdID);
				sb.append(comma);
				sb.append(tradeDate);
				sb.append(comma);
				NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
				sb.append(comma);
				sb.append(qm.RTL());
				sb.append(comma);
				sb.append(qm._acVol);
				sb.append(comma);
				NTPUtility.appendTo4(sb, qm._vwap);
				sb.append(comma);
				sb.append(tradeQuoteCondition);
				sb.append(newLine);

				if (index > 0) {
					regCancelTradeWriter.add(sb.toString().getBytes());
				} else {
					cancelTradeWriter.add(sb.toString().getBytes());
				}
			} else {
				// Regular trade row has twenty-one columns, matching the trade header in order;
				// the price tick value sits under UP_DOWN, and the condition code under
				// TRADE_CONDITION.
				StringBuilder sb = new StringBuilder();
				sb.append(qm.tkr());
				sb.append(comma);
				NTPUtility.appendTo4(sb, qm._trdPrc);
				sb.append(comma);
				sb.append(qm._trdVol);
				sb.append(comma);
				sb.append(qm._mktCtr);
				sb.append(comma);
				sb.append(qm._trdID);
				sb.append(comma);
				sb.append(tradeDate);
				sb.append(comma);
				NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
				sb.append(comma);
				sb.append(qm.RTL());
				sb.append(comma);
				sb.append(qm._acVol);
				sb.append(comma);
				NTPUtility.appendTo4(sb, qm._vwap);
				sb.append(comma);
				sb.append(qm.prcTck());
				sb.append(comma);
				sb.append(tradeQuoteCondition);
				sb.append(comma);
				sb.append(qm._eligFlags);
				sb.append(comma);
				sb.append(qm._participantVol);
				sb.append(comma);
				NTPUtility.appendTo4(sb, qm._netChg);
				sb.append(comma);
				NTPUtility.appendTo4(sb, qm._pctChg);
				sb.append(comma);
				NTPUtility.appendTo4(sb, qm._high);
				sb.append(comma);
				NTPUtility.parseDateLong(sb, qm._highTime, true);
				sb.append(comma);
				NTPUtility.appendTo4(sb, qm._low);
				sb.append(comma);
				NTPUtility.parseDateLong(sb, qm._lowTime, true);
				sb.append(comma);
				sb.append(qm._tnOvr);

				sb.append(newLine);

				if (index > 0) {
					regTradeWriter.add(sb.toString().getBytes());
				} else {
					tradeWriter.add(sb.toString().getBytes());
				}
			}
		}

		// The cache key is the ticker cut at its first '/'; a ticker that starts with '/' gives an
		// empty key. This runs whatever the flag, for summary and cancel messages too, and uses
		// the trade time and price rather than the message time.
		if (index >= 0) {
			ticker = ticker.substring(0, index);
		}

		cache.addEquityData(ticker, qm._trdTime, qm._trdPrc);
	}

	@Override
	public void OnUpdate(String StreamName, EQBbo qm) {

		if (!doprocessEquity)
			return;

		String ticker = qm.tkr();

		StringBuilder sb = new StringBuilder();
		sb.append(qm.tkr());
		sb.append(comma);
		NTPUtility.appendTo4(sb, qm._bid);
		sb.append(comma);
		sb.append(qm._bidSize);
		sb.append(comma);
		sb.append(qm._bidMktCtr);
		sb.append(comma);
		NTPUtility.appendTo4(sb, qm._ask);
		sb.append(comma);
		sb.append(qm._askSize);
		sb.append(comma);
		sb.append(qm._askMktCtr);
		sb.append(comma);
		sb.append(tradeDate);
		sb.append(comma);
		NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
		sb.append(comma);
		sb.append(qm.LimitUpDown());
		sb.append(comma);
		sb.append(qm.RTL());
		sb.append(comma);
		sb.append(qm._bboCond);
		sb.append(comma);
		sb.append(qm._bboFlags);
		sb.append(newLine);

		// String.getBytes() encodes with the platform default charset, as every row in this class
		// does.
		byte[] byteArr = sb.toString().getBytes();

		// Routing here tests for no '/' at all, so a ticker starting with '/' goes to the regional
		// file; the trade and MM BBO callbacks require the '/' at index above 0 and would send
		// that ticker to the equity file.
		if (ticker.indexOf("/") == -1) {
			bboQuoteWriter.add(byteArr);
		} else {
			regBboQuoteWriter.add(byteArr);
		}
	}

	@Override
	public void OnUpdate(String StreamName, EQQuote qm) {

		if (!doprocessEquity)
			return;

		StringBuilder sb = new StringBuilder();
		sb.append(qm.tkr());
		sb.append(comma);
		NTPUtility.appendTo4(sb, qm._bid);
		sb.append(comma);
		sb.append(qm._bidSize);
		sb.append(comma);
		NTPUtility.appendTo4(sb, qm._ask);
		sb.append(comma);
		sb.append(qm._askSize);
		sb.append(comma);
		sb.append(qm._mktCtr);
		sb.append(comma);
		sb.append(tradeDate);
		sb.append(comma);
		NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
		sb.append(comma);
		sb.append(qm._qteCond);
		sb.append(comma);
		sb.append(qm.RTL());
		sb.append(comma);
		sb.append(qm._qteFlags);
		sb.append(newLine);
		byte[] byteArr = sb.toString().getBytes();

		regQuotesWriter.add(byteArr);
	}

	@Override
	public void OnUpdate(String StreamName, EQBboMM qm) {
		if (!doprocessEquity)
			return;

		String ticker = qm.tkr();
		int index = ticker.indexOf("/");
		StringBuilder sb = new StringBuilder();
		sb.append(qm.tkr());
		sb.append(comma);
		NTPUtility.appendTo4(sb, qm._bid);
		sb.append(comma);
		sb.append(qm._bidSize);
		sb.append(comma);
		sb.append(qm._bidMmid);
		sb.append(comma);
		NTPUtility.appendTo4(sb, qm._ask);
		sb.append(comma);
		sb.append(qm._askSize);
		sb.append(comma);
		sb.append(qm._askMmid);
		sb.append(comma);
		sb.append(tradeDate);
		sb.append(comma);
		NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
		sb.append(comma);
		sb.append(qm._mktCtr);
		sb.append(comma);
		sb.append(qm.RTL());
		sb.append(comma);
		sb.append(qm._bboCond);
		sb.append(comma);
		sb.append(qm._bboFlags);
		sb.append(newLine);

		// Same routing as trades: regional only when the '/' is past the first character.
		if (index > 0) {
			regBboMMQuoteWriter.add(sb.toString().getBytes());
		} else {
			bboMMQuoteWriter.add(sb.toString().getBytes());
		}

	}

	@Override
	public void OnUpdate(String StreamName, EQTradeSts qm) {
		if (!doprocessEquity)
			return;

		StringBuilder sb = new StringBuilder();
		sb.append(qm.tkr());
		sb.append(comma);
		sb.append(tradeDate);
		sb.append(comma);
		NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
		sb.append(comma);
		sb.append(qm._trdStatus);
		sb.append(comma);
		sb.append(qm._halted);
		sb.append(comma);
		sb.append(qm._haltReason);
		sb.append(comma);
		sb.append(qm.IsRegSHO());
		sb.append(comma);
		sb.append(qm.IsShortSaleRestricted());
		sb.append(newLine);

		tradeStsWriter.add(sb.toString().getBytes());

	}

	@Override
	public void OnUpdate(String StreamName, EQQuoteMM qm) {
		if (!doprocessEquity)
			return;

		StringBuilder sb = new StringBuilder();
		sb.append(qm.tkr());
		sb.append(comma);
		NTPUtility.appendTo4(sb, qm._bid);
		sb.append(comma);
		sb.append(qm._bidSize);
		sb.append(comma);
		sb.append(qm._mktCtr);
		sb.append(comma);
		NTPUtility.appendTo4(sb, qm._ask);
		sb.append(comma);
		sb.append(qm._askSize);
		sb.append(comma);
		sb.append(qm._mmid);
		sb.append(comma);
		sb.append(tradeDate);
		sb.append(comma);
		NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
		sb.append(comma);
		sb.append(qm.RTL());
		sb.append(comma);
		sb.append(qm._qteCond);
		sb.append(comma);
		sb.append(qm._qteFlags);
		sb.append(newLine);

		regMMQuotesWriter.add(sb.toString().getBytes());
	}

	@Override
	public void OnUpdate(String StreamName, EQLimitUpDn st) {

		if (!doprocessEquity)
			return;

		StringBuilder sb = new StringBuilder();
		sb.append(st.tkr());
		sb.append(comma);
		sb.append(tradeDate);
		sb.append(comma);
		NTPUtility.parseDateLong(sb, st.MsgTimeMs(), true);
		sb.append(comma);
		sb.append(st._upLimit);
		sb.append(comma);
		sb.append(st._downLimit);
		sb.append(comma);
		// The record's own time goes last, under the TIME column.
		NTPUtility.parseDateLong(sb, st._time, true);
		sb.append(newLine);

		limitUpDownWriter.add(sb.toString().getBytes());

	}

	@Override
	public void OnUpdate(String StreamName, EQMktStats st) {
		NTPLogger.info("EQMktStats " + st.tkr());
	}

	/**
	 * Signals all sixteen writers before any thread is joined, so no join below waits on a writer
	 * that was never told to stop; the order among them does not matter.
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
	 * Call after the replay ends; it returns once every writer thread has finished.
	 */
	public void closeFile() {

		try {
			NTPLogger.info("Started closing Pump");
			// Stopping first and joining after lets all writers wind down at the same time instead
			// of one after another.
			closeWriters();
			// Joins run in a fixed order; an exception such as an interrupt jumps to the catch,
			// skips the remaining joins and is only printed.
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

	@Override
	public void OnIndexFileStart(String idxFile) {
		NTPLogger.info("Index File Started for " + name + " " + idxFile);
	}

	@Override
	public void OnIndexFileLoaded(String idxFile) {
		NTPLogger.info("Index File Loaded for " + name + " " + idxFile);
	}

	@Override
	public void OnDataFileLoaded(String dataFile) {
		NTPLogger.info("Data File Loaded for " + name + " " + dataFile);
	}

	@Override
	public void OnQueryStart(boolean bSorted) {
		NTPLogger.info("Data File onQueryStart for " + name + " " + bSorted);
	}

	@Override
	public void OnFileMapped(String dFile, String tm, long off, long len) {
		// Logs the mapped data file with its time text, offset and length.
		NTPLogger.info("OnFileMapped " + name + " " + dFile + " " + tm + " " + off + " " + len);
	}

	@Override
	public void OnSortComplete(int total) {
		// total is only logged.
		NTPLogger.info("OnSortComplete " + name + " " + total);
	}

	@Override
	public void OnError(String txt) {
		// Errors from the pump are logged at info level and do not stop processing.
		NTPLogger.info("OnError " + name + " " + txt);
	}

	/**
	 * Builds one header per file layout and queues it before any data row; each header must keep
	 * the same column count and order as the row its callback builds, so change both together.
	 * Where an equity and a regional file share a layout, the same header text goes to both.
	 */
	private void writeHeaders() {
		StringBuilder sb = new StringBuilder();

		// trade header
		sb.append("SYMBOL");
		sb.append(comma);
		sb.append("TRADE_PRICE");
		sb.append(comma);
		sb.append("TRADE_VOLUME");
		sb.append(comma);
		sb.append("TRADE_MARKET_CENTER");
		sb.append(comma);
		sb.append("TRADE_ID");
		sb.append(comma);

		sb.append("TRADE_DATE");
		sb.append(comma);
		sb.append("TRADE_TIME");
		sb.append(comma);

		sb.append("RTL");
		sb.append(comma);

		sb.append("VOLUME");
		sb.append(comma);

		sb.append("VWAP");
		sb.append(comma);
		sb.append("UP_DOWN");
		sb.append(comma);

		sb.append("TRADE_CONDITION");
		sb.append(comma);

		sb.append("ELIGIBLE_FLAGS");
		sb.append(comma);

		sb.append("PARTICIPANT_VOL");
		sb.append(comma);

		sb.append("NET_CHANGE");
		sb.append(comma);
		sb.append("PERCENT_CHANGE");
		sb.append(comma);
		sb.append("HIGH");
		sb.append(comma);
		sb.append("HIGH_TIME");
		sb.append(comma);
		sb.append("LOW");
		sb.append(comma);
		sb.append("LOW_TIME");
		sb.append(comma);
		sb.append("TURNOVER");
		sb.append(newLine);

		// Trade header: twenty-one columns, used by both trade files.
		tradeWriter.add(sb.toString().getBytes());
		regTradeWriter.add(sb.toString().getBytes());

		// cancel trade
		sb = new StringBuilder();
		sb.append("SYMBOL");
		sb.append(comma);
		sb.append("TRADE_PRICE");
		sb.append(comma);
		sb.append("TRADE_VOLUME");
		sb.append(comma);
		sb.append("TRADE_MARKET_CENTER");
		sb.append(comma);
		sb.append("TRADE_ID");
		sb.append(comma);

		sb.append("TRADE_DATE");
		sb.append(comma);
		sb.append("TRADE_TIME");
		sb.append(comma);
		sb.append("RTL");
		sb.append(comma);
		sb.append("VOLUME");
		sb.append(comma);
		sb.append("VWAP");
		sb.append(comma);
		sb.append("TRADE_CONDITION");
		sb.append(newLine);

		// Cancel header: eleven columns, ending with TRADE_CONDITION.
		cancelTradeWriter.add(sb.toString().getBytes());
		regCancelTradeWriter.add(sb.toString().getBytes());

		// summary trade
		sb = new StringBuilder();
		sb.append("SYMBOL");
		sb.append(comma);
		sb.append("TRADE_PRICE");
		sb.append(comma);
		sb.append("TRADE_VOLUME");
		sb.append(comma);
		sb.append("TRADE_ID");
		sb.append(comma);
		sb.append("TRADE_DATE");
		sb.append(comma);
		sb.append("TRADE_TIME");
		sb.append(comma);
		sb.append("RTL");
		sb.append(comma);
		sb.append("VOLUME");
		sb.append(comma);
		sb.append("VWAP");
		sb.append(newLine);

		// Summary header: nine columns, with no market center and no condition.
		summaryWriter.add(sb.toString().getBytes());
		regSummaryWriter.add(sb.toString().getBytes());

		// write header tradests
		sb = new StringBuilder();
		sb.append("SYMBOL");
		sb.append(comma);
		sb.append("TRADE_DATE");
		sb.append(comma);
		sb.append("TRADE_TIME");
		sb.append(comma);
		sb.append("STATUS");
		sb.append(comma);
		sb.append("HALTED");
		sb.append(comma);
		sb.append("HALT_REASON");
		sb.append(comma);
		sb.append("IS_REG_SHO");
		sb.append(comma);
		sb.append("IS_SHORT_SALE_RESTRICTED");
		sb.append(newLine);

		// Status header goes to the equity file only, since status rows have no regional writer.
		tradeStsWriter.add(sb.toString().getBytes());

		// write header
		sb = new StringBuilder();
		sb.append("SYMBOL");
		sb.append(comma);
		sb.append("DATE");
		sb.append(comma);
		sb.append("MSG_TIME");
		sb.append(comma);
		sb.append("UP_LIMIT");
		sb.append(comma);
		sb.append("DOWN_LIMIT");
		sb.append(comma);
		sb.append("TIME");
		sb.append(newLine);

		// Limit header: MSG_TIME is the message time and TIME is the record's own time.
		limitUpDownWriter.add(sb.toString().getBytes());

		// write header
		sb = new StringBuilder();
		sb.append("SYMBOL");
		sb.append(comma);
		sb.append("BID_PRICE");
		sb.append(comma);
		sb.append("BID_SIZE");
		sb.append(comma);
		sb.append("BID_EXCHANGE");
		sb.append(comma);
		sb.append("ASK_PRICE");
		sb.append(comma);
		sb.append("ASK_SIZE");
		sb.append(comma);
		sb.append("ASK_EXCHANGE");
		sb.append(comma);
		sb.append("QUOTE_DATE");
		sb.append(comma);
		sb.append("QUOTE_TIME");
		sb.append(comma);
		sb.append("LIMIT_UP_DOWN");
		sb.append(comma);
		sb.append("RTL");
		sb.append(comma);
		sb.append("CONDITION_CODE");
		sb.append(comma);
		sb.append("FLAG");
		sb.append(newLine);

		// BBO header shared by the equity and regional BBO files; the EXCHANGE columns hold the
		// bid and ask market centers.
		bboQuoteWriter.add(sb.toString().getBytes());
		regBboQuoteWriter.add(sb.toString().getBytes());

		// write header
		sb = new StringBuilder();
		sb.append("SYMBOL");
		sb.append(comma);
		sb.append("BID_PRICE");
		sb.append(comma);
		sb.append("BID_SIZE");
		sb.append(comma);
		sb.append("BID_MMID");
		sb.append(comma);
		sb.append("ASK_PRICE");
		sb.append(comma);
		sb.append("ASK_SIZE");
		sb.append(comma);
		sb.append("ASK_MMID");
		sb.append(comma);
		sb.append("QUOTE_DATE");
		sb.append(comma);
		sb.append("QUOTE_TIME");
		sb.append(comma);
		sb.append("EXCHANGE");
		sb.append(comma);
		sb.append("RTL");
		sb.append(comma);
		sb.append("CONDITION_CODE");
		sb.append(comma);
		sb.append("FLAG");
		sb.append(newLine);

		// MM BBO header: EXCHANGE sits after QUOTE_TIME here, unlike the BBO layout.
		bboMMQuoteWriter.add(sb.toString().getBytes());
		regBboMMQuoteWriter.add(sb.toString().getBytes());

		// write header
		sb = new StringBuilder();
		sb.append("SYMBOL");
		sb.append(comma);
		sb.append("PRICE");
		sb.append(comma);
		sb.append("TIME");
		sb.append(comma);
		sb.append("VOLUME");
		sb.append(newLine);

		// Open-trade header: four columns, shared by both open files.
		openTradeWriter.add(sb.toString().getBytes());
		regOpenTradeWriter.add(sb.toString().getBytes());

		// write header quote
		sb = new StringBuilder();
		sb.append("SYMBOL");
		sb.append(comma);
		sb.append("BID_PRICE");
		sb.append(comma);
		sb.append("BID_SIZE");
		sb.append(comma);
		sb.append("ASK_PRICE");
		sb.append(comma);
		sb.append("ASK_SIZE");
		sb.append(comma);
		sb.append("EXCHANGE");
		sb.append(comma);
		sb.append("QUOTE_DATE");
		sb.append(comma);
		sb.append("QUOTE_TIME");
		sb.append(comma);
		sb.append("CONDITION_CODE");
		sb.append(comma);
		sb.append("RTL");
		sb.append(comma);
		sb.append("FLAG");
		sb.append(newLine);

		// Quote header: CONDITION_CODE comes before RTL, matching the quote row.
		regQuotesWriter.add(sb.toString().getBytes());

		// write header quote
		sb = new StringBuilder();
		sb.append("SYMBOL");
		sb.append(comma);
		sb.append("BID_PRICE");
		sb.append(comma);
		sb.append("BID_SIZE");
		sb.append(comma);
		sb.append("EXCHANGE");
		sb.append(comma);
		sb.append("ASK_PRICE");
		sb.append(comma);
		sb.append("ASK_SIZE");
		sb.append(comma);
		sb.append("MMID");
		sb.append(comma);
		sb.append("QUOTE_DATE");
		sb.append(comma);
		sb.append("QUOTE_TIME");
		sb.append(comma);
		sb.append("RTL");
		sb.append(comma);
		sb.append("CONDITION_CODE");
		sb.append(comma);
		sb.append("FLAG");
		sb.append(newLine);

		// MM quote header: RTL comes before CONDITION_CODE, the reverse of the plain quote layout.
		regMMQuotesWriter.add(sb.toString().getBytes());
	}
}
