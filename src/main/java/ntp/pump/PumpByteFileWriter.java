/*
 * Gathers byte arrays in a queue and writes them in one save call, through a memory-mapped region
 * placed after the file's existing contents. The constructor opens the trades file under EOD_DIR,
 * ticker and fileDate, then maps buffersize bytes from its current end, which grows the file by
 * that amount. save joins the queued arrays, puts them into the map, trims the file to the bytes
 * actually written and closes it. add locks obj, so other threads may call it.
 */
package ntp.pump;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;

public class PumpByteFileWriter {
	private Vector<byte[]> tsqArray = new Vector<byte[]>();
	private File tradeFile;
	private String name;
	private long buffersize = 512 * 1024 * 1024;
	private long currentWrite = 0;
	private MappedByteBuffer wrBuf;
	private FileChannel rwChannel;
	private RandomAccessFile rwfile;
	/**
	 * fileSize counts real data bytes. The file's length runs past it while a mapped region
	 * extends beyond the data, and setLength(fileSize) in save cuts that unused tail.
	 */
	private long fileSize = 0;
	private Object obj = new Object();

	public PumpByteFileWriter(String ticker, String channelName, String fileDate, long bufferSize) {
		this.buffersize = bufferSize;
		try {
			this.name = ticker;

			String eodDir = CPDProperty.getInstance().getProperty("EOD_DIR");
			if (eodDir == null) {
				NTPLogger.missingProperty("EOD_DIR");
				eodDir = "/mnt/ramdisk";
				NTPLogger.defaultSetting("EOD_DIR", eodDir);
			}

			tradeFile = new File(eodDir + "/" + ticker + "/" + fileDate + "/" + channelName + "_trades.txt");

			// Parent directories are made only when the file is absent, and the outcome is printed
			// to standard output.
			if (!tradeFile.exists()) {
				if (tradeFile.getParentFile().mkdirs())
					System.out.println("Created all the directories needed.");
				else
					System.out.println("Failed to create the directories");
			}

			NTPLogger.info("Created Eod file " + tradeFile.getAbsolutePath());
			rwfile = new RandomAccessFile(tradeFile, "rw");
			rwChannel = rwfile.getChannel();
			fileSize = rwfile.length();
			// Mapping READ_WRITE past the end extends the file to its current length plus
			// buffersize.
			wrBuf = rwChannel.map(FileChannel.MapMode.READ_WRITE, rwfile.length(), buffersize);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void add(byte[] s) {
		synchronized (obj) {
			tsqArray.add(s);
		}
	}

	public void save() throws Exception {
		byte[] byteArr = new byte[0];
		// The queued arrays are joined in order; an empty queue writes nothing.
		for (byte[] o : tsqArray) {
			try {
				// A 300-byte entry and a 200-byte entry become one 500-byte array. The first entry
				// is taken as it is, without a copy.
				byteArr = byteArr.length == 0 ? o : java.nio.ByteBuffer.allocate(byteArr.length + o.length).put(byteArr).put(o).array();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Example: with buffersize 4096, a 1000-byte file and 300 queued bytes, the map covers
		// bytes 1000 to 5096. Since 300 < 4096 the bytes go in, and the final setLength trims the
		// file to 1300.
		if (currentWrite + byteArr.length < buffersize) {
			wrBuf.put(byteArr);
			currentWrite += byteArr.length;
		} else {
			// When the joined bytes don't fit, the current region is flushed and trimmed, the file
			// is reopened, and a fresh region is mapped at its end. Bytes that still reach
			// buffersize on their own are not written.
			NTPLogger.info("Reallocating memory to " + name);

			wrBuf.force();
			fileSize += currentWrite;
			rwfile.setLength(fileSize);
			rwChannel.close();

			currentWrite = 0;
			wrBuf.clear();
			rwfile.close();

			tradeFile = new File(tradeFile.getAbsolutePath());
			rwfile = new RandomAccessFile(tradeFile, "rw");
			rwfile.seek(tradeFile.length());
			rwChannel = rwfile.getChannel();

			wrBuf = rwChannel.map(FileChannel.MapMode.READ_WRITE, tradeFile.length(), buffersize);

			if (currentWrite + byteArr.length < buffersize) {
				wrBuf.put(byteArr);
				currentWrite += byteArr.length;
			}
		}

		try {
			fileSize += currentWrite;
			rwfile.setLength(fileSize);
			wrBuf.force();
			rwChannel.close();
			wrBuf.clear();
			rwfile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
