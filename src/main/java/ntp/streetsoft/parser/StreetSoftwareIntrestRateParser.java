package ntp.streetsoft.parser;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import ntp.bean.BillDataBean;
import ntp.logger.NTPLogger;
import ntp.streetsoft.util.StreetSoftConstants;

/**
 * Reads the StreetSoft treasury file, a properties file whose BILL value is a "|"-separated list of
 * "issue,<skipped>,rate" records (the layout the pumps' PumpCache reads).
 */
public class StreetSoftwareIntrestRateParser {

	/**
	 * Returns the bills under the BILL key; the map is empty when the file has no BILL value.
	 */
	public HashMap<String, ArrayList<BillDataBean>> parseTreasuryData(String file) throws IOException {
		Properties prop = new Properties();
		FileInputStream stream = new FileInputStream(file);
		prop.load(stream);
		stream.close();

		HashMap<String, ArrayList<BillDataBean>> treasuryMap = new HashMap<String, ArrayList<BillDataBean>>();
		String billData = prop.getProperty(StreetSoftConstants.BILL);
		if (billData == null) {
			NTPLogger.warning("No " + StreetSoftConstants.BILL + " data in " + file);
			return treasuryMap;
		}
		ArrayList<BillDataBean> bills = new ArrayList<BillDataBean>();
		// StringTokenizer skips empty tokens, so "||" between records adds no bill.
		StringTokenizer records = new StringTokenizer(billData, "|");
		while (records.hasMoreTokens()) {
			// Empty fields are skipped too, so "X,,4.5" has only two tokens. A record with fewer
			// than three fields, or a rate that is not a number, throws and ends the whole parse.
			StringTokenizer fields = new StringTokenizer(records.nextToken(), ",");
			String issue = fields.nextToken().trim();
			// The second field is skipped unread.
			fields.nextToken();
			bills.add(new BillDataBean(issue, Double.parseDouble(fields.nextToken().trim())));
		}
		treasuryMap.put(StreetSoftConstants.BILL, bills);
		return treasuryMap;
	}
}
