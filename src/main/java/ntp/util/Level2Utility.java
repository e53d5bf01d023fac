package ntp.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Singleton of Level 2 formatting and quote-flag tests: prices at the configured scale, times as
 * HH:mm:ss, and the bits of a quote's flags.
 */
public class Level2Utility {

	/** Quote flag bits, as carried in EQQuote/EQQuoteMM._qteFlags and EQBboMM._bboFlags. */
	public static final int QTE_OPEN = 0x01;
	public static final int QTE_ASK_UNPRICED = 0x02;
	public static final int QTE_BID_UNPRICED = 0x04;
	public static final int QTE_ASK_VALID = 0x08;
	public static final int QTE_BID_VALID = 0x10;

	private static Level2Utility instance = new Level2Utility();
	/**
	 * 2 decimals until setPricingDecimalFormat is called.
	 */
	private int pricingScale = 2;
	// Times are Java epoch milliseconds, shown as the time of day in this machine's zone.
	private DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(
			ZoneId.systemDefault());

	public static Level2Utility getInstance() {
		return instance;
	}

	public void setPricingDecimalFormat(int scale) {
		// Scale 0 gives whole numbers with no point. A negative scale rounds to tens and beyond:
		// 12 at -1 gives "10".
		pricingScale = scale;
	}

	/**
	 * The price with exactly the configured number of decimals, rounded half up, e.g. 10.5 gives
	 * "10.50" at scale 2.
	 */
	public String Price2String(double price) {
		// valueOf rounds from the double's shortest text, so 1.005 gives "1.01" at scale 2, even
		// though its binary value lies just below 1.005.
		return BigDecimal.valueOf(price).setScale(pricingScale, RoundingMode.HALF_UP).toPlainString();
	}

	public String formatTime(long time) {
		return timeFormat.format(Instant.ofEpochMilli(time));
	}

	public boolean isOpen(int flags) {
		// Flags can hold several bits at once, and each test looks at its own bit only.
		return (flags & QTE_OPEN) != 0;
	}

	public boolean isAskUnpriced(int flags) {
		return (flags & QTE_ASK_UNPRICED) != 0;
	}

	public boolean isBidUnpriced(int flags) {
		return (flags & QTE_BID_UNPRICED) != 0;
	}

	public boolean isAskValid(int flags) {
		return (flags & QTE_ASK_VALID) != 0;
	}

	public boolean isBidValid(int flags) {
		return (flags & QTE_BID_VALID) != 0;
	}
}
