/*
 * Replays equity market data from an index file and a data file through the TSQPump callbacks and
 * writes each message as a text record into one of nineteen output files. The constructor creates
 * a PumpFileWriter for each output, starts it on its own thread, and then queues CSV header rows
 * for the four bestx files. Each OnUpdate overload builds a record in a StringBuilder and passes
 * its bytes to a writer's add method. Several handlers send tickers with a "/" suffix to the
 * regional writers and all other tickers to the composite writers. closeFile must be called last:
 * it signals every writer to stop and then joins every thread.
 */
package ntp.pumpfix;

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
import ntp.pump.OptionsPumpController;
import ntp.pump.PumpFileWriter;
import ntp.util.NTPUtility;

public class EquityPump extends TSQPump {
	/**
	 * Shared singleton cache. It turns market-center codes into the exchange text used in
	 * fixed-width records, and it receives each trade's time and price.
	 */
	private PumpCache cache = PumpCache.getInstance();
	/**
	 * The pump name is passed to every writer and added to each lifecycle log line.
	 */
	private String name;

	/**
	 * Composite fixed-width outputs. Each writer is drained by the matching thread declared below.
	 */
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

	/**
	 * Regional outputs. They receive records for tickers carrying a "/" suffix, and they receive
	 * every EQQuote and EQQuoteMM message.
	 */
	private PumpFileWriter regTradeWriter;
	private PumpFileWriter regCancelTradeWriter;
	private PumpFileWriter regSummaryWriter;
	private PumpFileWriter regBboMMQuoteWriter;
	private PumpFileWriter regBboQuoteWriter;
	private PumpFileWriter regQuotesWriter;
	private PumpFileWriter regMMQuotesWriter;

	private Thread regTradeThread;
	private Thread regCancelTradeThread;
	private Thread regSummaryThread;
	private Thread regBboQuoteThread;
	private Thread regBboMMQuoteThread;
	private Thread regQuotesThread;
	private Thread regMMQuotesThread;

	/**
	 * Column separator for the CSV records: bestx files, market-maker quotes and their headers.
	 */
	private final String comma = ",";

	/**
	 * Passed to every writer and written as the date column of each CSV record.
	 */
	private String tradeDate = null;

	/**
	 * The host's line separator ends every record and header, so the output line endings depend on
	 * the platform.
	 */
	final String newLine = System.getProperty("line.separator");

	/**
	 * MB is a long, so products such as 512 * MB = 536,870,912 are computed in long arithmetic.
	 * The constructor passes these products as each writer's size argument.
	 */
	final long MB = 1024 * 1024;

	/**
	 * Raw tickers, including any "/" suffix, that already have an open-trade record. Each raw
	 * ticker gets one open record per run, because the set is never cleared.
	 */
	private HashSet<String> openSymbols = new HashSet<String>();

	private PumpFileWriter bestxTradeWriter;
	private PumpFileWriter bestxCancelTradeWriter;
	private PumpFileWriter bestxTradeStsWriter;
	private PumpFileWriter bestxBboQuoteWriter;

	private Thread bestxTradeThread;
	private Thread bestxCancelTradeThread;
	private Thread bestxTradeStsThread;
	private Thread bestxBboQuoteThread;

