/*
 * Copies one trade date's equity index and data files onto a RAM disk and replays one ticker
 * through an EquityPump. The constructor reads every setting from CPDProperty, logs and fills in a
 * default for each missing one, and sets two static flags on OptionsPumpController. main then
 * calls runEquityPump with the first argument. That method runs the RAM disk script, copies both
 * files, pumps the ticker between the start and end times, and then shuts the pump down and
 * deletes the copies.
 */
package ntp.pumpfix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import ntp.logger.NTPLogger;
import ntp.pump.OptionsPumpController;
import ntp.util.CPDProperty;

public class EquityController {

	/**
	 * The pattern gives eight digits, year then month then day; the same string suffixes the data
	 * directory and both file names.
	 */
	private SimpleDateFormat dateformatter = new SimpleDateFormat("yyyyMMdd");
	private String tradeDate = null;
	private String ramDir = null;
	private String dataDir = null;
	private String equityStartTime = null;
	private String equityEndTime = null;
	private String ramdiskPath = null;
	private String ramdiskFile = null;
	
	public EquityController()
	{
		// Exceptions here are printed, not rethrown, so any field not yet assigned when one occurs
		// stays null.
		try
		{
			tradeDate = CPDProperty.getInstance().getProperty("TRADE_DATE");
			if(tradeDate == null )
			{
				NTPLogger.missingProperty("TRADE_DATE");
				tradeDate = dateformatter.format(new Date());
				NTPLogger.defaultSetting("TRADE_DATE", tradeDate);
			}
			
			ramDir = CPDProperty.getInstance().getProperty("RAM_DIR");
			if(ramDir == null)
			{
				NTPLogger.missingProperty("RAM_DIR");
				ramDir = "/mnt/ramdisk";
				NTPLogger.defaultSetting("RAM_DIR", ramDir);
			}
			
			// Boolean.parseBoolean is true only for "true" in any case, so an absent property
			// (null) sets the flag to false.
			OptionsPumpController.doProcessJordanEquity = Boolean.parseBoolean(CPDProperty.getInstance().getProperty("DO_PROCESS_JORDAN_EQUITY"));
			OptionsPumpController.doProcessBestx = Boolean.parseBoolean(CPDProperty.getInstance().getProperty("DO_PROCESS_BESTX"));
			
			dataDir = CPDProperty.getInstance().getProperty("DATA_DIR");
			if(dataDir == null)
			{
				NTPLogger.missingProperty("DATA_DIR");
				dataDir = "/data1/tsq";
				NTPLogger.defaultSetting("DATA_DIR", dataDir);
			}
			
			// With no DATA_DIR and a trade date T, the directory becomes /data1/tsq_T.
			dataDir = dataDir+"_"+tradeDate;
			NTPLogger.info("Data_DIR : "+dataDir);
			
			// Both times are passed as strings to PumpTicker without being parsed here.
			equityStartTime = CPDProperty.getInstance().getProperty("EQUITY_START_TIME");
			if(equityStartTime == null)
			{
				NTPLogger.missingProperty("EQUITY_START_TIME");
				equityStartTime = "03:00";
				NTPLogger.defaultSetting("EQUITY_START_TIME", equityStartTime);
			}
			
			equityEndTime = CPDProperty.getInstance().getProperty("EQUITY_END_TIME");
			if(equityEndTime == null)
			{
				NTPLogger.missingProperty("EQUITY_END_TIME");
				equityEndTime = "20:15";
				NTPLogger.defaultSetting("EQUITY_END_TIME", equityEndTime);
			}
			
			ramdiskPath = CPDProperty.getInstance().getProperty("RAMDISK_SCRIPT_PATH");
			if(ramdiskPath == null)
			{
				NTPLogger.missingProperty("RAMDISK_SCRIPT_PATH");
				ramdiskPath = "/home/appuser/scripts";
				NTPLogger.defaultSetting("RAMDISK_SCRIPT_PATH", ramdiskPath);
			}
			
			ramdiskFile = CPDProperty.getInstance().getProperty("RAMDISK_FILE_NAME");
			if(ramdiskFile == null)
			{
				NTPLogger.missingProperty("RAMDISK_FILE_NAME");
				ramdiskFile = "ramsidk.sh";
				NTPLogger.defaultSetting("RAMDISK_FILE_NAME", ramdiskFile);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * The order matters: the RAM disk script runs first, then the files are copied, the pump is
	 * started and run, and only then are the pump and files released.
	 */
	private void runEquityPump(String ticker)
	{
		long records = 0L;
		// Script failures are only printed, so the copies below are still attempted.
		createRamDisk(ramdiskFile,ramdiskPath);
		
		// The source and the copy share the name EQUITY.idx_ plus the trade date and differ only
		// in directory.
		File equityIndex = new File(dataDir+"/EQUITY.idx_"+tradeDate);
		File ramEquityIndex = new File(ramDir +"/EQUITY.idx_"+tradeDate);
		// copyFile logs and rethrows its errors, so a missing source stops the run before the pump
		// starts.
		copyFile(equityIndex, ramEquityIndex);
		NTPLogger.info("Copied equity index file");
		
		File equityData = new File(dataDir+"/EQUITY.data_"+tradeDate);
		File ramEquityData = new File(ramDir +"/EQUITY.data_"+tradeDate);
		copyFile(equityData, ramEquityData);
		NTPLogger.info("Copied equity data file");
		
		// The pump reads the RAM copies, not the originals in the data directory.
		EquityPump pump = new EquityPump(ramEquityIndex.getAbsolutePath(),ramEquityData.getAbsolutePath(),"EQPump", tradeDate);
		pump.Start();

		NTPLogger.info("Equity Pump start - "+equityStartTime+" end - "+equityEndTime);
		// Errors from PumpTicker are logged and swallowed so that the teardown below still runs.
		try{
			records =  pump.PumpTicker(equityStartTime, equityEndTime,ticker);
			NTPLogger.info("Equity Pump total records = "+records);
		}catch(Exception ex){
			NTPLogger.error("Exception - EquityPump "+equityStartTime+" "+equityEndTime+" "+ex.getMessage());
			ex.printStackTrace();
		}
		// The pump is destroyed and its file closed before the copies it read are deleted; the
		// results of delete are not checked.
		pump.Destroy();
		pump.closeFile();
		ramEquityIndex.delete();
		ramEquityData.delete();
		NTPLogger.info("Equity files deleted from ram");
	}
	
	/**
	 * args[0] is the ticker; with no arguments the index exception is caught and printed, and
	 * "Process Completed" is still logged.
	 */
	public static void main(String args[])
	{
		NTPLogger.info("Process started");
		try{
			EquityController controller = new EquityController();
			
			controller.runEquityPump(args[0]);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		NTPLogger.info("Process Completed");
	}
	
	/**
	 * Copies through FileChannel.transferFrom and truncates or creates the target; any exception
	 * is logged and rethrown.
	 */
	private void copyFile(File sourceLocation, File targetLocation )
	{
		try 
		{
			NTPLogger.info("Copying "+sourceLocation.getAbsolutePath()+" to "+targetLocation.getAbsolutePath());
	        FileChannel inputChannel = null;
	        FileChannel outputChannel = null;
	        try 
	        {
	            inputChannel = new FileInputStream(sourceLocation).getChannel();
	            outputChannel = new FileOutputStream(targetLocation).getChannel();
	            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
	        } 
	        finally 
	        {
	            if(inputChannel != null)
	            	inputChannel.close();
	            if(outputChannel != null)
	            	outputChannel.close();
	        }
		}
		catch(Exception ex)
		{
			NTPLogger.error("Exception while copying file "+ex.getMessage());
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Runs the script through /bin/sh with filePath as its working directory and blocks in waitFor
	 * until it exits; the exit status is only logged.
	 */
	private void createRamDisk(String filename, String filePath)
	{
		try
		{
			NTPLogger.info("In Creation of RAM disk");
			ProcessBuilder pb = new ProcessBuilder("/bin/sh", filename);
			pb.directory(new File(filePath));
			Process p = pb.start();
			int status = p.waitFor();
			NTPLogger.info("Out of createRamDisk - status = "+status);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
