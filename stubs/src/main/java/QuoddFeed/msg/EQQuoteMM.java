package QuoddFeed.msg;

/**
 * Stand-in for the feed vendor's client library: one market maker's equity quote.
 */
public class EQQuoteMM extends EQQuote {

	public String _mmid;
}
