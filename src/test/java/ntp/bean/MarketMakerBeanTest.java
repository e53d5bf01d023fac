/*
 * Checks the order and text form of a MarketMakerBean's bid and ask lists after adds, a
 * replacement and a removal, with prices printed at two decimals.
 */
package ntp.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

import ntp.util.Level2Utility;

public class MarketMakerBeanTest {

	/**
	 * The time is today's date at the given local clock time, as epoch milliseconds in the system
	 * zone.
	 */
	private static MarketMakerPrice quote(String mmid, double price, long size, String time) {
		MarketMakerPrice mmp = new MarketMakerPrice();
		mmp.setMarketMakerID(mmid);
		mmp.setPrice(price);
		mmp.setSize(size);
		mmp.setTime(LocalDate.now().atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault())
				.toInstant().toEpochMilli());
		return mmp;
	}

	@Test
	public void serialisesBidsAndAsksInBookOrderWithReplacementAndRemoval() {
		// Set in each test because Level2Utility is a shared singleton.
		Level2Utility.getInstance().setPricingDecimalFormat(2);
		MarketMakerBean bean = new MarketMakerBean("XYZ");
		bean.updateTopBidList(quote("AAAA", 10.5, 100, "09:30:00"));
		bean.updateTopBidList(quote("BBBB", 10.75, 200, "09:30:01"));
		bean.updateTopBidList(quote("CCCC", 10.5, 300, "09:30:02"));
		// A second AAAA bid replaces its first and moves to the top at 11, since bids run highest
		// price first.
		bean.updateTopBidList(quote("AAAA", 11, 100, "09:31:00"));
		bean.updateTopAskList(quote("AAAA", 11.25, 100, "09:30:00"));
		bean.updateTopAskList(quote("BBBB", 11.1, 100, "09:30:05"));
		bean.updateTopAskList(quote("CCCC", 11.1, 100, "09:30:09"));
		// After BBBB is removed, asks run lowest price first: CCCC 11.10 before AAAA 11.25.
		bean.removeAsk(quote("BBBB", 0, 0, "09:32:00"));

		assertEquals("ticker=XYZ.MM2restricted=false"
				+ "bids=||O,AAAA,11.00,100,09:31:00||O,BBBB,10.75,200,09:30:01||O,CCCC,10.50,300,09:30:02endbids"
				+ "asks=||O,CCCC,11.10,100,09:30:09||O,AAAA,11.25,100,09:30:00endasks",
				new String(bean.convertToByteArray()));
	}

	@Test
	public void asksWithoutPriceFollowPricedAsksWhateverTheirSize() {
		Level2Utility.getInstance().setPricingDecimalFormat(2);
		MarketMakerBean bean = new MarketMakerBean("XYZ");
		bean.updateTopAskList(quote("AAAA", 1, 5, "09:30:00"));
		// The zero-priced ask goes after the priced ones, even though its size of 10 falls between
		// 5 and 20.
		bean.updateTopAskList(quote("BBBB", 0, 10, "09:30:00"));
		bean.updateTopAskList(quote("CCCC", 2, 20, "09:30:00"));
		assertEquals("ticker=XYZ.MM2restricted=falseasks=||O,AAAA,1.00,5,09:30:00||O,CCCC,2.00,20,09:30:00"
				+ "||O,BBBB,0.00,10,09:30:00endasks", new String(bean.convertToByteArray()));
	}
}
