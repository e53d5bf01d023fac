/*
 * Starts a feed server that replays two index images, points the settings at it, and snaps
 * descriptions for three tickers. It then checks what lands in INDICES_FUND_DATA. The ticker
 * without a description is still stored, with an empty value, while the ticker missing from the
 * feed is not stored.
 */
package ntp.indicesmf.fundamental;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import QuoddFeed.server.UltraCacheServer;
import ntp.TestEnv;
import ntp.util.DBManager;

public class IndexDescriptionTest {

	@Test
	public void snapsDescriptionsAndStoresThem(@TempDir Path dir) throws Exception {
		Path feed = TestEnv.write(dir.resolve("feed.txt"), "Image tkr=I:SPX protocol=42 _description=S&P%20500%20Index\n"
				+ "Image tkr=I:NODESC protocol=42 _value=10\n");
		// The server replays feed.txt, and the port it actually serves on is read back with
		// getFeedPort once it has started.
		UltraCacheServer server = new UltraCacheServer(feed.toString(), 0, 0);
		server.start();
		TestEnv.settings("cpd.properties", "UC_IP", "127.0.0.1", "UC_PORT", "" + server.getFeedPort());
		TestEnv.database();

		// I:GONE has no image in the feed, so only two entries are expected to come back and be
		// stored.
		HashMap<String, String> descs = new FundamentalDataParser().getCompanyDesc(Set.of("I:SPX", "I:NODESC", "I:GONE"));
		FundamentalDataPopulator populator = new FundamentalDataPopulator();
		assertEquals(2, populator.populateTickerDescData(descs));

		ResultSet rs = DBManager.getConnection().createStatement()
				.executeQuery("SELECT TICKER, DESCRIPTION FROM INDICES_FUND_DATA ORDER BY TICKER");
		StringBuilder rows = new StringBuilder();
		while (rs.next()) {
			// Oracle (and H2 in its mode) keeps an empty string as NULL
			rows.append(rs.getString(1)).append('=').append(rs.getString(2) == null ? "" : rs.getString(2)).append(';');
		}
		// The %20 sequences in the feed value are expected back as spaces, and ORDER BY puts
		// I:NODESC first.
		assertEquals("I:NODESC=;I:SPX=S&P 500 Index;", rows.toString());
		server.stop();
	}
}
