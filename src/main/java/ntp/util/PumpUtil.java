package ntp.util;

import java.util.Locale;

/**
 * Option symbol helpers for the pumps: the expiry month letters of an option ticker (calls A to L,
 * puts M to X, for January to December) and 4-decimal formatting of the Greeks.
 */
public class PumpUtil {

	private static final String CALL_LETTERS = "ABCDEFGHIJKL";
	private static final String PUT_LETTERS = "MNOPQRSTUVWX";

	/** Month "01".."12" of a call month letter, null when the letter is not a call month. */
	public static String getCallMap(String letter) {
		return month(CALL_LETTERS, letter);
	}

	/** Month "01".."12" of a put month letter, null when the letter is not a put month. */
	public static String getPutMap(String letter) {
		return month(PUT_LETTERS, letter);
	}

	/** The value rounded to 4 decimals, e.g. 0.5 gives "0.5000"; NaN gives "NaN". */
	public static String formatFourDecimals(double value) {
		return String.format(Locale.US, "%.4f", value);
	}

	private static String month(String letters, String letter) {
		// Only one character can match: "" and "AB" give null, and lower case never matches.
		int index = letter.length() == 1 ? letters.indexOf(letter.charAt(0)) : -1;
		if (index < 0) {
			return null;
		}
		// Indexes 0 to 8 get a leading zero: "C" gives "03", and "L" gives "12".
		return (index < 9 ? "0" : "") + (index + 1);
	}
}
