/*
 * Keeps per-ticker books of market-maker bids and asks from a streaming quote channel and sends
 * each changed book to a TCP dispatcher. The constructor connects, reads its settings, builds the
 * exchange and MMID lists and starts a subscriber thread; requests queued through
 * addRequestedTicker, protocol-14 images and new-issue rows are fanned out by subscribeLevel2 into
 * one stream per exchange and per MMID. The On* handlers filter each image or quote, scale or
 * blank its sizes, choose a market-maker id, and upsert or remove that id's entry in a
 * MarketMakerBean shared through Level2Cache. stop() clears the loop flags for the logger and
 * subscriber threads and then stops the channel.
 */
package ntp.level2.streamer;

import QuoddFeed.msg.BlobTable;
import QuoddFeed.msg.EQBboMM;
import QuoddFeed.msg.EQQuote;
import QuoddFeed.msg.EQQuoteMM;
import QuoddFeed.msg.Image;
import QuoddFeed.msg.Status;
import QuoddFeed.util.UltraChan;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ntp.bean.MarketMakerBean;
import ntp.bean.MarketMakerPrice;
import ntp.distributor.TCPMessageDispatcher;
import ntp.level2.helper.Level2Cache;
import ntp.level2.helper.MPidListCache;
import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;
import ntp.util.ExchangeMapPopulator;
import ntp.util.Level2Utility;
import ntp.util.NTPConstants;
import ntp.util.NTPUtility;

/**
 * An UltraChan subclass whose On* methods handle the channel's events; the subscriber and logger
 * threads it starts share its fields with those handlers.
 */
public class Level2StreamingChannel extends UltraChan {

    private String name;
    /**
     * Volatile because the subscriber thread reads it. connectChannel sets it and stop clears it,
     * and clearing it ends the subscriber loop.
     */
    private volatile boolean isRunning = false;
    /**
     * Read by subscribe, which runs both on the subscriber thread and inside the image and
     * blob-table handlers, so the counter is atomic.
     */
    private AtomicInteger subscriptionCount = new AtomicInteger();
    /**
     * Tickers whose image passed every filter in OnImage; only its size is used, in the periodic
     * log line.
     */
    private HashSet<String> imageSet = new HashSet<String>();
    /**
     * Tickers reported dead by OnStatus; only its size is logged.
     */
    private HashSet<String> deadSet = new HashSet<String>();
    /**
     * Bumped by every status, image and update handler, and reset to 0 by the logging thread after
     * each report.
     */
    private int messageCount = 0;
    /**
     * Starts at 0, so on its first pass the logging thread sees a difference far above 5000 ms and
     * reports at once.
     */
    private long logStartTime;
    private int checkOpenProtocol = 0;
    private boolean isLogging = true;
    /**
     * Filled from the comma-separated SHITCAN_MMIDS property. For protocols other than 13 and 14,
     * quotes from these ids are dropped.
     */
    private HashSet<String> shitcanMmids = new HashSet<String>();
    /**
     * Receives the root key and the updated bean after every accepted image or quote.
     */
    private TCPMessageDispatcher dispatcher;
    private Level2Cache cache = Level2Cache.getInstance();

    private Level2Utility utility = Level2Utility.getInstance();
    /**
     * Root ticker (with ".PK" appended for protocols 13 and 14) to its book; entries are created
     * lazily by getCachedData.
     */
    private ConcurrentHashMap<String, MarketMakerBean> mm2Lists = cache.getMm2Data();
    /**
     * Full stream tickers, such as "ABC/XYZW", whose image was accepted; OnBlobTable skips
     * single-stream subscriptions already listed here.
     */
    private ConcurrentHashMap<String, Object> tickerMap = cache.getImageTickerMap();
    /**
     * Roots already fanned out by subscribeLevel2; isAlreadySubscribed answers from its keys.
     */
    private ConcurrentHashMap<String, String> tickerCache = cache.getTickerCache();

    private Thread resubscribeThread = null;
    private Thread loggingThread = null;
    /**
     * Exchange codes appended to a root by subscribeLevel2; the constructor adds six codes to it
     * and removes six others.
     */
    private HashSet<String> exchangeList = null;
    /**
     * MMIDs appended to a root by subscribeLevel2, after the exchange codes.
     */
    private HashSet<String> mmidSet = null;

