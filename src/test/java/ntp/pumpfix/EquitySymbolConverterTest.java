/*
 * Checks the symbol master file that EquitySymbolConverter.main builds from the day's primary
 * market list, and the NASDAQ-to-CQS and NASDAQ-to-CMS conversions of SymbologyConverter.
 */
package ntp.pumpfix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ntp.TestEnv;
import ntp.util.SymbologyConverter;

public class EquitySymbolConverterTest {

	@TempDir
	Path dir;

	@Test
	public void writesFixedWidthSymbolMasterFile() throws Exception {
		TestEnv.settings("cpd.properties", "TRADE_DATE", "20240315", "DATA_DIR", dir + "/tsq", "EOD_DIR", dir + "/eod");
		// Each input line is a ticker and its market centre.
		TestEnv.write(dir.resolve("tsq_20240315/outputPrimaryMcEquity.csv"), "IBM,XNYS\nBRK.A,XNYS\nABC-A,XNYS\nXYZ+,XNAS\n");

		EquitySymbolConverter.main(new String[0]);

		// Each row holds the ticker right-aligned in ten characters, the market centre, the CQS
		// form right-aligned in ten, and a CMS form without spaces. For example, ABC-A gives ABCpA
		// and ABCPRA.
		assertEquals(List.of("       IBMXNYS       IBM       IBM      ", "     BRK.AXNYS     BRK.A       BRKA     ",
				"     ABC-AXNYS     ABCpA       ABCPRA   ", "      XYZ+XNAS    XYZ.WS       XYZWS    "),
				Files.readAllLines(dir.resolve("eod/20240315/EquitySymbolMasterFile_symbolWriter.txt")));
	}

	@Test
	public void convertsNasdaqSuffixesToCqsAndCms() {
		// Each case is NASDAQ, CQS, CMS. A - becomes p and PR, + becomes .WS and WS, ^ becomes r
		// and RT, and # becomes w and WI, with any suffix letters following in order.
		String[][] cases = { { "IBM", "IBM", "IBM" }, { "BRK.B", "BRK.B", "BRK B" }, { "ABC-", "ABCp", "ABC PR" },
				{ "ABC-A", "ABCpA", "ABC PRA" }, { "ABC+A", "ABC.WS.A", "ABC WSA" }, { "ABC^", "ABCr", "ABC RT" },
				{ "ABC=", "ABC.U", "ABC U" }, { "ABC#", "ABCw", "ABC WI" }, { "ABC^#", "ABCrw", "ABC RTWI" },
				{ "ABC-A#", "ABCpAw", "ABC PRAWI" }, { "ABC.A#", "ABC.Aw", "ABC AWI" }, { "ABC+#", "ABC.WSw", "ABC WSWI" },
				{ "ABC-A*", "ABCpA.CL", "ABC PRACL" }, { "ABC-$", "ABCp.WD", "ABC PRWD" }, { "ABC.A%", "ABC.A.CV", "ABC ACV" },
				{ "ABC@", "ABC.PP", "ABC PP" } };
		for (String[] c : cases) {
			assertEquals(c[1], SymbologyConverter.convertNasdaqToCQS(c[0]), c[0]);
			assertEquals(c[2], SymbologyConverter.convertNasdaqToCMS(c[0]), c[0]);
		}
	}
}
