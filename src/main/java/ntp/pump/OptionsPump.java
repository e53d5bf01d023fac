/*
 * Converts replayed options messages into CSV and fixed-width text records, one record per update.
 * TSQPump drives the three OnUpdate overloads with trades, best bid/offer quotes and regional
 * quotes. Each handler builds a line from the message plus underlyer, rate, price and volatility
 * data from the shared PumpCache, then passes the bytes to one of seven PumpFileWriter objects,
 * each drained by its own thread. Records go to the index-options writers when the cache marks the
 * underlyer as an index option. The constructor reads the feature flags, starts the writers and
 * queues header lines; closeFile stops the writers and waits for their threads.
 */
package ntp.pump;

import QuoddFeed.msg.OPBbo;
import QuoddFeed.msg.OPQuote;
import QuoddFeed.msg.OPTrade;
import QuoddFeed.spry.SpryWare;
import QuoddFeed.util.TSQPump;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import ntp.logger.NTPLogger;
import ntp.util.BlackScholesCalculator;
import ntp.util.CPDProperty;
import ntp.util.NTPUtility;
import ntp.util.PumpUtil;

public class OptionsPump extends TSQPump {

  /**
   * Shared singleton that supplies underlyer symbols, interest rates, equity last prices and
   * volatilities, and decides routing to the index files.
   */
  private ntp.pumpfix.PumpCache cache = ntp.pumpfix.PumpCache.getInstance();
  /**
   * yyyyMMdd format, used both to parse the trade date and to reset expiration dates to midnight.
   */
  private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
  private String tradeDate = "";
  /**
   * Static, so every OptionsPump instance shares it: the trade date of the most recently
   * constructed pump is the reference point for all time-to-expiry values. Only its instant is
   * compared, so the GMT zone does not change the result.
   */
  private static Calendar currentCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
  private String name;

  private PumpFileWriter tradeWriter;
  private PumpFileWriter bboWriter;
  private PumpFileWriter jnjBboWriter;
  private PumpFileWriter regWriter;

  private Thread tradeThread;
  private Thread bboThread;
  private Thread jnjBboThread;
  private Thread regThread;

  private PumpFileWriter indexTradeWriter;
  private PumpFileWriter indexBboWriter;
  private PumpFileWriter indexRegWriter;

  private Thread indexTradeThread;
  private Thread indexBboThread;
  private Thread indexRegThread;

  private final String comma = ",";
  final String newLine = System.getProperty("line.separator");
  /**
   * Bytes in one mebibyte (2^20); 32 * MB gives 33554432 for the trade writers.
   */
  final long MB = 1048576;

  /**
   * Feature switches read once in the constructor; each stays false unless its property is exactly
   * "true", ignoring case.
   */
  private boolean doProcessBbo = false;
  private boolean doProcessRegional = false;
  private boolean doProcessGreeks = false;

  public OptionsPump(String idxFile, String dataFile, String name, String tradeDate) {
    super(idxFile, dataFile);
    NTPLogger.info(name + " " + idxFile + " " + dataFile);
    this.name = name;
    this.tradeDate = tradeDate;

    try {
      // If parsing fails, the stack trace is printed and currentCal keeps the instant it held
      // before, so expiry times are measured from that instead.
      Date d = sdf.parse(tradeDate);
      currentCal.setTime(d);
    }
    catch (ParseException e) {
      e.printStackTrace();
    }

    String bboFlag = CPDProperty.getInstance().getProperty("DO_PROCESS_BBO");
    if (bboFlag == null) {
      NTPLogger.missingProperty("DO_PROCESS_BBO");
      bboFlag = "FALSE";
      NTPLogger.defaultSetting("DO_PROCESS_BBO", bboFlag);
    }
    try {
      // parseBoolean returns true only for "true" in any case; any other text, including the
      // "FALSE" default, gives false.
      doProcessBbo = Boolean.parseBoolean(bboFlag);
    }
    catch (Exception e) {
      doProcessBbo = false;
    }

    String regFlag = CPDProperty.getInstance().getProperty("DO_PROCESS_REGIONAL");
    if (regFlag == null) {
      NTPLogger.missingProperty("DO_PROCESS_REGIONAL");
      regFlag = "FALSE";
      NTPLogger.defaultSetting("DO_PROCESS_REGIONAL", regFlag);
    }

    try {
      doProcessRegional = Boolean.parseBoolean(regFlag);
    }
    catch (Exception e) {
      doProcessRegional = false;
    }

    String greekFlag = CPDProperty.getInstance().getProperty("DO_PROCESS_GREEK");
    if (greekFlag == null) {
      NTPLogger.missingProperty("DO_PROCESS_GREEK");
      greekFlag = "FALSE";
      NTPLogger.defaultSetting("DO_PROCESS_GREEK", greekFlag);
    }

    try {
      doProcessGreeks = Boolean.parseBoolean(greekFlag);
    }
    catch (Exception e) {
      doProcessGreeks = false;
    }

    // Writers must exist before any OnUpdate callback arrives, because every record path calls add
    // on them directly.
    initWriters();
  }

