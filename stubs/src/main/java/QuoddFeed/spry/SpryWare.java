package QuoddFeed.spry;

import QuoddFeed.msg.OPBbo;
import QuoddFeed.msg.OPQuote;

/**
 * Stand-in for the feed vendor's client library: display text of an option quote's condition
 * letter. No condition (0 or ' ') is regular and gives ""; a letter not in the table gives the
 * letter itself.
 */
public class SpryWare {

	public static String QuoteCondition(OPBbo q) {
		return conditionText(q._qteCond);
	}

	public static String QuoteCondition(OPQuote q) {
		return conditionText(q._qteCond);
	}

	private static String conditionText(char cond) {
		switch (cond) {
		case 0:
		case ' ':
			return "";
		case 'A':
			return "SLWA"; // slow on the ask side
		case 'B':
			return "SLWB"; // slow on the bid side
		case 'C':
			return "CLSD"; // closing quote
		case 'F':
			return "NFRM"; // non-firm quote
		case 'H':
			return "HALT"; // trading halted
		case 'O':
			return "OPEN"; // opening quote
		default:
			return String.valueOf(cond);
		}
	}
}
