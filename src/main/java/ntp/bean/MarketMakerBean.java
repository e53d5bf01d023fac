/*
 * Keeps one ticker's market-maker bid and ask quotes and renders them as a text message. Each
 * update or removal changes the matching list, where a quote is matched by its market maker ID
 * through MarketMakerPrice.equals. It then re-sorts that list with its comparator and caches the
 * rendered text for that side. convertToByteArray only joins a header with the cached bid and ask
 * texts, so each side is rendered once per change rather than once per read. A side that has never
 * been updated or removed has no cached text and is left out of the output.
 */
package ntp.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ntp.level2.helper.MarketMakerAskComparator;
import ntp.level2.helper.MarketMakerBidComparator;
import ntp.logger.NTPLogger;
import ntp.util.Level2Utility;

public class MarketMakerBean{

	private String ticker = null;
	private List<MarketMakerPrice> bids = new ArrayList<MarketMakerPrice>();
	private List<MarketMakerPrice> asks = new ArrayList<MarketMakerPrice>();
	/**
	 * Cached renderings of each side, null until that side is first changed, and rebuilt after
	 * every change so they match the lists.
	 */
	private char[] serializedBidList = null;
	private char[] serializedAskList = null;

	private static transient String tickerString = "ticker=";
	private static transient String restrictedString = "restricted=";
	private static transient String bidsBeginString = "bids=";
	private static transient String bidsEndString = "endbids";
	private static transient String asksBeginString = "asks=";
	private static transient String asksEndString = "endasks";
	private static transient String mmpDelim = "||";
	private static transient String mmpElementDelim = ",";
	public static transient String MM2_TICKER_APPENDER = ".MM2";

	private boolean restricted = false;
	private MarketMakerBidComparator bidComparator = new MarketMakerBidComparator();
	private MarketMakerAskComparator askComparator = new MarketMakerAskComparator();
	private Level2Utility utility = Level2Utility.getInstance();

	public MarketMakerBean(String ticker) {
		this.ticker = ticker;
	}

	/**
	 * Removing first drops any earlier quote from the same market maker, so each market maker
	 * keeps at most one bid; the new quote goes to the end and the sort during serialization moves
	 * it into place.
	 */
	public void updateTopBidList(MarketMakerPrice mmp) {
		bids.remove(mmp);
		bids.add(mmp);
		serializedBidList = serializeBidList();
	}

	public void updateTopAskList(MarketMakerPrice mmp) {
		asks.remove(mmp);
		asks.add(mmp);
		serializedAskList = serializeAskList();
	}

	/**
	 * Removal matches by market maker ID only; if nothing matches, the list is unchanged but its
	 * text is still rebuilt.
	 */
	public void removeBid(MarketMakerPrice mmp) {
		NTPLogger.info("Removing bid " + ticker + " " + mmp.getMarketMakerID());
		bids.remove(mmp);
		serializedBidList = serializeBidList();
	}

	public void removeAsk(MarketMakerPrice mmp) {
		NTPLogger.info("Removing ask " + ticker + " " + mmp.getMarketMakerID());
		asks.remove(mmp);
		serializedAskList = serializeAskList();
	}

	// convert the Level II parameters in this Market Maker Bean into a byte
	// array
	public byte[] convertToByteArray() {
		// Sections run together with no separators, e.g. ticker ABC with one bid gives
		// ticker=ABC.MM2restricted=falsebids=||upc,id,price,size,timeendbids followed by the ask
		// section if one exists.
		StringBuilder sb = new StringBuilder(500);
		sb.append(tickerString);
		sb.append(ticker + MM2_TICKER_APPENDER);
		sb.append(restrictedString);
		sb.append(restricted);
		if (serializedBidList != null)
			sb.append(serializedBidList);
		if (serializedAskList != null)
			sb.append(serializedAskList);
		// getBytes uses the platform default charset.
		return sb.toString().getBytes();
	}

	private char[] serializeBidList() {
		// Sorting in place keeps the bids list itself in comparator order between updates.
		Collections.sort(bids, bidComparator);
		StringBuilder sb = new StringBuilder(200);
		sb.append(bidsBeginString);
		Iterator<MarketMakerPrice> it = bids.iterator();
		while (it.hasNext()) {
			// Every entry, the first included, is preceded by || and its five fields are
			// comma-separated; an empty list yields just bids=endbids.
			sb.append(mmpDelim);
			MarketMakerPrice mmp = it.next();
			sb.append(mmp.getUPC());
			sb.append(mmpElementDelim);
			sb.append(mmp.getMarketMakerID());
			sb.append(mmpElementDelim);
			sb.append(utility.Price2String(mmp.getPrice()));
			sb.append(mmpElementDelim);
			sb.append(mmp.getSize());
			sb.append(mmpElementDelim);
			sb.append(utility.formatTime(mmp.getTime()));
		}
		sb.append(bidsEndString);
		char[] result = new char[sb.length()];
		sb.getChars(0, result.length, result, 0);
		return result;
	}

	private char[] serializeAskList() {
		// Same layout as the bid side, bounded by asks= and endasks and ordered by the ask
		// comparator.
		Collections.sort(asks, askComparator);
		StringBuilder sb = new StringBuilder(200);
		sb.append(asksBeginString);
		Iterator<MarketMakerPrice> it = asks.iterator();
		while (it.hasNext()) {
			sb.append(mmpDelim);
			MarketMakerPrice mmp = it.next();
			sb.append(mmp.getUPC());
			sb.append(mmpElementDelim);
			sb.append(mmp.getMarketMakerID());
			sb.append(mmpElementDelim);
			sb.append(utility.Price2String(mmp.getPrice()));
			sb.append(mmpElementDelim);
			sb.append(mmp.getSize());
			sb.append(mmpElementDelim);
			sb.append(utility.formatTime(mmp.getTime()));
		}
		sb.append(asksEndString);
		char[] result = new char[sb.length()];
		sb.getChars(0, result.length, result, 0);
		return result;
	}
}
