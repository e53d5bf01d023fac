package QuoddFeed.msg;

/**
 * Stand-in for the feed vendor's client library: an equity's trading status.
 * _regSHO is the Reg SHO short-sale indicator: 'A' restriction activated, 'C' restriction
 * continued, 'D' restriction deactivated, 0 or ' ' none given.
 */
public class EQTradeSts extends QuoddMsg {

	public char _trdStatus;
	public boolean _halted;
	public String _haltReason;
	public char _regSHO;

	public boolean IsRegSHO() {
		return _regSHO != 0 && _regSHO != ' ';
	}

	public boolean IsShortSaleRestricted() {
		return _regSHO == 'A' || _regSHO == 'C';
	}
}
