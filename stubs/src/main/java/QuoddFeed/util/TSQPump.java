package QuoddFeed.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import QuoddFeed.msg.EQBbo;
import QuoddFeed.msg.EQBboMM;
import QuoddFeed.msg.EQLimitUpDn;
import QuoddFeed.msg.EQMktStats;
import QuoddFeed.msg.EQQuote;
import QuoddFeed.msg.EQQuoteMM;
import QuoddFeed.msg.EQTrade;
import QuoddFeed.msg.EQTradeSts;
import QuoddFeed.msg.IDXValue;
import QuoddFeed.msg.Image;
import QuoddFeed.msg.OPBbo;
import QuoddFeed.msg.OPQuote;
import QuoddFeed.msg.OPTrade;
import QuoddFeed.msg.QuoddMsg;

/**
 * Stand-in for the feed vendor's client library: replays a tick file. The data file holds
 * FeedRecord lines; the index file must exist beside it (its content is not read). Start() loads
 * the data file, PumpAll / PumpTicker hand each message of a time-of-day window to the matching
 * callback on the caller's thread. Subclasses override the callbacks they want; the others do
 * nothing.
 */
public class TSQPump {

	private final String idxFile;
	private final String dataFile;
	private List<QuoddMsg> records = new ArrayList<QuoddMsg>();

	public TSQPump(String idxFile, String dataFile) {
		this.idxFile = idxFile;
		this.dataFile = dataFile;
	}

	/** Loads the data file; a missing index or an unreadable data file goes to OnError and leaves nothing to pump. */
	public void Start() {
		records = new ArrayList<QuoddMsg>();
		OnIndexFileStart(idxFile);
		if (!new File(idxFile).isFile()) {
			OnError("Index file not found: " + idxFile);
			return;
		}
		OnIndexFileLoaded(idxFile);
		File data = new File(dataFile);
		LocalDate tradeDate = FeedRecord.tradeDate(dataFile);
		try (BufferedReader reader = new BufferedReader(new FileReader(data))) {
			String line;
			int lineNo = 0;
			while ((line = reader.readLine()) != null) {
				lineNo++;
				try {
					Object msg = FeedRecord.parse(line, tradeDate);
					if (msg instanceof QuoddMsg) {
						records.add((QuoddMsg) msg);
					}
				} catch (Exception e) {
					OnError(dataFile + " line " + lineNo + ": " + e);
				}
			}
		} catch (Exception e) {
			OnError("Cannot read data file " + dataFile + ": " + e);
			records = new ArrayList<QuoddMsg>();
			return;
		}
		String first = records.isEmpty() ? "" : FeedRecord.formatTime(records.get(0).MsgTimeMs(), tradeDate);
		OnFileMapped(dataFile, first, 0L, data.length());
		OnDataFileLoaded(dataFile);
	}

	/** Lets go of the loaded messages. */
	public void Destroy() {
		records = new ArrayList<QuoddMsg>();
	}

	/**
	 * Dispatches every message whose time of day lies in [start, end] ("HH:mm", "HHmm" or
	 * "HH:mm:ss.SSS"), in time order when sorted, else in file order; returns how many.
	 */
	public long PumpAll(String start, String end, boolean sorted) {
		return pump(start, end, null, sorted);
	}

	/** As PumpAll for one ticker's messages, in file order. */
	public long PumpTicker(String start, String end, String ticker) {
		return pump(start, end, ticker, false);
	}

	private long pump(String start, String end, String ticker, boolean sorted) {
		OnQueryStart(sorted);
		LocalTime from = clock(start);
		LocalTime to = clock(end);
		List<QuoddMsg> selected = new ArrayList<QuoddMsg>();
		for (QuoddMsg msg : records) {
			LocalTime t = LocalTime.ofInstant(Instant.ofEpochMilli(msg.MsgTimeMs()), ZoneId.systemDefault());
			if (t.isBefore(from) || t.isAfter(to)) {
				continue;
			}
			if (ticker != null && !ticker.equals(msg.tkr())) {
				continue;
			}
			selected.add(msg);
		}
		if (sorted) {
			selected.sort(Comparator.comparingLong(QuoddMsg::MsgTimeMs));
			OnSortComplete(selected.size());
		}
		for (QuoddMsg msg : selected) {
			dispatch(msg);
		}
		return selected.size();
	}

	private static LocalTime clock(String text) {
		String t = text.trim();
		if (t.matches("\\d{4}")) {
			t = t.substring(0, 2) + ":" + t.substring(2);
		}
		return LocalTime.parse(t);
	}

	private void dispatch(QuoddMsg msg) {
		String name = msg.tkr();
		if (msg instanceof Image) {
			OnImage(name, (Image) msg);
		} else if (msg instanceof EQTrade) {
			OnUpdate(name, (EQTrade) msg);
		} else if (msg instanceof EQBbo) {
			OnUpdate(name, (EQBbo) msg);
		} else if (msg instanceof EQQuoteMM) {
			OnUpdate(name, (EQQuoteMM) msg);
		} else if (msg instanceof EQQuote) {
			OnUpdate(name, (EQQuote) msg);
		} else if (msg instanceof EQBboMM) {
			OnUpdate(name, (EQBboMM) msg);
		} else if (msg instanceof EQTradeSts) {
			OnUpdate(name, (EQTradeSts) msg);
		} else if (msg instanceof EQLimitUpDn) {
			OnUpdate(name, (EQLimitUpDn) msg);
		} else if (msg instanceof EQMktStats) {
			OnUpdate(name, (EQMktStats) msg);
		} else if (msg instanceof OPTrade) {
			OnUpdate(name, (OPTrade) msg);
		} else if (msg instanceof OPBbo) {
			OnUpdate(name, (OPBbo) msg);
		} else if (msg instanceof OPQuote) {
			OnUpdate(name, (OPQuote) msg);
		} else if (msg instanceof IDXValue) {
			OnUpdate(name, (IDXValue) msg);
		}
	}

	public void OnImage(String StreamName, Image img) {
	}

	public void OnUpdate(String StreamName, EQTrade qm) {
	}

	public void OnUpdate(String StreamName, EQBbo qm) {
	}

	public void OnUpdate(String StreamName, EQQuote qm) {
	}

	public void OnUpdate(String StreamName, EQBboMM qm) {
	}

	public void OnUpdate(String StreamName, EQTradeSts qm) {
	}

	public void OnUpdate(String StreamName, EQQuoteMM qm) {
	}

	public void OnUpdate(String StreamName, EQLimitUpDn qm) {
	}

	public void OnUpdate(String StreamName, EQMktStats qm) {
	}

	public void OnUpdate(String StreamName, OPTrade qm) {
	}

	public void OnUpdate(String StreamName, OPBbo qm) {
	}

	public void OnUpdate(String StreamName, OPQuote qm) {
	}

	public void OnUpdate(String StreamName, IDXValue qm) {
	}

	public void OnIndexFileStart(String idxFile) {
	}

	public void OnIndexFileLoaded(String idxFile) {
	}

	public void OnDataFileLoaded(String dataFile) {
	}

	public void OnQueryStart(boolean bSorted) {
	}

	public void OnFileMapped(String dFile, String tm, long off, long len) {
	}

	public void OnSortComplete(int total) {
	}

	public void OnError(String txt) {
	}
}
