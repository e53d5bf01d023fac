/*
 * Turns the ticker and exchange columns of outputPrimaryMcEquity.csv into a fixed-width symbol
 * master file. Each CSV row becomes one line, which is passed to a PumpFileWriter running on its
 * own thread; once the input ends, that thread is stopped and joined. convertSymbologyNew writes
 * the same layout to a second file and appends a company name, looked up per ticker through the
 * conn field that getCompanyName uses. main works out the trade date and the dated data directory
 * from CPDProperty and runs only convertSymbology.
 */
package ntp.pumpfix;

import com.csvreader.CsvReader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import ntp.logger.NTPLogger;
import ntp.pump.PumpFileWriter;
import ntp.util.CPDProperty;
import ntp.util.DBManager;
import ntp.util.NTPUtility;
import ntp.util.SymbologyConverter;

public class EquitySymbolConverter {

	/**
	 * Set by convertSymbologyNew before its loop; getCompanyName depends on it being open.
	 */
	private Connection conn = null;
	
	public void convertSymbology(String dataDir, String tradeDate)
	{
		CsvReader primaryFileReader = null;
		PumpFileWriter symbolWriter = null;
		try
		{
			String primaryFileName = dataDir+"/outputPrimaryMcEquity.csv";
			NTPLogger.info("Started parsing "+primaryFileName);
			primaryFileReader = new CsvReader(primaryFileName);
			// The writer is started on its own thread before any add, and stopThread plus join
			// below end it.
			symbolWriter = new PumpFileWriter("symbolWriter", "EquitySymbolMasterFile", tradeDate, 1024*1024);
			Thread thread = new Thread(symbolWriter, "symbolWriter");
			thread.start();
			String ticker = null,exchange = null;
			String newLine = System.getProperty("line.separator");
			while(primaryFileReader.readRecord())
			{
				ticker = primaryFileReader.get(0);
				exchange = primaryFileReader.get(1);
				StringBuilder sb = new StringBuilder();
				// Field widths are 10 for the ticker, 4 for the exchange, 10 for the CQS form, 10
				// for the CMS base and 6 for the CMS suffix, 40 in all before the line separator.
				NTPUtility.stringPadLeftSpace(sb, ticker, 10);
				NTPUtility.stringPadLeftSpace(sb, exchange, 4);

				NTPUtility.stringPadLeftSpace(sb, SymbologyConverter.convertNasdaqToCQS(ticker), 10);
				String cms = SymbologyConverter.convertNasdaqToCMS(ticker);
				// The CMS form is split on single spaces: "ABC PR" gives "ABC" and "PR" for the
				// two fields, "ABC" gives an empty suffix, and any third part is dropped.
				String []arr = cms.split(" ");
				NTPUtility.stringPadLeftSpace(sb, arr[0], 10);
				if(arr.length == 2)
					NTPUtility.stringPadRightSpace(sb, arr[1], 6);
				else
					NTPUtility.stringPadRightSpace(sb, "", 6);
				sb.append(newLine);
				// getBytes uses the platform default charset.
				symbolWriter.add(sb.toString().getBytes());
			}
			primaryFileReader.close();
			symbolWriter.stopThread();
			// join blocks until the writer thread has ended, so the completion log follows it.
			thread.join();
			NTPLogger.info("Completed parsing symbology file");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// On failure the reader is closed and the writer thread stopped too, so the process
			// can end.
			if(primaryFileReader != null)
				primaryFileReader.close();
			if(symbolWriter != null)
				symbolWriter.stopThread();
		}
	}

