package ntp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.web.WebApplicationStandIn;

/**
 * Test helper: settings files written to the test classpath root before a singleton loads them
 * (each test class runs in its own JVM), an in-memory database, and the web application stand-in
 * recording the status and reload calls.
 */
public class TestEnv {

	/**
	 * Copy-on-write, because the web thread appends while tests iterate.
	 */
	public static final List<String> httpCalls = new CopyOnWriteArrayList<String>();

	/** Writes /name (cpd.properties, db.properties, streetsoft.properties) from key, value pairs. */
	public static void settings(String name, String... keyValues) throws Exception {
		Properties prop = new Properties();
		// keyValues must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2)
			prop.setProperty(keyValues[i], keyValues[i + 1]);
		// Written to the classpath root so a later load of "/name" picks it up; this only affects
		// singletons not yet loaded.
		File root = new File(TestEnv.class.getResource("/").toURI());
		try (OutputStream out = new FileOutputStream(new File(root, name))) {
			prop.store(out, null);
		}
	}

	/** db.properties for a private in-memory H2 database with the schema and the Oracle stand-in. */
	public static void database(String... more) throws Exception {
		// nanoTime gives each call its own database. DB_CLOSE_DELAY=-1 keeps it alive between
		// connections. The escaped ';' keeps both RUNSCRIPTs inside INIT.
		String[] keyValues = new String[] { "DB_DRIVER", "org.h2.Driver", "DB_URL",
				"jdbc:h2:mem:" + System.nanoTime() + ";MODE=Oracle;BUILTIN_ALIAS_OVERRIDE=TRUE;DB_CLOSE_DELAY=-1;"
						+ "INIT=RUNSCRIPT FROM 'db/schema.sql'\\;RUNSCRIPT FROM 'stubs/db/oracle-standin.sql'",
				"DB_USER", "sa", "DB_PASSWORD", "" };
		// Extra pairs are stored after the defaults, so a repeated key takes the later value.
		String[] all = new String[keyValues.length + more.length];
		System.arraycopy(keyValues, 0, all, 0, keyValues.length);
		System.arraycopy(more, 0, all, keyValues.length, more.length);
		settings("db.properties", all);
	}

	/** Starts the web application stand-in on a free port; it records each request's path and query. */
	public static String httpBase() throws Exception {
		return "http://127.0.0.1:" + WebApplicationStandIn.start(0, httpCalls::add).getAddress().getPort();
	}

	/** Connects to a local port, trying for about five seconds while the server starts. */
	public static Socket connect(int port) throws Exception {
		// Up to 51 attempts 100 ms apart, about 5 s; the last failure is rethrown.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (Exception e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	public static Path write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}
}
