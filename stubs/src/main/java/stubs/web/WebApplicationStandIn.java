package stubs.web;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the web application behind the status and reload URLs (PROCESS_MONITORING_URL,
 * FUNDAMENTAL_CLEAR_CACHE_URL, FUNDAMENTAL_RELOAD_URL, RELOAD_TOMCAT_CACHE_URL), a host this
 * machine lacks: answers 200 to every request and hands on each request's path and query.
 * Usage: WebApplicationStandIn [port] (8080 by default; it prints each request).
 */
public class WebApplicationStandIn {

	/** Listens on 127.0.0.1:port (0 takes a free port); getAddress().getPort() tells which. */
	public static HttpServer start(int port, Consumer<String> requests) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			requests.accept(exchange.getRequestURI().toString());
			byte[] body = "OK".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, System.out::println);
		System.out.println("Web application stand-in on port " + server.getAddress().getPort());
	}
}
