package QuoddFeed.msg;

/**
 * Stand-in for the feed vendor's client library: an equity trade (mt 'S': a summary).
 * _rptFlags bit 0x0001 marks a cancel, bit 0x0002 an as-of trade.
 */
public class EQTrade extends QuoddMsg {

	static final int RPT_CANCEL = 0x0001;
	static final int RPT_ASOF = 0x0002;

	public double _trdPrc;
	public long _trdVol;
	public long _trdTime;
	public long _trdID;
	public String _mktCtr;
	/** Price tick against the previous trade: '^' up, 'v' down, '-' unchanged. */
	public char _prcTck;
	public int _setlType;
	public int _rptType;
	public int _rptDetail;
	public int _rptFlags;
	public int _eligFlags;
	public long _acVol;
	public long _participantVol;
	public double _vwap;
	public double _netChg;
	public double _pctChg;
	public double _openPrc;
	public long _openTime;
	public long _openVol;
	public double _high;
	public long _highTime;
	public double _low;
	public long _lowTime;
	/** Turnover. */
	public long _tnOvr;

	public boolean IsSummary() {
		return mt == 'S';
	}

	public boolean IsCxl() {
		return (_rptFlags & RPT_CANCEL) != 0;
	}

	public boolean IsAsOf() {
		return (_rptFlags & RPT_ASOF) != 0 && (_rptFlags & RPT_CANCEL) == 0;
	}

	public boolean IsAsOfCxl() {
		return (_rptFlags & RPT_ASOF) != 0 && (_rptFlags & RPT_CANCEL) != 0;
	}

	/** The price tick, a space when the trade carries none. */
	public char prcTck() {
		return _prcTck == 0 ? ' ' : _prcTck;
	}
}
