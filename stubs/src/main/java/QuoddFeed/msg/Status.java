package QuoddFeed.msg;

/**
 * Stand-in for the feed vendor's client library: a stream status; mt 'x' says the ticker is dead
 * (unknown to the feed).
 */
public class Status extends QuoddMsg {

	public char mt() {
		return mt;
	}
}
