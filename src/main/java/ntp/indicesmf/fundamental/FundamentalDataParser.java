/*
 * Turns a BlobTable of index fundamentals into FundamentalDataBean objects keyed by ticker, and
 * separately fetches ticker descriptions from snapshots. parseFundamentalData reads fixed column
 * positions in each row, replaces a blank description with N/A, and drops rows whose exchange code
 * does not parse as an int. It fills the exchange name and sedol of every bean with the constant
 * NA. getCompanyDesc copies the Description of each snapshot image into a static map that all
 * instances share.
 */
package ntp.indicesmf.fundamental;

import QuoddFeed.msg.BlobTable;
import QuoddFeed.msg.Image;

import java.util.HashMap;
import java.util.Set;

import ntp.logger.NTPLogger;
import ntp.util.NTPConstants;
import ntp.util.UCSnap;

public class FundamentalDataParser {
	/**
	 * Positions of the columns within each BlobTable row. They must match the column order the
	 * feed sends.
	 */
	private static final int TICKER_IDX = 0;
	private static final int EXCHANGE_CODE_IDX = 6; //value for_Mexch
	private static final int STOCK_TYPE_IDX = 4;
	private static final int CURRENCY_IDX = 2; //value for mktcurr
	private static final int CUSIP_IDX = 3; //value for mcusip
	private static final int DESCRIPTION_INDEX = 1; //value for mdesc

	/**
	 * Static, so entries from earlier calls, by any instance, remain. getCompanyDesc returns this
	 * same map, not a copy.
	 */
	private static HashMap<String,String> companyNameMap = new HashMap<String, String> ();
	
	public HashMap<String,String> getCompanyDesc(Set<String> tickerList)
	{
		UCSnap ucsnap = new UCSnap(NTPConstants.IP, NTPConstants.PORT, "indiDesc",
				tickerList);
		HashMap<String, Image> imageMap = ucsnap.getImageMap();
		
		for(String ticker:imageMap.keySet())
		{
			Image image = imageMap.get(ticker);
			
				String desc = image.Description();
				System.out.println("ticker "+ticker+ " desc  "+desc);
				companyNameMap.put(ticker, desc);
			
		}
		
		return companyNameMap;
	}

	public HashMap<String, FundamentalDataBean> parseFundamentalData(
			BlobTable blobTable) {

		HashMap<String, FundamentalDataBean> fundamentalDataMap = new HashMap<String, FundamentalDataBean>();
		
		
		int rowCount = blobTable.nRow();
		for (int count = 0; count < rowCount; count++) {


			// mlink and eff date are ignored while displaying the value.

			//process for each and every row
			String ticker = blobTable.GetCell(count, TICKER_IDX);
			String description = blobTable.GetCell(count, DESCRIPTION_INDEX);

			String currency = blobTable.GetCell(count, CURRENCY_IDX);
			String cusip = blobTable.GetCell(count, CUSIP_IDX);

			// Only the empty string is replaced here. A description made of spaces is kept as it
			// is.
			if(description.length()==0) {
				
				//a blank description is replaced with N/A
				description = "N/A";
			}
			
			String stockType = blobTable.GetCell(count, STOCK_TYPE_IDX);
			String exchange_code = blobTable.GetCell(count, EXCHANGE_CODE_IDX);
			
			//only rows with a numeric exchange code are kept
			try {
				// "12" is kept. An empty string, letters, or a value beyond int range throws, and
				// the row is skipped with a warning.
				Integer.parseInt(exchange_code);
			} catch (Exception e) {
				NTPLogger.warning("Invalid exchange code " + exchange_code);
				//not adding in the list
				continue;
			}
			
			FundamentalDataBean dataBean = new FundamentalDataBean();
			dataBean.setTicker(ticker);
			dataBean.setDescription(description);
			dataBean.setExchngCode(exchange_code);
			dataBean.setCurrency(currency);
			dataBean.setCusip(cusip);
			// Every bean gets the fixed NA placeholders for exchange name and sedol, which the
			// populator writes as procedure parameters.
			dataBean.setExchangeName("NA");
			dataBean.setSedol("NA");
			dataBean.setStockType(stockType);
			
			NTPLogger.info("ticker " + ticker + " currency " + currency + " cusip " + cusip + " stockType " + stockType + " desc " + description);
			
			// When two rows share a ticker, the later row replaces the earlier one in the map.
			fundamentalDataMap.put(ticker, dataBean);
		
		}
		NTPLogger.info("Fundamental Parsing completed");
		return fundamentalDataMap;
	}
}