	public void convertSymbologyNew(String dataDir, String tradeDate)
	{
		CsvReader primaryFileReader = null;
		PumpFileWriter symbolWriter = null;
		try
		{
			String primaryFileName = dataDir+"/outputPrimaryMcEquity.csv";
			NTPLogger.info("Started parsing new "+primaryFileName);
			primaryFileReader = new CsvReader(primaryFileName);
			symbolWriter = new PumpFileWriter("symbolWriter", "EquitySymbolMasterFileNew", tradeDate, 1024*1024);
			Thread thread = new Thread(symbolWriter, "symbolWriter");
			thread.start();
			String ticker = null, exchange = null, name = null;
			String newLine = System.getProperty("line.separator");
			// Taken after the writer thread starts; DBManager.closeConnection releases it on both
			// the normal and the failure path.
			conn = DBManager.getConnection();
			while(primaryFileReader.readRecord())
			{
				ticker = primaryFileReader.get(0);
				exchange = primaryFileReader.get(1);
				StringBuilder sb = new StringBuilder();
				NTPUtility.stringPadLeftSpace(sb, ticker, 10);
				NTPUtility.stringPadLeftSpace(sb, exchange, 4);

				NTPUtility.stringPadLeftSpace(sb, SymbologyConverter.convertNasdaqToCQS(ticker), 10);
				String cms = SymbologyConverter.convertNasdaqToCMS(ticker);
				name = getCompanyName(ticker);
				String []arr = cms.split(" ");
				NTPUtility.stringPadLeftSpace(sb, arr[0], 10);
				if(arr.length == 2)
					NTPUtility.stringPadRightSpace(sb, arr[1], 6);
				else
					NTPUtility.stringPadRightSpace(sb, "", 6);
				// getCompanyName returns "" when no row matches, so null here comes only from a
				// NULL company_name column.
				if(name == null)
					name = "";
				// With the 200-wide name, the widths sum to 240 before the separator.
				NTPUtility.stringPadLeftSpace(sb, name, 200);
				sb.append(newLine);
				symbolWriter.add(sb.toString().getBytes());
			}
			primaryFileReader.close();
			DBManager.closeConnection();
			symbolWriter.stopThread();
			thread.join();
			NTPLogger.info("Completed parsing new symbology file");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			if(primaryFileReader != null)
				primaryFileReader.close();
			// Called even when the failure came before getConnection.
			DBManager.closeConnection();
			if(symbolWriter != null)
				symbolWriter.stopThread();
		}
	}

	
	/**
	 * Prepares a statement on each call and reads only the first row; it returns "" when there is
	 * no row or when any exception is printed. Closing the statement also closes its ResultSet
	 * under JDBC.
	 */
	private String getCompanyName(String ticker)
	{
		String name = "";
		try
		{
			String query = "select company_name from STOCK where ticker = ?";
			PreparedStatement stmt = conn.prepareStatement(query);
			stmt.setString(1, ticker);
			ResultSet rs = stmt.executeQuery();
			if(rs != null)
			{
				if(rs.next())
					name = rs.getString(1);
			}
			stmt.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return name;
	}
	
	/**
	 * Builds the data directory as DATA_DIR plus "_" plus the trade date, with the same defaults
	 * as the controller, and runs only the original layout.
	 */
	public static void main(String args[])
	{
		EquitySymbolConverter convertor = new EquitySymbolConverter();

		String tradeDate = null;
		String dataDir = null;
		SimpleDateFormat dateformatter = new SimpleDateFormat("yyyyMMdd");

		tradeDate = CPDProperty.getInstance().getProperty("TRADE_DATE");
		if(tradeDate == null )
		{
			NTPLogger.missingProperty("TRADE_DATE");
			tradeDate = dateformatter.format(new Date());
			NTPLogger.defaultSetting("TRADE_DATE", tradeDate);
		}

		dataDir = CPDProperty.getInstance().getProperty("DATA_DIR");
		if(dataDir == null)
		{
			NTPLogger.missingProperty("DATA_DIR");
			dataDir = "/data1/tsq";
			NTPLogger.defaultSetting("DATA_DIR", dataDir);
		}

		dataDir = dataDir+"_"+tradeDate;
		
		convertor.convertSymbology(dataDir, tradeDate);
	}
}
