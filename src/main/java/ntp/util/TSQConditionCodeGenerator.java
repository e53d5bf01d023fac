package ntp.util;

/**
 * Turns the report fields of an equity trade (QuoddFeed.msg.EQTrade) into consolidated-tape sale
 * condition codes, comma-separated in the order settlement, type, detail, flags:
 * <pre>
 * settlement type  0 regular way (no code), 1 cash "C", 2 next day "N", 3 seller "R"
 * report type      0 regular (no code), 1 opening "O", 2 reopening "5", 3 closing "6",
 *                  4 sold out of sequence "Z", 5 sold last "L"
 * report detail    0 none, 1 average price "W", 2 cross "X", 3 derivatively priced "4",
 *                  4 qualified contingent "7", 5 prior reference price "P"
 * report flags     0x0004 intermarket sweep "F", 0x0008 extended hours "T", 0x0010 odd lot "I"
 * </pre>
 * Flag bits 0x0001 (cancel) and 0x0002 (as-of) are told by the kind of record the trade goes to,
 * not by a code. A trade with no code at all is a regular sale, "@". Values outside the table add
 * no code.
 */
public class TSQConditionCodeGenerator {

	/**
	 * The index is the field value. A null entry means regular, with no code.
	 */
	private static final String[] SETTLEMENT_CODES = { null, "C", "N", "R" };
	private static final String[] TYPE_CODES = { null, "O", "5", "6", "Z", "L" };
	private static final String[] DETAIL_CODES = { null, "W", "X", "4", "7", "P" };
	/**
	 * FLAG_BITS and FLAG_CODES run in parallel. Their order sets the order of the flag codes.
	 */
	private static final int[] FLAG_BITS = { 0x0004, 0x0008, 0x0010 };
	private static final String[] FLAG_CODES = { "F", "T", "I" };

	public static String generateConditionCode(int setlType, int rptType, int rptDetail, int rptFlags) {
		StringBuilder sb = new StringBuilder();
		add(sb, SETTLEMENT_CODES, setlType);
		add(sb, TYPE_CODES, rptType);
		add(sb, DETAIL_CODES, rptDetail);
		for (int i = 0; i < FLAG_BITS.length; i++) {
			if ((rptFlags & FLAG_BITS[i]) != 0) {
				// Several flags give several codes: 0x000C gives "F,T".
				add(sb, FLAG_CODES, i);
			}
		}
		// Setlement 1, type 3 and flag 0x0004 give "C,6,F".
		return sb.length() == 0 ? "@" : sb.toString();
	}

	private static void add(StringBuilder sb, String[] codes, int value) {
		// A negative or too-large value adds nothing instead of throwing.
		if (value >= 0 && value < codes.length && codes[value] != null) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(codes[value]);
		}
	}
}
