/*
 * Holds one futures contract as plain mutable fields with no checks, so a field never set keeps
 * Java's default of null or zero. Most fields can only be written here: just the ticker and the
 * expiration date can be read back. FutureDataComparator sorts chains by parsing the ticker, and
 * the example prints the ticker of each contract in a chain.
 */
package com.vallatro.bean;

import java.util.Calendar;

/**
 * One futures contract as the futures mapping keeps it: a chain entry (ticker, root, description)
 * or the fundamentals snapped from its image.
 */
public class StockOptionBean {

	private String tickerInDB;
	/**
	 * Must be non-null whenever a chain is sorted, because FutureDataComparator matches it against
	 * a pattern. A form like "/ESZ24" sorts by root, year and month, and any other text sorts
	 * after those.
	 */
	private String ticker;
	private String underlyingStockTicker;
	private String exchange;
	private String securityDesc;
	/**
	 * The setter stores the given Calendar object itself, so a caller that changes that object
	 * afterwards also changes this contract's date.
	 */
	private Calendar expirationDate;
	private int contractSize;
	private double lastClosedPrice;
	private double highIn52Week;
	private double lowIn52Week;
	private long openInterest;
	private double openPrice;
	private double openPriceRange2;

	public void setTickerInDB(String tickerInDB) {
		this.tickerInDB = tickerInDB;
	}

	public String getTicker() {
		return ticker;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public void setUnderlyingStockTicker(String underlyingStockTicker) {
		this.underlyingStockTicker = underlyingStockTicker;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public void setSecurityDesc(String securityDesc) {
		this.securityDesc = securityDesc;
	}

	public Calendar getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Calendar expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setContractSize(int contractSize) {
		this.contractSize = contractSize;
	}

	public void setLastClosedPrice(double lastClosedPrice) {
		this.lastClosedPrice = lastClosedPrice;
	}

	public void setHighIn52Week(double highIn52Week) {
		this.highIn52Week = highIn52Week;
	}

	public void setLowIn52Week(double lowIn52Week) {
		this.lowIn52Week = lowIn52Week;
	}

	public void setOpenInterest(long openInterest) {
		this.openInterest = openInterest;
	}

	public void setOpenPrice(double openPrice) {
		this.openPrice = openPrice;
	}

	public void setOpenPriceRange2(double openPriceRange2) {
		this.openPriceRange2 = openPriceRange2;
	}
}
