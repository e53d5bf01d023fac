package ntp.bean;

/**
 * Quote message published to the distribution handlers: a symbol's latest trade, bid/ask and
 * close; cloned to republish a cached quote under another symbol.
 */
public class QTCPDMessageBean implements Cloneable {

	private String ticker;
	private String systemTicker;
	private double lastPrice;
	private double bid;
	private long bidSize;
	private double ask;
	private long askSize;
	private double closePrice;

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public void setSystemTicker(String systemTicker) {
		this.systemTicker = systemTicker;
	}

	public void setLastPrice(double lastPrice) {
		this.lastPrice = lastPrice;
	}

	public void setBid(double bid) {
		this.bid = bid;
	}

	public void setBidSize(long bidSize) {
		this.bidSize = bidSize;
	}

	public void setAsk(double ask) {
		this.ask = ask;
	}

	public void setAskSize(long askSize) {
		this.askSize = askSize;
	}

	public void setClosePrice(double closePrice) {
		this.closePrice = closePrice;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
