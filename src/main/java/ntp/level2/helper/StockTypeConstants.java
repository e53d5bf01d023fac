/*
 * Final holder of shared string constants for level 2 code.
 */
package ntp.level2.helper;

public final class StockTypeConstants {

	public final static String NOACTIVITY = "N/A";
	
	public static final String MM2_UPC_RESET = "O";
	
}