    /**
     * Used as a concurrent set of pending requests. addRequestedTicker writes to it and the
     * subscriber thread drains it once a second.
     */
    private ConcurrentHashMap<String, String> requestSymbolMap = new ConcurrentHashMap<String, String>();

    /**
     * The channel is started first. The subscriber thread is started last, after exchangeList and
     * mmidSet are set, because that thread's subscribeLevel2 iterates both.
     */
    public Level2StreamingChannel(String name, String password, TCPMessageDispatcher dispatcher) {
        super(NTPConstants.IP, NTPConstants.PORT, name, password, false);
        this.name = name;
        this.dispatcher = dispatcher;
        connectChannel();

        try {
            // A missing value makes equalsIgnoreCase throw on null; any exception here leaves the
            // logger thread unstarted and logs false as the setting.
            if (CPDProperty.getInstance().getProperty("LOG_CHANNEL").equalsIgnoreCase("TRUE")) {
                startLoggingThread();
            }
        } catch (Exception e) {
            NTPLogger.missingProperty("LOG_CHANNEL");
            NTPLogger.defaultSetting("LOG_CHANNEL", "false");
        }

        try {
            String openProtocol = CPDProperty.getInstance().getProperty("CHECK_OPEN_PROTOCOL");
            // A missing or non-numeric value makes parseInt throw, so the catch falls back to 0.
            checkOpenProtocol = Integer.parseInt(openProtocol);
        } catch (Exception e) {
            NTPLogger.missingProperty("CHECK_OPEN_PROTOCOL");
            checkOpenProtocol = 0;
            NTPLogger.defaultSetting("CHECK_OPEN_PROTOCOL", "0");
        }

        String shit = CPDProperty.getInstance().getProperty("SHITCAN_MMIDS");
        if (shit == null) {
            NTPLogger.missingProperty("SHITCAN_MMIDS");
            shit = "";
            NTPLogger.defaultSetting("SHITCAN_MMIDS", shit);
        }

        NTPLogger.info("UltraCache Open Pro   : " + checkOpenProtocol);

        // Entries are not trimmed, so "A, B" stores "A" and " B", and " B" then never equals an id
        // of "B".
        String[] tokens = shit.split(",");

        for (String mmid : tokens) {
            NTPLogger.info("UltraCache shitcan : " + mmid);
            shitcanMmids.add(mmid);
        }

        exchangeList = ExchangeMapPopulator.getInstance().getExchanges();
        exchangeList.add("XOTC");
        exchangeList.add("OOTC");
        exchangeList.add("OTCB");
        exchangeList.add("OTCQ");
        exchangeList.add("PINX");
        exchangeList.add("PSGM");

        exchangeList.remove("BB");
        exchangeList.remove("OB");
        exchangeList.remove("QB");
        exchangeList.remove("QX");
        exchangeList.remove("PK");
        exchangeList.remove("GM");

        // subscribeLevel2 reads both lists every time it fans out a root.
        mmidSet = MPidListCache.getInstance().getMpidSet();
        subscribeTickers();
    }

    /**
     * Start is called only while isRunning is false, so a second call does nothing. Setting the
     * flag here also lets the subscriber loop started later keep running.
     */
    private void connectChannel() {
        if (!isRunning) {
            Start();
            isRunning = true;
            NTPLogger.connectChannel(name, NTPConstants.IP);
        }

    }

    public void subscribe(String ticker) {
        // The atomic pre-increment makes the first request id 1, and subscriptionCount doubles as
        // the "requested" figure in the log.
        int streamID = Subscribe(ticker, subscriptionCount.incrementAndGet());
        // Records the returned stream id against the ticker and this channel; OnResubscribe later
        // replaces it with the new id.
        NTPUtility.updateTickerStreamIDMap(ticker, streamID, this);
        NTPLogger.subscribe(ticker, name, streamID);
    }

