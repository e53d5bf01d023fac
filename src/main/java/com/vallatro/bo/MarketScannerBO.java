package com.vallatro.bo;

/**
 * Fundamentals of one ticker for the market scanner: company, shares outstanding, industry,
 * sector and 52-week range.
 */
public class MarketScannerBO {

	private int id;
	private String sharesOutStd;
	private String companyName;
	private int industryCode;
	private String sector;
	private String fiftyTwoWeekHighValue;
	private String fiftyTwoWeekLowValue;
	private String ticker;

	public void setID(int id) {
		this.id = id;
	}

	public void setSharesOutStd(String sharesOutStd) {
		this.sharesOutStd = sharesOutStd;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setIndustryCode(int industryCode) {
		this.industryCode = industryCode;
	}

	public void setSector(String sector) {
		this.sector = sector;
	}

	public void setFiftyTwoWeekHighValue(String fiftyTwoWeekHighValue) {
		this.fiftyTwoWeekHighValue = fiftyTwoWeekHighValue;
	}

	public void setFiftyTwoWeekLowValue(String fiftyTwoWeekLowValue) {
		this.fiftyTwoWeekLowValue = fiftyTwoWeekLowValue;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}
}