	/**
	 * The writers and threads must all exist before writeHeaders runs, because it calls add on the
	 * bestx writers. Each thread is started as soon as its writer is built, so records can be
	 * queued as soon as the constructor returns.
	 */
	public EquityPump(String idxFile, String dataFile, String name,
			String tradeDate) {
		super(idxFile, dataFile);
		this.name = name;
		this.tradeDate = tradeDate;
		tradeWriter = new PumpFileWriter("EquityTrades", name, tradeDate,
				512 * MB);
		tradeThread = new Thread(tradeWriter, "EquityTrades");
		tradeThread.start();

		cancelTradeWriter = new PumpFileWriter("EquityCancelTrades", name,
				tradeDate, 8 * MB);
		cancelTradeThread = new Thread(cancelTradeWriter, "EquityCancelTrades");
		cancelTradeThread.start();

		summaryWriter = new PumpFileWriter("EquitySummary", name, tradeDate,
				4 * MB);
		summaryThread = new Thread(summaryWriter, "EquitySummary");
		summaryThread.start();

		tradeStsWriter = new PumpFileWriter("EquityTradeSts", name, tradeDate,
				4 * MB);
		tradeStsThread = new Thread(tradeStsWriter, "EquityTradeSts");
		tradeStsThread.start();

		limitUpDownWriter = new PumpFileWriter("EquityLimitUpDown", name,
				tradeDate, 128 * MB);
		limitUpDownThread = new Thread(limitUpDownWriter, "EquityLimitUpDown");
		limitUpDownThread.start();

		bboQuoteWriter = new PumpFileWriter("EquityBboQuotes", name, tradeDate,
				512 * MB);
		bboQuoteThread = new Thread(bboQuoteWriter, "EquityBboQuotes");
		bboQuoteThread.start();

		bboMMQuoteWriter = new PumpFileWriter("EquityBboMMQuotes", name,
				tradeDate, 16 * MB);
		bboMMQuoteThread = new Thread(bboMMQuoteWriter, "EquityBboMMQuotes");
		bboMMQuoteThread.start();

		openTradeWriter = new PumpFileWriter("EquityOpenTrade", name, tradeDate,
				128 * MB);
		openTradeThread = new Thread(openTradeWriter, "EquityOpenTrade");
		openTradeThread.start();

		regTradeWriter = new PumpFileWriter("RegionalTrades", name, tradeDate,
				512 * MB);
		regTradeThread = new Thread(regTradeWriter, "RegTrades");
		regTradeThread.start();

		regCancelTradeWriter = new PumpFileWriter("RegionalCancelTrades", name,
				tradeDate, 8 * MB);
		regCancelTradeThread = new Thread(regCancelTradeWriter,
				"RegCancelTrades");
		regCancelTradeThread.start();

		regSummaryWriter = new PumpFileWriter("RegionalSummaryTrades", name,
				tradeDate, 4 * MB);
		regSummaryThread = new Thread(regSummaryWriter, "RegSummaryTrades");
		regSummaryThread.start();

		regBboQuoteWriter = new PumpFileWriter("RegionalBboQuotes", name,
				tradeDate, 64 * MB);
		regBboQuoteThread = new Thread(regBboQuoteWriter, "RegionalBboQuotes");
		regBboQuoteThread.start();
		regBboMMQuoteWriter = new PumpFileWriter("RegionalBboMMQuotes", name,
				tradeDate, 64 * MB);
		regBboMMQuoteThread = new Thread(regBboMMQuoteWriter,
				"RegionalBboMMQuotes");
		regBboMMQuoteThread.start();

		regQuotesWriter = new PumpFileWriter("RegionalQuotes", name, tradeDate,
				512 * MB);
		regQuotesThread = new Thread(regQuotesWriter, "RegionalQuotes");
		regQuotesThread.start();

		regMMQuotesWriter = new PumpFileWriter("RegionalMMQuotes", name,
				tradeDate, 256 * MB);
		regMMQuotesThread = new Thread(regMMQuotesWriter, "RegionalMMQuotes");
		regMMQuotesThread.start();

		/**
		 * bestx files
		 */

		{

			// The bestx writers and threads are created whatever the value of doProcessBestx.
			// Their files therefore get header rows even when no bestx records follow.
			bestxTradeWriter = new PumpFileWriter("BestxEquityTrades", name,
					tradeDate, 512 * MB);
			bestxTradeThread = new Thread(bestxTradeWriter, "BestxEquityTrades");
			bestxTradeThread.start();

			bestxCancelTradeWriter = new PumpFileWriter(
					"BestxEquityCancelTrades", name, tradeDate, 8 * MB);
			bestxCancelTradeThread = new Thread(bestxCancelTradeWriter,
					"BestxEquityCancelTrades");
			bestxCancelTradeThread.start();

			bestxTradeStsWriter = new PumpFileWriter("BestxEquityTradeSts",
					name, tradeDate, 4 * MB);
			bestxTradeStsThread = new Thread(bestxTradeStsWriter,
					"BestxEquityTradeSts");
			bestxTradeStsThread.start();

			bestxBboQuoteWriter = new PumpFileWriter("BestxEquityBboQuotes",
					name, tradeDate, 512 * MB);
			bestxBboQuoteThread = new Thread(bestxBboQuoteWriter,
					"BestxEquityBboQuotes");
			bestxBboQuoteThread.start();

		}

		// Called after every thread is started but before any update can arrive, so each header is
		// the first entry queued on its writer.
		writeHeaders();

	}