    /**
     * Wakes every second and reports only when more than 5000 ms have passed since the last
     * report. It then restarts the window and zeroes messageCount, so each report covers one
     * window.
     */
    private void startLoggingThread() {
        loggingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isLogging) {
                    long timeDiff = System.currentTimeMillis() - logStartTime;
                    if (timeDiff > 5000L) {
                        NTPLogger.info("CHANNEL (" + name + ") Ticker Requested: " + subscriptionCount + " Image Received: " + imageSet.size() + " DeadCount: " + deadSet.size() + " Messages Processed: " + messageCount + " in time(ms) " + timeDiff);
                        logStartTime = System.currentTimeMillis();
                        messageCount = 0;
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, name + "_Logger");
        loggingThread.start();
    }

    /**
     * This stops the logger and resubscribe threads before the channel itself. The subscription
     * thread started in the constructor ends after its current pass.
     */
    public void stop() {
        isLogging = false;
        if (loggingThread != null) {
            loggingThread.interrupt();
        }
        loggingThread = null;
        NTPLogger.info("Stopped Logging thread " + name);

        // Clearing isRunning is what ends the subscriber loop, and it also lets connectChannel
        // call Start again.
        isRunning = false;
        if (resubscribeThread != null) {
            resubscribeThread.interrupt();
        }
        resubscribeThread = null;
        NTPLogger.info("Stopped Resubscribe thread " + name);

        // The base channel is stopped only after both helper threads have been told to finish.
        super.Stop();
    }

    /**
     * Connection, disconnection and session events are only logged; no state changes.
     */
    public void OnConnect() {
        NTPLogger.onConnectUC(name);
    }

    public void OnDisconnect() {
        NTPLogger.onDisconnectUC(name);
    }

    public void OnSession(String txt, boolean bUP) {
        NTPLogger.onSessionUC(name, txt, bUP);
    }

    /**
     * A status of type 'x' marks the ticker dead: it is counted and its stream is unsubscribed.
     * Any other type is only logged.
     */
    public void OnStatus(String StreamName, Status sts) {
        messageCount++;
        char mt = sts.mt();
        if (mt == 'x') {
            String ticker = sts.tkr();
            if (ticker != null) {
                NTPLogger.dead(ticker, name);
                deadSet.add(ticker);
                NTPUtility.unsubscribeTicker(ticker);
            }
        } else {
            NTPLogger.unknown(sts.tkr(), name, mt);
        }
    }

    /**
     * Keeps the ticker-to-stream map in step when the channel moves a ticker to a new stream id.
     */
    public void OnResubscribe(String tkr, int oldStreamID, int newStreamID) {
        NTPLogger.onResubscribeUC(tkr, oldStreamID, newStreamID);
        NTPUtility.updateTickerStreamIDMap(tkr, newStreamID, this);
    }

