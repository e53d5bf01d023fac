package ntp.level2.helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.StringTokenizer;

import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;

/*
 *  This is a temporary cache which will hold the MPIdList in memory
 *
 */
public class MPidListCache {

	private HashSet<String> mpidSet = new HashSet<String>();
	private HashSet<String> exchangeSet = new HashSet<String>();
	
	private static MPidListCache instance = new MPidListCache();
	
	/**
	 * Reads the MPID list once at class load; a missing file leaves both sets empty.
	 */
	private MPidListCache() {
		String localFileName = CPDProperty.getInstance().getProperty("MPIDLIST_LOCAL_FILENAME");
		String localDirectory = CPDProperty.getInstance().getProperty("MPIDLIST_LOCAL_DIR");
		
		try {
			parseFile(localFileName, localDirectory);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static MPidListCache getInstance() {
		if(instance == null) {
			instance = new MPidListCache();
		}
		return instance;
	}
	
	/**
	 * True only for ids whose second field in the file was E, in any case.
	 */
	public boolean isExchange(String mmid) {
		if(exchangeSet.contains(mmid)) {
			return true;
		}
		return false;
	}
	
	private void parseFile( String localFileName, String destinationDir) throws IOException {
		NTPLogger.info("ACCESSING file: " + destinationDir + "/" + localFileName);
		BufferedReader br = new BufferedReader(new FileReader(new File(destinationDir + "/" + localFileName)));
		String line;
		while((line = br.readLine()) != null) {
			//lets parse eacg record
			line = line.replace("||", "| |");
			StringTokenizer st = new StringTokenizer(line, "|");
			if(st.hasMoreTokens()) {
				String mpid = st.nextToken(); //first member is mpid
				mpidSet.add(mpid);
				
				if(st.hasMoreTokens()) {
					String type = st.nextToken(); //second member is the type
					//if type is E, then lets we can plce in excahge list
					if("E".equalsIgnoreCase(type)) {
						exchangeSet.add(mpid);
					}
				}
			}
		}
		
		br.close();
	}
	
	public HashSet<String> getMpidSet() {
		return mpidSet;
	}
}
