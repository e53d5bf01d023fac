/*
 * Drives one batch run over a trade date's recorded market data files. The constructor resolves
 * directories, time windows, the ramdisk script and price file paths from CPDProperty, logging and
 * applying a default for each missing value. main then backfills closing prices from the equity
 * and index price files into the ntp.pumpfix.PumpCache at time 0, and runs the equity pump, the
 * index pump and one options pump per selected channel, in that order. Each pump run executes the
 * ramdisk script, copies the index and data files for the trade date into the RAM directory, pumps
 * over a start and end time, destroys the pump and deletes the copies.
 */
package ntp.pump;

import com.csvreader.CsvReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;

public class PumpController
{
	/**
	 * This is the ntp.pumpfix cache, not the PumpCache in this package; both backfill methods
	 * write into it.
	 */
	private ntp.pumpfix.PumpCache cache = ntp.pumpfix.PumpCache.getInstance();
	private SimpleDateFormat dateformatter = new SimpleDateFormat( "yyyyMMdd" );  
	private String tradeDate =null; 
	private String ramDir = null;
	private String dataDir = null;
	private String equityStartTime = null;
	private String equityEndTime = null;
	private String optionsStartTime = null;
	private String optionsEndTime = null;
	private String ramdiskPath = null;
	private String ramdiskFile = null;
	private String equityPriceFile = null;
	private String indexPriceFile = null;
	/**
	 * Used as the last channel number, inclusive, not as a count: start 3 and count 4 run channels
	 * 3 and 4.
	 */
	private int channelCount = 1; 
	private int channelStart = 1;
	/**
	 * Comma-separated channel numbers; when null, every channel from channelStart to channelCount
	 * runs.
	 */
	private String optionChannels = null;
	
