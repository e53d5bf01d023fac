package ntp.futures.snap;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders (contract, expiration date) entries by expiration date, earliest first, so the mapping
 * can take the first contract that has not yet expired.
 */
public class ExpirationDateComparator implements Comparator<Map.Entry<String, Calendar>> {

	/**
	 * A null date throws NullPointerException. Equal dates give 0, leaving their order to the
	 * sort.
	 */
	public int compare(Map.Entry<String, Calendar> e1, Map.Entry<String, Calendar> e2) {
		return e1.getValue().compareTo(e2.getValue());
	}
}