    /**
     * Drops null tickers first. It then turns protocol-14 images into a level-2 fan-out, drops RTL
     * 0 and protocol mismatches, picks the market-maker id, normalizes sizes by protocol, and
     * upserts or removes the bid and ask entries before dispatching.
     */
    public void OnImage(String StreamName, Image image) {
        messageCount++;
        String ticker = image.tkr();

        if (ticker == null) {
            NTPLogger.dropSymbol(ticker, "Null ticker Image - " + StreamName);
            return;
        }

        int protocol = image.protocol();
        // The image is not quoted. Instead the second ticker segment goes through getOtcMapping;
        // for "ABC/X" mapped to "Y" the fan-out uses "ABC/Y", and a null mapping keeps "ABC/X".
        // The original stream is then unsubscribed.
        if (protocol == 14) {
            String level2Ticker = ticker;
            String arr[] = ticker.split("/");
            if (arr.length >= 2) {
                arr[1] = cache.getOtcMapping(arr[1]);
                if (arr[1] != null) {
                    level2Ticker = arr[0] + "/" + arr[1];
                }
            }
            subscribeLevel2(level2Ticker);
            NTPUtility.unsubscribeTicker(image.tkr());
            return;
        }

        if (image.RTL() == 0) {
            NTPLogger.dropSymbol(ticker, "RTL=0");
            return;
        }

        String[] tickerSplitArray = ticker.split("/");
        // Only the part before the first '/' is checked, against the protocol number given as a
        // string.
        if (!cache.isCorrectProtocol(tickerSplitArray[0], "" + protocol)) {
            NTPLogger.dropSymbol(ticker, "inCorrect Protocol :" + protocol);
            return;
        }

        NTPLogger.image(name, image);
        imageSet.add(ticker);
        tickerMap.put(ticker, ticker);
        int size = tickerSplitArray.length;

        // Falls back when the bid market centre is null or "????". For "ABC/XYZW" with equal,
        // non-zero integer bid and ask centres, the id becomes "XYZW"; otherwise the primary
        // market centre is used.
        String mmid = image._bidMktCtr;
        if (mmid == null || mmid.equals("????")) {
            if (image._iBidMktCtr != 0 && image._iBidMktCtr == image._iAskMktCtr && size > 1) {
                mmid = tickerSplitArray[size - 1];
            } else {
                mmid = image._priMktCtr;
            }
        }

        if (protocol == 13 || protocol == 14) {

            // For protocols 13 and 14 a closed quote is dropped, but a side that cannot be
            // displayed is blanked to price and size 0 rather than dropped.
            if (!image.QteIsOpen()) {
                NTPLogger.dropSymbol(ticker, "IMAGE QTE-CLOSED");
                return;
            }

            // Because protocol 13 always takes the upsert branch below, a blanked side is stored
            // as a zero entry for this id, not removed.
            if (!image.QteCanDisplayAsk()) {
                image._askSize = 0L;
                image._ask = 0;
                NTPLogger.dropSymbol(image.tkr(), "QteCanDisplayAsk");
            }

            if (!image.QteCanDisplayBid()) {
                image._bidSize = 0L;
                image._bid = 0;
                NTPLogger.dropSymbol(image.tkr(), "QteCanDisplayBid");
            }

        } else {
            // Unlike the update handlers, a listed id here also unsubscribes the whole stream.
            if (shitcanMmids.contains(mmid)) {
                NTPLogger.dropSymbol(ticker, "Shitcan MMid : " + mmid);
                NTPUtility.unsubscribeTicker(image.tkr());
                return;
            }

            // Sizes are divided by 100 with a floor of 1 for any non-zero size: 250 becomes 2, 50
            // becomes 1, and 0 stays 0.
            image._bidSize = image._bidSize == 0L ? 0L : Math.max(image._bidSize / 100L, 1L);
            image._askSize = image._askSize == 0L ? 0L : Math.max(image._askSize / 100L, 1L);

        }

        // The book key is the root alone: "ABC/XYZW" becomes "ABC", or "ABC.PK" for protocols 13
        // and 14, so those books are kept apart.
        ticker = tickerSplitArray[0];
        if (protocol == 13 || protocol == 14) {
            ticker = ticker + ".PK";
        }
        MarketMakerBean bean = getCachedData(ticker);

        // Other protocols upsert a side only when both price and size are non-zero. They remove
        // this id's entry when the size is 0. A non-zero size with price 0 takes neither branch
        // and leaves the entry unchanged.
        if (protocol == 13 || protocol == 14 ||
                (image._ask != 0 && image._askSize != 0)) {
            MarketMakerPrice askBean = new MarketMakerPrice();
            askBean.setMarketMakerID(mmid);
            askBean.setPrice(image._ask);
            askBean.setSize(image._askSize);
            askBean.setTime(image._askTime);
            bean.updateTopAskList(askBean);
            NTPLogger.info("Added Ask bean " + ticker + " " + mmid);
        } else if (image._askSize == 0) {
            // The removal key carries only the market-maker id, with no price, size or time.
            MarketMakerPrice askBean = new MarketMakerPrice();
            askBean.setMarketMakerID(mmid);
            bean.removeAsk(askBean);
        }

        if (protocol == 13 || protocol == 14 ||
                (image._bid != 0 && image._bidSize != 0)) {
            MarketMakerPrice bidBean = new MarketMakerPrice();
            bidBean.setMarketMakerID(mmid);
            bidBean.setPrice(image._bid);
            bidBean.setSize(image._bidSize);
            bidBean.setTime(image._bidTime);
            bean.updateTopBidList(bidBean);
            NTPLogger.info("Added Bid bean " + ticker + " " + mmid);
        } else if (image._bidSize == 0) {
            MarketMakerPrice bidBean = new MarketMakerPrice();
            bidBean.setMarketMakerID(mmid);
            bean.removeBid(bidBean);
        }
        // Dispatched even when neither side changed.
        dispatcher.addMessage(ticker, bean);
    }

