/*
 * Prepares and runs one equity pump for a single trade date. The constructor resolves every path
 * and time from properties, falling back to defaults. main then loads closing prices from the
 * equity and index price files into the PumpCache singleton, and only after that runs the pump.
 * runEquityPump runs a shell script for the RAM disk, copies the day's equity index and data files
 * onto it, pumps the copies between the equity start and end times, and deletes them. An exception
 * from either backfill or from a copy ends the run before the pump starts.
 */
package ntp.pump;

import com.csvreader.CsvReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;

public class PumpByteFileController {

	/**
	 * This is the singleton cache that both backfill methods write into.
	 */
	private PumpCache cache = PumpCache.getInstance();
	private SimpleDateFormat dateformatter = new SimpleDateFormat("yyyyMMdd");
	private String tradeDate = null;
	private String ramDir = null;
	private String dataDir = null;
	private String equityStartTime = null;
	private String equityEndTime = null;
	private String ramdiskPath = null;
	private String ramdiskFile = null;
	private String equityPriceFile = null;
	private String indexPriceFile = null;

	public PumpByteFileController() {
		try {

			this.tradeDate = CPDProperty.getInstance().getProperty("TRADE_DATE");
			if (tradeDate == null) {
				NTPLogger.missingProperty("TRADE_DATE");
				tradeDate = dateformatter.format(new Date());
				NTPLogger.defaultSetting("TRADE_DATE", tradeDate);
			}

			this.ramDir = CPDProperty.getInstance().getProperty("RAM_DIR");
			if (ramDir == null) {
				NTPLogger.missingProperty("RAM_DIR");
				ramDir = "/mnt/ramdisk";
				NTPLogger.defaultSetting("RAM_DIR", ramDir);
			}

			this.dataDir = CPDProperty.getInstance().getProperty("DATA_DIR");
			if (dataDir == null) {
				NTPLogger.missingProperty("DATA_DIR");
				dataDir = "/data1/tsq";
				NTPLogger.defaultSetting("DATA_DIR", dataDir);
			}
			// The trade date is appended to the data directory. The default price-file paths below
			// are built from the suffixed value, so this line must stay ahead of them. With
			// DATA_DIR /data1/tsq and trade date D, files are read from /data1/tsq_D.
			dataDir = dataDir + "_" + this.tradeDate;
			NTPLogger.info("Data_DIR : " + dataDir);

			this.equityStartTime = CPDProperty.getInstance().getProperty("EQUITY_START_TIME");
			if (equityStartTime == null) {
				NTPLogger.missingProperty("EQUITY_START_TIME");
				equityStartTime = "03:00";
				NTPLogger.defaultSetting("EQUITY_START_TIME", equityStartTime);
			}

			this.equityEndTime = CPDProperty.getInstance().getProperty("EQUITY_END_TIME");
			if (equityEndTime == null) {
				NTPLogger.missingProperty("EQUITY_END_TIME");
				equityEndTime = "20:15";
				NTPLogger.defaultSetting("EQUITY_END_TIME", equityEndTime);
			}

			this.ramdiskPath = CPDProperty.getInstance().getProperty("RAMDISK_SCRIPT_PATH");
			if (ramdiskPath == null) {
				NTPLogger.missingProperty("RAMDISK_SCRIPT_PATH");
				ramdiskPath = "/home/finraEod/scripts";
				NTPLogger.defaultSetting("RAMDISK_SCRIPT_PATH", ramdiskPath);
			}

			this.ramdiskFile = CPDProperty.getInstance().getProperty("RAMDISK_FILE_NAME");
			if (ramdiskFile == null) {
				NTPLogger.missingProperty("RAMDISK_FILE_NAME");
				ramdiskFile = "ramsidk.sh";
				NTPLogger.defaultSetting("RAMDISK_FILE_NAME", ramdiskFile);
			}

			this.equityPriceFile = CPDProperty.getInstance().getProperty("EQUITY_PRICE_FILE");
			if (equityPriceFile == null) {
				NTPLogger.missingProperty("EQUITY_PRICE_FILE");
				equityPriceFile = dataDir + "/equity.out";
				NTPLogger.defaultSetting("EQUITY_PRICE_FILE", equityPriceFile);
			}

			this.indexPriceFile = CPDProperty.getInstance().getProperty("INDEX_PRICE_FILE");
			if (indexPriceFile == null) {
				NTPLogger.missingProperty("INDEX_PRICE_FILE");
				indexPriceFile = dataDir + "/index.out";
				NTPLogger.defaultSetting("INDEX_PRICE_FILE", indexPriceFile);
			}

		} catch (Exception e) {
			// Any exception here is only printed, and the fields not yet set stay null.
			e.printStackTrace();
		}
	}

