package ntp.util;

import java.io.InputStream;
import java.util.Properties;

import ntp.logger.NTPLogger;

/**
 * Settings of the programs, loaded once from cpd.properties at the classpath root. A missing or
 * unreadable file is logged and leaves the settings empty, so callers use their defaults.
 */
public class CPDProperty {

	private static volatile CPDProperty instance = null;
	private Properties prop = new Properties();

	private CPDProperty() {
		// A missing resource gives a null stream. load then throws, and the catch logs it.
		// Try-with-resources skips closing a null resource.
		try (InputStream input = this.getClass().getResourceAsStream("/cpd.properties")) {
			prop.load(input);
		} catch (Exception e) {
			NTPLogger.error("Unable to load cpd.properties");
		}
	}

	/**
	 * Synchronized, so concurrent first calls load the file only once.
	 */
	public static synchronized CPDProperty getInstance() {
		if (instance == null) {
			instance = new CPDProperty();
		}
		return instance;
	}

	public String getProperty(String key) {
		return prop.getProperty(key);
	}
}
