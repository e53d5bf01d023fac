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
import ntp.pump.PumpFileWriter;
import ntp.util.CPDProperty;
import ntp.util.NTPUtility;

public class EquityBytePump extends TSQPump
{

    private PumpCache cache=PumpCache.getInstance();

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

    private final String comma = ",";

    private String tradeDate;
    
    final String newLine = System.getProperty("line.separator");

    final long MB = 1024 * 1024;

    private HashSet<String> openSymbols=new HashSet<String>();

    private boolean doprocessEquity=false;

    public EquityBytePump(String idxFile, String dataFile, String name, String tradeDate)
    {
        super(idxFile, dataFile);
        this.name = name;
        this.tradeDate = tradeDate;
        String equityFlag=CPDProperty.getInstance().getProperty("DO_PROCESS_EQUITY");
        if (equityFlag==null){
        	NTPLogger.missingProperty("DO_PROCESS_EQUITY");
        	equityFlag="FALSE";
        	NTPLogger.defaultSetting("DO_PROCESS_EQUITY",equityFlag);
        }
        
        try{
        	doprocessEquity=Boolean.parseBoolean(equityFlag);
        }catch(Exception e){
        	doprocessEquity=false;
        }
        tradeWriter = new PumpFileWriter("EquityTrades", name, tradeDate, MB * 512);
        tradeThread = new Thread(tradeWriter, "EquityTrades");
        tradeThread.start();

        cancelTradeWriter = new PumpFileWriter("EquityCancelTrades", name, tradeDate, MB * 8);
        cancelTradeThread = new Thread(cancelTradeWriter, "EquityCancelTrades");
        cancelTradeThread.start();

        summaryWriter = new PumpFileWriter("EquitySummary", name, tradeDate, MB * 4);
        summaryThread = new Thread(summaryWriter, "EquitySummary");
        summaryThread.start();

        tradeStsWriter = new PumpFileWriter("EquityTradeSts", name, tradeDate, MB * 4);
        tradeStsThread = new Thread(tradeStsWriter, "EquityTradeSts");
        tradeStsThread.start();

        limitUpDownWriter = new PumpFileWriter("EquityLimitUpDown", name, tradeDate, MB * 128);
        limitUpDownThread = new Thread(limitUpDownWriter, "EquityLimitUpDown");
        limitUpDownThread.start();

        bboQuoteWriter = new PumpFileWriter("EquityBboQuotes", name, tradeDate, MB * 512);
        bboQuoteThread = new Thread(bboQuoteWriter, "EquityBboQuotes");
        bboQuoteThread.start();

        bboMMQuoteWriter = new PumpFileWriter("EquityBboMMQuotes", name, tradeDate, MB * 16);
        bboMMQuoteThread = new Thread(bboMMQuoteWriter, "EquityBboMMQuotes");
        bboMMQuoteThread.start();

        openTradeWriter = new PumpFileWriter("EquityOpenTrade", name, tradeDate, MB * 128);
        openTradeThread = new Thread(openTradeWriter, "EquityOpenTrade");
        openTradeThread.start();

        regTradeWriter = new PumpFileWriter("RegionalTrades", name, tradeDate, MB * 512);
        regTradeThread = new Thread(regTradeWriter, "RegTrades");
        regTradeThread.start();

        regCancelTradeWriter = new PumpFileWriter("RegionalCancelTrades", name, tradeDate, MB * 8);
        regCancelTradeThread = new Thread(regCancelTradeWriter, "RegCancelTrades");
        regCancelTradeThread.start();

        regSummaryWriter = new PumpFileWriter("RegionalSummaryTrades", name, tradeDate, MB * 4);
        regSummaryThread = new Thread(regSummaryWriter, "RegSummaryTrades");
        regSummaryThread.start();

        regBboQuoteWriter = new PumpFileWriter("RegionalBboQuotes", name, tradeDate, MB * 64);
        regBboQuoteThread = new Thread(regBboQuoteWriter, "RegionalBboQuotes");
        regBboQuoteThread.start();

        regBboMMQuoteWriter = new PumpFileWriter("RegionalBboMMQuotes", name, tradeDate, MB * 64);
        regBboMMQuoteThread = new Thread(regBboMMQuoteWriter, "RegionalBboMMQuotes");
        regBboMMQuoteThread.start();

        regQuotesWriter = new PumpFileWriter("RegionalQuotes", name, tradeDate, MB * 512);
        regQuotesThread = new Thread(regQuotesWriter, "RegionalQuotes");
        regQuotesThread.start();

        regMMQuotesWriter = new PumpFileWriter("RegionalMMQuotes", name, tradeDate, MB * 256);
        regMMQuotesThread = new Thread(regMMQuotesWriter, "RegionalMMQuotes");
        regMMQuotesThread.start();
    }

