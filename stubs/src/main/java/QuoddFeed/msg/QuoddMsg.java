package QuoddFeed.msg;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the feed vendor's client library: the part every feed message shares, the ticker,
 * protocol, message subtype, message time and record transaction level.
 * Times are Java epoch milliseconds, local time zone.
 */
public class QuoddMsg {

	/** Ticker the message is for. */
	protected String tkr;
	/** Feed protocol (source) number of the ticker. */
	protected int protocol;
	/** Message subtype letter: 'x' dead ticker on a Status, 'S' summary on a trade. */
	protected char mt;
	/** Message time, epoch ms. */
	protected long time;
	/** Record transaction level: the ticker's update sequence number. */
	protected long rtl;

	static final long DAY_MS = 24L * 60L * 60L * 1000L;

	public String tkr() {
		return tkr;
	}

	public int protocol() {
		return protocol;
	}

	public long RTL() {
		return rtl;
	}

	/** Message time, epoch ms. */
	public long MsgTimeMs() {
		return time;
	}

	/** Message time, epoch ms: the clock the _xxxTime fields use. */
	public long MsgTime() {
		return time;
	}

	/**
	 * A feed time field as Java epoch ms: a value under one day is milliseconds past midnight of
	 * the message's own date, any other value is already epoch ms.
	 */
	public long JavaTime(long feedTime) {
		if (feedTime >= DAY_MS) {
			return feedTime;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis() + feedTime;
	}

	/** Message date and time for printing, yyyy-MM-dd HH:mm:ss.SSS. */
	public String pDateTimeMs() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
	}
}
