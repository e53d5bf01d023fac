/*
 * Each call reads WATCH_FILE and registers one directory for create and modify events. It then
 * starts a daemon thread that blocks on the watch service, so the watch never keeps the JVM
 * running on its own.
 */
package ntp.level2.helper;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;

/**
 * Watches a directory on a daemon thread and reloads the exchange jump file (WATCH_FILE) into
 * Level2Cache whenever that file is created or modified there.
 */
public class FileChangeNotifier {

	public static void watchDir(String dir) {
		String watchFile = CPDProperty.getInstance().getProperty("WATCH_FILE");
		if (watchFile == null) {
			NTPLogger.missingProperty("WATCH_FILE");
			return;
		}
		// Only the bare file name is compared, because watch events report paths relative to the
		// watched directory. A file of that name in dir therefore triggers a reload even when
		// WATCH_FILE itself names a different directory.
		final Path fileName = Paths.get(watchFile).getFileName();
		final Path watchDir = Paths.get(dir);
		final WatchService watcher;
		try {
			watcher = FileSystems.getDefault().newWatchService();
			watchDir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY);
		} catch (Exception e) {
			NTPLogger.error("Unable to watch directory " + dir + " : " + e.getMessage());
			return;
		}
		NTPLogger.info("WATCHING " + watchDir + " for changes of " + fileName);

		Thread watchThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					WatchKey key;
					try {
						key = watcher.take();
					} catch (InterruptedException e) {
						return;
					}
					for (WatchEvent<?> event : key.pollEvents()) {
						if (fileName.equals(event.context())) {
							NTPLogger.info("FILE changed, reloading " + watchFile);
							// This runs once for each matching event, so a single save that raises
							// both a create and a modify event reloads more than once.
							Level2Cache.getInstance().updateDataFromExchangeJumpFile();
						}
					}
					// A key that is not reset stops being queued again, and every later change in
					// the directory would go unseen.
					key.reset();
				}
			}
		}, "FileChangeNotifier");
		watchThread.setDaemon(true);
		watchThread.start();
	}
}
