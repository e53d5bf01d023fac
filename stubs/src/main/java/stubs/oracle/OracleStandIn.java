package stubs.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;

/**
 * Stand-in for the Oracle database's own parts that H2 (Oracle mode) lacks: a TO_DATE that also
 * takes a date, as Oracle's implicit conversion does, and the DATA_FEEDS_PKG procedures. Registered
 * with CREATE ALIAS by stubs/db/oracle-standin.sql.
 */
public class OracleStandIn {

	/**
	 * TO_DATE(date): Oracle turns the date into text in its default format (no time of day) and
	 * back, which leaves the day at midnight.
	 */
	public static Timestamp toDate(LocalDateTime date) {
		if (date == null)
			return null;
		return Timestamp.valueOf(date.toLocalDate().atStartOfDay());
	}

	/**
	 * TO_DATE(text, format) with an Oracle format such as 'MM/DD/YYYY' or 'YYYY-MM-DD HH24:MI:SS'.
	 */
	public static Timestamp toDate(String text, String format) throws ParseException {
		if (text == null)
			return null;
		String pattern = format.toUpperCase().replace("HH24", "HH").replace("MI", "mm").replace("SS", "ss")
				.replace("DD", "dd").replace("YYYY", "yyyy");
		// SimpleDateFormat is lenient and ignores trailing text, so a month of 13 rolls into the
		// next year and extra characters are dropped, where Oracle's TO_DATE raises an error for
		// both.
		return new Timestamp(new SimpleDateFormat(pattern).parse(text.trim()).getTime());
	}

	/**
	 * DATA_FEEDS_PKG.OTC_PINK: the ticker goes to OTCBB_DUALLY_QUOTED when bbquoted is non-zero,
	 * else to UNIQUE_PINK_SYMBOLS.
	 */
	public static void otcPink(Connection conn, int bbquoted, String ticker) throws SQLException {
		String table = bbquoted != 0 ? "OTCBB_DUALLY_QUOTED" : "UNIQUE_PINK_SYMBOLS";
		update(conn, "MERGE INTO " + table + " (TICKER) KEY (TICKER) VALUES (?)", ticker);
	}

	/**
	 * DATA_FEEDS_PKG.INSERT_EXCHANGE: stores or replaces the ticker's exchange and type.
	 */
	public static void insertExchange(Connection conn, String ticker, String exchange, String type) throws SQLException {
		update(conn, "MERGE INTO TICKER_EXCHANGE (TICKER, EXCHANGE, TYPE) KEY (TICKER) VALUES (?, ?, ?)", ticker, exchange,
				type);
	}

	/**
	 * DATA_FEEDS_PKG.INSERT_INDICES_FUND_DATA: stores or replaces the index's fundamental fields.
	 */
	public static void insertIndicesFundData(Connection conn, String ticker, String sedol, String cusip,
			String exchangeCode, String stockType, String currency, String exchangeName) throws SQLException {
		update(conn, "MERGE INTO INDICES_FUND_DATA (TICKER, SEDOL, CUSIP, EXCHANGE_CODE, STOCK_TYPE, CURRENCY, EXCHANGE_NAME)"
				+ " KEY (TICKER) VALUES (?, ?, ?, ?, ?, ?, ?)", ticker, sedol, cusip, exchangeCode, stockType, currency,
				exchangeName);
	}

	/**
	 * DATA_FEEDS_PKG.INSERT_INDICES_DESCRIPTION: stores or replaces the index's description.
	 */
	public static void insertIndicesDescription(Connection conn, String ticker, String description) throws SQLException {
		update(conn, "MERGE INTO INDICES_FUND_DATA (TICKER, DESCRIPTION) KEY (TICKER) VALUES (?, ?)", ticker, description);
	}

	private static void update(Connection conn, String sql, String... values) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				stmt.setString(i + 1, values[i]);
			stmt.executeUpdate();
		}
	}
}