	/**
	 * Only the ticker is logged. Image contents are never written to any file.
	 */
	@Override
	public void OnImage(String StreamName, Image img) {
		NTPLogger.info("Image " + img.tkr());
	}

	/* onUpdate for a EQTrade message */

	@Override
	public void OnUpdate(String StreamName, EQTrade qm) {
		String ticker = qm.tkr();
		// As-of trades and as-of cancels return before any output and before the cache update at
		// the end, so they leave no trace.
		if (qm.IsAsOf()) {
			NTPLogger.dropSymbol(ticker, "Asof Trade");
			return;
		}

		if (qm.IsAsOfCxl()) {
			NTPLogger.dropSymbol(ticker, "AsofCxl Trade");
			return;
		}

		// For example, "IBM/N" gives index 3, exchange "N" and ticker "IBM". "IBM" gives index -1,
		// an empty exchange and an unchanged ticker. A ticker starting with "/" gives index 0, so
		// it stays uncut and is treated as composite.
		String exchange = "";
		int index = ticker.indexOf("/");
		if (index > 0) {
			exchange = ticker.substring(index + 1);
			// cut the exchange part

			ticker = ticker.substring(0, index);
		}

		// This flag gates every fixed-width trade output. The bestx block below is controlled
		// separately.
		if (OptionsPumpController.doProcessJordanEquity) {
			// The check uses the raw tkr, so "IBM" and "IBM/N" each get their own open record.
			// Because it runs before the summary/cancel/regular branch, a summary, a cancel or a
			// zero-ID trade can also produce a ticker's open record.
			if (!openSymbols.contains(qm.tkr())) {
				StringBuilder sb = new StringBuilder();
				// _openTime goes through JavaTime, as do _highTime and _lowTime; the record times use
				// MsgTimeMs.
				NTPUtility.parseDateLong(sb, qm.JavaTime(qm._openTime), true);
				// The open record pads the ticker to 8 and the exchange suffix to 2, while the
				// other fixed-width records pad the ticker to 10.
				NTPUtility.stringPadLeftSpace(sb, ticker, 8);
				NTPUtility.lPadZero(sb, qm.protocol(), 3);
				NTPUtility.stringPadLeftSpace(sb, exchange, 2);
				NTPUtility.doublePadZero(sb, qm._openPrc, 11);
				NTPUtility.lPadZero(sb, qm._openVol, 7);
				NTPUtility.lPadZero(sb, qm.RTL(), 7);
				sb.append(newLine);
				// Every open record goes to this single file, whether the ticker is composite or
				// regional.
				openTradeWriter.add(sb.toString().getBytes());
				openSymbols.add(qm.tkr());
			}

			// Each message takes exactly one of three branches: summary first, then cancel,
			// otherwise regular trade.
			if (qm.IsSummary()) // summary
			{
				StringBuilder sb = new StringBuilder();
				NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
				NTPUtility.stringPadLeftSpace(sb, ticker, 10);
				NTPUtility.lPadZero(sb, qm.protocol(), 3);
				NTPUtility.doublePadZero(sb, qm._trdPrc, 11);
				NTPUtility.lPadZero(sb, qm._trdVol, 10);
				NTPUtility.lPadZero(sb, qm._trdID, 16);
				NTPUtility.lPadZero(sb, qm.RTL(), 7);
				NTPUtility.lPadZero(sb, qm._acVol, 16);
				NTPUtility.doublePadZero(sb, qm._vwap, 11);
				sb.append(newLine);
				// An index above zero means a "/" suffix was cut above, so the record is regional.
				if (index > 0)
					regSummaryWriter.add(sb.toString().getBytes());
				else
					summaryWriter.add(sb.toString().getBytes());
			} else if (qm.IsCxl()) // cancelled trade
			{
				StringBuilder sb = new StringBuilder();
				NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
				// The one-character-or-more exchange text comes from the cache's market-center
				// mapping, not the raw code.
				sb.append(cache.getExchange(qm._mktCtr));
				NTPUtility.stringPadLeftSpace(sb, ticker, 10);
				NTPUtility.lPadZero(sb, qm._trdVol, 10);
				NTPUtility.doublePadZero(sb, qm._trdPrc, 11);
				NTPUtility.lPadZero(sb, qm._trdID, 16);
				NTPUtility.lPadZero(sb, qm.protocol(), 3);
				NTPUtility.lPadZero(sb, qm.RTL(), 7);
				NTPUtility.lPadZero(sb, qm._acVol, 16);
				NTPUtility.doublePadZero(sb, qm._vwap, 11);
				// Each flag is written as uppercase hex and passed to stringPadZero with a width.
				// For example, _setlType 10 becomes "a", then "A", and is then padded to width 2.
				NTPUtility.stringPadZero(sb,
						Integer.toHexString(qm._setlType).toUpperCase(), 2);
				NTPUtility.stringPadZero(sb,
						Integer.toHexString(qm._rptType).toUpperCase(), 2);
				NTPUtility.stringPadZero(sb,
						Integer.toHexString(qm._rptDetail).toUpperCase(), 2);
				NTPUtility.stringPadZero(sb,
						Integer.toHexString(qm._rptFlags).toUpperCase(), 4);
				sb.append(newLine);
				if (index > 0)
					regCancelTradeWriter.add(sb.toString().getBytes());
				else
					cancelTradeWriter.add(sb.toString().getBytes());
			} else {
				// regular trade
				if (qm._trdID == 0) {
					// Returning here also skips the bestx block and the cache update at the end of
					// the method.
					NTPLogger.dropSymbol(ticker, "Zero Trade");
					return;
				}
				StringBuilder sb = new StringBuilder();
				NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
				sb.append(cache.getExchange(qm._mktCtr));
				NTPUtility.stringPadLeftSpace(sb, ticker, 10);
				NTPUtility.lPadZero(sb, qm._trdVol, 10);
				NTPUtility.doublePadZero(sb, qm._trdPrc, 11);
				NTPUtility.lPadZero(sb, qm._trdID, 16);
				NTPUtility.lPadZero(sb, qm.protocol(), 3);
				NTPUtility.lPadZero(sb, qm.RTL(), 7);
				NTPUtility.lPadZero(sb, qm._acVol, 16);
				NTPUtility.doublePadZero(sb, qm._vwap, 11);
				// Filtered through prcTck below, so this column is always one character.
				sb.append(prcTck(qm._prcTck));
				NTPUtility.stringPadZero(sb,
						Integer.toHexString(qm._setlType).toUpperCase(), 2);
				NTPUtility.stringPadZero(sb,
						Integer.toHexString(qm._rptType).toUpperCase(), 2);
				NTPUtility.stringPadZero(sb,
						Integer.toHexString(qm._rptDetail).toUpperCase(), 2);
				NTPUtility.stringPadZero(sb,
						Integer.toHexString(qm._rptFlags).toUpperCase(), 4);
				NTPUtility.stringPadZero(sb,
						Integer.toHexString(qm._eligFlags).toUpperCase(), 4);
				NTPUtility.lPadZero(sb, qm._participantVol, 16);
				NTPUtility.doublePadZero(sb, qm._high, 11);
				// High and low times go through JavaTime before formatting, like the open time.
				NTPUtility.parseDateLong(sb, qm.JavaTime(qm._highTime), true);
				NTPUtility.doublePadZero(sb, qm._low, 11);
				NTPUtility.parseDateLong(sb, qm.JavaTime(qm._lowTime), true);
				NTPUtility.lPadZero(sb, qm._tnOvr, 16);
				sb.append(newLine);
				if (index > 0)
					regTradeWriter.add(sb.toString().getBytes());
				else
					tradeWriter.add(sb.toString().getBytes());
			}

		}

		// Bestx takes only composite tickers (index <= 0). It runs whether or not the fixed-width
		// outputs are enabled.
		if (OptionsPumpController.doProcessBestx && index <= 0) {
			// bestx stream, composite symbols only

			{
				// The generated condition text may contain commas. These become '|' so the text
				// fills one CSV column.
				String tradeQuoteCondition = ntp.util.TSQConditionCodeGenerator
						.generateConditionCode(qm._setlType, qm._rptType,
								qm._rptDetail, qm._rptFlags);
				tradeQuoteCondition = tradeQuoteCondition.replace(',', '|');

				// Summary messages produce no bestx record.
				if (!qm.IsSummary()) {
					if (qm.IsCxl()) // cancelled trade
					{
						StringBuilder sb = new StringBuilder();
						// Unlike the fixed-width record, bestx writes the raw tkr and the numeric
						// _mktCtr instead of the cached exchange text.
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
						bestxCancelTradeWriter.add(sb.toString().getBytes());
					} else {

						// This check matters when the fixed-width flag is off. When it is on,
						// zero-ID trades have already returned above.
						if (qm._trdID == 0) {
							NTPLogger.dropSymbol(ticker, "Zero Trade");
							return;
						}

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
						// The value comes from the message's own prcTck(), not from this class's
						// prcTck filter.
						sb.append(qm.prcTck());
						sb.append(comma);
						sb.append(tradeQuoteCondition);
						sb.append(comma);
						sb.append(qm._eligFlags);
						sb.append(comma);
						NTPUtility.appendTo4(sb, qm._high);
						sb.append(comma);
						NTPUtility.parseDateLong(sb, qm.JavaTime(qm._highTime), true);
						sb.append(comma);
						NTPUtility.appendTo4(sb, qm._low);
						sb.append(comma);
						NTPUtility.parseDateLong(sb, qm.JavaTime(qm._lowTime), true);
						sb.append(comma);
						sb.append(qm._tnOvr);
						sb.append(newLine);

						bestxTradeWriter.add(sb.toString().getBytes());
					}
				}
			}

			// end of bestx stream
		}

		// cache the trade time and price for the symbol
		cache.addEquityData(ticker, qm._trdTime, qm._trdPrc);
	}

