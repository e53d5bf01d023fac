/*
 * Entry point that reads the StreetSoft treasury data, gives it to the close-price generator so it
 * can pick the three-month bill yield, then runs the generator to write the equity close files.
 */
package ntp.wedbush.application;

import java.util.ArrayList;
import java.util.HashMap;

import ntp.bean.BillDataBean;
import ntp.logger.NTPLogger;
import ntp.streetsoft.parser.StreetSoftwareIntrestRateParser;
import ntp.util.StreetSoftProperty;
import ntp.wedbush.process.WedbushEquityClosePriceGenerator;

public class WedbushApplication {

	public static void main(String[] args) {

		NTPLogger.info("Process Started");
		HashMap<String, ArrayList<BillDataBean>> streetSoftTreasuryMap = null;
		// Any failure in this block leaves the map null; the generator still runs, setTB3M logs a
		// warning for null, and TB3M keeps its default of 0.
		try {
			String destinationFile=StreetSoftProperty.getInstance().getProperty("DESTINATION_FILE");
			if (destinationFile == null) {
				NTPLogger.missingProperty("DESTINATION_FILE");
				// Used only when the property is missing from the StreetSoft properties.
				destinationFile = "/home/wbcloseprice/properties/street_softwaredata.properties";
				NTPLogger.defaultSetting("DESTINATION_FILE", destinationFile);
			}
			StreetSoftwareIntrestRateParser dataParser = new StreetSoftwareIntrestRateParser();
			streetSoftTreasuryMap = dataParser.parseTreasuryData(destinationFile);
			NTPLogger.info("Got treasury data: count- "+streetSoftTreasuryMap.size());
		} catch (Exception e) {
			NTPLogger.error("Problem in loading streetSoft Treasury File");
			e.printStackTrace();
		}
		
		WedbushEquityClosePriceGenerator generator = new WedbushEquityClosePriceGenerator(); 
		generator.setTB3M(streetSoftTreasuryMap);
		generator.embark();
		NTPLogger.info("Process Completed");
	}

}
