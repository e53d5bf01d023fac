/*
 * Reads sixteen channel file pairs one after another and writes each option trade that falls
 * inside a time window as one CSV row through a background file writer. main loads the
 * root-to-underlyer map and the previous cut-off time into static fields, which every pump
 * instance reads in OnUpdate, and sets the new upper bound to ten seconds before now. Each channel
 * gets a fresh pump whose constructor starts a writer thread. After PumpAll drives the OnUpdate
 * callbacks, main calls Destroy and then closeFile, which stops and joins that thread before the
 * next channel begins. After the last channel the new cut-off is saved for the next run.
 */
package ntp.pump;

import QuoddFeed.msg.OPBbo;
import QuoddFeed.msg.OPQuote;
import QuoddFeed.msg.OPTrade;
import QuoddFeed.util.TSQPump;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;
import ntp.util.NTPUtility;
import ntp.util.PumpUtil;

public class OptionsTradePump extends TSQPump {

	/**
	 * SimpleDateFormat is not thread-safe; this one belongs to each instance and formats the
	 * writer's file date and the expiry column, while the static timeFormatter is used only in
	 * main.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat timeFormatter = new SimpleDateFormat("HHmm");
	private String tradeDate = "";

	private static Calendar currentCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

	private String name;
	private PumpFileWriter tradeWriter;
	private Thread tradeThread;
	private final String comma = ",";
	final String newLine = System.getProperty("line.separator");
	final long MB = 1024 * 1024;
	/**
	 * Maps root symbol to underlying symbol. main fills it once from the underlyer CSV before any
	 * pump is built, and all instances share it. A root missing from it makes the StringBuilder
	 * append the text null in the UNDERLYER_SYMBOL column.
	 */
	private static HashMap<String, String> underlyerMap = new HashMap<String, String>();
	private static String tradeIdFileName = null;
	/**
	 * These are the trade-time window bounds in epoch milliseconds: OnUpdate keeps a trade only
	 * when lastUpdatedTime < time <= updatedTime. lastUpdatedTime comes from the trade-id file and
	 * stays 0 if that file can't be read. updatedTime is set in main.
	 */
	private static long updatedTime = 0;
	private static long lastUpdatedTime = 0;