    /**
     * Follows OnImage, with differences: protocol 14 is ignored, the id is always _mktCtr, a
     * listed id is dropped without unsubscribing, open and unpriced state come from _qteFlags, and
     * each side is touched only when its valid flag is set.
     */
    public void OnUpdate(String StreamName, EQQuote quote) {
        messageCount++;

        String ticker = quote.tkr();

        if (ticker == null) {
            NTPLogger.dropSymbol(ticker, "Null ticker EQQuote - " + StreamName);
            return;
        }
        int protocol = quote.protocol();
        if (protocol == 14) {
            return;
        }

        String[] tickerSplitArray = ticker.split("/");
        if (!cache.isCorrectProtocol(tickerSplitArray[0], "" + protocol)) {
            NTPLogger.dropSymbol(StreamName, "inCorrect Protocol :" + protocol);
            return;
        }

        if (protocol == 13 || protocol == 14) {
            // Same rule as for images: a closed quote is dropped and an unpriced side is zeroed.
            if (!utility.isOpen(quote._qteFlags)) {
                NTPLogger.dropSymbol(ticker, "EQQuote QTE-CLOSED");
                return;
            }

            if (utility.isAskUnpriced(quote._qteFlags)) {
                quote._askSize = 0L;
                quote._ask = 0;
            }

            if (utility.isBidUnpriced(quote._qteFlags)) {
                quote._bidSize = 0L;
                quote._bid = 0;
            }

        } else {
            if (shitcanMmids.contains(quote._mktCtr)) {
                NTPLogger.dropSymbol(ticker, "Shitcan MMid : " + quote._mktCtr);
                return;
            }
            // Same 100-share scaling as OnImage: 250 becomes 2 and 50 becomes 1.
            quote._bidSize = quote._bidSize == 0L ? 0L : Math.max(quote._bidSize / 100L, 1L);
            quote._askSize = quote._askSize == 0L ? 0L : Math.max(quote._askSize / 100L, 1L);
        }

        ticker = tickerSplitArray[0];
        if (protocol == 13 || protocol == 14) {
            ticker = ticker + ".PK";
        }
        MarketMakerBean bean = getCachedData(ticker);

        // A side whose valid flag is clear is left as it is in the book, neither updated nor
        // removed.
        if (utility.isAskValid(quote._qteFlags)) {
            if (protocol == 13 ||
                    (quote._ask != 0 && quote._askSize != 0)) {
                MarketMakerPrice askBean = new MarketMakerPrice();
                askBean.setMarketMakerID(quote._mktCtr);
                askBean.setPrice(quote._ask);
                askBean.setSize(quote._askSize);
                // Updates take the message time for both sides, whereas images use the separate
                // bid and ask times.
                askBean.setTime(quote.MsgTime());
                bean.updateTopAskList(askBean);
            } else if (quote._askSize == 0) {
                MarketMakerPrice askBean = new MarketMakerPrice();
                askBean.setMarketMakerID(quote._mktCtr);
                bean.removeAsk(askBean);
            }
        }

        if (utility.isBidValid(quote._qteFlags)) {
            if (protocol == 13 ||
                    (quote._bid != 0 && quote._bidSize != 0)) {
                MarketMakerPrice bidBean = new MarketMakerPrice();
                bidBean.setMarketMakerID(quote._mktCtr);
                bidBean.setPrice(quote._bid);
                bidBean.setSize(quote._bidSize);
                bidBean.setTime(quote.MsgTime());
                bean.updateTopBidList(bidBean);
            } else if (quote._bidSize == 0) {
                MarketMakerPrice bidBean = new MarketMakerPrice();
                bidBean.setMarketMakerID(quote._mktCtr);
                bean.removeBid(bidBean);
            }
        }
        dispatcher.addMessage(ticker, bean);
    }

