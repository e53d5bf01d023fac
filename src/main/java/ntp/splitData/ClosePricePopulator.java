package ntp.splitData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import ntp.logger.NTPLogger;

/**
 * Sets a ticker's close on an UltraCache host through its admin (telnet) port: one
 * "SETCLOSE <ticker> <close>" line, answered by an "OK" line.
 */
public class ClosePricePopulator {

	public void updatePrices(String ticker, double close, String ip, int port) throws IOException {
		// valueOf goes through the double's shortest text, and toPlainString never uses exponents:
		// 12.50 gives "12.5", and 100.0 gives "100", not "1E+2".
		String command = "SETCLOSE " + ticker + " " + BigDecimal.valueOf(close).stripTrailingZeros().toPlainString();
		try (Socket socket = new Socket(ip, port)) {
			OutputStream out = socket.getOutputStream();
			out.write((command + "\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			// Blocks until the host sends a line. A host that closes without one gives null, which
			// is logged as a warning.
			String reply = in.readLine();
			if ("OK".equals(reply))
				NTPLogger.info(command + " on " + ip + ":" + port + " OK");
			else
				NTPLogger.warning(command + " on " + ip + ":" + port + " answered " + reply);
		}
	}
}
