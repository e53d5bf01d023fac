import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Set;

import ntp.indicesmf.fundamental.FundamentalDataParser;
import ntp.indicesmf.fundamental.FundamentalDataPopulator;
import ntp.util.DBManager;

/**
 * The host's part of the index descriptions: asks the descriptions of the sample feed's indices
 * (feed server running on stubs/data/feed.txt), stores them and prints the stored rows.
 */
public class IndexDescriptionExample {

	public static void main(String[] args) throws Exception {
		// The keys are feed tickers, and the returned map goes straight to the populator.
		HashMap<String, String> descriptions = new FundamentalDataParser().getCompanyDesc(Set.of("I:SPX", "I:DJI"));
		System.out.println("Stored " + new FundamentalDataPopulator().populateTickerDescData(descriptions) + " descriptions");

		// Reads back the populator's table, sorted by ticker so the output order stays the same
		// between runs.
		ResultSet rs = DBManager.getConnection().createStatement()
				.executeQuery("SELECT TICKER, DESCRIPTION FROM INDICES_FUND_DATA ORDER BY TICKER");
		while (rs.next()) {
			System.out.println(rs.getString(1) + " " + rs.getString(2));
		}
	}
}
