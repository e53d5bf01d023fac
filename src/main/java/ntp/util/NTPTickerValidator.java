package ntp.util;

/**
 * Ticker symbology checks and conversions.
 */
public class NTPTickerValidator {

	/**
	 * Rewrites the dot-separated suffixes of a Canadian (TSX / TSX Venture) ticker in the feed's
	 * Nasdaq-style symbology: ".UN" units "=", ".PR" preferred "-" (".PR.A" gives "-A"), ".WT"
	 * warrants "+" (".WT.A" gives "+A"), ".RT" rights "^". Class letters (".B") and other parts
	 * stay as they are, so US tickers pass unchanged: "REI.UN" gives "REI=", "BAM.PR.B" "BAM-B".
	 */
	public static String canadianToQuoddSymbology(String ticker) {
		// split drops trailing empty parts, so "ABC." gives "ABC".
		String[] parts = ticker.split("\\.");
		StringBuilder sb = new StringBuilder(parts[0]);
		boolean classJoins = false;
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i];
			switch (part) {
			case "UN":
				sb.append('=');
				break;
			case "PR":
				sb.append('-');
				break;
			case "WT":
				sb.append('+');
				break;
			case "RT":
				sb.append('^');
				break;
			default:
				// A series letter straight after a preferred or warrant sign joins it without a dot.
				sb.append(classJoins && part.length() == 1 ? "" : ".").append(part);
			}
			// Recomputed for every part, so only the part right after PR or WT joins: "X.PR.A.B"
			// gives "X-A.B".
			classJoins = part.equals("PR") || part.equals("WT");
		}
		return sb.toString();
	}
}