	/**
	 * Writes one fixed-width BBO record per message and, when bestx is enabled, also writes a CSV
	 * record for composite tickers.
	 */
	@Override
	public void OnUpdate(String StreamName, EQBbo qm) {
		StringBuilder sb = new StringBuilder();
		NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
		String ticker = qm.tkr();

		if (ticker.indexOf("/") > 0)
			ticker = ticker.substring(0, ticker.indexOf("/"));

		NTPUtility.stringPadLeftSpace(sb, ticker, 10);
		NTPUtility.lPadZero(sb, qm.protocol(), 3);
		NTPUtility.lPadZero(sb, qm._luldFlags, 2);
		NTPUtility.doublePadZero(sb, qm._bid, 11);
		NTPUtility.lPadZero(sb, qm._bidSize, 7);
		sb.append(cache.getExchange(qm._bidMktCtr));
		NTPUtility.doublePadZero(sb, qm._ask, 11);
		NTPUtility.lPadZero(sb, qm._askSize, 7);
		sb.append(cache.getExchange(qm._askMktCtr));
		NTPUtility.lPadZero(sb, qm.RTL(), 7);
		// A zero condition is written as a space, so the column stays one character.
		sb.append((qm._bboCond == 0) ? ' ' : qm._bboCond);
		NTPUtility.stringPadZero(sb,
				Integer.toHexString(qm._bboFlags).toUpperCase(), 4);
		sb.append(newLine);
		byte[] byteArr = sb.toString().getBytes();
		// Routing tests for no "/" at all. A ticker starting with "/" is not cut above, but it
		// still goes to the regional writer.
		if (qm.tkr().indexOf("/") == -1)
			bboQuoteWriter.add(byteArr);
		else
			regBboQuoteWriter.add(byteArr);

		if (OptionsPumpController.doProcessBestx) {
			// The raw tkr is read again because ticker may have been cut. Only symbols with no "/"
			// reach bestx.
			ticker = qm.tkr();// bestx doesnt take regional data
			if (ticker.indexOf("/") == -1) {
				sb = new StringBuilder();
				sb.append(ticker);
				sb.append(comma);
				// LimitUpDown() fills the LULD column of the bestx BBO header.
				sb.append(qm.LimitUpDown());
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
				sb.append(qm.RTL());
				sb.append(newLine);
				byteArr = sb.toString().getBytes();
				bestxBboQuoteWriter.add(byteArr);
			}

		}
	}

