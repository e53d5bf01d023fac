package QuoddFeed.msg;

/**
 * Stand-in for the feed vendor's client library: one exchange's option quote.
 */
public class OPQuote extends QuoddMsg {

	public double _bid;
	public long _bidSize;
	public double _ask;
	public long _askSize;
	public String _mktCtr;
	/** Quote condition letter, see SpryWare.QuoteCondition. */
	public char _qteCond;
}
