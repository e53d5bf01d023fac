package ntp.util;

/**
 * Converts a ticker in Nasdaq integrated symbology to the CQS and CMS forms of the symbol master
 * file. Each Nasdaq suffix sign maps to a CQS and a CMS suffix, in order:
 * <pre>
 * Nasdaq  CQS    CMS   meaning
 * .A      .A     A     class A (any letter)
 * -       p      PR    preferred; -A preferred class A: pA / PRA
 * +       .WS    WS    warrants;  +A warrants class A: .WS.A / WSA
 * ^       r      RT    rights
 * =       .U     U     units
 * *       .CL    CL    called
 * #       w      WI    when issued, joined without a dot: .A# gives .Aw / AWI, +# .WSw / WSWI
 * $       .WD    WD    when distributed
 * %       .CV    CV    convertible
 * !       .EC    EC    emerging company marketplace
 * @       .PP    PP    partial paid
 * ~       .TEST  TEST  test symbol
 * </pre>
 * For example BRK.A gives CQS "BRK.A" and CMS "BRK A"; ABC-A# gives "ABCpAw" and "ABC PRAWI".
 */
public class SymbologyConverter {

	private static final String NASDAQ_SIGNS = "-+^=*#$%!@~";
	/**
	 * The three tables run in parallel: a sign's place in NASDAQ_SIGNS picks its CQS and CMS
	 * suffix, so they must keep the same order and length.
	 */
	private static final String[] CQS_SUFFIXES = { "p", ".WS", "r", ".U", ".CL", "w", ".WD", ".CV", ".EC", ".PP", ".TEST" };
	private static final String[] CMS_SUFFIXES = { "PR", "WS", "RT", "U", "CL", "WI", "WD", "CV", "EC", "PP", "TEST" };

	public static String convertNasdaqToCQS(String ticker) {
		return convert(ticker, true);
	}

	/** The CMS form: "ROOT SUFFIX", or just the root when the ticker has no suffix. */
	public static String convertNasdaqToCMS(String ticker) {
		return convert(ticker, false);
	}

	private static String convert(String ticker, boolean cqs) {
		int rootEnd = 0;
		// The root ends at the first dot or Nasdaq sign.
		while (rootEnd < ticker.length() && ticker.charAt(rootEnd) != '.' && NASDAQ_SIGNS.indexOf(ticker.charAt(rootEnd)) < 0) {
			rootEnd++;
		}
		StringBuilder suffix = new StringBuilder();
		// After a preferred or rights sign a class letter joins without a dot.
		boolean afterPreferredOrRights = false;
		for (int i = rootEnd; i < ticker.length(); i++) {
			char c = ticker.charAt(i);
			int sign = NASDAQ_SIGNS.indexOf(c);
			// The dot itself is not copied. In CQS it is written again with the letter that
			// follows.
			if (c == '.') {
				afterPreferredOrRights = false;
			}
			else if (sign < 0) {
				// CMS joins letters with no dot: BRK.A gives "A". CQS adds a dot except right
				// after "-" or "^": "-A" gives "pA".
				suffix.append(cqs && !afterPreferredOrRights ? "." : "").append(c);
			}
			else {
				suffix.append(cqs ? CQS_SUFFIXES[sign] : CMS_SUFFIXES[sign]);
				// "+" does not join, so "+A" gives ".WS.A" in CQS. Any other sign or a dot ends
				// the joining.
				afterPreferredOrRights = c == '-' || c == '^';
			}
		}
		String root = ticker.substring(0, rootEnd);
		if (cqs) {
			return root + suffix;
		}
		// CMS puts one space between the root and the suffix.
		return suffix.length() == 0 ? root : root + " " + suffix;
	}
}
