package ntp.streetsoft.util;

/**
 * This class contains the constants for the StreetSoft bill issues
 */

public class StreetSoftConstants {

	/**
	 * Key of the bill list in the parsed treasury map; the other constants are issue names inside
	 * that list.
	 */
	public static final String BILL="BILL";
	public static final String ONE_MONTH="BILL 1MO";
	public static final String TWO_MONTHS="BILL 2MO";
	public static final String THREE_MONTHS="BILL 3MO";
	public static final String SIX_MONTHS="BILL 6MO";
	/**
	 * A bill whose issue equals THREE_MONTHS supplies the TB3M yield.
	 */
	public static final String TWELVE_MONTHS="BILL 1YR";
	
	
}