    @Override
    public void OnImage(String StreamName, Image img)
    {
    	NTPLogger.info("Image "+img.tkr());
    }

    @Override
    public void OnUpdate(String StreamName, EQTrade qm)
    {
        String ticker = qm.tkr();
        String exchange="";
        // regional tickers carry the exchange after the '/'
        int index = ticker.indexOf("/");
        if (index > 0){
            exchange = ticker.substring(index + 1);
            ticker = ticker.substring(0, index);
        }
        if (doprocessEquity){
        if (!openSymbols.contains(ticker)){
            StringBuilder sb=new StringBuilder();
            NTPUtility.parseDateLong(sb, qm.JavaTime(qm._openTime), true);
            NTPUtility.stringPadLeftSpace(sb, ticker, 8);
            NTPUtility.lPadZero(sb, qm.protocol(), 2);
            NTPUtility.stringPadLeftSpace(sb, exchange, 1);
            NTPUtility.doublePadZero(sb, qm._openPrc, 11);
            NTPUtility.lPadZero(sb, qm._openVol, 7);
            NTPUtility.lPadZero(sb, qm.RTL(), 7);
            sb.append(newLine);
            openTradeWriter.add(sb.toString().getBytes());
            openSymbols.add(ticker);
        }

        if (qm.IsSummary()) {
            StringBuilder sb=new StringBuilder();
            NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
            NTPUtility.stringPadLeftSpace(sb, ticker, 10);
            NTPUtility.lPadZero(sb, qm.protocol(), 2);
            NTPUtility.doublePadZero(sb, qm._trdPrc, 11);
            NTPUtility.lPadZero(sb, qm._trdVol, 10);
            NTPUtility.lPadZero(sb, qm._trdID, 16);
            NTPUtility.lPadZero(sb, qm.RTL(), 7);
            NTPUtility.lPadZero(sb, qm._acVol, 16);
            NTPUtility.doublePadZero(sb, qm._vwap, 11);
            sb.append(newLine);
            if (index > 0)
                regSummaryWriter.add(sb.toString().getBytes());
            else
                summaryWriter.add(sb.toString().getBytes());
        } else if (qm.IsCxl()) {
            StringBuilder sb=new StringBuilder();
            NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
            sb.append(cache.getExchange(qm._mktCtr));
            NTPUtility.stringPadLeftSpace(sb, ticker, 10);
            NTPUtility.lPadZero(sb, qm._trdVol, 10);
            NTPUtility.doublePadZero(sb, qm._trdPrc, 11);
            NTPUtility.lPadZero(sb, qm._trdID, 16);
            NTPUtility.lPadZero(sb, qm.protocol(), 2);
            NTPUtility.lPadZero(sb, qm.RTL(), 7);
            NTPUtility.lPadZero(sb, qm._acVol, 16);
            NTPUtility.doublePadZero(sb, qm._vwap, 11);
            NTPUtility.stringPadZero(sb, Integer.toHexString(qm._setlType).toUpperCase(), 2);
            NTPUtility.stringPadZero(sb, Integer.toHexString(qm._rptType).toUpperCase(), 2);
            NTPUtility.stringPadZero(sb, Integer.toHexString(qm._rptDetail).toUpperCase(), 2);
            NTPUtility.stringPadZero(sb, Integer.toHexString(qm._rptFlags).toUpperCase(), 4);
            sb.append(newLine);
            if (index > 0)
                regCancelTradeWriter.add(sb.toString().getBytes());
            else
                cancelTradeWriter.add(sb.toString().getBytes());
        } else {
            StringBuilder sb=new StringBuilder();
            NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
            sb.append(cache.getExchange(qm._mktCtr));
            NTPUtility.stringPadLeftSpace(sb, ticker, 10);
            NTPUtility.lPadZero(sb, qm._trdVol, 10);
            NTPUtility.doublePadZero(sb, qm._trdPrc, 11);
            NTPUtility.lPadZero(sb, qm._trdID, 16);
            NTPUtility.lPadZero(sb, qm.protocol(), 2);
            NTPUtility.lPadZero(sb, qm.RTL(), 7);
            NTPUtility.lPadZero(sb, qm._acVol, 16);
            NTPUtility.doublePadZero(sb, qm._vwap, 11);
            sb.append(prcTck(qm._prcTck));
            NTPUtility.stringPadZero(sb, Integer.toHexString(qm._setlType).toUpperCase(), 2);
            NTPUtility.stringPadZero(sb, Integer.toHexString(qm._rptType).toUpperCase(), 2);
            NTPUtility.stringPadZero(sb, Integer.toHexString(qm._rptDetail).toUpperCase(), 2);
            NTPUtility.stringPadZero(sb, Integer.toHexString(qm._rptFlags).toUpperCase(), 4);
            NTPUtility.stringPadZero(sb, Integer.toHexString(qm._eligFlags).toUpperCase(), 4);
            NTPUtility.lPadZero(sb, qm._participantVol, 16);
            NTPUtility.doublePadZero(sb, qm._high, 11);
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
        cache.addEquityData(ticker, qm._trdTime, qm._trdPrc);
    }

    @Override
    public void OnUpdate(String StreamName, EQBbo qm)
    {
        if (!doprocessEquity) return;
        StringBuilder sb=new StringBuilder();
        NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
        String ticker= qm.tkr();
        if (ticker.indexOf("/")>0){
            ticker= ticker.substring(0,ticker.indexOf("/"));
        }
        NTPUtility.stringPadLeftSpace(sb,ticker , 10);
        NTPUtility.lPadZero(sb, qm.protocol(), 2);
        NTPUtility.lPadZero(sb, qm._luldFlags, 2);
        NTPUtility.doublePadZero(sb, qm._bid, 11);
        NTPUtility.lPadZero(sb, qm._bidSize, 7);
        sb.append(cache.getExchange(qm._bidMktCtr));
        NTPUtility.doublePadZero(sb, qm._ask, 11);
        NTPUtility.lPadZero(sb, qm._askSize, 7);
        sb.append(cache.getExchange(qm._askMktCtr));
        NTPUtility.lPadZero(sb, qm.RTL(), 7);
        sb.append((qm._bboCond == '\u0000') ? ' ' : qm._bboCond);
        NTPUtility.stringPadZero(sb, Integer.toHexString(qm._bboFlags).toUpperCase(), 4);
        sb.append(newLine);
        byte[] byteArr=sb.toString().getBytes();
        if (qm.tkr().indexOf("/")==-1)
            bboQuoteWriter.add(byteArr);
        else
            regBboQuoteWriter.add(byteArr);
    }

    @Override
    public void OnUpdate(String StreamName, EQQuote qm)
    {
        if (!doprocessEquity) return;
        StringBuilder sb=new StringBuilder();
        NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
        String ticker= qm.tkr();
        if (ticker.indexOf("/")>0){
            ticker= ticker.substring(0,ticker.indexOf("/"));
        }
        NTPUtility.stringPadLeftSpace(sb,ticker , 10);
        NTPUtility.lPadZero(sb, qm.protocol(), 2);
        NTPUtility.doublePadZero(sb, qm._bid, 11);
        NTPUtility.lPadZero(sb, qm._bidSize, 7);
        NTPUtility.doublePadZero(sb, qm._ask, 11);
        NTPUtility.lPadZero(sb, qm._askSize, 7);
        sb.append(cache.getExchange(qm._mktCtr));
        NTPUtility.lPadZero(sb, qm.RTL(), 7);
        sb.append((qm._qteCond == '\u0000') ? ' ' : qm._qteCond);
        NTPUtility.stringPadZero(sb, Integer.toHexString(qm._qteFlags).toUpperCase(), 4);
        sb.append(newLine);
        byte[] byteArr=sb.toString().getBytes();
        regQuotesWriter.add(byteArr);
    }

    @Override
    public void OnUpdate(String StreamName, EQBboMM qm)
    {
        if (!doprocessEquity) return;
        String ticker= qm.tkr();
        int index= ticker.indexOf("/");
        StringBuilder sb=new StringBuilder();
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
        if (index>0)
            regBboMMQuoteWriter.add(sb.toString().getBytes());
        else
            bboMMQuoteWriter.add(sb.toString().getBytes());
    }

    @Override
    public void OnUpdate(String StreamName, EQTradeSts qm)
    {
        if (!doprocessEquity) return;
        StringBuilder sb=new StringBuilder();
        NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
        String ticker= qm.tkr();
        if (ticker.indexOf("/")>0){
            ticker= ticker.substring(0,ticker.indexOf("/"));
        }
        NTPUtility.stringPadLeftSpace(sb, ticker, 10);
        NTPUtility.lPadZero(sb, qm.protocol(), 2);
        sb.append((qm._trdStatus == '\u0000') ? ' ' : qm._trdStatus);
        sb.append(qm._halted?"1":"0");
        sb.append(qm.IsRegSHO()?"1":"0");
        sb.append(qm.IsShortSaleRestricted()?"1":"0");
        sb.append(newLine);
        tradeStsWriter.add(sb.toString().getBytes());
    }

    @Override
    public void OnUpdate(String StreamName, EQQuoteMM qm)
    {
        if (!doprocessEquity) return;
        StringBuilder sb=new StringBuilder();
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

    @Override
    public void OnUpdate(String StreamName, EQLimitUpDn qm)
    {
        if (!doprocessEquity) return;
        StringBuilder sb=new StringBuilder();
        NTPUtility.parseDateLong(sb, qm.MsgTimeMs(), true);
        String ticker= qm.tkr();
        if (ticker.indexOf("/")>0){
            ticker= ticker.substring(0,ticker.indexOf("/"));
        }
        NTPUtility.stringPadLeftSpace(sb,ticker, 10);
        NTPUtility.lPadZero(sb, qm.protocol(), 2);
        NTPUtility.doublePadZero(sb, qm._upLimit, 11);
        NTPUtility.doublePadZero(sb, qm._downLimit, 11);
        sb.append(newLine);
        limitUpDownWriter.add(sb.toString().getBytes());
    }

    @Override
    public void OnUpdate(String StreamName, EQMktStats st)
    {
    	NTPLogger.info("EQMktStats "+st.tkr());
    }

    private void closeWriters()
    {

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
    }

    public void closeFile()
    {
        try
        {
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
            NTPLogger.info("All thread closed");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void OnIndexFileStart(String idxFile)
    {
    	NTPLogger.info("Index File Started for "+name+" "+idxFile);
    }

    @Override
    public void OnIndexFileLoaded(String idxFile)
    {
    	NTPLogger.info("Index File Loaded for "+name+" "+idxFile);
    }

    @Override
    public void OnDataFileLoaded(String dataFile)
    {
    	NTPLogger.info("Data File Loaded for "+name+" "+dataFile);
    }

    @Override
    public void OnQueryStart(boolean bSorted)
    {
    	NTPLogger.info("Data File onQueryStart for "+name+" "+bSorted);
    }

    @Override
    public void OnFileMapped(String dFile, String tm, long off, long len)
    {
    	NTPLogger.info("OnFileMapped "+name+" "+dFile+" "+tm+" "+off+" "+len);
    }

    @Override
    public void OnSortComplete(int total)
    {
    	NTPLogger.info("OnSortComplete "+name+" "+total);
    }

    @Override
    public void OnError(String txt)
    {
    	NTPLogger.info("OnError "+name+" "+txt);
    }

    public char prcTck(char _prcTck)
    {
        switch (_prcTck)
        {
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
}