	/**
	 * Keeps the name and trade date, resets the shared currentCal to the parsed trade date, then
	 * opens and starts the writer. A trade date that fails to parse is only printed, and the
	 * writer is still opened.
	 */
	public OptionsTradePump(String idxFile, String dataFile, String name, String tradeDate) {
		super(idxFile, dataFile);
		NTPLogger.info(name + " " + idxFile + " " + dataFile);
		this.name = name;
		this.tradeDate = tradeDate;
		try {
			Date d = sdf.parse(tradeDate);
			currentCal.setTime(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		initWriters();
	}

	/**
	 * The writer's file date is today's date, not tradeDate. The header row is queued only when
	 * the output file is empty, so a rerun into the same file appends rows under the existing
	 * header. The header is queued before the constructor returns, so it comes ahead of any trade
	 * row.
	 */
	private void initWriters() {
		String dateTime = sdf.format(new Date());
		tradeWriter = new PumpFileWriter("OptionsTrade", name, dateTime, 2 * MB, true);
		tradeThread = new Thread(tradeWriter, "FinraTrade");
		tradeThread.start();
		if (tradeWriter.isFileEmpty()) {
			writeHeaders();
		}
	}

	private void closeWriters() {
		tradeWriter.stopThread();
	}

	@Override
	public void OnUpdate(String StreamName, OPTrade qm) {
		String ticker = qm.tkr();
		if (qm.IsSummary()) {
			NTPLogger.dropSymbol(ticker, "Summary Mesaage");
			return;
		}

		// Tickers without a slash are dropped with a logged reason, as summary messages are above.
		if (!ticker.contains("/")) {
			NTPLogger.dropSymbol(ticker, "Does not contain regional");
			return;
		}

		long tradeTime = qm.MsgTimeMs();
		// Suppose the saved cut-off is 1,000 and updatedTime is 5,000. A trade at 1,000 was
		// already written by the previous run and is skipped. One at 5,000 is kept, and the next
		// run starts strictly above it.
		if (!(tradeTime > lastUpdatedTime && tradeTime <= updatedTime)) {
			return;
		}

		// The ticker is split on single backslashes. If the parts are XXABC, 24F15 and 100.5/Y,
		// the root is ABC because the first two characters are dropped, the year is 24 + 2000 =
		// 2024, the month letter is F, the day is 15 and the strike is 100.5. A ticker with fewer
		// than three parts throws ArrayIndexOutOfBoundsException here.
		String arr[] = ticker.split("\\\\");
		String rootTicker = arr[0].substring(2);
		String underlyingTicker = underlyerMap.get(rootTicker);
		String[] array = arr[2].split("/");

		double strikePrice = Double.parseDouble(array[0]);
		String tickerDate = arr[1];
		Integer year = Integer.parseInt(tickerDate.substring(0, 2)) + 2000;
		String month = tickerDate.charAt(2) + "";
		Integer day = Integer.parseInt(tickerDate.substring(3));

		String putStatus = "P";
		Calendar expirationCalendar = Calendar.getInstance();
		// The month letter decides the type. A letter found in the call map makes a call and gives
		// its month number; any other letter is looked up in the put map. Calendar months are
		// zero-based, hence mn - 1.
		if (PumpUtil.getCallMap(month) != null) {
			putStatus = "C";
			Integer mn = Integer.parseInt(PumpUtil.getCallMap(month));
			expirationCalendar.set(year, mn - 1, day);
		} else {
			putStatus = "P";
			Integer mn = Integer.parseInt(PumpUtil.getPutMap(month));
			expirationCalendar.set(year, mn - 1, day);
		}

		// Only this yyyyMMdd text goes into the row.
		String expirationDate = sdf.format(expirationCalendar.getTime());

		try {
			expirationCalendar.setTime(sdf.parse(expirationDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Fields follow the writeHeaders column order. _mktCtr fills EXCHANGE_ID, RTL() fills
		// SEQUENCE_NUMBER and _trdID fills EXCHANGE_SEQUENCE_NUMBER. Prices go through appendTo4
		// and the message time through parseDateLong.
		StringBuilder sb = new StringBuilder();
		sb.append(underlyingTicker).append(comma).append(ticker).append(comma).append(rootTicker).append(comma)
				.append(expirationDate).append(comma);
		NTPUtility.appendTo4(sb, strikePrice);
		sb.append(comma).append(putStatus).append(comma).append(qm._mktCtr).append(comma);
		NTPUtility.appendTo4(sb, qm._trdPrc);
		sb.append(comma).append(qm._trdVol).append(comma).append(tradeDate).append(comma);
		NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
		sb.append(comma).append(qm._trdCond).append(comma).append(qm._acVol).append(comma);
		NTPUtility.appendTo4(sb, qm._bid);
		sb.append(comma);
		NTPUtility.appendTo4(sb, qm._ask);
		sb.append(comma);
		NTPUtility.appendTo4(sb, qm.EQ_bid);
		sb.append(comma);
		NTPUtility.appendTo4(sb, qm.EQ_ask);
		sb.append(comma).append(qm.RTL()).append(comma).append(qm._trdID).append(newLine);
		// getBytes uses the platform default charset. The bytes are queued on the writer, whose
		// thread runs apart from this callback.
		byte bytes[] = sb.toString().getBytes();
		tradeWriter.add(bytes);
	}

	/**
	 * Only trades are exported; BBO and quote updates are ignored.
	 */
	@Override
	public void OnUpdate(String StreamName, OPBbo qm) {
	}

	@Override
	public void OnUpdate(String StreamName, OPQuote qm) {
	}

	public void closeFile() {
		// Close Output File
		try {
			NTPLogger.info("Started closing Pump");
			// stopThread comes before join so the writer's run can end. join then blocks until the
			// thread exits, so one channel's writer has finished before main builds the next. Any
			// exception, including an interrupt, is only printed.
			closeWriters();
			NTPLogger.info("Started to wait for Trade thread to close");
			tradeThread.join();
			NTPLogger.info("Trade thread closed");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void OnIndexFileStart(String idxFile) {
		NTPLogger.info("Index File Started for " + name + " " + idxFile);
	}

	public void OnIndexFileLoaded(String idxFile) {
		NTPLogger.info("Index File Loaded for " + name + " " + idxFile);
	}

	public void OnDataFileLoaded(String dataFile) {
		NTPLogger.info("Data File Loaded for " + name + " " + dataFile);
	}

	public void OnQueryStart(boolean bSorted) {
		NTPLogger.info("Data File onQueryStart for " + name + " " + bSorted);
	}

	public void OnFileMapped(String dFile, String tm, long off, long len) {
		NTPLogger.info("OnFileMapped " + name + " " + dFile + " " + tm + " " + off + " " + len);
		// On each mapped file the writer's pending queue is reported.
		tradeWriter.printPending();
	}

	public void OnSortComplete(int total) {
		NTPLogger.info("OnSortComplete " + name + " " + total);
	}

	public void OnError(String txt) {
		NTPLogger.info("OnError " + name + " " + txt);
	}

	/**
	 * Writes nineteen column names, in the same order OnUpdate appends its fields.
	 */
	private void writeHeaders() {
		StringBuilder sb = new StringBuilder();
		sb.append("UNDERLYER_SYMBOL").append(comma).append("SYMBOL").append(comma).append("ROOT").append(comma)
				.append("EXPIRY").append(comma).append("STRIKE").append(comma).append("TYPE").append(comma)
				.append("EXCHANGE_ID").append(comma).append("TRADE_PRICE").append(comma).append("TRADE_SIZE")
				.append(comma).append("TRADE_DATE").append(comma).append("TRADE_TIME").append(comma)
				.append("TRADE_CONDITION_ID").append(comma).append("OPTION_VOLUME").append(comma).append("BID")
				.append(comma).append("ASK").append(comma).append("UNDERLYING_BID").append(comma)
				.append("UNDERLYING_ASK").append(comma).append("SEQUENCE_NUMBER").append(comma)
				.append("EXCHANGE_SEQUENCE_NUMBER").append(newLine);
		tradeWriter.add(sb.toString().getBytes());
	}

	public static void main(String[] args) {

		String dataDir = CPDProperty.getInstance().getProperty("DATA_DIR");
		if (dataDir == null) {
			NTPLogger.missingProperty("DATA_DIR");
			dataDir = "/data1/tsq";
			NTPLogger.defaultSetting("DATA_DIR", dataDir);
		}
		// Today's date fills the TRADE_DATE column of every row, for every channel.
		String tradeDate = new SimpleDateFormat("yyyyMMdd").format(new Date());

		String optionsStartTime = CPDProperty.getInstance().getProperty("START_TIME");
		if (optionsStartTime == null) {
			NTPLogger.missingProperty("START_TIME");
			optionsStartTime = "08:00";
			NTPLogger.defaultSetting("START_TIME", optionsStartTime);
		}

		String optionsEndTime = CPDProperty.getInstance().getProperty("END_TIME");
		if (optionsEndTime == null) {
			NTPLogger.missingProperty("END_TIME");
			// The END_TIME default is the current time formatted as HHmm, without the colon that
			// the START_TIME default has.
			optionsEndTime = timeFormatter.format(new Date());
			NTPLogger.defaultSetting("END_TIME", optionsEndTime);
		}

		String underlyerFileName = CPDProperty.getInstance().getProperty("UNDERLYER_FILENAME");
		if (underlyerFileName == null) {
			NTPLogger.missingProperty("UNDERLYER_FILENAME");
			underlyerFileName = "/root/UltraCache/etc/underlyers.opt";
			NTPLogger.defaultSetting("UNDERLYER_FILENAME", underlyerFileName);
		}

		// A missing or unreadable underlyer file ends main before any channel is pumped, and no
		// cut-off is written.
		try {
			CsvReader reader = new CsvReader(underlyerFileName);
			while (reader.readRecord()) {
				underlyerMap.put(reader.get(0), reader.get(1));
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		tradeIdFileName = CPDProperty.getInstance().getProperty("TRADE_ID_FILENAME");
		if (tradeIdFileName == null) {
			NTPLogger.missingProperty("TRADE_ID_FILENAME");
			tradeIdFileName = "/home/opTrade/properties/tradeIdMap.csv";
			NTPLogger.defaultSetting("TRADE_ID_FILENAME", tradeIdFileName);
		}

		try {
			CsvReader reader = new CsvReader(tradeIdFileName);
			while (reader.readRecord()) {
				// Each record overwrites lastUpdatedTime, so only the first column of the last row
				// counts. A missing file leaves it 0, and every trade up to updatedTime is
				// exported. A non-numeric value throws NumberFormatException, which these catches
				// don't handle, so main ends.
				lastUpdatedTime = Long.parseLong(reader.get(0));
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The upper bound is ten seconds before now, and this same value is saved below as the
		// next run's lower bound.
		updatedTime = System.currentTimeMillis() - (10 * 1000);

		for (int i = 1; i <= 16; i++) {
			long records = 0L;
			File optionsIndex = null;
			File optionsData = null;
			// Channels 1 to 9 use files named OPRA1 to OPRA9; channels 10 to 16 use OPR10 to
			// OPR16.
			if (i < 10) {
				optionsIndex = new File(dataDir + "/OPRA" + i + ".idx");
				optionsData = new File(dataDir + "/OPRA" + i + ".data");
			} else {
				optionsIndex = new File(dataDir + "/OPR" + i + ".idx");
				optionsData = new File(dataDir + "/OPR" + i + ".data");
			}

			// A channel that yields zero records, including one whose PumpAll threw, is retried
			// with a fresh pump and writer up to two more times, three attempts in all.
			int rePumpCount = -1;
			do {
				rePumpCount++;
				String name = "PumpOPRA" + i;
				NTPLogger.info("Starting processing " + name);
				OptionsTradePump optionsPump = new OptionsTradePump(optionsIndex.getAbsolutePath(),
						optionsData.getAbsolutePath(), name, tradeDate);
				optionsPump.Start();
				try {
					records = optionsPump.PumpAll(optionsStartTime, optionsEndTime, false);
					NTPLogger.info("Options Pump " + name + "  total records = " + records + " count " + rePumpCount);
				} catch (Exception e) {
					NTPLogger.error("Exception - OptionsPump " + name + " " + optionsStartTime + " " + optionsEndTime
							+ " " + e.getMessage());
					e.printStackTrace();
				}
				optionsPump.Destroy();
				optionsPump.closeFile();
			} while (records == 0 && rePumpCount < 2);

			// The cut-off is saved only once all sixteen channels are pumped, so a run that stops
			// part-way leaves the old cut-off and the next run pumps the whole window again.
			if (i < 16) {
				continue;
			}

			try {
				// The file is rewritten with one record holding updatedTime, which main reads back
				// as lastUpdatedTime on the next run.
				CsvWriter writer = new CsvWriter(tradeIdFileName);
				writer.write(updatedTime + "");
				writer.endRecord();
				writer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			NTPLogger.info("Process Completed");
		}

	}
}
