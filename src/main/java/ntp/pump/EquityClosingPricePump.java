/*
 * Replays one trading day's UTP tick index and data files through the TSQPump callbacks and writes
 * one CSV row per ticker, taken from the most recent trade. OnUpdate(EQTrade) builds the row and
 * stores it in tickerDataMap, with the trade's message time in tickerTimeMap under the same ticker
 * key. The constructor starts a PumpFileWriter on its own thread and queues the header first. The
 * expected call order is the one main uses: construct, Start, PumpAll, Destroy, then closeFile,
 * which flushes every cached row to the writer and joins its thread.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;
import ntp.util.NTPUtility;
import ntp.util.TSQConditionCodeGenerator;

public class EquityClosingPricePump extends TSQPump 
{
	/**
	 * Used only as a label in log messages and as the writer's name argument.
	 */
	private String name;
	private PumpFileWriter tradeWriter;
	private Thread tradeThread;
	private final String comma = ",";
	final String newLine = System.getProperty("line.separator");
	final long MB = (1024 * 1024);
	/**
	 * Holds the message time of the trade whose row is cached; the two maps are always updated
	 * together, so their keys match.
	 */
	private HashMap<String,Long> tickerTimeMap = new HashMap<>();
	private HashMap<String,String> tickerDataMap = new HashMap<>();

	public EquityClosingPricePump(String idxFile, String dataFile, String name)
	{
		super(idxFile,dataFile);
		this.name = name;
	
		// MB*512 passes 536,870,912 as the writer's size argument.
		tradeWriter = new PumpFileWriter("EquityClosePrice",name,"",MB*512);
		
		tradeThread = new Thread(tradeWriter,"EquityTrades");
		tradeThread.start();
		// Runs right after the writer starts and before any trade is pumped, so the header is the
		// first entry queued.
		writeHeaders();
	
		
	}
	
	
	public void OnImage(String StreamName, Image img)
	{
		NTPLogger.info("Image "+img.tkr());
	}

	
	@Override
	public void OnUpdate(String StreamName, EQTrade qm) 
	{
		
		String ticker = qm.tkr();
		
		// Only a "/" after the first character skips the ticker (for example "BRK/A"); a leading
		// "/" gives 0 and the ticker is kept.
		int index = ticker.indexOf("/");
		
		// skip tickers that carry a "/" suffix
		if (index>0) 
			return;
		
		Long ltt = qm.MsgTimeMs();
		Long totalVolume = qm._acVol;
		
		// Updates reporting an accumulated volume of 0 never produce a row, so a ticker whose
		// updates all report 0 is left out of the output.
		if(totalVolume == 0)
		{
			return;
		}
		
		
		Long cachedTime = tickerTimeMap.get(ticker);
		
		// The strict comparison keeps the first row seen for a given time: with 1000 cached,
		// another update at 1000 is ignored, while one at 1001 replaces it.
		if (cachedTime ==null || cachedTime < ltt)
		{
			
			String tradeQuoteCondition = TSQConditionCodeGenerator.generateConditionCode(
					qm._setlType, qm._rptType, qm._rptDetail, qm._rptFlags);
		
		// Condition codes may hold commas; swapping them for '|' keeps the codes in one CSV
		// column.
		tradeQuoteCondition = tradeQuoteCondition.replace(',', '|');
		
		StringBuilder sb = new StringBuilder();
		// Column order matches writeHeaders, with the trade price used as the close price.
		sb.append(ticker);
		sb.append(comma);
		NTPUtility.appendTo4(sb,qm._openPrc);
		sb.append(comma);
		NTPUtility.appendTo4(sb,qm._high);
		sb.append(comma);
		NTPUtility.appendTo4(sb,qm._low);
		sb.append(comma);
		NTPUtility.appendTo4(sb, qm._trdPrc);
		sb.append(comma);
		sb.append(qm._acVol);
		sb.append(comma);
		NTPUtility.parseDateLong(sb,qm.MsgTimeMs(),true);
		sb.append(comma);
		sb.append(tradeQuoteCondition);
		sb.append(newLine);
		
		tickerTimeMap.put(ticker,ltt);
		tickerDataMap.put(ticker, sb.toString());
		}
	}

	@Override
	public void OnUpdate(String StreamName, EQBbo qm) 
	{}

	@Override
	public void OnUpdate(String StreamName, EQQuote qm) 
	{}

	@Override
	public void OnUpdate(String StreamName, EQBboMM qm) 
	{}
	
	@Override
	public void OnUpdate(String StreamName, EQTradeSts qm) 
	{}
	
	@Override
	public void OnUpdate(String StreamName, EQQuoteMM qm) 
	{}

	@Override
	public void OnUpdate(String StreamName, EQLimitUpDn st) 
	{}

	@Override
	public void OnUpdate(String StreamName, EQMktStats st) 
	{}
	
	private void closeWriters()
	{
		tradeWriter.stopThread();
	}
	
	public void closeFile()
	{
		
		try 
		{
			NTPLogger.info("Started closing Pump");
			
			// HashMap iteration order is unspecified, so rows are not written in ticker order.
			for(String ticker : tickerDataMap.keySet())
			{
				String data = tickerDataMap.get(ticker);
				if(data!=null)
				{
					tradeWriter.add(data.getBytes());
				}
				
			}
			
			// join blocks until the writer thread's run method returns, so "All thread closed" is
			// logged only after writing ends.
			closeWriters();
			tradeThread.join();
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
		NTPLogger.info("Index File Started for " + name+" "+idxFile);
	}

	@Override
	public void OnIndexFileLoaded(String idxFile) 
	{
		NTPLogger.info("Index File Loaded for " + name+" "+idxFile);
	}

	@Override
	public void OnDataFileLoaded(String dataFile) 
	{
		NTPLogger.info("Data File Loaded for " + name+" "+dataFile);
	}

	@Override
	public void OnQueryStart(boolean bSorted) 
	{
		NTPLogger.info("Data File onQueryStart for " + name+" "+bSorted);
	}
	
	@Override
	public void OnFileMapped(String dFile, String tm, long off, long len) 
	{
		NTPLogger.info("OnFileMapped "+name+" "+ dFile+" "+tm+" "+off+" "+len);
	}
	
	@Override
	public void OnSortComplete(int total) 
	{
		NTPLogger.info("OnSortComplete "+ name+" "+total);
	}

	@Override
	public void OnError(String txt) 
	{
		NTPLogger.info("OnError "+ name + " "+txt);
	}
	
	private void writeHeaders()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SYMBOL");
		sb.append(comma);
		sb.append("OPEN_PRICE");
		sb.append(comma);
		sb.append("HIGH_PRICE");
		sb.append(comma);
		sb.append("LOW_PRICE");
		sb.append(comma);
		sb.append("CLOSE_PRICE");
		sb.append(comma);
		sb.append("VOLUME");
		sb.append(comma);
		sb.append("TRADE_TIME");
		sb.append(comma);
		sb.append("CONDITION_CODES");
		sb.append(newLine);
		
		tradeWriter.add(sb.toString().getBytes());
		
	}
	
	public static void main(String[] args)
	{
		NTPLogger.info("process started");
		// A missing TRADE_DATE falls back to today's date in yyyyMMdd form.
		String tradeDate = CPDProperty.getInstance().getProperty("TRADE_DATE");
		if(tradeDate == null)
		{
			NTPLogger.missingProperty("TRADE_DATE");
			tradeDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
			NTPLogger.defaultSetting("TRADE_DATE", tradeDate);
		}
		String dataDir = CPDProperty.getInstance().getProperty("DATA_DIR");
		if(dataDir == null)
		{
			NTPLogger.missingProperty("DATA_DIR");
			dataDir = "/data1/tsq";
			NTPLogger.defaultSetting("DATA_DIR", dataDir);
		}
		// With DATA_DIR "/x" and date D, files are read from "/x_D/UTP.idx_D" and
		// "/x_D/UTP.data_D".
		dataDir = dataDir+"_"+tradeDate;
		EquityClosingPricePump pump = new EquityClosingPricePump(dataDir+"/UTP.idx_"+tradeDate,dataDir+"/UTP.data_"+tradeDate,"UTP");
		pump.Start();

		try 
		{
			   // The return value is the record count, which is only logged; an exception here is
			   // printed and shutdown still proceeds.
			   long records = pump.PumpAll("0300","2000",false);
			   NTPLogger.info("Equity Pump total records = "+records);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		pump.Destroy();
		// Called after pumping has finished, so the cache holds each ticker's final trade before
		// it is flushed.
		pump.closeFile();
		NTPLogger.info("process closed");
	}
}