	/**
	 * Every quote, composite or regional, becomes one fixed-width record in the regional quotes
	 * file. No flag gates this.
	 */
	@Override
	public void OnUpdate(String StreamName, EQQuote qm) {
		StringBuilder sb = new StringBuilder();
		NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
		String ticker = qm.tkr();

		if (ticker.indexOf("/") > 0)
			ticker = ticker.substring(0, ticker.indexOf("/"));

		NTPUtility.stringPadLeftSpace(sb, ticker, 10);
		NTPUtility.lPadZero(sb, qm.protocol(), 3);
		NTPUtility.doublePadZero(sb, qm._bid, 11);
		NTPUtility.lPadZero(sb, qm._bidSize, 7);
		NTPUtility.doublePadZero(sb, qm._ask, 11);
		NTPUtility.lPadZero(sb, qm._askSize, 7);
		sb.append(cache.getExchange(qm._mktCtr));
		NTPUtility.lPadZero(sb, qm.RTL(), 7);
		// A zero quote condition is written as a space, keeping the column one character wide.
		sb.append((qm._qteCond == 0) ? ' ' : qm._qteCond);
		NTPUtility.stringPadZero(sb,
				Integer.toHexString(qm._qteFlags).toUpperCase(), 4);
		sb.append(newLine);
		byte[] byteArr = sb.toString().getBytes();
		// all quotes go to the regional file
		regQuotesWriter.add(byteArr);
		return;
	}

