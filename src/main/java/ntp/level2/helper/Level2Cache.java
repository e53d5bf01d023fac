/*
 * Singleton holding level 2 lookup data: protocols to filter for tickers changing exchange, OTC
 * market-center codes, and shared maps exposed through getters and setters. The constructor first
 * parses EXCHG_PROTOCOL_DATA into exchgMap. It then loads today's exchange changes from the
 * database, which needs exchgMap already filled. Next it starts a thread watching WATCH_DIRECTORY,
 * then merges entries from the WATCH_FILE properties file. isCorrectProtocol reads the resulting
 * exchangeJumptickerMap.
 */
package ntp.level2.helper;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import ntp.bean.MarketMakerBean;
import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;
import ntp.util.DBManager;

public class Level2Cache {

	/**
	 * Maps a ticker to a '#'-separated list of protocols to reject. Because the file is loaded
	 * after the database, a file entry overwrites a database entry for the same ticker.
	 */
	private ConcurrentHashMap<String, String> exchangeJumptickerMap = new ConcurrentHashMap<String, String>();
	/**
	 * Exchange code to protocol filter. Filled only in the constructor and read afterwards.
	 */
	private HashMap<String, String> exchgMap = new HashMap<String, String>();

	private static Level2Cache instance = new Level2Cache();
	private ConcurrentHashMap<String, MarketMakerBean> mm2Data = new ConcurrentHashMap<String, MarketMakerBean>();
	private ConcurrentHashMap<String, Object> imageTickerMap = new ConcurrentHashMap<String, Object>();
	private ConcurrentHashMap<String, String> tickerCache = new ConcurrentHashMap<String, String>();
	// cache some primary/ pink sheets data
	private ConcurrentHashMap<String, String> otcExchangeMapping = new ConcurrentHashMap<String, String>();;
	