  private void initWriters() {

    // Each writer runs on its own thread, and only the two trade writers get the extra 32 MB
    // argument. Thread names for the non-index writers differ from their writer labels.
    tradeWriter = new PumpFileWriter("OptionsTrade", name, tradeDate, 32 * MB);
    tradeThread = new Thread(tradeWriter, "FinraTrade");
    tradeThread.start();

    bboWriter = new PumpFileWriter("OptionsBbo", name, tradeDate);
    bboThread = new Thread(bboWriter, "FinraBbo");
    bboThread.start();

    jnjBboWriter = new PumpFileWriter("JnjOptionsBbo", name, tradeDate);
    jnjBboThread = new Thread(jnjBboWriter, "JnjOptionsBbo");
    jnjBboThread.start();

    regWriter = new PumpFileWriter("OptionsReg", name, tradeDate);
    regThread = new Thread(regWriter, "FinraReg");
    regThread.start();

    indexTradeWriter = new PumpFileWriter("IndexOptionsTrade", name, tradeDate, 32 * MB);
    indexTradeThread = new Thread(indexTradeWriter, "IndexOptionsTrade");
    indexTradeThread.start();

    indexBboWriter = new PumpFileWriter("IndexOptionsBbo", name, tradeDate);
    indexBboThread = new Thread(indexBboWriter, "IndexOptionsBbo");
    indexBboThread.start();

    indexRegWriter = new PumpFileWriter("IndexOptionsRegional", name, tradeDate);
    indexRegThread = new Thread(indexRegWriter, "IndexOptionsRegional");
    indexRegThread.start();

    // Headers are queued after the threads start but before the constructor returns, so they come
    // before any record a callback adds.
    writeHeaders();
  }

  private void closeWriters() {
    // This only signals the writers; waiting for their threads happens in closeFile.
    tradeWriter.stopThread();
    bboWriter.stopThread();
    jnjBboWriter.stopThread();
    regWriter.stopThread();
    indexBboWriter.stopThread();
    indexRegWriter.stopThread();
    indexTradeWriter.stopThread();
  }