	/**
	 * Market-maker BBO quotes are written as CSV rather than fixed width, with the raw tkr
	 * including any suffix. An index above zero selects the regional file. No flag gates this
	 * handler.
	 */
	@Override
	public void OnUpdate(String StreamName, EQBboMM qm) {
		String ticker = qm.tkr();
		int index = ticker.indexOf("/");
		/* Equity Bbo Market Maker Quote */
		StringBuilder sb = new StringBuilder();
		sb.append(qm.tkr());
		sb.append(comma);
		sb.append(qm.protocol());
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
		if (index > 0)
			regBboMMQuoteWriter.add(sb.toString().getBytes());
		else
			bboMMQuoteWriter.add(sb.toString().getBytes());
	}

	/**
	 * Trade status goes to one fixed-width file whatever the suffix. When bestx is enabled, a CSV
	 * copy is also written, and here regional tickers are not filtered out.
	 */
	@Override
	public void OnUpdate(String StreamName, EQTradeSts qm) {
		StringBuilder sb = new StringBuilder();
		NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
		String ticker = qm.tkr();
		if (ticker.indexOf("/") > 0)
			ticker = ticker.substring(0, ticker.indexOf("/"));
		NTPUtility.stringPadLeftSpace(sb, ticker, 10);
		NTPUtility.lPadZero(sb, qm.protocol(), 3);
		// A zero status is written as a space. The three booleans that follow are written as "1"
		// or "0", while the bestx copy writes them as true or false.
		sb.append((qm._trdStatus == 0) ? ' ' : qm._trdStatus);
		sb.append(qm._halted ? "1" : "0");
		sb.append(qm.IsRegSHO() ? "1" : "0");
		sb.append(qm.IsShortSaleRestricted() ? "1" : "0");
		sb.append(newLine);
		tradeStsWriter.add(sb.toString().getBytes());

		if (OptionsPumpController.doProcessBestx) {
			sb = new StringBuilder();
			sb.append(qm.tkr());
			sb.append(comma);
			sb.append(tradeDate);
			sb.append(comma);
			NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
			sb.append(comma);
			sb.append(qm._halted);
			sb.append(comma);
			sb.append(qm._haltReason);
			sb.append(comma);
			sb.append(qm.IsRegSHO());
			sb.append(comma);
			sb.append(qm.IsShortSaleRestricted());
			sb.append(newLine);
			bestxTradeStsWriter.add(sb.toString().getBytes());
		}

	}

