/*
 * Accepts TCP client connections and fans each published market-maker message out to every
 * connected client. run reads the port and per-client buffer size from configuration and opens a
 * server socket. For each accepted client it starts a TCPMessageDistributor on its own thread and
 * registers it in runners under an increasing id. addMessage copies a message into every
 * registered distributor's queue, and remove drops and stops one distributor. stopDispatcher
 * clears the running flag, closes the server socket to unblock accept, and stops all distributors.
 */
package ntp.distributor;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import ntp.bean.MarketMakerBean;
import ntp.logger.NTPLogger;
import ntp.util.CPDProperty;

public class TCPMessageDispatcher implements Runnable {

	/**
	 * Keyed by client id; concurrent because addMessage iterates it while the accept thread and
	 * failing distributors add and remove entries.
	 */
	public ConcurrentHashMap<Integer, TCPMessageDistributor> runners = new ConcurrentHashMap<Integer, TCPMessageDistributor>();
	private volatile boolean isRunning = true;
	private ServerSocket serverSocket = null;

	public void addMessage(String symbol, MarketMakerBean bean) {
		for (TCPMessageDistributor dr : runners.values()) {
			dr.addMessage(symbol, bean);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		NTPLogger.info("In run of Message Dispatcher");

		int portNumber = 4444; // default port
		int bufferSize = 1024 * 100;
		int id = 0;

		// read message dispatcher port number
		try {
			// A missing or non-numeric property makes parseInt throw, which keeps the default of
			// 4444.
			portNumber = Integer.parseInt(CPDProperty.getInstance()
					.getProperty("MESSAGE_DISPATCHER_PORT_NUMBER"));
			NTPLogger.info("MessageDispatcher - listening on port : "
					+ portNumber);
		}
		catch (Exception e) {
			NTPLogger.missingProperty("MESSAGE_DISPATCHER_PORT_NUMBER");
			NTPLogger.defaultSetting("MESSAGE_DISPATCHER_PORT_NUMBER",
					portNumber + "");
		}

		// read socket buffer size to use for each client
		try {
			bufferSize = Integer.parseInt(CPDProperty.getInstance()
					.getProperty("MESSAGE_DISPATCHER_SOCKET_BUFFER_SIZE"));

			// Zero or negative sizes fall back to 102400 bytes (1024 * 100).
			if (bufferSize <= 0) {
				NTPLogger.info("Invalid socket buffer size : " + bufferSize
						+ ".  Defaulting to 102400 bytes.");
				bufferSize = 1024 * 100;
			}

			NTPLogger.info("MessageDispatcher - socket buffer size : "
					+ bufferSize);
		}
		catch (Exception e) {
			NTPLogger.missingProperty("MESSAGE_DISPATCHER_SOCKET_BUFFER_SIZE");
			NTPLogger.defaultSetting("MESSAGE_DISPATCHER_SOCKET_BUFFER_SIZE",
					bufferSize + "");
		}

		try {
			serverSocket = new ServerSocket(portNumber);
			NTPLogger
					.info("MessageDispatcher - server socket configured ... awaiting connections.");

		}
		catch (IOException e) {
			// Failing to bind the port ends the JVM, since no client could ever connect.
			NTPLogger.error("Could not listen on port: " + portNumber);
			System.exit(-1);
		}

		while (isRunning) {
			Socket clientSocket = null;
			try {
				clientSocket = serverSocket.accept();
				NTPLogger.info("CONNECTION Recived from" + clientSocket.getPort()
						+ clientSocket.getRemoteSocketAddress());

			}
			catch (IOException e) {
				// stopDispatcher closes the socket while accept() is blocked; that only ends this loop.
				if (!isRunning)
					break;
				NTPLogger.error("Accept failed : " + e.getMessage());
				e.printStackTrace();
				// Any other IOException from accept() exits the JVM.
				System.exit(-1);
			}

			try {
				// configure socket send buffer size
				clientSocket.setSendBufferSize(bufferSize);
				// Ids start at 0 and grow by one per accepted client; they are never reused after
				// a client is removed.
				final int tid = id++;

				try {
					// The same size sets the socket send buffer and this stream's buffer, so the
					// stream passes data to the socket in chunks of up to that size.
					BufferedOutputStream bos = new BufferedOutputStream(
							clientSocket.getOutputStream(), bufferSize);
					TCPMessageDistributor dr = new TCPMessageDistributor(bos,
							this, tid);
					// start a handler to listen for incoming requests, one
					// handler for each client request
					Thread t = new Thread(dr, "Level2Runner_" + tid);
					t.start();
					runners.put(tid, dr);
				}
				catch (Exception e) {
					e.printStackTrace();
					// If stream or thread setup fails, this stops any distributor already
					// registered under the id; if none is registered, it does nothing.
					remove(tid);
				}
			}
			catch (Exception sockEx) {
				NTPLogger.error("Unable to set socket's send buffer size : "
						+ sockEx.getMessage());
				sockEx.printStackTrace();
			}
		}
	}

	public void stopDispatcher() {
		try {
			isRunning = false;
			if (serverSocket != null)
				serverSocket.close();
			serverSocket = null;

			for (TCPMessageDistributor dr : runners.values()) {
				dr.stop();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		NTPLogger.info("Stopping dispatcher thread");
	}

	/**
	 * Also called by a distributor whose write failed, which removes the client's entry before its
	 * thread closes the stream.
	 */
	public void remove(int id) {
		TCPMessageDistributor dr = runners.remove(id);
		if (dr != null) {
			dr.stop();
		}
	}

}
