/*
 * Replays index tick files and, on each IDXValue update, stores the ticker, message time and one
 * chosen value in the ntp.pumpfix PumpCache singleton. This is a different cache class from the
 * one the equity pump uses. All the other callbacks only log, using the name given to the
 * constructor.
 */
package ntp.pump;

import QuoddFeed.msg.IDXValue;
import QuoddFeed.util.TSQPump;

import ntp.logger.NTPLogger;

public class IndexPump extends TSQPump
{
	private ntp.pumpfix.PumpCache cache = ntp.pumpfix.PumpCache.getInstance();
	private String name;
	
	public IndexPump(String idxFile, String dataFile, String name)
	{
		super(idxFile,dataFile);
		this.name = name;
	}
	
	@Override
	public void OnUpdate(String StreamName, IDXValue q) 
	{
		cache.addIndexData(q.tkr(),q.MsgTimeMs(),getIndexLastPrice(q));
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
	
    /**
     * Checks the ETP flags in a fixed order and returns the first one that is set, so a value
     * flagged as both intraday value and net asset value yields the intraday value. When no flag
     * is set, it returns dVal.
     */
    private double getIndexLastPrice(IDXValue val)
	{
	  double dVal = val.dVal();
	  if (val.IsETPDividend()		) return val.ETPDividend();
	  if (val.IsETPEstimatedCashPCU()) return val.ETPEstimatedCashPCU();
	  if (val.IsETPIntradayValue()	) return val.ETPIntradayValue();
	  if (val.IsETPNetAssetValue()	) return val.ETPNetAssetValue();
	  if (val.IsETPSharesOutstanding()) return val.ETPSharesOutstanding();
	  if (val.IsETPTotalCashPCU()		) return val.ETPTotalCashPCU();
	  return dVal;
	}
}
