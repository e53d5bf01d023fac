/*
 * Holds one symbol's latest quote as mutable fields. The futures streamer updates these fields in
 * place from images, quote updates and trade updates. clone makes a field-by-field copy, and that
 * copy stands alone because every field is a String or a primitive.
 */
package ntp.bean;

/**
 * Quote message published to the distribution handlers: a symbol's latest trade, bid/ask and
 * close; cloned to republish a cached quote under another symbol.
 */
public class QTCPDMessageBean implements Cloneable {

	private String ticker;
	/**
	 * The futures streamer sets this to the same symbol as the ticker when it creates the bean on
	 * the symbol's first message.
	 */
	private String systemTicker;
	private double lastPrice;
	private double bid;
	private long bidSize;
	private double ask;
	private long askSize;
	private double closePrice;

	public String getTicker() {
		return ticker;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public void setSystemTicker(String systemTicker) {
		this.systemTicker = systemTicker;
	}

	public double getLastPrice() {
		return lastPrice;
	}

	public void setLastPrice(double lastPrice) {
		this.lastPrice = lastPrice;
	}

	public double getBid() {
		return bid;
	}

	public void setBid(double bid) {
		this.bid = bid;
	}

	public void setBidSize(long bidSize) {
		this.bidSize = bidSize;
	}

	public double getAsk() {
		return ask;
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
