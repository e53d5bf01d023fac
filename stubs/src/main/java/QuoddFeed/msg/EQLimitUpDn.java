package QuoddFeed.msg;

/**
 * Stand-in for the feed vendor's client library: an equity's limit up / limit down price band.
 */
public class EQLimitUpDn extends QuoddMsg {

	public double _upLimit;
	public double _downLimit;
	/** Time the band takes effect, epoch ms. */
	public long _time;
}