    /**
     * Same flow as the EQQuote handler, except that the id comes from the stream ticker:
     * "ABC/XYZW" gives "XYZW", and a ticker without '/' uses _mmid.
     */
    public void OnUpdate(String StreamName, EQQuoteMM quote) {
        messageCount++;

        String ticker = quote.tkr();
        if (ticker == null) {
            NTPLogger.dropSymbol(ticker, "Null ticker EQQuoteMM - " + StreamName);
            return;
        }

        int protocol = quote.protocol();
        if (protocol == 14) {
            return;
        }

        String[] tickerSplitArray = ticker.split("/");
        if (!cache.isCorrectProtocol(tickerSplitArray[0], "" + protocol)) {
            NTPLogger.dropSymbol(StreamName, "inCorrect Protocol :" + protocol);
            return;
        }
        String mmid = quote._mmid;
        if (tickerSplitArray.length > 1) {
            mmid = tickerSplitArray[tickerSplitArray.length - 1];
        }

        if (protocol == 13 || protocol == 14) {
            if (!utility.isOpen(quote._qteFlags)) {
                NTPLogger.dropSymbol(ticker, "EQQuoteMM QTE-CLOSED");
                return;
            }
            if (utility.isAskUnpriced(quote._qteFlags)) {
                quote._askSize = 0L;
                quote._ask = 0;
            }
            if (utility.isBidUnpriced(quote._qteFlags)) {
                quote._bidSize = 0L;
                quote._bid = 0;
            }

        } else {
            // A listed id is dropped silently, with no log line and no unsubscribe.
            if (shitcanMmids.contains(mmid)) {
                return;
            }

            quote._bidSize = quote._bidSize == 0L ? 0L : Math.max(quote._bidSize / 100L, 1L);
            quote._askSize = quote._askSize == 0L ? 0L : Math.max(quote._askSize / 100L, 1L);
        }


        // Keyed the same way as the other handlers, so all handlers for one root share one book.
        ticker = tickerSplitArray[0];
        if (protocol == 13 || protocol == 14) {
            ticker = ticker + ".PK";
        }
        MarketMakerBean bean = getCachedData(ticker);

        // Same upsert-or-remove rule as above, with protocol 13 always upserting.
        if (utility.isAskValid(quote._qteFlags)) {
            if (protocol == 13 ||
                    (quote._ask != 0 && quote._askSize != 0)) {
                MarketMakerPrice askBean = new MarketMakerPrice();
                askBean.setMarketMakerID(mmid);
                askBean.setPrice(quote._ask);
                askBean.setSize(quote._askSize);
                askBean.setTime(quote.MsgTime());
                bean.updateTopAskList(askBean);
            } else if (quote._askSize == 0) {
                MarketMakerPrice askBean = new MarketMakerPrice();
                askBean.setMarketMakerID(mmid);
                bean.removeAsk(askBean);
            }
        }

        if (utility.isBidValid(quote._qteFlags)) {
            if (protocol == 13 ||
                    (quote._bid != 0 && quote._bidSize != 0)) {
                MarketMakerPrice bidBean = new MarketMakerPrice();
                bidBean.setMarketMakerID(mmid);
                bidBean.setPrice(quote._bid);
                bidBean.setSize(quote._bidSize);
                bidBean.setTime(quote.MsgTime());
                bean.updateTopBidList(bidBean);
            } else if (quote._bidSize == 0) {
                MarketMakerPrice bidBean = new MarketMakerPrice();
                bidBean.setMarketMakerID(mmid);
                bean.removeBid(bidBean);
            }
        }
        dispatcher.addMessage(ticker, bean);
    }


