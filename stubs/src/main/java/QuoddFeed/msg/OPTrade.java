package QuoddFeed.msg;

/**
 * Stand-in for the feed vendor's client library: an option trade with the option's and the
 * underlying equity's quote at trade time (mt 'S': a summary).
 */
public class OPTrade extends QuoddMsg {

	public double _trdPrc;
	public long _trdVol;
	public long _trdID;
	public String _mktCtr;
	public char _trdCond;
	public long _acVol;
	public double _bid;
	public double _ask;
	public double EQ_bid;
	public double EQ_ask;

	public boolean IsSummary() {
		return mt == 'S';
	}
}
