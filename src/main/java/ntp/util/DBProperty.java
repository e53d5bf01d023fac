/*
 * Loads the classpath resource /db.properties into a static Properties table the first time
 * getInstance is called, then serves key lookups from it. getInstance must succeed before
 * getProperty can be used.
 */
package ntp.util;

import java.io.InputStream;
import java.util.Properties;

import ntp.logger.NTPLogger;

public class DBProperty {
	
	private static Properties prop = null;
	private static volatile DBProperty instance = null;
	
	private DBProperty() throws Exception {  
		init();
    }
	
	public static DBProperty getInstance() throws Exception {
			if(instance == null ) {
				instance = new DBProperty();
			}
	    return instance;
	}
	
	public String getProperty(String key) {
		if(instance == null)
			return null;
		return prop.getProperty(key);
	}
	
	private void init() throws Exception
	{
		prop = new Properties();
		// On failure the error is logged and rethrown, so the constructor fails, getInstance
		// throws and instance stays null.
		try (InputStream input = this.getClass().getResourceAsStream("/db.properties")) {
            prop.load(input);
            return;
        }
		catch(Exception e) {
			e.printStackTrace();
			NTPLogger.error("Unable to load db.properties");
			throw e;
		}
	}
}