  public void OnUpdate(String StreamName, OPTrade qm) { // trade_result
    // Trade records are produced only when the controller's static doProcessIse flag is set.
    if (!OptionsPumpController.doProcessIse) {
      return;
    }
    String ticker = qm.tkr();
    if (qm.IsSummary()) {
      NTPLogger.dropSymbol(ticker, "Summary Mesaage");
      return;
    }
    // Only tickers with a "/" section are kept, because the strike is read from the part before
    // the slash in the third backslash-separated field.
    if (!ticker.contains("/")) {
      NTPLogger.dropSymbol(ticker, "Does not contain regional");
      return;
    }

    // The regex "\\\\" matches one literal backslash. Field 0 without its first two characters is
    // the root, field 1 is the expiry code, and field 2 holds the strike.
    String[] arr = ticker.split("\\\\");
    String rootTicker = arr[0].substring(2);
    String underlyingTicker = cache.getUnderlyer(rootTicker);

    String[] array = arr[2].split("/");
    double strikePrice = Double.parseDouble(array[0]);

    String tickerDate = arr[1];
    // The expiry code has a two-digit year offset from 2000, one month letter, then the day. For
    // example, "25A17" gives year 2025, month letter "A" and day 17.
    Integer year = Integer.parseInt(tickerDate.substring(0, 2)) + 2000;
    String month = "" + tickerDate.charAt(2);
    Integer day = Integer.parseInt(tickerDate.substring(3));

    boolean putFlag = false;
    String putStatus = "P";
    Calendar expirationCalendar = Calendar.getInstance();

    // A letter found in the call map marks a call; any other letter is looked up in the put map.
    // The mapped month is one-based, hence the minus one for Calendar's zero-based months.
    if (PumpUtil.getCallMap(month) != null) {
      putFlag = false;
      putStatus = "C";
      Integer mn = Integer.parseInt(PumpUtil.getCallMap(month));
      expirationCalendar.set(year, mn - 1, day);
    }
    else {
      putFlag = true;
      putStatus = "P";
      Integer mn = Integer.parseInt(PumpUtil.getPutMap(month));
      expirationCalendar.set(year, mn - 1, day);
    }
    // Calendar.getInstance carries the current time of day. Formatting to yyyyMMdd and parsing
    // back resets the expiration to midnight, matching how the trade date was parsed.
    String expirationDate = sdf.format(expirationCalendar.getTime());
    try {
      expirationCalendar.setTime(sdf.parse(expirationDate));
    }
    catch (ParseException e) {
      e.printStackTrace();
    }

    double opExpTime = getTimeToExpire(expirationCalendar);
    double askPrice = qm._ask;

    double lastPrice = qm._trdPrc;

    double interestRate = 0;
    // The rate tier follows the years to expiry: one year or more uses the 360-day rate, half a
    // year the 180-day rate, a quarter the 90-day rate, and anything shorter the 30-day rate. For
    // example, 0.0822 years (30 days) picks the 30-day rate.
    if (opExpTime >= 1.0) {
      interestRate = cache.getRate360Day();
    }
    else if (opExpTime >= 0.5) {
      interestRate = cache.getRate180Day();
    }
    else if (opExpTime >= 0.25) {
      interestRate = cache.getRate90Day();
    }
    else {
      interestRate = cache.getRate30Day();
    }

    // Cache rates are percentages, so 5.25 becomes 0.0525.
    interestRate /= 100;

    double timev = 0;
    double diff = 0;
    double theoV = 0;
    double delta = 0;
    Double gamma = 0.0;
    double theta = 0;
    Double ivol = 0.0;

    double intrinsicValue = 0;
    double stockVolatility = 0;

    long time = qm.MsgTimeMs();

    // The equity price is looked up as of this message's timestamp.
    double stockPrice = cache.getEquityLast(underlyingTicker, time);
    String volatility = cache.getVolatility(underlyingTicker);

    // Without a volatility, the greeks stay zero and volatility is written as zero, but the record
    // is still emitted.
    if (volatility != null) {
      stockVolatility = Double.parseDouble(volatility);
      // Converts percent to a fraction, so 35 becomes 0.35.
      stockVolatility /= 100;
      if (doProcessGreeks) {

        BlackScholesCalculator bsc = new BlackScholesCalculator(stockPrice, strikePrice, opExpTime, interestRate, stockVolatility, putFlag);
        // Price and partials are computed only for trades with a positive price; otherwise the
        // getters below are read without that call.
        if (lastPrice > 0) {
          bsc.calculatePriceAndPartials();
        }

        if (putFlag) {
          // Intrinsic value never goes below zero: with strike 150 and stock 155, a put gives 0
          // while a call gives 5.
          intrinsicValue = (strikePrice - stockPrice) < 0 ? 0 : (strikePrice - stockPrice);
        }
        else {
          intrinsicValue = (stockPrice - strikePrice) < 0 ? 0 : (stockPrice - strikePrice);
        }

        // timev and diff are measured against the message's ask, not the trade price: an ask of
        // 6.20 on the call above gives timev 1.20.
        timev = (askPrice - intrinsicValue);
        diff = askPrice - bsc.getOptionPrice();
        theoV = bsc.getOptionPrice();
        delta = bsc.getDelta();
        gamma = bsc.getGamma();
        theta = bsc.getTheta();

        // Implied volatility is solved by bisection from the trade price; a null result is written
        // as a blank below.
        ivol = BlackScholesCalculator.impliedVolatilityBisections(stockPrice, strikePrice, opExpTime, interestRate, stockVolatility, lastPrice, putFlag);
      }
    }
    else {
      System.out.println("Null Volatility for " + underlyingTicker);
    }

    // Column order must stay in step with the trade header in writeHeaders, including the two
    // doProcessGreeks blocks.
    StringBuilder sb = new StringBuilder();
    sb.append(ticker);
    sb.append(comma);
    sb.append(rootTicker); // root
    sb.append(comma);
    sb.append(underlyingTicker); // underlying
    sb.append(comma);
    NTPUtility.appendTo4(sb, strikePrice);
    sb.append(comma);
    sb.append(expirationDate); // expiration
    sb.append(comma);
    sb.append(putStatus); // Call Put
    sb.append(comma);
    NTPUtility.appendTo4(sb, lastPrice);
    sb.append(comma);
    sb.append(qm._trdVol);
    sb.append(comma);
    sb.append(qm._mktCtr); // exchange
    sb.append(comma);
    sb.append(tradeDate);
    sb.append(comma);
    NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);

