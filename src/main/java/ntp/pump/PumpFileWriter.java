package ntp.pump;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.LinkedBlockingQueue;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;

/**
 * Writes the records handed to add(), in order, to one output file on its own thread (run it with
 * new Thread(writer)). The file is EOD_DIR/&lt;date&gt;/&lt;name&gt;_&lt;fileName&gt;.txt, written
 * through memory-mapped windows of the given size and cut to the bytes written at the end.
 * stopThread() lets the thread write everything queued before it, close the file and end.
 */
public class PumpFileWriter implements Runnable {

	/**
	 * Default window of 512 * 1024 * 1024 = 536,870,912 bytes.
	 */
	private static final long DEFAULT_SIZE = 512L * 1024 * 1024;
	/** Queued by stopThread; compared by identity, so a caller's empty record is still written. */
	private static final byte[] STOP = new byte[0];

	/**
	 * Unbounded, so add never blocks and the queue grows while writing falls behind.
	 */
	private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
	private File file;
	private long bufferSize;
	private RandomAccessFile rwFile;
	private FileChannel rwChannel;
	private MappedByteBuffer wrBuf;
	/**
	 * volatile because the writer thread updates it while isFileEmpty may read it from another
	 * thread.
	 */
	private volatile long fileSize = 0;

	public PumpFileWriter(String fileName, String name, String date) {
		this(fileName, name, date, DEFAULT_SIZE);
	}

	public PumpFileWriter(String fileName, String name, String date, long size) {
		this(fileName, name, date, size, false);
	}

	/**
	 * With append the records follow what the file already holds; otherwise the file starts empty.
	 */
	public PumpFileWriter(String fileName, String name, String date, long size, boolean append) {
		this.bufferSize = size;
		String eodDir = CPDProperty.getInstance().getProperty("EOD_DIR");
		if (eodDir == null) {
			NTPLogger.missingProperty("EOD_DIR");
			eodDir = "/data6/eod";
			NTPLogger.defaultSetting("EOD_DIR", eodDir);
		}
		file = new File(new File(eodDir, date), name + "_" + fileName + ".txt");
		try {
			file.getParentFile().mkdirs();
			rwFile = new RandomAccessFile(file, "rw");
			if (!append) {
				// Without append, an existing file is truncated so its old bytes never trail the
				// new records.
				rwFile.setLength(0);
			}
			// Windows map from here, which is after the existing content when appending.
			fileSize = rwFile.length();
			rwChannel = rwFile.getChannel();
			NTPLogger.info("Created file " + file.getAbsolutePath());
		}
		catch (Exception e) {
			NTPLogger.error("Unable to open " + file.getAbsolutePath() + " " + e.getMessage());
		}
	}

	public void add(byte[] data) {
		queue.add(data);
	}

	/** Ends the thread once the records queued so far are written. */
	public void stopThread() {
		queue.add(STOP);
	}

	public void printPending() {
		NTPLogger.info(file.getName() + " records pending " + queue.size());
	}

	/** True when the file held nothing when opened and nothing has been written to it yet. */
	public boolean isFileEmpty() {
		// For example, a new file reads true until the first non-empty record is written. An
		// appended file that already holds bytes reads false.
		return fileSize == 0;
	}

	public void run() {
		try {
			byte[] data;
			// Records added after STOP stay queued and are never written.
			while ((data = queue.take()) != STOP) {
				write(data);
			}
		}
		catch (Exception e) {
			// Any failure stops writing, yet the finally block still closes the file and cuts it
			// to the bytes written.
			NTPLogger.error("Writing " + file.getAbsolutePath() + " failed " + e.getMessage());
		}
		finally {
			close();
		}
	}

	private void write(byte[] data) throws Exception {
		// A record that does not fit starts a new window at fileSize, at least as large as the
		// record. With window 100, 90 bytes used and a 20-byte record, the new window maps bytes
		// 90 to 190.
		if (wrBuf == null || wrBuf.remaining() < data.length) {
			// The next window starts right after the bytes written so far.
			wrBuf = rwChannel.map(FileChannel.MapMode.READ_WRITE, fileSize, Math.max(bufferSize, data.length));
		}
		wrBuf.put(data);
		// Counts bytes written, not mapped. This count places the next window and sets the final
		// length.
		fileSize += data.length;
	}

	private void close() {
		// Mapping READ_WRITE past the end grows the file to the window's end. The length set below
		// undoes that.
		try {
			if (wrBuf != null) {
				// Writes the last window's changes to storage before the length is cut.
				wrBuf.force();
			}
			// Drops the unused tail of the last window.
			rwFile.setLength(fileSize);
			rwFile.close();
			NTPLogger.info("Closed file " + file.getAbsolutePath() + " " + fileSize + " bytes");
		}
		catch (Exception e) {
			NTPLogger.error("Closing " + file.getAbsolutePath() + " failed " + e.getMessage());
		}
	}
}
