package com.selnoren.app97;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** A Shoutcast server on the loopback: answers /7.html with one status and body, and counts the requests. */
final class ShoutcastPage {
	/** A status page: current listeners, status, peak, max, unique listeners, bitrate, song title. */
	static final String STATUS = "<html><body>3,1,12,100,7,128,Band - Song</body></html>";

	final AtomicInteger hits = new AtomicInteger();
	/** The address of the stream whose status page this is. */
	final String streamUrl;
	private final HttpServer server;

	ShoutcastPage(final int code, final String body) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			hits.incrementAndGet();
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	void stop() {
		server.stop(0);
	}
}
