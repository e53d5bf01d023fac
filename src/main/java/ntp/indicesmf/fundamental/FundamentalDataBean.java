/*
 * Carries one index's fundamental fields as plain strings, each null until its setter runs.
 * Nothing here parses or validates them, and every field except the description has both a getter
 * and a setter.
 */
package ntp.indicesmf.fundamental;

/**
 * Fundamental fields of one index, from the feed's INDEX blob table, as stored by
 * DATA_FEEDS_PKG.INSERT_INDICES_FUND_DATA.
 */
public class FundamentalDataBean {

	private String ticker;
	/**
	 * This field has a setter but no getter, so the description can be stored through this class
	 * but not read back through it.
	 */
	private String description;
	private String exchngCode;
	private String currency;
	private String cusip;
	private String exchangeName;
	private String sedol;
	private String stockType;

	public String getTicker() {
		return ticker;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExchngCode() {
		return exchngCode;
	}

	public void setExchngCode(String exchngCode) {
		this.exchngCode = exchngCode;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCusip() {
		return cusip;
	}

	public void setCusip(String cusip) {
		this.cusip = cusip;
	}

	public String getExchangeName() {
		return exchangeName;
	}

	public void setExchangeName(String exchangeName) {
		this.exchangeName = exchangeName;
	}

	public String getSedol() {
		return sedol;
	}

	public void setSedol(String sedol) {
		this.sedol = sedol;
	}

	public String getStockType() {
		return stockType;
	}

	public void setStockType(String stockType) {
		this.stockType = stockType;
	}
}
