package QuoddFeed.msg;

/**
 * Stand-in for the feed vendor's client library: an option's best bid and offer across exchanges.
 */
public class OPBbo extends QuoddMsg {

	public double _bid;
	public long _bidSize;
	public String _bidMktCtr;
	public double _ask;
	public long _askSize;
	public String _askMktCtr;
	/** Quote condition letter, see SpryWare.QuoteCondition. */
	public char _qteCond;
}