    sb.append(comma);
    // The equity price column exists only with greeks on, while volatility and interest rate are
    // always written.
    if (doProcessGreeks) {
      NTPUtility.appendTo4(sb, stockPrice); // equity last price
      sb.append(comma);
    }
    NTPUtility.appendTo4(sb, stockVolatility); // volatility
    sb.append(comma);
    NTPUtility.appendTo4(sb, interestRate); // interest rate
    if (doProcessGreeks) {
      sb.append(comma);
      NTPUtility.appendTo4(sb, intrinsicValue); // intrinsic value
      sb.append(comma);
      NTPUtility.appendTo4(sb, opExpTime); // expiration time
      sb.append(comma);
      sb.append(PumpUtil.formatFourDecimals(timev)); // timev
      sb.append(comma);
      sb.append(PumpUtil.formatFourDecimals(diff)); // diff
      sb.append(comma);
      sb.append(PumpUtil.formatFourDecimals(theoV)); // theov
      sb.append(comma);
      sb.append(PumpUtil.formatFourDecimals(delta)); // delta
      sb.append(comma);
      // Double.equals treats NaN as equal to NaN, so this catches a NaN gamma and writes a blank
      // instead.
      if(gamma.equals(Double.NaN)) {
        sb.append(" ");
      }
      else {
        sb.append(PumpUtil.formatFourDecimals(gamma)); // gamma
      }
      sb.append(comma);
      sb.append(PumpUtil.formatFourDecimals(theta)); // theta
      sb.append(comma);
      if(ivol == null) {
        sb.append(" ");
        System.out.println("Null ivol for "+ticker);
      }
      else {
        sb.append(PumpUtil.formatFourDecimals(ivol)); // ivol
      }
    }
    sb.append(comma);

    sb.append(qm.RTL()); // OPTRade RTL
    sb.append(comma);

    sb.append(qm._trdCond); // OPTRade Trade Condition
    sb.append(comma);

    sb.append(qm._trdID); // OPTRade Trade ID
    sb.append(newLine);

