package QuoddFeed.msg;

/**
 * Stand-in for the feed vendor's client library: a ticker's full current picture (snap), sent
 * first on a subscription.
 */
public class Image extends QuoddMsg {

	/** _qteFlags bit: the quote is open (the quote flag bits of EQQuote._qteFlags). */
	static final int QTE_OPEN = 0x0001;
	/** _qteFlags bit: the ask side carries no price. */
	static final int QTE_ASK_UNPRICED = 0x0002;
	/** _qteFlags bit: the bid side carries no price. */
	static final int QTE_BID_UNPRICED = 0x0004;

	private static final String[] TIERS = { "No Tier", "OTCQX", "OTCQB", "Pink Current",
			"Pink Limited", "Pink No Information", "Grey Market" };

	public String _description;
	/** OTC tier code, an index into TIERS. */
	public int _tier;
	/** Nonzero when the OTC ticker is also quoted on the bulletin board (dually quoted). */
	public int _BBquoted;
	public String _priMktCtr;
	public String _bidMktCtr;
	public int _iBidMktCtr;
	public int _iAskMktCtr;
	public double _bid;
	public long _bidSize;
	public long _bidTime;
	public double _ask;
	public long _askSize;
	public long _askTime;
	public int _qteFlags;
	public double _trdPrc;
	public double _open;
	public double _open2;
	public long _openVol;
	public double _close;
	public double _fundNav;
	/** Index value. */
	public double _value;
	/** Futures settlement date, yyyyMMdd. */
	public int _settleDate;

	public String Description() {
		return _description;
	}

	/** The tier's name; a code outside the table is "No Tier". */
	public String Tier() {
		if (_tier < 0 || _tier >= TIERS.length) {
			return TIERS[0];
		}
		return TIERS[_tier];
	}

	public boolean QteIsOpen() {
		return (_qteFlags & QTE_OPEN) != 0;
	}

	public boolean QteCanDisplayAsk() {
		return (_qteFlags & QTE_ASK_UNPRICED) == 0;
	}

	public boolean QteCanDisplayBid() {
		return (_qteFlags & QTE_BID_UNPRICED) == 0;
	}
}
