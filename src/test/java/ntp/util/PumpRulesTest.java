/*
 * Checks the pieces the pumps compute with: PumpCache rates and time-ordered price look-ups,
 * TSQConditionCodeGenerator codes, NTPUtility's padding and its number and time formats, and
 * BlackScholesCalculator prices, Greeks and implied volatility. The settings and files are built
 * once for the class.
 */
package ntp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ntp.TestEnv;
import ntp.pumpfix.PumpCache;

/** The rules the pumps rest on: cache look-ups and rates, condition codes, field formats, Black-Scholes. */
class PumpRulesTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		// The 3MO entry has an extra fourth field, and its rate is still read as 5.37.
		TestEnv.write(dir.resolve("bills.properties"), "BILL=BILL 1MO,x,5.28|BILL 2MO,x,5.31|BILL 3MO,x,5.37,note|BILL 6MO,x,5.30|BILL 1YR,x,5.01\n");
		TestEnv.write(dir.resolve("vol.csv"), "IBM,,,,,,22.5\n$SPX,,,,,,13.2\n");
		TestEnv.write(dir.resolve("underlyers.opt"), "SPXW,SPX\n");
		TestEnv.write(dir.resolve("index.symbols"), "I:DJI\n");
		TestEnv.settings("cpd.properties", "STREETSOFT_FILENAME", dir + "/bills.properties", "VOLATILITY_FILENAME", dir + "/vol.csv",
				"UNDERLYER_FILENAME", dir + "/underlyers.opt", "INDEX_FILEMANE", dir + "/index.symbols");
	}

	@Test
	void pumpCacheLooksUpTheLastPriceAtOrBeforeATimeAndReadsBillRates() {
		PumpCache cache = PumpCache.getInstance();
		assertEquals(5.28, cache.getRate30Day());
		assertEquals(5.37, cache.getRate90Day());
		assertEquals(5.30, cache.getRate180Day());
		assertEquals(5.01, cache.getRate360Day());

		cache.addEquityData("IBM", 0, 192.5);
		cache.addEquityData("IBM", 2000, 194.0);
		cache.addEquityData("IBM", 1000, 193.0);
		// The prices are added out of time order, yet a look-up at 999 returns the price stamped
		// 0, at 1000 the one stamped exactly 1000, and at 5000 the latest.
		assertEquals(192.5, cache.getEquityLast("IBM", 999));
		assertEquals(193.0, cache.getEquityLast("IBM", 1000));
		assertEquals(194.0, cache.getEquityLast("IBM", 5000));
		cache.addEquityData("XYZ", 100, 1.0);
		// A time before a ticker's first price gives 0.
		assertEquals(0, cache.getEquityLast("XYZ", 50));

		cache.addIndexData("I:SPX", 0, 5150.0);
		cache.addIndexData("I:NDX", 0, 18000.0);
		// SPX resolves through the I:SPX index price; NDX gives 0 even though I:NDX was added.
		assertEquals(5150.0, cache.getEquityLast("SPX", 10));
		assertEquals(0, cache.getEquityLast("NDX", 10));
		assertTrue(cache.isIndexOptions("SPX"));
		assertFalse(cache.isIndexOptions("IBM"));
		// The $SPX row supplies the volatility for SPX.
		assertEquals("13.2", cache.getVolatility("SPX"));
		assertEquals("SPX", cache.getUnderlyer("SPXW"));
		// A root with no underlyer entry maps to itself.
		assertEquals("IBM", cache.getUnderlyer("IBM"));
	}

	@Test
	void conditionCodesFollowSettlementTypeDetailAndFlags() {
		assertEquals("@", TSQConditionCodeGenerator.generateConditionCode(0, 0, 0, 0x3));
		assertEquals("C,O,F", TSQConditionCodeGenerator.generateConditionCode(1, 1, 0, 0x4));
		assertEquals("R,6,P,T,I", TSQConditionCodeGenerator.generateConditionCode(3, 3, 5, 0x18));
		// Out-of-range arguments with no flags give @, the same as the first case.
		assertEquals("@", TSQConditionCodeGenerator.generateConditionCode(9, 9, 9, 0));
	}

	@Test
	void ntpUtilityPadsAndFormats() {
		StringBuilder sb = new StringBuilder();
		NTPUtility.appendTo4(sb.append('|'), 12.5);
		NTPUtility.appendTo4(sb.append('|'), -0.25);
		NTPUtility.appendTo4(sb.append('|'), 1.23456);
		// In double arithmetic 0.1 + 0.2 is 0.30000000000000004, and four-place rounding prints
		// 0.3000; 1.23456 rounds up to 1.2346.
		NTPUtility.appendTo4(sb.append('|'), 0.1 + 0.2);
		// The width of 11 counts the point and four decimals, so 12.5 gets four leading zeros.
		NTPUtility.doublePadZero(sb.append('|'), 12.5, 11);
		NTPUtility.lPadZero(sb.append('|'), 42, 5);
		// A value wider than the pad width is written whole, not cut.
		NTPUtility.lPadZero(sb.append('|'), 123456, 3);
		NTPUtility.stringPadLeftSpace(sb.append('|'), "IBM", 8);
		NTPUtility.stringPadRightSpace(sb.append('|'), "IBM", 5);
		NTPUtility.stringPadZero(sb.append('|'), "A", 2);
		long t = LocalDateTime.of(2024, 3, 15, 9, 5, 3, 7000000).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		NTPUtility.parseDateLong(sb.append('|'), t, true);
		// true keeps the milliseconds; false stops at seconds.
		NTPUtility.parseDateLong(sb.append('|'), t, false);
		assertEquals("|12.5000|-0.2500|1.2346|0.3000|000012.5000|00042|123456|     IBM|IBM  |0A|09:05:03.007|09:05:03", sb.toString());
	}

	@Test
	void blackScholesMatchesKnownValues() {
		// Hull, Options, Futures and Other Derivatives: S 42, K 40, 6 months, r 10%, volatility 20%.
		BlackScholesCalculator call = new BlackScholesCalculator(42, 40, 0.5, 0.10, 0.20, false);
		BlackScholesCalculator put = new BlackScholesCalculator(42, 40, 0.5, 0.10, 0.20, true);
		call.calculatePriceAndPartials();
		put.calculatePriceAndPartials();
		assertEquals(4.7594, call.getOptionPrice(), 1e-4);
		assertEquals(0.8086, put.getOptionPrice(), 1e-4);
		assertEquals(0.7791, call.getDelta(), 1e-4);
		assertEquals(-0.2209, put.getDelta(), 1e-4);
		assertEquals(0.0500, call.getGamma(), 1e-4);
		assertEquals(-4.5591, call.getTheta(), 1e-4);
		assertEquals(-0.7542, put.getTheta(), 1e-4);
		// The search lands on the 0.20 volatility from two different fifth arguments, 0.5 for the
		// call and 0.05 for the put, given the prices checked above.
		assertEquals(0.20, BlackScholesCalculator.impliedVolatilityBisections(42, 40, 0.5, 0.10, 0.5, 4.7594, false), 1e-4);
		assertEquals(0.20, BlackScholesCalculator.impliedVolatilityBisections(42, 40, 0.5, 0.10, 0.05, 0.8086, true), 1e-4);
		// A call can never be worth more than the 42 spot, so no volatility reaches 50 and the
		// search returns null.
		assertNull(BlackScholesCalculator.impliedVolatilityBisections(42, 40, 0.5, 0.10, 0.2, 50, false));
	}
}