    /**
     * Has no id filter and no size scaling for other protocols; the ask and bid entries carry
     * their own ids, _askMmid and _bidMmid, and the flags come from _bboFlags.
     */
    public void OnUpdate(String StreamName, EQBboMM quote) {
        messageCount++;

        String ticker = quote.tkr();
        if (ticker == null) {
            NTPLogger.dropSymbol(ticker, "Null ticker EQBboMM - " + StreamName);
            return;
        }

        int protocol = quote.protocol();
        if (protocol == 14) {
            return;
        }

        String[] tickerSplitArray = ticker.split("/");
        if (!cache.isCorrectProtocol(tickerSplitArray[0], "" + protocol)) {
            NTPLogger.dropSymbol(StreamName, "inCorrect Protocol :" + protocol);
            return;
        }

        if (protocol == 13 || protocol == 14) {
            // The open and unpriced tests read _bboFlags here instead of _qteFlags.
            if (!utility.isOpen(quote._bboFlags)) {
                NTPLogger.dropSymbol(ticker, "EQBboMM QTE-CLOSED");
                return;
            }
            if (utility.isAskUnpriced(quote._bboFlags)) {
                quote._askSize = 0L;
                quote._ask = 0;
            }

            if (utility.isBidUnpriced(quote._bboFlags)) {
                quote._bidSize = 0L;
                quote._bid = 0;
            }

        }

        // The book key is the root before the first '/', with ".PK" for protocols 13 and 14.
        ticker = tickerSplitArray[0];
        if (protocol == 13 || protocol == 14) {
            ticker = ticker + ".PK";
        }
        MarketMakerBean bean = getCachedData(ticker);

        // Only the ask side uses _askMmid; a zero-size ask removes that id's entry.
        if (utility.isAskValid(quote._bboFlags)) {
            if (protocol == 13 ||
                    (quote._ask != 0 && quote._askSize != 0)) {
                MarketMakerPrice askBean = new MarketMakerPrice();
                askBean.setMarketMakerID(quote._askMmid);
                askBean.setPrice(quote._ask);
                askBean.setSize(quote._askSize);
                askBean.setTime(quote.MsgTime());
                bean.updateTopAskList(askBean);

            } else if (quote._askSize == 0) {
                MarketMakerPrice askBean = new MarketMakerPrice();
                askBean.setMarketMakerID(quote._askMmid);
                bean.removeAsk(askBean);
            }
        }

        // Only the bid side uses _bidMmid, so one message can change entries for two different
        // ids.
        if (utility.isBidValid(quote._bboFlags)) {
            if (protocol == 13 ||
                    (quote._bid != 0 && quote._bidSize != 0)) {
                MarketMakerPrice bidBean = new MarketMakerPrice();
                bidBean.setMarketMakerID(quote._bidMmid);
                bidBean.setPrice(quote._bid);
                bidBean.setSize(quote._bidSize);
                bidBean.setTime(quote.MsgTime());
                bean.updateTopBidList(bidBean);

            } else if (quote._bidSize == 0) {
                MarketMakerPrice bidBean = new MarketMakerPrice();
                bidBean.setMarketMakerID(quote._bidMmid);
                bean.removeBid(bidBean);
            }
        }
        dispatcher.addMessage(ticker, bean);
    }

    /**
     * Each row gives a ticker in column 0 and an instrument in column 2. Only LVL2 and OTC rows
     * are considered. A row that names a bare root fans out the whole level-2 set, and a row that
     * names one market-maker stream subscribes that stream alone.
     */
    public void OnBlobTable(String query, BlobTable blobTable) {
        int TICKER_POS = 0;
        int INSTRUMENT_POS = 2;
        /**
         Instrument types:
         LVL2 - NASDAQ LEVEL II Stock.
         OPT - Exchange Traded Options Contract.
         OTC - OTC Stock.
         **/
        if (blobTable != null) {
            int rowCount = blobTable.nRow();
            NTPLogger.info("NEWISSUE OnBlobTable rowCount is = " + rowCount);
            for (int count = 0; count < rowCount; count++) {

                String ticker = blobTable.GetCell(count, TICKER_POS);
                String instrument = blobTable.GetCell(count, INSTRUMENT_POS);

                NTPLogger.newIssue(ticker, instrument);
                if (!instrument.equals("LVL2") && !instrument.equals("OTC")) {
                    NTPLogger.info("NEWISSUE OnBlobTable not a equity symbol instrument = " + instrument);
                    continue;
                }
                // With more than two segments the last is cut ("A/B/C" gives "A/B"). With two, a
                // four-character suffix is cut ("ABC/XYZW" gives "ABC"). Otherwise, as with
                // "ABC/Q", the root is the ticker itself.
                String rootTicker = ticker;
                String arr[] = ticker.split("/");
                if (arr.length > 2) {
                    rootTicker = ticker.substring(0, ticker.lastIndexOf("/"));
                } else if (arr.length == 2) {
                    String suffix = arr[1];
                    if (suffix.length() == 4) {
                        rootTicker = arr[0];
                    }
                }

                // matches must cover the whole ticker. The four shapes end in one, two or four
                // characters after a slash, or in two then four characters; "ABC/Q" and "ABC/XYZW"
                // pass, and a ticker with no slash fails.
                if (isAlreadySubscribed(rootTicker) ||
                        ticker.length() < 1 || ticker.equals(".TIME") ||
                        !(ticker.matches("(.*)/(....)") ||
                        ticker.matches("(.*)/../....") ||
                        ticker.matches("(.*)/(.)") ||
                        ticker.matches("(.*)/(..)"))) {
                    NTPLogger.info("NEWISSUE : Not Level2 symbol " + ticker);
                    continue;
                }

                // "ABC/Q" equals its own root and is fanned out as a whole level-2 set. "ABC/XYZW"
                // has root "ABC" and gets a single stream, unless an image for it was already
                // accepted.
                if (ticker.equals(rootTicker)) {
                    NTPLogger.info("NEWISSUES SubscribeLevel2 for " + ticker);
                    subscribeLevel2(ticker);
                } else {
                    if (tickerMap.containsKey(ticker)) {
                        continue;
                    }
                    NTPLogger.info("NEWISSUE Subscribing " + ticker);
                    subscribe(ticker);
                }
            }
        }
    }

