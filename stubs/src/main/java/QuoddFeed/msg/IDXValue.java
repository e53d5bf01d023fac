package QuoddFeed.msg;

/**
 * Stand-in for the feed vendor's client library: an index value, or for an exchange traded
 * product one or more of its published values. _etpFlags says which ETP values the message
 * carries: 0x01 dividend, 0x02 estimated cash per creation unit, 0x04 intraday value, 0x08 net
 * asset value, 0x10 shares outstanding, 0x20 total cash per creation unit.
 */
public class IDXValue extends QuoddMsg {

	static final int ETP_DIVIDEND = 0x01;
	static final int ETP_EST_CASH_PCU = 0x02;
	static final int ETP_INTRADAY = 0x04;
	static final int ETP_NAV = 0x08;
	static final int ETP_SHARES_OUT = 0x10;
	static final int ETP_TOTAL_CASH_PCU = 0x20;

	public double _value;
	public int _etpFlags;
	public double _etpDividend;
	public double _etpEstCashPCU;
	public double _etpIntraday;
	public double _etpNAV;
	public double _etpSharesOut;
	public double _etpTotalCashPCU;

	public double dVal() {
		return _value;
	}

	public boolean IsETPDividend() {
		return (_etpFlags & ETP_DIVIDEND) != 0;
	}

	public double ETPDividend() {
		return _etpDividend;
	}

	public boolean IsETPEstimatedCashPCU() {
		return (_etpFlags & ETP_EST_CASH_PCU) != 0;
	}

	public double ETPEstimatedCashPCU() {
		return _etpEstCashPCU;
	}

	public boolean IsETPIntradayValue() {
		return (_etpFlags & ETP_INTRADAY) != 0;
	}

	public double ETPIntradayValue() {
		return _etpIntraday;
	}

	public boolean IsETPNetAssetValue() {
		return (_etpFlags & ETP_NAV) != 0;
	}

	public double ETPNetAssetValue() {
		return _etpNAV;
	}

	public boolean IsETPSharesOutstanding() {
		return (_etpFlags & ETP_SHARES_OUT) != 0;
	}

	public double ETPSharesOutstanding() {
		return _etpSharesOut;
	}

	public boolean IsETPTotalCashPCU() {
		return (_etpFlags & ETP_TOTAL_CASH_PCU) != 0;
	}

	public double ETPTotalCashPCU() {
		return _etpTotalCashPCU;
	}
}
