package QuoddFeed.msg;

/**
 * Stand-in for the feed vendor's client library: an equity best bid and offer among market makers,
 * naming the market maker on each side.
 */
public class EQBboMM extends QuoddMsg {

	public double _bid;
	public long _bidSize;
	public String _bidMmid;
	public double _ask;
	public long _askSize;
	public String _askMmid;
	public String _mktCtr;
	public char _bboCond;
	public int _bboFlags;
}
