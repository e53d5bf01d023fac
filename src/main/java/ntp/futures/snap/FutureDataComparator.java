package ntp.futures.snap;

import com.vallatro.bean.StockOptionBean;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders chain contracts for display: by root, then by contract date (year, then month code),
 * then by full ticker, so "/ESZ24" comes before "/ESH25" and the pit "/SPZ24.P" follows "/SPZ24".
 * Month codes F..Z run in calendar order. Tickers not of the form "/" root month year [suffix]
 * come after the others, by plain text.
 */
public class FutureDataComparator implements Comparator<StockOptionBean> {

	/**
	 * The greedy root leaves the last month letter and two digits: "/ESZ24" gives ES, Z, 24, and
	 * "/SPZ24.P" gives SP, Z, 24, ".P".
	 */
	private static final Pattern CONTRACT = Pattern.compile("/(.+)([FGHJKMNQUVXZ])(\\d{2})(\\..*)?");

	public int compare(StockOptionBean b1, StockOptionBean b2) {
		// A null ticker throws here.
		Matcher m1 = CONTRACT.matcher(b1.getTicker());
		Matcher m2 = CONTRACT.matcher(b2.getTicker());

		boolean contract1 = m1.matches();
		boolean contract2 = m2.matches();

		if (contract1 != contract2) {
			return contract1 ? -1 : 1;
		}
		if (contract1) {
			int result = m1.group(1).compareTo(m2.group(1));
			if (result == 0) {
				// The year decides before the month, so "/ESZ24" precedes "/ESH25".
				result = Integer.compare(Integer.parseInt(m1.group(3)), Integer.parseInt(m2.group(3)));
			}
			if (result == 0) {
				// The month letters are alphabetical in calendar order, so plain string order
				// gives month order.
				result = m1.group(2).compareTo(m2.group(2));
			}
			if (result != 0) {
				return result;
			}
		}
		// Same root and date: "/SPZ24" sorts before "/SPZ24.P" because it is the shorter prefix.
		return b1.getTicker().compareTo(b2.getTicker());
	}
}
