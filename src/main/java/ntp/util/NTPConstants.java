package ntp.util;

/**
 * Address of the UltraCache feed server, from the settings UC_IP and UC_PORT.
 */
public class NTPConstants {

	public static final String IP = setting("UC_IP", "127.0.0.1");
	/**
	 * A UC_PORT that is not a number throws while the class initializes, failing every use of
	 * NTPConstants.
	 */
	public static final int PORT = Integer.parseInt(setting("UC_PORT", "4321"));

	private static String setting(String key, String defaultValue) {
		String value = CPDProperty.getInstance().getProperty(key);
		return value == null ? defaultValue : value.trim();
	}
}