    /**
     * Returns the existing book for the key or creates and stores a new one, so every later
     * message for that key updates the same instance.
     */
    private MarketMakerBean getCachedData(String ticker) {
        MarketMakerBean bean = mm2Lists.get(ticker);

        if (bean == null) {
            bean = new MarketMakerBean(ticker);
            mm2Lists.put(ticker, bean);
            NTPLogger.info("New bean for " + ticker + " added");
        }
        return bean;
    }

    /**
     * Keys are also the values, so the same ticker requested twice before the next pass is handled
     * once.
     */
    public void addRequestedTicker(String ticker){
        requestSymbolMap.put(ticker, ticker);
    }

    /**
     * Each pass copies the pending keys and then removes exactly those. A ticker added after the
     * copy stays queued for the next pass. Only ".MM2" requests are handled: "ABC.PK.MM2" becomes
     * "ABC.PK", then "ABC", and is fanned out unless tickerCache already has it.
     */
    private void subscribeTickers() {
        Thread subscriptionThread = new Thread(new Runnable() {
            public void run() {
                // This loop runs until stop(). It polls queued requests once a second, and an
                // exception only skips the current pass.
                while (isRunning) {
                    try {
                        Set<String> returnSet = new HashSet<String>();
                        returnSet.addAll(requestSymbolMap.keySet());
                        for(String s : returnSet) {
                            requestSymbolMap.remove(s);
                        }
                        for (String ticker : returnSet) {
                            String temp;
                            if (ticker.endsWith(".MM2")) {
                                temp = ticker.substring(0, ticker.length() - 4);
                                ticker = getRootSymbol(temp);
                                if (!isAlreadySubscribed(ticker)) {
                                    subscribeLevel2(ticker);
                                }
                            } else {
                                NTPLogger.dropSymbol(ticker, "Incorrect Level2 Symbol");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "Level2Subscriber");
        subscriptionThread.start();
    }

    /**
     * Cuts at the last ".PK": "ABC.PK" gives "ABC", and a ticker without ".PK" is returned
     * unchanged.
     */
    private String getRootSymbol(String ticker) {
        String PINK_SHEET_SUFFIX = ".PK";
        if (ticker.indexOf(PINK_SHEET_SUFFIX) != -1) { // OTC Symbol
            ticker = ticker.substring(0, ticker.lastIndexOf(PINK_SHEET_SUFFIX));
        }
        return ticker;
    }

    /**
     * True once subscribeLevel2 has recorded the root, whether or not any image has arrived for
     * it.
     */
    private boolean isAlreadySubscribed(Object key) {
        return tickerCache.containsKey(key);
    }

    /**
     * The root is recorded before the fan-out starts, so later blob-table rows and queued requests
     * for it are skipped. The fan-out makes one subscribe per exchange code and then per MMID: for
     * "ABC" with exchanges {E1} and MMIDs {M1}, it subscribes "ABC/E1" and "ABC/M1", each with the
     * next request id.
     */
    private void subscribeLevel2(String ticker) {
        tickerCache.put(ticker, ticker);
        for (String s : exchangeList) {
            subscribe(ticker + "/" + s);
        }
        for (String s : mmidSet) {
            subscribe(ticker + "/" + s);
        }
    }
}