	public PumpController()
	{
		try
		{
			tradeDate = CPDProperty.getInstance().getProperty("TRADE_DATE");
			if (tradeDate == null)
			{
				NTPLogger.missingProperty("TRADE_DATE");
				tradeDate = dateformatter.format(new Date());
				NTPLogger.defaultSetting("TRADE_DATE", tradeDate);
			}
			ramDir = CPDProperty.getInstance().getProperty("RAM_DIR");
			if (ramDir == null)
			{
				NTPLogger.missingProperty("RAM_DIR");
				ramDir = "/mnt/ramdisk";
				NTPLogger.defaultSetting("RAM_DIR", ramDir);
			}
			dataDir = CPDProperty.getInstance().getProperty("DATA_DIR");
			if (dataDir == null)
			{
				NTPLogger.missingProperty("DATA_DIR");
				dataDir = "/data1/tsq";
				NTPLogger.defaultSetting("DATA_DIR", dataDir);
			}
			// Appends "_" and the trade date, so every default path built below points into the
			// dated directory.
			dataDir = dataDir + "_" + tradeDate;
			NTPLogger.info("Data_DIR : " + dataDir);
			
			equityStartTime = CPDProperty.getInstance().getProperty("EQUITY_START_TIME");
			if (equityStartTime == null)
			{
				NTPLogger.missingProperty("EQUITY_START_TIME");
				equityStartTime = "03:00";
				NTPLogger.defaultSetting("EQUITY_START_TIME", equityStartTime);
			}
			
			equityEndTime = CPDProperty.getInstance().getProperty("EQUITY_END_TIME");
			if (equityEndTime == null)
			{
				NTPLogger.missingProperty("EQUITY_END_TIME");
				equityEndTime = "20:15";
				NTPLogger.defaultSetting("EQUITY_END_TIME", equityEndTime);
			}
			optionsStartTime = CPDProperty.getInstance().getProperty("START_TIME");
			if (optionsStartTime == null)
			{
				NTPLogger.missingProperty("START_TIME");
				optionsStartTime = "08:00";
				NTPLogger.defaultSetting("START_TIME", optionsStartTime);
			}
			optionsEndTime = CPDProperty.getInstance().getProperty("END_TIME");
			if (optionsEndTime == null)
			{
				NTPLogger.missingProperty("END_TIME");
				optionsEndTime = "16:00";
				NTPLogger.defaultSetting("END_TIME", optionsEndTime);
			}
			ramdiskPath = CPDProperty.getInstance().getProperty("RAMDISK_SCRIPT_PATH");
			if (ramdiskPath == null)
			{
				NTPLogger.missingProperty("RAMDISK_SCRIPT_PATH");
				ramdiskPath = "/home/batchuser/scripts";
				NTPLogger.defaultSetting("RAMDISK_SCRIPT_PATH", ramdiskPath);
			}
			ramdiskFile = CPDProperty.getInstance().getProperty("RAMDISK_FILE_NAME");
			if (ramdiskFile == null)
			{
				NTPLogger.missingProperty("RAMDISK_FILE_NAME");
				ramdiskFile = "ramsidk.sh";
				NTPLogger.defaultSetting("RAMDISK_FILE_NAME", ramdiskFile);
			}
			equityPriceFile = CPDProperty.getInstance().getProperty("EQUITY_PRICE_FILE");
			if (equityPriceFile == null)
			{
				NTPLogger.missingProperty("EQUITY_PRICE_FILE");
				equityPriceFile = dataDir + "/equity.out";
				NTPLogger.defaultSetting("EQUITY_PRICE_FILE", equityPriceFile);
			}
			indexPriceFile = CPDProperty.getInstance().getProperty("INDEX_PRICE_FILE");
			if (indexPriceFile == null)
			{
				NTPLogger.missingProperty("INDEX_PRICE_FILE");
				indexPriceFile = dataDir + "/index.out";
				NTPLogger.defaultSetting("INDEX_PRICE_FILE", indexPriceFile);
			}
			try {
				// A missing property reaches parseInt as null and throws NumberFormatException, so
				// missing and non-numeric values alike fall back to 1.
				channelCount = Integer.parseInt( CPDProperty.getInstance().getProperty("OPRA_CHANNEL_COUNT"));
			} catch (Exception e) {
				NTPLogger.missingProperty("OPRA_CHANNEL_COUNT");
				channelCount = 1;
				NTPLogger.defaultSetting("OPRA_CHANNEL_COUNT", "" + channelCount);
			}
			try {
				channelStart = Integer.parseInt( CPDProperty.getInstance().getProperty("OPRA_CHANNEL_START"));
			} catch (Exception e) {
				NTPLogger.missingProperty("OPRA_CHANNEL_START");
				channelStart = 1;
				NTPLogger.defaultSetting("OPRA_CHANNEL_START", "" + channelStart);
			}
			// Has no default; runOptions treats null as running every channel in range.
			optionChannels = CPDProperty.getInstance().getProperty("OPTION_CHANNELS");
		} catch(Exception e) {
			// Only printed, so every step after the failing one is skipped and its field keeps its
			// initial value.
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the ticker from column 0 and the last price from column 1 and stores it at time 0;
	 * tickers containing "/" are skipped and rows whose price does not parse are dropped silently.
	 * A failure to open or read the file throws out to main.
	 */
	private void backfillEquityClosingPrice() throws Exception
	{
		CsvReader reader = new CsvReader(equityPriceFile);
		while(reader.readRecord())
		{
			String ticker = reader.get(0);
			if( ticker.contains("/"))
				continue;
			try
			{
				double last = Double.parseDouble(reader.get(1));
				cache.addEquityData(ticker, 0, last);
			} catch(Exception e){}
		}
		reader.close();
	}
	
	/**
	 * Same row rules as backfillEquityClosingPrice, but the prices go to the cache's index data.
	 */
	private void backfillIndexClosingPrice() throws Exception
	{
		CsvReader reader = new CsvReader(indexPriceFile);
		while(reader.readRecord())
		{
			String ticker = reader.get(0);
			if( ticker.contains("/"))
				continue;
			try
			{
				double last = Double.parseDouble(reader.get(1));
				cache.addIndexData(ticker, 0, last);
			} catch(Exception e){}
		}
		reader.close();
	}
	
	private void runEquityPump()
	{
		long records = 0;
		// The script is run before the copies, which are written into ramDir.
		createRamDisk(ramdiskFile, ramdiskPath);
		File equityIndex = new File(dataDir + "/EQUITY.idx"+"_"+tradeDate);
		File ramEquityIndex = new File(ramDir + "/EQUITY.idx"+"_"+tradeDate);
		// A failed copy is only logged, so the pump still starts on whatever the target path
		// holds.
		copyFile(equityIndex, ramEquityIndex);
		NTPLogger.info("Copied equity index file");
		
		File equityData = new File(dataDir + "/EQUITY.data"+"_"+tradeDate);
		File ramEquityData = new File(ramDir + "/EQUITY.data"+"_"+tradeDate);
		copyFile(equityData, ramEquityData);
		NTPLogger.info("Copied equity data file");

		// EquityPump receives the trade date; IndexPump below is built without it.
		EquityPump pump = new EquityPump(ramEquityIndex.getAbsolutePath(),ramEquityData.getAbsolutePath(), "EQPump",tradeDate); 
		pump.Start();
		NTPLogger.info("Equity Pump start - " + equityStartTime + " end - " + equityEndTime);
		try
		{
			// An exception from PumpAll is logged, and the pump is still destroyed and the RAM
			// copies deleted afterwards.
			records = pump.PumpAll(equityStartTime, equityEndTime, false);
			NTPLogger.info("Equity Pump total records = " + records );
		} catch (Exception e)
		{
			NTPLogger.error("Exception - EquityPump " + equityStartTime + " " + equityEndTime + " " + e.getMessage());
			e.printStackTrace();
		}
		pump.Destroy();
		pump.closeFile();
		// The copies are removed only after the pump is destroyed and its file closed.
		ramEquityIndex.delete();
		ramEquityData.delete();
		NTPLogger.info("Equity files deleted from ram");
	}
	
	private void runIndexPump()
	{
		long records = 0;
		createRamDisk(ramdiskFile, ramdiskPath);
		File indicesIndex = new File(dataDir + "/INDEX.idx"+"_"+tradeDate);
		File ramIndicesIndex = new File(ramDir + "/INDEX.idx"+"_"+tradeDate);
		copyFile(indicesIndex, ramIndicesIndex);
		NTPLogger.info("Copied indices index file");
		
		File indicesData = new File(dataDir + "/INDEX.data"+"_"+tradeDate);
		File ramIndicesData = new File(ramDir + "/INDEX.data"+"_"+tradeDate);
		copyFile(indicesData, ramIndicesData);
		NTPLogger.info("Copied indices data file");

		IndexPump indexPump = new IndexPump(ramIndicesIndex.getAbsolutePath(), ramIndicesData.getAbsolutePath(), "IdxPump");
		indexPump.Start();
		// The index pump runs over the equity start and end times, not the options window.
		NTPLogger.info("Index Pump start - " + equityStartTime + " end - " + equityEndTime);
		try
		{
			records = indexPump.PumpAll(equityStartTime, equityEndTime, false);
			NTPLogger.info("Index Pump total records = " + records);
		} catch (Exception e)
		{
			NTPLogger.error("Exception - Index Pump " + equityStartTime + " " + equityEndTime + " " + e.getMessage());
			e.printStackTrace();
		}
		indexPump.Destroy();
		ramIndicesIndex.delete();
		ramIndicesData.delete();
		NTPLogger.info("Indices files deleted from ram");
	}
	
	private void runOptions()
	{
		// OptionsPump writes option trades only under the ISE switch, which only OptionsPumpController sets.
		OptionsPumpController.doProcessIse = true;
		if( this.optionChannels != null)
		{
			HashSet<Integer> channels = new HashSet<Integer>();
			String[] arr = this.optionChannels.split(",");
			for(String t : arr)
			{
				// A non-numeric entry throws NumberFormatException out of
				// runOptions. Channels listed outside the start-to-count range are ignored.
				channels.add(Integer.parseInt(t.trim()));
			}
			// For example, start 1, count 4 and OPTION_CHANNELS "2,7" run only channel 2.
			for(int i=channelStart;i<=channelCount;i++)
			{
				if( channels.contains(i))
					runOptionPump(i);
			}
		}
		else
		{
			for(int i=channelStart;i<=channelCount;i++)
			{
				runOptionPump(i);
			}
		}
	}
   private void runOptionPump(int i)
   {
		long records =0;
		createRamDisk(ramdiskFile, ramdiskPath);
		File ramOptionsIndex = null;
		File ramOptionsData = null;
		
		// Channels below 10 use the OPRA prefix and others OPR: channel 3 reads "OPRA3.idx_" plus
		// the trade date, channel 12 reads "OPR12.idx_" plus the trade date.
		if(i<10)
		{
			File optionsIndex = new File(dataDir + "/OPRA" + i + ".idx"+"_"+tradeDate);
			ramOptionsIndex = new File(ramDir + "/OPRA" + i + ".idx"+"_"+tradeDate);
			copyFile(optionsIndex, ramOptionsIndex);
			NTPLogger.info("Copied Index file");

			File optionsData = new File(dataDir + "/OPRA" + i + ".data"+"_"+tradeDate);
			ramOptionsData = new File(ramDir + "/OPRA" + i + ".data"+"_"+tradeDate);
			copyFile(optionsData, ramOptionsData);
			NTPLogger.info("Copied data file");
		}
		else
		{
			File optionsIndex = new File(dataDir + "/OPR" + i + ".idx"+"_"+tradeDate);
			ramOptionsIndex = new File(ramDir + "/OPR" + i + ".idx"+"_"+tradeDate);
			copyFile(optionsIndex, ramOptionsIndex);
			NTPLogger.info("Copied Index file");

			File optionsData = new File(dataDir + "/OPR" + i + ".data"+"_"+tradeDate);
			ramOptionsData = new File(ramDir + "/OPR" + i + ".data"+"_"+tradeDate);
			copyFile(optionsData, ramOptionsData);
			NTPLogger.info("Copied data file");
		}
		
		// Starts at -1 so the first pass counts as 0; the loop repeats while a pass yields zero
		// records and the count is below 2, so a channel is pumped at most three times, each with
		// a fresh OptionsPump over the same RAM copies.
		int rePumpCount=-1;
		do
		{
			rePumpCount++;
			String name= "PumpOPRA" + i;
			OptionsPump optionsPump = new OptionsPump(ramOptionsIndex.getAbsolutePath(),ramOptionsData.getAbsolutePath(), name,tradeDate);
			optionsPump.Start();
			try
			{
				records = optionsPump.PumpAll(optionsStartTime, optionsEndTime, false);
				NTPLogger.info( "Options Pump " + name + "  total records = " + records + " count " + rePumpCount );
			} catch (Exception e)
			{
				// An exception leaves records at its previous value, which is 0 on the first pass,
				// so a failing pass is retried like an empty one.
				NTPLogger.error("Exception - OptionsPump " + name + " " + optionsStartTime + " " + optionsEndTime + " "+ e.getMessage());
				e.printStackTrace();
			}
			optionsPump.Destroy();
			optionsPump.closeFile();
		} while (records == 0 && rePumpCount < 2);

		// The RAM copies are removed once, after the final pass.
		ramOptionsData.delete();
		ramOptionsIndex.delete();
		NTPLogger.info("Option files deleted from RAM");
   }
	
	public static void main(String[] args)
	{
		NTPLogger.info("Process started");
		try
		{
			PumpController controller = new PumpController();
			// The steps run in sequence inside one try, so an exception thrown out of any step,
			// such as an unreadable price file or a non-numeric OPTION_CHANNELS entry, skips every
			// later step.
			controller.backfillEquityClosingPrice();
			controller.backfillIndexClosingPrice();
			controller.runEquityPump();
			controller.runIndexPump();
			controller.runOptions();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		NTPLogger.info("Process Completed");
	}
	
	/**
	 * Copies the whole source in one transferFrom call sized to the source file; both channels are
	 * closed in finally, and any error is logged and swallowed so the caller carries on.
	 */
	private void copyFile(File sourceLocation, File targetLocation)
	{
		try
		{
			NTPLogger.info("Copying " + sourceLocation.getAbsolutePath() + " to " + targetLocation.getAbsolutePath());
			FileChannel inputChannel = null;
			FileChannel outputChannel = null;
			try
			{
				inputChannel = new FileInputStream(sourceLocation).getChannel();
				outputChannel = new FileOutputStream(targetLocation).getChannel();
				outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
			} finally
			{
				if (inputChannel != null)
					inputChannel.close();
				if (outputChannel != null)
					outputChannel.close();
			}

		} catch (Exception e)
		{
			NTPLogger.error("Exception while copying file " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the script with /bin/sh from the given directory and blocks until it exits; the exit
	 * status is only logged, so a nonzero status does not stop the run.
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
			NTPLogger.info("Out of createRamDisk - status = " + status);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
