/*
 * Replays tick files and handles each equity trade in two ways. When DO_PROCESS_EQUITY is true,
 * each trade that is neither a summary nor a cancel is serialized field by field into a per-ticker
 * PumpByteFileWriter and saved at once. Whatever the flag, every trade's ticker, with anything
 * from the first "/" removed, is recorded with its trade time and price in the shared PumpCache
 * singleton. The ByteBuffer helpers turn primitives into big-endian byte arrays and read them
 * back, and they reuse one buffer per type across all calls on this object.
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

import java.nio.ByteBuffer;
import java.util.HashSet;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;
import ntp.util.TSQConditionCodeGenerator;

public class EquityPumpByteFile extends TSQPump 
{
	/**
	 * A singleton, so trades from every pump instance in the process land in the same cache.
	 */
	private PumpCache cache = PumpCache.getInstance();
	private String name;
	private PumpByteFileWriter tradeWriter;
	private Thread tradeThread;
	private String tradeDate;
	final long MB = (1024 * 1024);
	private HashSet<String> openSymbols = new HashSet<String>();
	/**
	 * Stays false unless the property is present and equal to "true"; when it is false, only the
	 * cache is updated.
	 */
	private boolean doprocessEquity = false;
	
	
	public EquityPumpByteFile(String idxFile, String dataFile, String name,String tradeDate)
	{
		super(idxFile,dataFile);
		this.name = name;
		this.tradeDate = tradeDate;
		
		String equityFlag = CPDProperty.getInstance().getProperty("DO_PROCESS_EQUITY");
		if(equityFlag==null)
		{
			NTPLogger.missingProperty("DO_PROCESS_EQUITY");
			equityFlag = "FALSE";
			NTPLogger.defaultSetting("DO_PROCESS_EQUITY",equityFlag);
		}
		
		try
		{
			// parseBoolean does not throw; any value other than "true" (case ignored), such as
			// "yes", gives false.
			doprocessEquity = Boolean.parseBoolean(equityFlag);
		}
		catch (Exception e) {
			doprocessEquity = false;
		}
	}
	
	
	public void OnImage(String StreamName, Image img)
	{
		NTPLogger.info("Image "+img.tkr());
	}

	
	@Override
	public void OnUpdate(String StreamName, EQTrade qm) 
	{
		String ticker = qm.tkr();
		int index = ticker.indexOf("/");
		
		if(doprocessEquity)
		{
		
		String tradeQuoteCondition = TSQConditionCodeGenerator.generateConditionCode(
				qm._setlType, qm._rptType, qm._rptDetail, qm._rptFlags);
		
		tradeQuoteCondition = tradeQuoteCondition.replace(',', '|');
		
		if(!openSymbols.contains(ticker))
		{
		}
		// Each record has 17 fields: 2 ints at 4 bytes, 6 doubles at 8 bytes and 9 longs at 8
		// bytes, for 8+48+72 = 128 bytes per trade.
		if(!qm.IsSummary() && !qm.IsCxl())
		{
			// each trade field is written to the ticker's file as raw bytes
			tradeWriter =  new PumpByteFileWriter(qm.tkr(),name, tradeDate, MB*128);
			tradeWriter.add(integerToBytes(qm.protocol()));
			tradeWriter.add(doubleToBytes(qm._trdPrc));
			tradeWriter.add(longToBytes(qm._trdVol));
			tradeWriter.add(longToBytes(qm._trdID));
			tradeWriter.add(longToBytes(qm.MsgTimeMs()));
			tradeWriter.add(longToBytes(qm.RTL()));
			tradeWriter.add(longToBytes(qm._acVol));
			tradeWriter.add(doubleToBytes(qm._vwap));
			tradeWriter.add(integerToBytes(qm._eligFlags));
			tradeWriter.add(longToBytes(qm._participantVol));
			tradeWriter.add(doubleToBytes(qm._netChg));
			tradeWriter.add(doubleToBytes(qm._pctChg));
			tradeWriter.add(doubleToBytes(qm._high));
			tradeWriter.add(longToBytes(qm._highTime));
			tradeWriter.add(doubleToBytes(qm._low));
			tradeWriter.add(longToBytes(qm._lowTime));
			tradeWriter.add(longToBytes(qm._tnOvr));
		
			try {
				// A failed save is printed and processing continues with the cache update below.
				tradeWriter.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		}
		
		// Index 0 counts too, so "BRK/A" is cached as "BRK"; the raw ticker is still used for the
		// byte file name above.
		if (index>= 0)
			ticker = ticker.substring(0, index); 
		
		// The cache receives the trade's own time field, _trdTime, whereas the byte file stores
		// MsgTimeMs.
		cache.addEquityData(ticker,qm._trdTime,qm._trdPrc);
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
	{
		NTPLogger.info("EQMktStats "+st.tkr());
	}
	
	public void closeFile()
	{
		
		try 
		{
			if (tradeThread != null)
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
	
	//create a byte buffer
    private ByteBuffer longBuffer = ByteBuffer.allocate(Long.BYTES);
    private ByteBuffer doubleBuffer = ByteBuffer.allocate(Double.BYTES);
    private ByteBuffer integerBuffer = ByteBuffer.allocate(Integer.BYTES);
    
    
    
    // Helper methods
    public byte[] longToBytes(long x) {
        // The absolute put at index 0 leaves the position unchanged, so the buffer can be reused;
        // the clone gives each caller its own array that later calls cannot overwrite.
        longBuffer.putLong(0, x);
        return longBuffer.array().clone();
    }

    public long bytesToLong(byte[] bytes) {
        // The relative put moves the position, so the buffer is cleared first for each call.
        longBuffer.clear();
        // More than 8 input bytes causes a BufferOverflowException, and fewer than 8 makes getLong
        // fail after the flip.
        longBuffer.put(bytes, 0, bytes.length);
        longBuffer.flip();//need flip 
        return longBuffer.getLong();
    }
    
    public byte[] doubleToBytes(double x) {
        doubleBuffer.putDouble(0, x);
        return doubleBuffer.array().clone();
    }

    public double bytesToDouble(byte[] bytes) {
        // Has the same limits as bytesToLong, but at 8 bytes for a double.
        doubleBuffer.clear();
        doubleBuffer.put(bytes, 0, bytes.length);
        doubleBuffer.flip();//need flip 
        return doubleBuffer.getDouble();
    }
    
    public byte[] integerToBytes(int x) {
        integerBuffer.putInt(0, x);
        return integerBuffer.array().clone();
    }

    public int bytesToInteger(byte[] bytes) {
        // Has the same limits as bytesToLong, but at 4 bytes for an int.
        integerBuffer.clear();
        integerBuffer.put(bytes, 0, bytes.length);
        integerBuffer.flip();//need flip 
        return integerBuffer.getInt();
    }
    
	
}
