/*
 * Carries one ticker's market-scanner fundamentals as mutable fields, each with a getter and a
 * setter and no validation. MarketScannerCache keys these objects by ticker, and the example reads
 * every field back for printing.
 */
package com.vallatro.bo;

/**
 * Fundamentals of one ticker for the market scanner: company, shares outstanding, industry,
 * sector and 52-week range.
 */
public class MarketScannerBO {

	private int id;
	/**
	 * Shares outstanding and the 52-week high and low are kept as text exactly as given, so
	 * nothing here parses them or checks their range. The id and industry code are ints that read
	 * as 0 until set.
	 */
	private String sharesOutStd;
	private String companyName;
	private int industryCode;
	private String sector;
	private String fiftyTwoWeekHighValue;
	private String fiftyTwoWeekLowValue;
	private String ticker;

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getSharesOutStd() {
		return sharesOutStd;
	}

	public void setSharesOutStd(String sharesOutStd) {
		this.sharesOutStd = sharesOutStd;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public int getIndustryCode() {
		return industryCode;
	}

	public void setIndustryCode(int industryCode) {
		this.industryCode = industryCode;
	}

	public String getSector() {
		return sector;
	}

	public void setSector(String sector) {
		this.sector = sector;
	}

	public String getFiftyTwoWeekHighValue() {
		return fiftyTwoWeekHighValue;
	}

	public void setFiftyTwoWeekHighValue(String fiftyTwoWeekHighValue) {
		this.fiftyTwoWeekHighValue = fiftyTwoWeekHighValue;
	}

	public String getFiftyTwoWeekLowValue() {
		return fiftyTwoWeekLowValue;
	}

	public void setFiftyTwoWeekLowValue(String fiftyTwoWeekLowValue) {
		this.fiftyTwoWeekLowValue = fiftyTwoWeekLowValue;
	}

	public String getTicker() {
		return ticker;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}
}
