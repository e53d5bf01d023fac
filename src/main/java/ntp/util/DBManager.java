/*
 * Hands every caller the same static connection, opened lazily through DriverManager and reopened
 * once it reports closed. Both methods lock the class, so two callers cannot open connections at
 * once.
 */
package ntp.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import ntp.logger.NTPLogger;

/**
 * One shared database connection, opened from db.properties (DB_URL, DB_USER, DB_PASSWORD) on
 * first use and again after closeConnection().
 */
public class DBManager {

	private static Connection connection = null;

	public static synchronized Connection getConnection() throws Exception {
		if (connection == null || connection.isClosed()) {
			DBProperty property = DBProperty.getInstance();
			String driver = property.getProperty("DB_DRIVER");
			// DB_DRIVER is optional; when set, its class is loaded before connecting.
			if (driver != null)
				Class.forName(driver);
			connection = DriverManager.getConnection(property.getProperty("DB_URL"),
					property.getProperty("DB_USER"), property.getProperty("DB_PASSWORD"));
		}
		return connection;
	}

	public static synchronized void closeConnection() {
		if (connection == null)
			return;
		try {
			connection.close();
		} catch (SQLException e) {
			NTPLogger.error("Unable to close DB connection " + e.getMessage());
		}
		// Cleared even when close fails, so the next getConnection opens a fresh one.
		connection = null;
	}
}