	/**
	 * Every market-maker quote is written as CSV to the regional MM file, keeping the raw tkr. No
	 * flag gates this.
	 */
	@Override
	public void OnUpdate(String StreamName, EQQuoteMM qm) {
		// regional MM Quote
		StringBuilder sb = new StringBuilder();
		sb.append(qm.tkr());
		sb.append(comma);
		sb.append(qm.protocol());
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

	/**
	 * Limit up/down bands go to one fixed-width file, with any "/" suffix cut from the ticker.
	 */
	@Override
	public void OnUpdate(String StreamName, EQLimitUpDn qm) {
		StringBuilder sb = new StringBuilder();
		NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
		String ticker = qm.tkr();
		if (ticker.indexOf("/") > 0)
			ticker = ticker.substring(0, ticker.indexOf("/"));
		NTPUtility.stringPadLeftSpace(sb, ticker, 10);
		NTPUtility.lPadZero(sb, qm.protocol(), 3);
		NTPUtility.doublePadZero(sb, qm._upLimit, 11);
		NTPUtility.doublePadZero(sb, qm._downLimit, 11);
		sb.append(newLine);
		limitUpDownWriter.add(sb.toString().getBytes());
	}

	/**
	 * Market statistics are only logged and never written to a file.
	 */
	@Override
	public void OnUpdate(String StreamName, EQMktStats st) {
		NTPLogger.info("EQMktStats " + st.tkr());
	}

	/**
	 * Only signals each of the nineteen writers to stop. Waiting for their threads is left to
	 * closeFile.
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
		regBboMMQuoteWriter.stopThread();
		regBboQuoteWriter.stopThread();
		regQuotesWriter.stopThread();
		regMMQuotesWriter.stopThread();

		bestxBboQuoteWriter.stopThread();
		bestxCancelTradeWriter.stopThread();
		bestxTradeStsWriter.stopThread();
		bestxTradeWriter.stopThread();
	}

	/**
	 * Stop signals are sent before any join, so all writers can wind down together. Any exception,
	 * including an interrupt during a join, is printed and skips the remaining joins.
	 */
	public void closeFile() {
		try {
			NTPLogger.info("Started closing Pump");
			closeWriters();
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
			regBboQuoteThread.join();
			regBboMMQuoteThread.join();
			regQuotesThread.join();
			regMMQuotesThread.join();

			bestxBboQuoteThread.join();
			bestxCancelTradeThread.join();
			bestxTradeStsThread.join();
			bestxTradeThread.join();
			NTPLogger.info("All thread closed");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This callback and the lifecycle callbacks below only log, tagged with the pump name.
	 */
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
		NTPLogger.info("OnFileMapped " + name + " " + dFile + " " + tm + " "
				+ off + " " + len);
	}

	@Override
	public void OnSortComplete(int total) {
		NTPLogger.info("OnSortComplete " + name + " " + total);
	}

	@Override
	public void OnError(String txt) {
		// Errors are only logged. Nothing here stops the replay or closes the writers.
		NTPLogger.info("OnError " + name + " " + txt);
	}

	/**
	 * Passes '-', '^' and 'v' through unchanged and turns any other character into a space. For
	 * example, 'x' or '\0' becomes ' ', so the tick column is always one character.
	 */
	public char prcTck(char _prcTck) {
		switch (_prcTck) {
		case '-':
			return '-';
		case '^':
			return '^';
		case 'v':
			return 'v';
		default:
			return ' ';

		}
	}

	/**
	 * Writes one header row for each bestx file, with columns in the same order as the fields its
	 * handler appends. The trade header has 18 columns, the cancel header 11, the trade-status
	 * header 7 and the BBO header 11. Fixed-width files and market-maker CSV files get no header.
	 */
	private void writeHeaders() {
		StringBuilder sb;
		// trade header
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
		sb.append("UP_DOWN");
		sb.append(comma);
		sb.append("TRADE_CONDITION");
		sb.append(comma);
		sb.append("ELIGIBLE_FLAGS");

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
		// The trade header adds UP_DOWN, ELIGIBLE_FLAGS, the high/low pairs and TURNOVER, matching
		// the regular bestx trade record.
		bestxTradeWriter.add(sb.toString().getBytes());

		// canceltrade header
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
		// The cancel header stops at TRADE_CONDITION because the bestx cancel record has no tick,
		// flags or high/low fields.
		bestxCancelTradeWriter.add(sb.toString().getBytes());

		// tradests header
		sb = new StringBuilder();
		sb.append("SYMBOL");
		sb.append(comma);
		sb.append("TRADE_DATE");
		sb.append(comma);
		sb.append("TRADE_TIME");
		sb.append(comma);
		sb.append("HALTED");
		sb.append(comma);
		sb.append("HALT_REASON");
		sb.append(comma);
		sb.append("IS_REG_SHO");
		sb.append(comma);
		sb.append("IS_SHORT_SALE_RESTRICTED");
		sb.append(newLine);
		// The header's HALT_REASON column matches _haltReason, which only the bestx status record
		// includes.
		bestxTradeStsWriter.add(sb.toString().getBytes());

		// bbo quote header
		sb = new StringBuilder();
		sb.append("SYMBOL");
		sb.append(comma);
		sb.append("LULD");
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
		sb.append("RTL");
		sb.append(newLine);
		// The LULD column holds the LimitUpDown() value written by the BBO handler.
		bestxBboQuoteWriter.add(sb.toString().getBytes());
	}
}
