/*
 * Holds a single controller that reads the channel count and pricing scale from properties, starts
 * one dispatcher thread and builds a fixed array of streaming channels that all share that
 * dispatcher. Requested symbols are then spread over the channels round-robin. The constructor
 * must create and start the dispatcher before initChannels, because every channel is built with
 * it. A shutdown hook later stops the channels and the dispatcher.
 */
package ntp.level2.streamer;

import java.util.ArrayList;

import ntp.distributor.TCPMessageDispatcher;
import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;
import ntp.util.Level2Utility;

public class Level2StreamingController {

	/**
	 * Size of channelArray and the modulus for round-robin assignment; falls back to 6 when the
	 * property is missing or not an integer.
	 */
	private int numberOfChannels;
	private CPDProperty prop = CPDProperty.getInstance();
	private Level2StreamingChannel[] channelArray = null; // for streamer

	/**
	 * Created eagerly when the class is initialized, so the dispatcher thread, the channels and
	 * the shutdown hook all come into being at that point.
	 */
	private static volatile Level2StreamingController instance = new Level2StreamingController(); // for
																									// streamer
																									// (Singleton
																									// design
																									// pattern)
	private TCPMessageDispatcher messageDispatcher; // for streamer
	/**
	 * Kept in the range 1..6; for example PRICING_SCALE=8 becomes 2, and a non-numeric value also
	 * gives 2 through the catch.
	 */
	private int pricingDecimalFormat = 2;
	private Level2Utility utility = Level2Utility.getInstance();
	/**
	 * Counts symbols across all subscribe calls and is never reset, so assignment continues where
	 * the previous call stopped.
	 */
	private int roundRobinChannelCount = 0;

	private Level2StreamingController() {

		try {
			numberOfChannels = Integer.parseInt(prop.getProperty("STREAMER_CHANNEL_COUNT"));

			NTPLogger.info("in Level2StreamingController : " + numberOfChannels);
		} catch (Exception e) {
			NTPLogger.missingProperty("STREAMER_CHANNEL_COUNT");
			numberOfChannels = 6;
			NTPLogger.defaultSetting("STREAMER_CHANNEL_COUNT", numberOfChannels + "");
		}

		try {
			pricingDecimalFormat = Integer.parseInt(CPDProperty.getInstance().getProperty("PRICING_SCALE"));
			// Out-of-range values are replaced silently, without the missing-property and
			// default-setting logs that a parse failure writes.
			if (pricingDecimalFormat < 1 || pricingDecimalFormat > 6) {
				pricingDecimalFormat = 2;
			}
		} catch (Exception ex) {
			NTPLogger.missingProperty("PRICING_SCALE");
			pricingDecimalFormat = 2;
			NTPLogger.defaultSetting("PRICING_SCALE", pricingDecimalFormat + "");
		}

		utility.setPricingDecimalFormat(pricingDecimalFormat);

		messageDispatcher = new TCPMessageDispatcher();
		Thread dispatcherThread = new Thread(messageDispatcher, "Level2Dispatcher");
		dispatcherThread.start();

		initChannels();

		// shutDownHook starts seperate Thread to perform necessary task to shutdown
		// server
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				NTPLogger.info("Start of shutDownHook");
				stopProcess();
				NTPLogger.info("Finish of shutDownHook");
			}
		});
	}

	public static Level2StreamingController getInstance() {
		if (instance == null) {
			instance = new Level2StreamingController();
		}
		return instance;
	}

	/**
	 * Channels are named Lvl2Str_0 up to Lvl2Str_(n-1); channel 0 is also subscribed to the fixed
	 * new-issues topic.
	 */
	private void initChannels() {
		channelArray = new Level2StreamingChannel[numberOfChannels];
		for (int i = 0; i < numberOfChannels; i++) {
			Level2StreamingChannel channel = new Level2StreamingChannel("Lvl2Str_" + i, "Lvl2Str", messageDispatcher);
			channelArray[i] = channel;
		} // end of for

		channelArray[0].subscribe("ULTRACACHE_NEW-ISSUES");
	}

	/**
	 * Each argument is cast to String, recorded in the returned list and handed to channel counter
	 * % n; with n=6, the counter at 4 and args [A,B,C], the symbols go to channels 4, 5 and 0 and
	 * the counter ends at 7. A failing element ends the loop, and the list holds only the symbols
	 * reached before it.
	 */
	public ArrayList<String> subscribe(Object args[]) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			for (int i = 0; i < args.length; i++) {
				String symbol = (String) args[i];
				list.add(symbol);
				NTPLogger.info("Requested Symbol : " + symbol);

				channelArray[roundRobinChannelCount % numberOfChannels].addRequestedTicker(symbol);
				roundRobinChannelCount++;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		return list;
	}

	/**
	 * stopDispatcher is called inside the loop, so it runs once for each channel.
	 */
	private void stopProcess() {
		for (int i = 0; i < numberOfChannels; i++) {
			channelArray[i].stop();
			messageDispatcher.stopDispatcher();

		}
	}
}
