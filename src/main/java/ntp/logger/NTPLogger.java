/*
 * Wraps one java.util.logging logger named "ntp" in static methods, so every caller shares its
 * handlers and level. Routine detail such as images, subscriptions and dropped symbols goes out at
 * FINE, which the default logging configuration does not show. Settings, statuses and connection
 * events go out at INFO, WARNING or SEVERE.
 */
package ntp.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

import QuoddFeed.msg.Image;

/**
 * One logger for every program: plain messages and the fixed wordings for settings, dropped
 * symbols and the feed channel events.
 */
public class NTPLogger {

	private static final Logger logger = Logger.getLogger("ntp");

	public static void info(String message) {
		logger.info(message);
	}

	public static void warning(String message) {
		logger.warning(message);
	}

	public static void error(String message) {
		// Maps to SEVERE, since java.util.logging has no level named error.
		logger.severe(message);
	}

	public static void missingProperty(String key) {
		logger.warning("Missing property " + key);
	}

	public static void defaultSetting(String key, Object value) {
		logger.info("Using default " + key + "=" + value);
	}

	/**
	 * Logged at FINE, so dropped symbols show only when the "ntp" logger and its handler are set
	 * to FINE or lower.
	 */
	public static void dropSymbol(String ticker, String reason) {
		logger.fine("Dropping " + ticker + ": " + reason);
	}

	public static void dead(String ticker, String channel) {
		logger.info(channel + " DEAD " + ticker);
	}

	public static void unknown(String ticker, String channel, char msgType) {
		logger.info(channel + " unknown status " + msgType + " for " + ticker);
	}

	/**
	 * Only the image's ticker is written; its prices and sizes are not logged.
	 */
	public static void image(String channel, Image image) {
		logger.fine(channel + " image " + image.tkr());
	}

	public static void newIssue(String ticker, String instrument) {
		logger.info("New issue " + ticker + " instrument " + instrument);
	}

	public static void subscribe(String ticker, String channel, int streamId) {
		logger.fine(channel + " subscribed " + ticker + " stream " + streamId);
	}

	public static void connectChannel(String channel, String ip) {
		logger.info("Connecting " + channel + " to " + ip);
	}

	public static void onConnectUC(String channel) {
		logger.info(channel + " connected to UC");
	}

	public static void onDisconnectUC(String channel) {
		logger.warning(channel + " disconnected from UC");
	}

	/**
	 * Logs at INFO when the session comes up and at WARNING when it goes down, so an outage still
	 * shows under a level that hides INFO.
	 */
	public static void onSessionUC(String channel, String txt, boolean up) {
		logger.log(up ? Level.INFO : Level.WARNING, channel + " session " + (up ? "UP " : "DOWN ") + txt);
	}

	public static void onResubscribeUC(String ticker, int oldStreamId, int newStreamId) {
		logger.info("Resubscribed " + ticker + " stream " + oldStreamId + " -> " + newStreamId);
	}

	public static void requestUC(String request, String ticker, int requestId) {
		logger.info("UC request " + request + " " + ticker + " id " + requestId);
	}
}
