package QuoddFeed.msg;

/**
 * Stand-in for the feed vendor's client library: an equity best bid and offer.
 * _luldFlags bit 0x1: the ask is at the limit-up price, bit 0x2: the bid is at the limit-down
 * price.
 */
public class EQBbo extends QuoddMsg {

	static final int LULD_ASK_LIMIT_UP = 0x1;
	static final int LULD_BID_LIMIT_DOWN = 0x2;

	public double _bid;
	public long _bidSize;
	public String _bidMktCtr;
	public double _ask;
	public long _askSize;
	public String _askMktCtr;
	public char _bboCond;
	public int _bboFlags;
	public int _luldFlags;

	/** 'U' ask at limit up, 'D' bid at limit down, 'B' both, ' ' neither. */
	public char LimitUpDown() {
		boolean up = (_luldFlags & LULD_ASK_LIMIT_UP) != 0;
		boolean down = (_luldFlags & LULD_BID_LIMIT_DOWN) != 0;
		if (up && down) {
			return 'B';
		}
		if (up) {
			return 'U';
		}
		if (down) {
			return 'D';
		}
		return ' ';
	}
}