    // getBytes encodes with the platform default charset.
    byte[] byteArr = sb.toString().getBytes();
    // Underlyers the cache marks as index options go to the index trade file; all others go to the
    // regular one.
    if (cache.isIndexOptions(underlyingTicker)) {
      indexTradeWriter.add(byteArr);
    }
    else {
      tradeWriter.add(byteArr);
    }
  }

  // Years until expiration; an already expired option counts as one hour left
  private static double getTimeToExpire(final Calendar expirationTime) {
    // The millisecond difference divided by 86,400,000 gives days, and dividing by 365 gives
    // years, so 30 days ahead gives about 0.0822. Same-day or past expiries become 1/8760, about
    // 0.000114.
    double daysLeft = (expirationTime.getTime().getTime() - currentCal.getTime().getTime()) / (86.4d * 1000 * 1000);
    if (daysLeft <= 0) {
      daysLeft = 1.0 / (24 * 365.0);
    }
    else {
      daysLeft = daysLeft / 365.0;
    }
    return daysLeft;
  }

  public void OnUpdate(String StreamName, OPBbo qm) { // BBO

    // Fixed-width output runs before, and independently of, doProcessBbo, for symbols in the
    // controller's set. The written symbol comes from the controller's mapping, padded to 20
    // characters. The widths are bid 11, bid size 7, bid center 4, ask 11, ask size 7 and ask
    // center 4, then the timestamp and a 4-wide condition.
    if (OptionsPumpController.doProcessJordanOptions && OptionsPumpController.jnjOptionsSymbols.contains(qm.tkr())) {
      StringBuilder sb = new StringBuilder();
      NTPUtility.stringPadLeftSpace(sb,OptionsPumpController.jnjOptionSymbolMapping.get(qm.tkr()),20);
      NTPUtility.doublePadZero(sb,qm._bid,11);
      NTPUtility.lPadZero(sb,qm._bidSize,7);
      NTPUtility.stringPadLeftSpace(sb,qm._bidMktCtr,4);
      NTPUtility.doublePadZero(sb,qm._ask,11);
      NTPUtility.lPadZero(sb,qm._askSize,7);
      NTPUtility.stringPadLeftSpace(sb,qm._askMktCtr,4);
      NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
      NTPUtility.stringPadLeftSpace(sb,SpryWare.QuoteCondition(qm),4);
      sb.append(newLine);
      jnjBboWriter.add(sb.toString().getBytes());
    }

    if (!doProcessBbo) {
      return;
    }
    // Quotes whose bid or ask market center contains "??" are logged to stdout and dropped.
    if (qm._bidMktCtr.contains("??") || qm._askMktCtr.contains("??")) {
      System.out.println("IGNORE ?? - " + qm.tkr() + " " + qm.pDateTimeMs());
      return;
    }
    // Root and underlyer are derived as for trades, only to choose between the index and regular
    // files; no "/" check is made here.
    String[] arr = qm.tkr().split("\\\\");
    String rootTicker = arr[0].substring(2);
    String underlyingTicker = cache.getUnderlyer(rootTicker);

    StringBuilder sb = new StringBuilder();
    // Column order must match the BBO header in writeHeaders.
    sb.append(qm.tkr());// ticker with regional
    sb.append(comma);
    NTPUtility.appendTo4(sb, qm._bid);
    sb.append(comma);
    sb.append(qm._bidSize);
    sb.append(comma);
    sb.append(qm._bidMktCtr); // bid_market_center
    sb.append(comma);
    NTPUtility.appendTo4(sb, qm._ask);
    sb.append(comma);
    sb.append(qm._askSize);
    sb.append(comma);
    sb.append(qm._askMktCtr); // ask_market_center
    sb.append(comma);
    sb.append(tradeDate);
    sb.append(comma);
    NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
    sb.append(comma);
    sb.append(SpryWare.QuoteCondition(qm));
    sb.append(newLine);
    byte[] byteArr = sb.toString().getBytes();
    if (cache.isIndexOptions(underlyingTicker)) {
      indexBboWriter.add(byteArr);
    }
    else {
      bboWriter.add(byteArr);
    }
  }

  //Regional
  public void OnUpdate(String StreamName, OPQuote qm) {
    // Regional quotes carry a single market center, unlike the separate bid and ask centers of the
    // BBO.
    if (!doProcessRegional) {
      return;
    }
    if (qm._mktCtr.contains("??")) {
      System.out.println("IGNORE ?? - " + qm.tkr() + " " + qm.pDateTimeMs());
      return;
    }

    String[] arr = qm.tkr().split("\\\\");
    String rootTicker = arr[0].substring(2);
    String underlyingTicker = cache.getUnderlyer(rootTicker);

    // Column order must match the regional header written last in writeHeaders.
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
    sb.append(qm._mktCtr); // market_center
    sb.append(comma);
    sb.append(tradeDate);
    sb.append(comma);
    NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
    sb.append(comma);
    sb.append(SpryWare.QuoteCondition(qm));
    sb.append(newLine);

    byte[] byteArr = sb.toString().getBytes();
    if (cache.isIndexOptions(underlyingTicker)) {
      indexRegWriter.add(byteArr);
    }
    else {
      regWriter.add(byteArr);
    }
  }

  public void closeFile() {
    // All writers are signalled first, then each thread is joined in turn. An exception from any
    // join is printed, and the remaining joins are skipped.
    try {
      NTPLogger.info("Started closing Pump");
      closeWriters();
      NTPLogger.info("Started to wait for Trade thread to close");
      tradeThread.join();
      NTPLogger.info("Trade thread closed");

      NTPLogger.info("Started to wait for Bbo thread to close");
      bboThread.join();
      jnjBboThread.join();
      NTPLogger.info("Bbo thread closed");
      NTPLogger.info("Started to wait for Reg thread to close");
      regThread.join();
      NTPLogger.info("Reg thread closed ");

      indexBboThread.join();
      indexRegThread.join();
      indexTradeThread.join();
      NTPLogger.info("Index Options threads closed");

    }
    catch (Exception e) {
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
    // Reports pending data for the three regular writers only; jnjBboWriter and the index writers
    // are not queried.
    tradeWriter.printPending();
    bboWriter.printPending();
    regWriter.printPending();
  }

  public void OnSortComplete(int total) {
    NTPLogger.info("OnSortComplete " + name + " " + total);
  }

  public void OnError(String txt) {
    NTPLogger.info("OnError " + name + " " + txt);
  }

  /**
   * Each header goes to both the regular and the index writer of its kind, so both files share one
   * layout.
   */
  private void writeHeaders() {
    StringBuilder sb = new StringBuilder();
    sb.append("SYMBOL");
    sb.append(comma);
    sb.append("ROOT"); // root
    sb.append(comma);
    sb.append("UNDERLYER_SYMBOL"); // underlying
    sb.append(comma);
    sb.append("STRIKE_PRICE");
    sb.append(comma);
    sb.append("EXPIRATION"); // expiration
    sb.append(comma);
    sb.append("CALL_PUT"); // Call Put
    sb.append(comma);
    sb.append("TRADE_PRICE");
    sb.append(comma);
    sb.append("TRADE_VOLUME");
    sb.append(comma);
    sb.append("TRADE_MARKET_CENTER"); // exchange
    sb.append(comma);
    sb.append("TRADE_DATE");
    sb.append(comma);
    sb.append("TRADE_TIME");
    sb.append(comma);
    // Mirrors the doProcessGreeks checks in the trade handler; the flag is fixed after
    // construction, so header and rows agree.
    if (doProcessGreeks) {
      sb.append("EQUITY_LAST_PRICE"); // equity last price

      sb.append(comma);
    }
    sb.append("VOLATILITY"); // volatility
    sb.append(comma);
    sb.append("INTEREST_RATE"); // interest rate
    if (doProcessGreeks) {
      sb.append(comma);
      sb.append("INTRINSIC_VALUE"); // intrinsic value
      sb.append(comma);
      sb.append("EXPIRATION_TIME"); // expiration time
      sb.append(comma);
      sb.append("TIMEV"); // timev
      sb.append(comma);
      sb.append("DIFF"); // diff
      sb.append(comma);
      sb.append("THEOV"); // theov
      sb.append(comma);
      sb.append("DELTA"); // delta
      sb.append(comma);
      sb.append("GAMMA"); // gamma
      sb.append(comma);
      sb.append("THETA"); // theta
      sb.append(comma);
      sb.append("IVOL"); // ivol
    }
    sb.append(comma);
    sb.append("RTL"); // OPTRade RTL
    sb.append(comma);

    sb.append("TRADE_CONDITION"); // OPTRade Trade Condition
    sb.append(comma);

    sb.append("TRADE_ID"); // OPTRade Trade ID
    sb.append(newLine);
    // Each getBytes call builds a fresh byte array, so the two writers do not share one buffer.
    tradeWriter.add(sb.toString().getBytes());
    indexTradeWriter.add(sb.toString().getBytes());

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
    sb.append("TRADE_DATE");
    sb.append(comma);
    sb.append("TRADE_TIME");
    sb.append(comma);
    sb.append("CONDITION_CODE");
    sb.append(newLine);
    bboWriter.add(sb.toString().getBytes());
    indexBboWriter.add(sb.toString().getBytes());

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
    sb.append("EXCHANGE"); // market_center
    sb.append(comma);
    sb.append("TRADE_DATE");
    sb.append(comma);
    sb.append("TRADE_TIME");
    sb.append(comma);
    sb.append("CONDITION_CODE"); // Quote Condition
    sb.append(newLine);
    regWriter.add(sb.toString().getBytes());
    indexRegWriter.add(sb.toString().getBytes());

  }

}
