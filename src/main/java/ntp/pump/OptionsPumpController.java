/*
 * Runs a one-day replay batch. The constructor reads every setting from CPDProperty and logs a
 * default for each one that is missing. main then loads equity closing prices into the shared
 * PumpCache, replays the equity feeds, may start a file-shipping script thread, replays the option
 * channels, and waits for that thread. Every feed is handled the same way: run the ramdisk shell
 * script, copy the feed's index and data files from the dated data directory into the RAM
 * directory, pump them between a start and end time, then destroy the pump and delete the RAM
 * copies. The public static flags and JNJ symbol collections are filled by the constructor and can
 * be read from outside this class.
 */
package ntp.pump;

import com.csvreader.CsvReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import ntp.logger.NTPLogger;
import ntp.pumpfix.EquitySymbolConverter;
import ntp.util.CPDProperty;

public class OptionsPumpController {
	
	/**
	 * Singleton cache shared with the pumps; backfillEquityClosingPrice writes last prices into it
	 * before any pump runs.
	 */
	private ntp.pumpfix.PumpCache							cache=ntp.pumpfix.PumpCache.getInstance();

	/**
	 * Used only to default TRADE_DATE to today's date in yyyyMMdd form, which is the suffix every
	 * input file name carries.
	 */
	private SimpleDateFormat dateformatter = new SimpleDateFormat("yyyyMMdd");
	
	private String tradeDate = null;
	private String ramDir = null;
	/**
	 * Holds the configured base plus "_" plus tradeDate after construction, so with DATA_DIR
	 * "/data1/tsq" and trade date D it becomes "/data1/tsq_D".
	 */
	private String dataDir = null;
	
	/**
	 * Equity and option windows are "HH:mm" strings handed unchanged to PumpAll.
	 */
	private String equityStartTime = null;
	private String equityEndTime = null;
	
	private String optionsStartTime = null;
	private String optionsEndTime = null;
	
	/**
	 * Directory the ramdisk script runs in; ramdiskFile is the script name passed to /bin/sh.
	 */
	private String ramdiskPath = null;
	private String ramdiskFile = null;
	
	private String equityPriceFile = null;
	
	/**
	 * Used as the inclusive upper channel number, not as a count from channelStart: start 3 with
	 * count 5 runs channels 3, 4 and 5, and start greater than count runs none.
	 */
	private int channelCount = 1;
	private int channelStart = 1;
	
	/**
	 * Comma-separated channel whitelist with no default; null means every channel from
	 * channelStart to channelCount.
	 */
	private String optionChannels = null;
	
	public static boolean doProcessJordanEquity = false;
	public static boolean doProcessJordanOptions = false;
	public static boolean doProcessIse = false;
	public static boolean doProcessBestx = false;
	
	/**
	 * Filled only when doProcessJordanOptions is true: the set holds converted symbols, and the
	 * map goes from converted symbol back to the raw first field of the symbol file line.
	 */
	public static HashSet<String> jnjOptionsSymbols = new HashSet<String>();
	public static HashMap<String,String> jnjOptionSymbolMapping = new HashMap<String,String>();
	
	/**
	 * Expiry month "01".."12" to letter, calls A-L and puts M-X; convertJnjOptionSymbol reads
	 * these, so they are filled before the symbol file is loaded.
	 */
	private HashMap<String,String> optionCallMonthMap = new HashMap<String,String>();
	private HashMap<String,String> optionPutMonthMap = new HashMap<String,String>();
	
	/**
	 * Always prints two decimals with no required integer digit, so 150.0 becomes "150.00" and 0.5
	 * becomes ".50".
	 */
	private DecimalFormat df = new DecimalFormat("#.00");

