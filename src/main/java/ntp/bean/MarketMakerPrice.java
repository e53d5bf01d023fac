/*
 * Holds one market maker's quote, made up of ID, price, size, UPC and time, with defaults until
 * each is set. Equality compares only the trimmed market maker IDs, which lets list removal find a
 * market maker's earlier quote whatever its price or size.
 */
package ntp.bean;

import java.io.Serializable;

public class MarketMakerPrice implements Serializable {

	private static final long serialVersionUID = 1L;
	private String marketMakerID = "N/A";
	private double price = 0.00;
	private long size = 0;
	private String upc = "O";
	private long time = 0;

	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public void setUPC(String upc) {
		this.upc = upc;
	}

	public String getUPC() {
		return upc;
	}

	public void setPrice(double inPrice) {
		this.price = inPrice;
	}

	public double getPrice() {
		return price;
	}

	public void setMarketMakerID(String inMarketMakerID) {
		this.marketMakerID = inMarketMakerID;
	}

	public String getMarketMakerID() {
		return marketMakerID;
	}

	@Override
	public boolean equals(Object o) {
		// IDs "MM1" and " MM1 " are equal; the other fields play no part.
		if (marketMakerID.trim().equals(((MarketMakerPrice) o).marketMakerID.trim()))
			return true;
		else
			return false;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long sizeAsInt) {
		this.size = sizeAsInt;
	}
}