	/**
	 * The first column of each row is the ticker and the second is the closing price. Tickers
	 * containing a slash are skipped, and the cache gets 0 and the price. An exception from
	 * opening or reading the file leaves the method, and main then skips the pump.
	 */
	private void backfillEquityClosingPrice() throws Exception {
		CsvReader reader = new CsvReader(equityPriceFile);
		while (reader.readRecord()) {
			String ticker = reader.get(0);
			if (ticker.contains("/")) {
				continue;
			}
			try {
				double last = Double.parseDouble(reader.get(1));
				cache.addEquityData(ticker, 0, last);
			} catch (Exception e) {
				// rows without a parsable price are skipped
			}
		}
		reader.close();
	}

	/**
	 * Uses the same rules as the equity backfill, writing to the index side of the cache.
	 */
	private void backfillIndexClosingPrice() throws Exception {
		CsvReader reader = new CsvReader(indexPriceFile);
		while (reader.readRecord()) {
			String ticker = reader.get(0);
			if (ticker.contains("/")) {
				continue;
			}
			try {
				double last = Double.parseDouble(reader.get(1));
				cache.addIndexData(ticker, 0, last);
			} catch (Exception e) {
				// rows without a parsable price are skipped
			}
		}
		reader.close();
	}

	private void runEquityPump() throws Exception {
		long records = 0;
		// The RAM disk script runs first. Its failure or a non-zero status is only logged, so the
		// copies below are the first step that can stop the run.
		createRamDisk(ramdiskFile, ramdiskPath);

		// The directory and the file name both carry the trade date: /data1/tsq_D/EQUITY.idx_D is
		// copied to RAM_DIR/EQUITY.idx_D.
		File equityIndex = new File(dataDir + "/EQUITY.idx_" + tradeDate);
		File ramEquityIndex = new File(ramDir + "/EQUITY.idx_" + tradeDate);
		copyFile(equityIndex, ramEquityIndex);
		NTPLogger.info("Copied equity index file");
		File equityData = new File(dataDir + "/EQUITY.data_" + tradeDate);
		File ramEquityData = new File(ramDir + "/EQUITY.data_" + tradeDate);
		copyFile(equityData, ramEquityData);
		NTPLogger.info("Copied equity data file");

		EquityPumpByteFile pump = new EquityPumpByteFile(ramEquityIndex.getAbsolutePath(),
				ramEquityData.getAbsolutePath(), "EQPump", tradeDate);

		pump.Start();
		NTPLogger.info("Equity Pump start - " + equityStartTime + " end - " + equityEndTime);
		try {
			// A PumpAll exception is logged, and the pump is still destroyed and closed and its
			// RAM copies removed.
			records = pump.PumpAll(equityStartTime, equityEndTime, false);
			NTPLogger.info("Equity Pump total records = " + records);
		} catch (Exception e) {
			NTPLogger
					.error("Exception - EquityPump " + equityStartTime + " " + equityEndTime + " " + e.getMessage());
			e.printStackTrace();
		}

		pump.Destroy();
		pump.closeFile();
		// The delete results are not checked.
		ramEquityIndex.delete();
		ramEquityData.delete();
		NTPLogger.info("Equity files deleted from ram");
	}

	public static void main(String[] args) {

		NTPLogger.info("Process started");

		try {
			PumpByteFileController controller = new PumpByteFileController();
			controller.backfillEquityClosingPrice();
			controller.backfillIndexClosingPrice();
			controller.runEquityPump();
		} catch (Exception e) {
			e.printStackTrace();
		}
		NTPLogger.info("Process Completed");
	}

	private void copyFile(File sourceLocation, File targetLocation) throws Exception {
		try {
			NTPLogger.info("Copying " + sourceLocation.getAbsolutePath() + " to " + targetLocation.getAbsolutePath());
			FileChannel inputChannel = null;
			FileChannel outputChannel = null;
			try {
				inputChannel = new FileInputStream(sourceLocation).getChannel();
				outputChannel = new FileOutputStream(targetLocation).getChannel();
				// FileOutputStream truncates the target, and the whole source length is requested
				// from position 0.
				outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
			} finally {
				// A stream that failed to open leaves its channel null.
				if (inputChannel != null)
					inputChannel.close();
				if (outputChannel != null)
					outputChannel.close();
			}
		} catch (Exception e) {
			NTPLogger.error("Exception while copying file " + e.getMessage());
			// The pump must not start on a missing or partial RAM disk copy.
			throw e;
		}
	}

	private void createRamDisk(String filename, String filePath) {
		try {
			NTPLogger.info("In Creation of RAM disk");
			// The script runs under /bin/sh with filePath as its working directory. waitFor blocks
			// until it exits, so the copies start only after it finishes.
			ProcessBuilder pb = new ProcessBuilder(new String[] { "/bin/sh", filename });
			pb.directory(new File(filePath));
			Process p = pb.start();
			int status = p.waitFor();
			NTPLogger.info("Out of createRamDisk - status = " + status);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