	/**
	 * If any step throws, the outer catch skips every setting after it, and those fields keep
	 * their initial values (null strings, 1 for channels, false for flags).
	 */
	public OptionsPumpController() {
		try {
			
			tradeDate = CPDProperty.getInstance().getProperty("TRADE_DATE");
			if (tradeDate == null) {
				NTPLogger.missingProperty("TRADE_DATE");
				tradeDate = dateformatter.format(new Date());
				NTPLogger.defaultSetting("TRADE_DATE", tradeDate);
			}

			ramDir = CPDProperty.getInstance().getProperty("RAM_DIR");
			if (ramDir == null) {
				NTPLogger.missingProperty("RAM_DIR");
				ramDir = "/mnt/ramdisk";
				NTPLogger.defaultSetting("RAM_DIR", ramDir);
			}

			dataDir = CPDProperty.getInstance().getProperty("DATA_DIR");
			if (dataDir == null) {
				NTPLogger.missingProperty("DATA_DIR");
				dataDir = "/data1/tsq";
				NTPLogger.defaultSetting("DATA_DIR", dataDir);
			}
			
			// The suffix is added before EQUITY_PRICE_FILE is read, so its default path lies
			// inside the dated directory.
			dataDir = dataDir+"_"+tradeDate;
			
			NTPLogger.info("Data_DIR : " + dataDir);

			equityStartTime = CPDProperty.getInstance().getProperty("EQUITY_START_TIME");
			if (equityStartTime == null) {
				NTPLogger.missingProperty("EQUITY_START_TIME");
				equityStartTime = "03:00";
				NTPLogger.defaultSetting("EQUITY_START_TIME", equityStartTime);
			}

			equityEndTime = CPDProperty.getInstance().getProperty("EQUITY_END_TIME");
			if (equityEndTime == null) {
				NTPLogger.missingProperty("EQUITY_END_TIME");
				equityEndTime = "20:15";
				NTPLogger.defaultSetting("EQUITY_END_TIME", equityEndTime);
			}

			optionsStartTime = CPDProperty.getInstance().getProperty("START_TIME");
			if (optionsStartTime == null) {
				NTPLogger.missingProperty("START_TIME");
				optionsStartTime = "08:00";
				NTPLogger.defaultSetting("START_TIME", optionsStartTime);
			}

			optionsEndTime = CPDProperty.getInstance().getProperty("END_TIME");
			if (optionsEndTime == null) {
				NTPLogger.missingProperty("END_TIME");
				optionsEndTime = "16:00";
				NTPLogger.defaultSetting("END_TIME", optionsEndTime);
			}

			ramdiskPath = CPDProperty.getInstance().getProperty("RAMDISK_SCRIPT_PATH");
			if (ramdiskPath == null) {
				NTPLogger.missingProperty("RAMDISK_SCRIPT_PATH");
				ramdiskPath = "/home/finraEod/scripts";
				NTPLogger.defaultSetting("RAMDISK_SCRIPT_PATH", ramdiskPath);
			}
			
			ramdiskFile = CPDProperty.getInstance().getProperty("RAMDISK_FILE_NAME");
			if (ramdiskFile == null) {
				NTPLogger.missingProperty("RAMDISK_FILE_NAME");
				ramdiskFile = "ramdisk.sh";
				NTPLogger.defaultSetting("RAMDISK_FILE_NAME", ramdiskFile);
			}
			
			equityPriceFile = CPDProperty.getInstance().getProperty("EQUITY_PRICE_FILE");
			if (equityPriceFile == null) {
				NTPLogger.missingProperty("EQUITY_PRICE_FILE");
				equityPriceFile = dataDir + "/equity.out";
				NTPLogger.defaultSetting("EQUITY_PRICE_FILE", equityPriceFile);
			}

			try {
				// Integer.parseInt throws on a null or non-numeric property; either case is logged
				// as missing and falls back to 1.
				channelCount = Integer.parseInt(CPDProperty.getInstance().getProperty("OPRA_CHANNEL_COUNT"));
			} catch (Exception e) {
				NTPLogger.missingProperty("OPRA_CHANNEL_COUNT");
				channelCount = 1;
				NTPLogger.defaultSetting("OPRA_CHANNEL_COUNT", "" + channelCount);
			}

			try {
				channelStart = Integer.parseInt(CPDProperty.getInstance().getProperty("OPRA_CHANNEL_START"));
			} catch (Exception e) {
				NTPLogger.missingProperty("OPRA_CHANNEL_START");
				channelStart = 1;
				NTPLogger.defaultSetting("OPRA_CHANNEL_START", "" + channelStart);
			}
			
			optionChannels = CPDProperty.getInstance().getProperty("OPTION_CHANNELS");
			
			String jordanEquityFlag = CPDProperty.getInstance().getProperty("DO_PROCESS_JORDAN_EQUITY");
			if (jordanEquityFlag == null) {
				NTPLogger.missingProperty("DO_PROCESS_JORDAN_EQUITY");
				jordanEquityFlag = "FALSE";
				NTPLogger.defaultSetting("DO_PROCESS_JORDAN_EQUITY", jordanEquityFlag);
			}
			// Boolean.parseBoolean does not throw; it gives true only for "true" in any letter
			// case, so the default "FALSE" and any other text give false.
			try {
				doProcessJordanEquity = Boolean.parseBoolean(jordanEquityFlag);
			} catch (Exception e) {
				doProcessJordanEquity = false;
			}
			
			
			String jordanOptionsFlag = CPDProperty.getInstance().getProperty("DO_PROCESS_JORDAN_OPTIONS");
			if (jordanOptionsFlag == null) {
				NTPLogger.missingProperty("DO_PROCESS_JORDAN_OPTIONS");
				jordanOptionsFlag = "FALSE";
				NTPLogger.defaultSetting("DO_PROCESS_JORDAN_OPTIONS", jordanOptionsFlag);
			}
			try {
				doProcessJordanOptions = Boolean.parseBoolean(jordanOptionsFlag);
			} catch (Exception e) {
				doProcessJordanOptions = false;
			}
			
			String iseFlag = CPDProperty.getInstance().getProperty("DO_PROCESS_ISE");
			if (iseFlag == null) {
				NTPLogger.missingProperty("DO_PROCESS_ISE");
				iseFlag = "FALSE";
				NTPLogger.defaultSetting("DO_PROCESS_ISE", iseFlag);
			}
			try {
				doProcessIse = Boolean.parseBoolean(iseFlag);
			} catch (Exception e) {
				doProcessIse = false;
			}
			
			String bestxFlag = CPDProperty.getInstance().getProperty("DO_PROCESS_BESTX");
			if (bestxFlag == null) {
				NTPLogger.missingProperty("DO_PROCESS_BESTX");
				bestxFlag = "FALSE";
				NTPLogger.defaultSetting("DO_PROCESS_BESTX", bestxFlag);
			}
			try {
				doProcessBestx = Boolean.parseBoolean(bestxFlag);
			} catch (Exception e) {
				doProcessBestx = false;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The month maps and the JNJ symbol file are loaded only for Jordan options processing;
		// with the flag off both JNJ collections stay empty.
		if(doProcessJordanOptions) {
			optionCallMonthMap.put("01", "A");
			optionCallMonthMap.put("02", "B");
			optionCallMonthMap.put("03", "C");
			optionCallMonthMap.put("04", "D");
			optionCallMonthMap.put("05", "E");
			optionCallMonthMap.put("06", "F");
			optionCallMonthMap.put("07", "G");
			optionCallMonthMap.put("08", "H");
			optionCallMonthMap.put("09", "I");
			optionCallMonthMap.put("10", "J");
			optionCallMonthMap.put("11", "K");
			optionCallMonthMap.put("12", "L");
			
			optionPutMonthMap.put("01", "M");
			optionPutMonthMap.put("02", "N");
			optionPutMonthMap.put("03", "O");
			optionPutMonthMap.put("04", "P");
			optionPutMonthMap.put("05", "Q");
			optionPutMonthMap.put("06", "R");
			optionPutMonthMap.put("07", "S");
			optionPutMonthMap.put("08", "T");
			optionPutMonthMap.put("09", "U");
			optionPutMonthMap.put("10", "V");
			optionPutMonthMap.put("11", "W");
			optionPutMonthMap.put("12", "X");
			
			try {
				String jnjSymbolFile = CPDProperty.getInstance().getProperty("JNJ_OPTIONS_SYMBOL_FILE");
				if (jnjSymbolFile == null) {
					NTPLogger.missingProperty("JNJ_OPTIONS_SYMBOL_FILE");
					jnjSymbolFile = "/home/pump/dataFiles/jnjOptionsSymbols.txt";
					NTPLogger.defaultSetting("JNJ_OPTIONS_SYMBOL_FILE", jnjSymbolFile);
				}
				
				File jnjFile = new File(jnjSymbolFile);
				// A missing symbol file is not logged; the set simply stays empty.
				if(jnjFile.exists()) {
					BufferedReader reader = new BufferedReader(new FileReader(jnjFile));
					
					String symbol = null;
					// An exception while converting a line jumps to the catch below, so the lines
					// after it are not loaded.
					while((symbol=reader.readLine())!=null) {
						if(symbol.trim().length()>0) {
							// Blank lines are skipped and only the text before the first comma is
							// converted.
							String[] arr=symbol.split(",");
							jnjOptionsSymbols.add(convertJnjOptionSymbol(arr[0]));
						}
					}
					reader.close();
				}
				
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads equityPriceFile as CSV with the ticker in column 0 and the last price in column 1,
	 * caching each as equity data with time 0. Tickers containing "/" and rows whose price does
	 * not parse are skipped silently. An exception from opening or reading the file reaches main,
	 * which then skips all later steps.
	 */
	private void backfillEquityClosingPrice() throws Exception {
		CsvReader reader = new CsvReader(equityPriceFile);
		while(reader.readRecord()) {
			String ticker = reader.get(0);
			if(ticker.contains("/")) continue;
			try {
				double last = Double.parseDouble(reader.get(1));
				cache.addEquityData(ticker, 0L, last);
			} catch(Exception e) {
			}
		}
		reader.close();
	}
	
	/**
	 * Replays four equity feeds in a fixed order: CTA_A, CTA_B, UTP, OTCBB. For each one it reruns
	 * the ramdisk script, copies the index and data files into RAM, pumps the equity window, then
	 * tears down and deletes the copies, so RAM holds one feed at a time. The symbology conversion
	 * thread runs alongside these feeds and is never joined.
	 */
	private void runEquityPump() { 
		if(doProcessJordanEquity) {
			Thread t = new Thread( new Runnable() {
				public void run() {
					EquitySymbolConverter convertor = new EquitySymbolConverter();
					convertor.convertSymbology(dataDir, tradeDate);
					convertor.convertSymbologyNew(dataDir, tradeDate);
				}
			});
			t.start();
		}
		
		// The symbology thread above is started even when this returns early, but the feed replay
		// needs at least one of BESTX, ISE or Jordan equity.
		if(!(doProcessBestx||doProcessIse||doProcessJordanEquity)) {
			return;
		}
		
		long records = 0;
		
		createRamDisk(ramdiskFile, ramdiskPath);
		
		File equityIndex = new File(dataDir + "/CTA_A.idx_" + tradeDate);
		File ramEquityIndex = new File(ramDir + "/CTA_A.idx_" + tradeDate);
		copyFile(equityIndex, ramEquityIndex);
		NTPLogger.info("Copied equity index file");
		
		File equityData = new File(dataDir + "/CTA_A.data_" + tradeDate);
		File ramEquityData = new File(ramDir + "/CTA_A.data_" + tradeDate);
		copyFile(equityData, ramEquityData);
		NTPLogger.info("Copied equity data file");
		
		ntp.pumpfix.EquityPump pump = new ntp.pumpfix.EquityPump(ramEquityIndex.getAbsolutePath(), ramEquityData.getAbsolutePath(), "EQCTAA",
				tradeDate);
		// Start must precede PumpAll, and Destroy then closeFile follow it; the same pattern
		// repeats for every feed below.
		pump.Start();

		NTPLogger.info("Equity Pump start - " + equityStartTime + " end - " + equityEndTime);
		try {
			// records is overwritten by each feed and only logged; a pump exception is logged and
			// the teardown still runs.
			records = pump.PumpAll(equityStartTime, equityEndTime, false);
			NTPLogger.info("Equity Pump total records = " + records);
		} catch (Exception e) {
			NTPLogger.error("Exception - EquityPump " + equityStartTime + " " + equityEndTime + " " + e.getMessage());
			e.printStackTrace();
		}

		// The RAM copies are deleted only after the pump's file is closed.
		pump.Destroy();
		pump.closeFile();
		ramEquityIndex.delete();
		ramEquityData.delete();
		
		createRamDisk(ramdiskFile, ramdiskPath);
		
		equityIndex = new File(dataDir + "/CTA_B.idx_" + tradeDate);
		ramEquityIndex = new File(ramDir + "/CTA_B.idx_" + tradeDate);
		copyFile(equityIndex, ramEquityIndex);
		NTPLogger.info("Copied equity index file");
		
		equityData = new File(dataDir + "/CTA_B.data_" + tradeDate);
		ramEquityData = new File(ramDir + "/CTA_B.data_" + tradeDate);
		copyFile(equityData, ramEquityData);
		NTPLogger.info("Copied equity data file");
		
		pump = new ntp.pumpfix.EquityPump(ramEquityIndex.getAbsolutePath(), ramEquityData.getAbsolutePath(), "EQCTAB",
				tradeDate);
		pump.Start();

		NTPLogger.info("Equity Pump start - " + equityStartTime + " end - " + equityEndTime);
		try {
			records = pump.PumpAll(equityStartTime, equityEndTime, false);
			NTPLogger.info("Equity Pump total records = " + records);
		} catch (Exception e) {
			NTPLogger.error("Exception - EquityPump " + equityStartTime + " " + equityEndTime + " " + e.getMessage());
			e.printStackTrace();
		}

		pump.Destroy();
		pump.closeFile();
		ramEquityIndex.delete();
		ramEquityData.delete();
		
		createRamDisk(ramdiskFile, ramdiskPath);
		
		equityIndex = new File(dataDir + "/UTP.idx_" + tradeDate);
		ramEquityIndex = new File(ramDir + "/UTP.idx_" + tradeDate);
		copyFile(equityIndex, ramEquityIndex);
		NTPLogger.info("Copied equity index file");
		
		equityData = new File(dataDir + "/UTP.data_" + tradeDate);
		ramEquityData = new File(ramDir + "/UTP.data_" + tradeDate);
		copyFile(equityData, ramEquityData);
		NTPLogger.info("Copied equity data file");
		
		pump = new ntp.pumpfix.EquityPump(ramEquityIndex.getAbsolutePath(), ramEquityData.getAbsolutePath(), "EQUTP",
				tradeDate);
		pump.Start();

		NTPLogger.info("Equity Pump start - " + equityStartTime + " end - " + equityEndTime);
		try {
			records = pump.PumpAll(equityStartTime, equityEndTime, false);
			NTPLogger.info("Equity Pump total records = " + records);
		} catch (Exception e) {
			NTPLogger.error("Exception - EquityPump " + equityStartTime + " " + equityEndTime + " " + e.getMessage());
			e.printStackTrace();
		}

		pump.Destroy();
		pump.closeFile();
		ramEquityIndex.delete();
		ramEquityData.delete();
		
		createRamDisk(ramdiskFile, ramdiskPath);
		
		equityIndex = new File(dataDir + "/OTCBB.idx_" + tradeDate);
		ramEquityIndex = new File(ramDir + "/OTCBB.idx_" + tradeDate);
		copyFile(equityIndex, ramEquityIndex);
		NTPLogger.info("Copied equity index file");
				
		equityData = new File(dataDir + "/OTCBB.data_" + tradeDate);
		ramEquityData = new File(ramDir + "/OTCBB.data_" + tradeDate);
		copyFile(equityData, ramEquityData);
		NTPLogger.info("Copied equity data file");
		
		pump = new ntp.pumpfix.EquityPump(ramEquityIndex.getAbsolutePath(), ramEquityData.getAbsolutePath(), "EQOtcbb",
				tradeDate);
		pump.Start();

		NTPLogger.info("Equity Pump start - " + equityStartTime + " end - " + equityEndTime);
		try {
			records = pump.PumpAll(equityStartTime, equityEndTime, false);
			NTPLogger.info("Equity Pump total records = " + records);
		} catch (Exception e) {
			NTPLogger.error("Exception - EquityPump " + equityStartTime + " " + equityEndTime + " " + e.getMessage());
			e.printStackTrace();
		}

		pump.Destroy();
		pump.closeFile();
		ramEquityIndex.delete();
		ramEquityData.delete();
		
		NTPLogger.info("Equity files deleted from ram");
	}
	
	/**
	 * Runs only when Jordan options or ISE processing is on. With whitelist "2, 7", start 1 and
	 * count 4, only channel 2 runs, because 7 lies outside the start..count range. A non-numeric
	 * whitelist entry throws NumberFormatException out of this method.
	 */
	private void runOptions() {
		if(!(doProcessJordanOptions||doProcessIse)) {
			return;
		}
		
		if(optionChannels!=null) {
			HashSet<Integer> channels=new HashSet<Integer>();
			String[] arr = optionChannels.split(",");
			for(String t:arr) {
				channels.add(Integer.parseInt(t.trim()));
			}
			for (int i = channelStart; i <= channelCount; i++) {
				if(channels.contains(i)) {
					runOptionPump(i);
				}				
			}
		}else {
			for (int i = channelStart; i <= channelCount; i++) {
				runOptionPump(i);
			}
		}
	}
	
	
	/**
	 * Copies channel i's files into RAM and pumps the options window, retrying on empty output.
	 * Channels below 10 use the "OPRA" prefix and the rest use "OPR", so 3 gives "OPRA3.idx_D" and
	 * 12 gives "OPR12.idx_D", both five characters before the dot.
	 */
	private void runOptionPump(int i) {
		long records = 0;
		
		createRamDisk(ramdiskFile, ramdiskPath);
		
		File optionsIndex, ramOptionsIndex, optionsData, ramOptionsData;

		if (i < 10) {
			optionsIndex = new File(dataDir + "/OPRA" + i + ".idx_" + tradeDate);
			ramOptionsIndex = new File(ramDir + "/OPRA" + i + ".idx_" + tradeDate);
			copyFile(optionsIndex, ramOptionsIndex);
			NTPLogger.info("Copied Index file");

			optionsData = new File(dataDir + "/OPRA" + i + ".data_" + tradeDate);
			ramOptionsData = new File(ramDir + "/OPRA" + i + ".data_" + tradeDate);
			copyFile(optionsData, ramOptionsData);
			NTPLogger.info("Copied data file");
		} else {
			optionsIndex = new File(dataDir + "/OPR" + i + ".idx_" + tradeDate);
			ramOptionsIndex = new File(ramDir + "/OPR" + i + ".idx_" + tradeDate);
			copyFile(optionsIndex, ramOptionsIndex);
			NTPLogger.info("Copied Index file");

			optionsData = new File(dataDir + "/OPR" + i + ".data_" + tradeDate);
			ramOptionsData = new File(ramDir + "/OPR" + i + ".data_" + tradeDate);
			copyFile(optionsData, ramOptionsData);
			NTPLogger.info("Copied data file");
		}
		
		// Allows at most three attempts. The counter goes 0, 1, 2, and the loop repeats only while
		// records is 0 and the counter is below 2. An exception leaves records at 0, so a failed
		// attempt is also retried. Each retry builds a new pump over the same RAM copies without
		// rerunning the ramdisk script.
		int rePumpCount=-1;

		do {
			rePumpCount++;
			
			String name = "PumpOPRA" + i;

			OptionsPump optionsPump = new OptionsPump(ramOptionsIndex.getAbsolutePath(), ramOptionsData.getAbsolutePath(), name, tradeDate);
			optionsPump.Start();

			try {
				records = optionsPump.PumpAll(optionsStartTime, optionsEndTime, false);
				NTPLogger.info("Options Pump " + name + "  total records = " + records + " count "+rePumpCount);
			} catch (Exception e) {
				NTPLogger.error("Exception - OptionsPump " + name + " " + optionsStartTime + " " + optionsEndTime + " " + e.getMessage());
				e.printStackTrace();
			}

			optionsPump.Destroy();
			optionsPump.closeFile();
		} while (records == 0 && rePumpCount <2 );
		
		// The RAM copies are removed once, after the final attempt.
		ramOptionsData.delete();
		ramOptionsIndex.delete();
		
		NTPLogger.info("Option files deleted from RAM");
	}

	/**
	 * The steps run in this order: construct, backfill, equity replay, optional shipping thread,
	 * option replay, then join. An exception in any step skips the ones after it, including the
	 * join.
	 */
	public static void main(String[] args) {
		NTPLogger.info("Process started");
		
		try {
			OptionsPumpController controller = new OptionsPumpController();
			
			controller.backfillEquityClosingPrice();
			
			controller.runEquityPump();
			
			Thread shipFilesThread = null;
			if(doProcessJordanEquity) {
				// The shipping script path and name have no defaults; a missing value is only
				// logged.
				final String shipFilesScriptPath = CPDProperty.getInstance().getProperty("SHIPFILES_SCRIPT_PATH");
				if (shipFilesScriptPath == null) {
					NTPLogger.missingProperty("SHIPFILES_SCRIPT_PATH");
				}
				final String shipFilesScriptFile = CPDProperty.getInstance().getProperty("SHIPFILES_FILE_NAME");
				if (shipFilesScriptFile == null) {
					NTPLogger.missingProperty("SHIPFILES_FILE_NAME");
				}
				
				// The shipping script runs concurrently with runOptions; its exit status is
				// logged, and any exception is printed inside the thread.
				shipFilesThread = new Thread(new Runnable() {
					public void run() {
						try {
							NTPLogger.info("Started thread for Shipping files");
							
							ProcessBuilder pb = new ProcessBuilder("/bin/sh", shipFilesScriptFile);
							pb.directory(new File(shipFilesScriptPath));
							
							Process p = pb.start();
							int status=p.waitFor();
							
							NTPLogger.info("Completed thread for shipping files - status = "+status);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}				
				},"ShipFilesTrd");
				shipFilesThread.start();
			}
			
			controller.runOptions();
			
			// Waits for shipping to finish before logging completion.
			if (shipFilesThread != null) {
				shipFilesThread.join();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		NTPLogger.info("Process Completed");
		
	}

	/**
	 * Copies the whole source in one transferFrom call sized to the source length. The finally
	 * block closes both channels. Errors are logged and not rethrown, so callers go on to pump
	 * whatever is at the target path.
	 */
	private void copyFile(File sourceLocation, File targetLocation) {
		try {

			NTPLogger.info("Copying " + sourceLocation.getAbsolutePath()+" to "+targetLocation.getAbsolutePath());
			FileChannel inputChannel = null;
			FileChannel outputChannel = null;
			try {
				inputChannel = new FileInputStream(sourceLocation).getChannel();
				outputChannel = new FileOutputStream(targetLocation).getChannel();
				outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
			} finally {
				if (inputChannel != null) inputChannel.close();
				if (outputChannel != null) outputChannel.close();
			}

		} catch (Exception e) {
			NTPLogger.error("Exception while copying file " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Runs "/bin/sh filename" with filePath as the working directory and blocks until it exits. A
	 * nonzero status is only logged, and callers continue either way. The parameter order is the
	 * script name first, then its directory.
	 */
	private void createRamDisk(final String filename, final String filePath) {
		try {
			NTPLogger.info("In Creation of RAM disk");

			ProcessBuilder pb = new ProcessBuilder("/bin/sh", filename);
			pb.directory(new File(filePath));
			
			Process p = pb.start();
			
			int status=p.waitFor();
			
			NTPLogger.info("Out of createRamDisk - status = "+status);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects a fixed layout: characters 0-4 hold the space-padded root, 5-6 the year, 7-8 the
	 * month, 9-10 the day, 11 the call/put flag, and 12 onward the strike in thousandths. For root
	 * "XYZ", month "03", flag 'P' and strike digits "00012500", the month code is "O" and the
	 * strike is 12500/1000 = 12.5, giving "O:XYZ\<yy>O<dd>\12.50". Input shorter than 12
	 * characters throws.
	 */
	private String convertJnjOptionSymbol(String symbol) {
		String root = symbol.substring(0, 5).trim();
		String year = symbol.substring(5, 7);
		String month = symbol.substring(7, 9);
		String day = symbol.substring(9, 11);
		char callPut = symbol.charAt(11);
		double strikePrice = Double.parseDouble(symbol.substring(12)) / 1000;
		
		String monthCode = "";
		// Any flag other than 'C' is treated as a put.
		if(callPut=='C') {
			monthCode=optionCallMonthMap.get(month);
		}else {
			monthCode=optionPutMonthMap.get(month);
		}
		
		// Each "\\" literal puts a single backslash into the symbol.
		String nasdaqSymbol = "O:"+root+"\\"+year+monthCode+day+"\\"+df.format(strikePrice);
		
		// A repeated converted symbol overwrites the earlier raw value.
		jnjOptionSymbolMapping.put(nasdaqSymbol,symbol);
		
		System.out.println("Mapped "+symbol+" "+nasdaqSymbol);
		
		return nasdaqSymbol;
	}

}