	/**
	 * populateExchgMap must run first, because the database step looks up each current exchange in
	 * exchgMap.
	 */
	private Level2Cache() {
		populateExchgMap();
		otcExchangeMapping.put("XOTC", "BB");
		otcExchangeMapping.put("OOTC", "OB");
		otcExchangeMapping.put("OTCB", "QB");
		otcExchangeMapping.put("OTCQ", "QX");
		otcExchangeMapping.put("PINX", "PK");
		otcExchangeMapping.put("PSGM", "GM");
		try {

			updateTickerExchangeJumpMapFromDB();
			new Thread(new Runnable() {
				public void run() {
					FileChangeNotifier.watchDir(CPDProperty.getInstance()
							.getProperty("WATCH_DIRECTORY"));
				}
			}).start();
			updateDataFromExchangeJumpFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Level2Cache getInstance() {
		if (instance == null) {
			instance = new Level2Cache();
		}
		return instance;
	}

	private void populateExchgMap() {
		String exchangeProtocolData = CPDProperty.getInstance().getProperty(
				"EXCHG_PROTOCOL_DATA");
		if (exchangeProtocolData != null) {
			// For example, "NYS,A#B||ASE,C" gives NYS→"A#B" and ASE→"C". Keys are trimmed and
			// uppercased, and values are only trimmed. A record without exactly two comma parts is
			// logged and skipped.
			String[] recordSplittedArray = exchangeProtocolData.split("\\|\\|");
			for (int i = 0; i < recordSplittedArray.length; i++) {
				String record = recordSplittedArray[i];
				String[] recordArray = record.split(",");
				if (recordArray.length == 2) {
					String ticker = recordArray[0].trim().toUpperCase();
					String exchangeFilter = recordArray[1].trim();
					NTPLogger.info("Updating exchg map for " + ticker
							+ " with exchange filters: " + exchangeFilter);
					exchgMap.put(ticker, exchangeFilter);
				} else {
					NTPLogger.info("Ticker map not updated!! culprit record is: "
							+ record);
				}

			}

		}
	}

	private String getProtocolToBeFiltered(String exchange) {
		return exchgMap.get(exchange);
	}

	/**
	 * Returns false when protocol matches one of the ticker's '#'-separated entries, and true
	 * otherwise, including for tickers with no entry. For example, with "X#Y", "Y" gives false and
	 * "Z" gives true. The match is case-sensitive.
	 */
	public boolean isCorrectProtocol(String ticker, String protocol) {
		if (exchangeJumptickerMap.containsKey(ticker)) {
			String[] protocolSplit = exchangeJumptickerMap.get(ticker).split(
					"#");
			for (int i = 0; i < protocolSplit.length; i++) {
				if (protocol.equals(protocolSplit[i])) {
					return false;
				}
			}
		}
		return true;

	}

	/*
	 * Retrieve the actual exchange code from DB. For e.g. Pinksheet ( PINX) in
	 * LV1 we set primary exchgs as PK to populate band data etc properly. But
	 * band data needs to be deleted for non pink sheet exchange. Thus for db
	 * retrieval we need to get actual exchgs on which ticker was before PINX
	 * this would later be mapped onto PK in DB property
	 */

	public void updateTickerExchangeJumpMapFromDB() {
		Statement stmt = null;
		try {
			NTPLogger.info("UPDATE Ticker Exchange JumpMap From DB");
			Connection conn = DBManager.getConnection();
			stmt = conn.createStatement();
			// Only rows whose effective date equals today's date, formatted as mm/dd/yyyy, are
			// read.
			String query = "select primary_ticker, exchange_code, next_exchange from mergent_corporate_data "
					+ "where description ='Exchange Change' and effective_date=TO_CHAR(sysdate, 'mm/dd/yyyy')";



			NTPLogger.info("QUERY : " + query);
			ResultSet rs = stmt.executeQuery(query);
			while (rs.next()) {
				String ticker = rs.getString(1);
				String currentExchg = rs.getString(2);
				String nextExchg = rs.getString(3);

				boolean check1 = currentExchg.equals(nextExchg);
				boolean check2 = currentExchg.equalsIgnoreCase("ARC")
						&& nextExchg.equalsIgnoreCase("ASE");
				boolean check3 = currentExchg.equalsIgnoreCase("ASE")
						&& nextExchg.equalsIgnoreCase("ARC");
				boolean check4 = currentExchg.equalsIgnoreCase("NBB")
						&& nextExchg.equalsIgnoreCase("OTC");
				boolean check5 = currentExchg.equalsIgnoreCase("OTC")
						&& nextExchg.equalsIgnoreCase("NBB");

				// No filter is recorded for same-exchange moves or for moves between ARC and ASE
				// or between NBB and OTC, in either direction.
				if (check1 || check2 || check3 || check4 || check5) {
					NTPLogger.info("EXCHANGE Jump map not updated for "
							+ ticker + " with current/next exchgs: "
							+ currentExchg + "/" + nextExchg);
				} else {
					NTPLogger.info("TICKER from DB (corp action) " + ticker);
					// The filter is keyed by the exchange the ticker is leaving. If exchgMap has
					// no entry for it, the ticker is not added.
					String exchg = getProtocolToBeFiltered(currentExchg);
					if (exchg != null) {
						exchangeJumptickerMap.put(ticker, exchg);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the statement also closes its result set.
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Entries are added or overwritten but never removed, so a ticker that disappears from the
	 * file keeps its earlier filter.
	 */
	public void updateDataFromExchangeJumpFile() {
		try {
			Properties prop = new Properties();
			try (FileInputStream in = new FileInputStream(new File(CPDProperty.getInstance()
					.getProperty("WATCH_FILE")))) {
				prop.load(in);
			}
			String data = prop.getProperty("DATA");
			if (data != null) {
				String[] recordSplittedArray = data.split("\\|\\|");

				for (int i = 0; i < recordSplittedArray.length; i++) {
					String record = recordSplittedArray[i];
					String[] recordArray = record.split(",");
					// Only the first field (uppercased ticker) and the fourth (filter) are used.
					// For example, "abc,p,q,X#Y" stores ABC→"X#Y".
					if (recordArray.length == 4) {
						String ticker = recordArray[0].trim().toUpperCase();
						String exchangeFilter = recordArray[3].trim();
						NTPLogger.info("UPDATING exchangeJumptickerMap for "
								+ ticker + " with exchange filters: "
								+ exchangeFilter);
						exchangeJumptickerMap.put(ticker, exchangeFilter);

					} else {
						NTPLogger
								.info("TICKER map not updated!! culprit record is: "
										+ record);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null for any code other than the six stored in the constructor.
	 */
	public String getOtcMapping(String mc) {
		return otcExchangeMapping.get(mc);
		
	}

	public ConcurrentHashMap<String, MarketMakerBean> getMm2Data() {
		return mm2Data;
	}

	/**
	 * Replaces the map. Callers that already hold the old reference keep reading the old map.
	 */
	public void setMm2Data(ConcurrentHashMap<String, MarketMakerBean> mm2Data) {
		this.mm2Data = mm2Data;
	}

	public ConcurrentHashMap<String, Object> getImageTickerMap() {
		return imageTickerMap;
	}

	public void setImageTickerMap(ConcurrentHashMap<String, Object> imageTickerMap) {
		this.imageTickerMap = imageTickerMap;
	}

	public ConcurrentHashMap<String, String> getTickerCache() {
		return tickerCache;
	}

	public void setTickerCache(ConcurrentHashMap<String, String> tickerCache) {
		this.tickerCache = tickerCache;
	}

	
}
