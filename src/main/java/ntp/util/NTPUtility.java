package ntp.util;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.concurrent.ConcurrentHashMap;

import ntp.level2.streamer.Level2StreamingChannel;

/**
 * Field formatters for the pump CSV and fixed-width records, and the ticker to stream map of the
 * Level 2 channels.
 *
 * Numbers: prices carry 4 decimals ("12.5000"). Fixed-width fields are padded on the side the name
 * says: the zero pads and stringPadLeftSpace pad on the left (right-aligned), stringPadRightSpace
 * on the right (left-aligned). A value longer than its width is written whole.
 */
public class NTPUtility {

	/**
	 * Read once when the class loads. A later change of the default zone is not seen.
	 */
	private static final ZoneId zone = ZoneId.systemDefault();

	/** Ticker -> stream that carries it, with the channel it was subscribed on. */
	private static final ConcurrentHashMap<String, TickerStream> tickerStreams = new ConcurrentHashMap<String, TickerStream>();

	private record TickerStream(int streamId, Level2StreamingChannel channel) {
	}

	/**
	 * Appends the value rounded to 4 decimals, e.g. 12.5 gives "12.5000" and -0.25 "-0.2500".
	 */
	public static void appendTo4(StringBuilder sb, double value) {
		// The sign is taken after rounding, so -0.00004 gives "0.0000", not "-0.0000". Math.round
		// rounds halves up: -0.00005 also gives "0.0000".
		long scaled = Math.round(value * 10000);
		if (scaled < 0) {
			sb.append('-');
			scaled = -scaled;
		}
		// The fraction is padded to 4 digits: 12.05 scales to 120500, giving "12" + "." + "0500".
		sb.append(scaled / 10000).append('.');
		lPadZero(sb, scaled % 10000, 4);
	}

	/**
	 * Appends the time of day of an epoch-ms time in the local zone: "HH:mm:ss.SSS" when withMillis
	 * is true, "HH:mm:ss" otherwise. The date goes in its own column of the records.
	 */
	public static void parseDateLong(StringBuilder sb, long timeMs, boolean withMillis) {
		LocalTime t = Instant.ofEpochMilli(timeMs).atZone(zone).toLocalTime();
		lPadZero(sb, t.getHour(), 2);
		sb.append(':');
		lPadZero(sb, t.getMinute(), 2);
		sb.append(':');
		lPadZero(sb, t.getSecond(), 2);
		if (withMillis) {
			sb.append('.');
			// Nanoseconds to milliseconds, 0 to 999, always 3 digits.
			lPadZero(sb, t.getNano() / 1000000, 3);
		}
	}

	/** Appends the text right-aligned in width characters, spaces on the left. */
	public static void stringPadLeftSpace(StringBuilder sb, String value, int width) {
		// A count of zero or less appends nothing.
		pad(sb, width - value.length(), ' ');
		sb.append(value);
	}

	/** Appends the text left-aligned in width characters, spaces on the right. */
	public static void stringPadRightSpace(StringBuilder sb, String value, int width) {
		sb.append(value);
		pad(sb, width - value.length(), ' ');
	}

	/** Appends the text right-aligned in width characters, zeros on the left: "A" in 2 gives "0A". */
	public static void stringPadZero(StringBuilder sb, String value, int width) {
		pad(sb, width - value.length(), '0');
		sb.append(value);
	}

	/** Appends the number zero-padded on the left to width digits: 42 in 5 gives "00042". */
	public static void lPadZero(StringBuilder sb, long value, int width) {
		stringPadZero(sb, Long.toString(value), width);
	}

	/** Appends the 4-decimal price zero-padded on the left: 12.5 in 11 gives "000012.5000". */
	public static void doublePadZero(StringBuilder sb, double value, int width) {
		StringBuilder price = new StringBuilder();
		appendTo4(price, value);
		stringPadZero(sb, price.toString(), width);
	}

	/** Remembers (or repoints, on a resubscribe) the stream and channel that carry a ticker. */
	public static void updateTickerStreamIDMap(String ticker, int streamId, Level2StreamingChannel channel) {
		// An earlier stream of the ticker is replaced here without being unsubscribed.
		tickerStreams.put(ticker, new TickerStream(streamId, channel));
	}

	/** Drops the ticker's stream on its channel and forgets the ticker; an unknown ticker is left be. */
	public static void unsubscribeTicker(String ticker) {
		// Removed before unsubscribing, so when two threads drop the same ticker, only the one
		// that gets the entry unsubscribes.
		TickerStream stream = tickerStreams.remove(ticker);
		if (stream != null) {
			stream.channel().Unsubscribe(stream.streamId());
		}
	}

	private static void pad(StringBuilder sb, int count, char c) {
		for (int i = 0; i < count; i++) {
			sb.append(c);
		}
	}
}
