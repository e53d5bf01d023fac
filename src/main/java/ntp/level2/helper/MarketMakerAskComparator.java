package ntp.level2.helper;

import java.util.Comparator;

import ntp.bean.MarketMakerPrice;

/**
 * Nulls sort first. Lower positive price wins and any positive price comes before zero or
 * negative prices; ties and unpriced quotes fall through to size descending, then newer time first.
 */
public class MarketMakerAskComparator implements Comparator<MarketMakerPrice> {
	/*
	 * Will sort in ascending order of positive price. Otherwise size will be
	 * used descending and then by time descending
	 */
	
	public int compare(MarketMakerPrice b1, MarketMakerPrice b2) {

		
		if(b1 == null && b2 == null){
			return 0;
		} else if(b1 == null) {
			return -1;
		} else if(b2 == null) {
			return 1;
		}
		
		// A price of 0 is never ranked by price: unpriced quotes follow every priced one and are
		// ordered among themselves only by size and time.
		if (b1.getPrice() > 0 && (b1.getPrice() < b2.getPrice() || b2.getPrice() <= 0)) {
			return -1;
		} else if (b2.getPrice() > 0 && (b1.getPrice() > b2.getPrice() || b1.getPrice() <= 0)) {
			return 1;
		} else {
			long b1Size = b1.getSize();
			long b2Size = b2.getSize();

			if (b1Size < b2Size) {
				return 1;
			} else if (b1Size > b2Size) {
				return -1;
			} else {
				if (b1.getTime() < b2.getTime()) {
					return 1;
				} else if (b1.getTime() > b2.getTime()) {
					return -1;
				} else {
					return 0;
				}
			}

		}
	}

}
