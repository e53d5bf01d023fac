package QuoddFeed.msg;

/**
 * Stand-in for the feed vendor's client library: one market centre's equity quote.
 */
public class EQQuote extends QuoddMsg {

	public double _bid;
	public long _bidSize;
	public double _ask;
	public long _askSize;
	public String _mktCtr;
	public char _qteCond;
	public int _qteFlags;
}
