/*
 * Unit tests of two parsers that need no feed or database: index fundamental rows from a
 * BlobTable, and BILL records from a treasury properties file.
 */
package ntp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import QuoddFeed.msg.BlobTable;
import ntp.bean.BillDataBean;
import ntp.indicesmf.fundamental.FundamentalDataBean;
import ntp.indicesmf.fundamental.FundamentalDataParser;
import ntp.streetsoft.parser.StreetSoftwareIntrestRateParser;

/** The row rules of the index fundamentals table (job 10) and of the treasury BILL records (job 12). */
public class IndexAndTreasuryParsingTest {

	@Test
	void fundamentalRowsNeedAWholeNumberExchangeCodeAndTheLastRowOfATickerWins() {
		BlobTable table = new BlobTable("ULTRACACHE_FUNDAMENTAL-INDEX");
		// Columns are ticker, name, currency, CUSIP, stock type, date and exchange code. I:B
		// (4.2), I:C (N/A) and the five-column I:D row are all dropped.
		table.addRow(new String[] { "I:A", "A", "USD", "C1", "IDX", "20240315", "42" });
		table.addRow(new String[] { "I:B", "B", "USD", "C2", "IDX", "20240315", "4.2" });
		table.addRow(new String[] { "I:C", "C", "USD", "C3", "IDX", "20240315", "N/A" });
		table.addRow(new String[] { "I:D", "", "USD", "C4", "IDX" });
		// This second I:A row replaces the first, so the expected values are CAD, C5, ETF and
		// exchange code 43, with SEDOL and exchange name filled as "NA".
		table.addRow(new String[] { "I:A", "", "CAD", "C5", "ETF", "", "43" });
		HashMap<String, FundamentalDataBean> rows = new FundamentalDataParser().parseFundamentalData(table);
		assertEquals(1, rows.size());
		FundamentalDataBean a = rows.get("I:A");
		assertEquals("I:A CAD C5 ETF 43 NA NA", String.join(" ", a.getTicker(), a.getCurrency(), a.getCusip(),
				a.getStockType(), a.getExchngCode(), a.getSedol(), a.getExchangeName()));
	}

	@Test
	void billRecordsAreIssueSkippedFieldRate(@TempDir Path dir) throws Exception {
		StreetSoftwareIntrestRateParser parser = new StreetSoftwareIntrestRateParser();
		// Issue and yield are trimmed. The middle field is skipped even when it is not a date, as
		// the "x" shows.
		Path file = TestEnv.write(dir.resolve("bills.properties"), "BILL= BILL 3MO ,06/13/2024, 5.37 |BILL 1YR,x,4.98\n");
		StringBuilder bills = new StringBuilder();
		for (BillDataBean bill : parser.parseTreasuryData(file.toString()).get("BILL"))
			bills.append(bill.getIssue()).append('=').append(bill.getYield()).append(';');
		assertEquals("BILL 3MO=5.37;BILL 1YR=4.98;", bills.toString());
		// A file with no BILL key parses to an empty map.
		assertTrue(parser.parseTreasuryData(TestEnv.write(file, "NOTE=2YR,x,4.6\n").toString()).isEmpty());
		// A record with only two fields makes the parser throw.
		assertThrows(NoSuchElementException.class,
				() -> parser.parseTreasuryData(TestEnv.write(file, "BILL=BILL 3MO,5.37\n").toString()));
	}
}
