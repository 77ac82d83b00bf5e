/*
 * Tests HttpsRequest against two local servers that are shared as static state and started once
 * for the class. EchoServer serves HTTPS, refuses wrong Basic credentials with 401 and otherwise
 * echoes the body. The plain HTTP server has fixed paths for an empty 503, an echo of the method
 * and a stalled reply. start must run before any test, and stop after all of them.
 */
package art.library.interop.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.SerializationException;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.EchoServer;

class HttpsRequestTest {

	static final String USER = "user";
	static final String PASSWORD = "secret";
	static HttpsServer server;
	static String url;
	static HttpServer plain;
	static String plainUrl;

	record Lamp(String name, int level) {
	}

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, so the URL is built from the address the server
		// actually bound.
		server = EchoServer.start(0, USER, PASSWORD);
		url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
		plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/empty", exchange -> {
			// A length of -1 sends no body, so the refusal can only report the bare status, which
			// is why the test expects exactly "503".
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		plain.createContext("/method", exchange -> {
			byte[] method = exchange.getRequestMethod().getBytes();
			exchange.sendResponseHeaders(200, method.length);
			exchange.getResponseBody().write(method);
			exchange.close();
		});
		plain.createContext("/stalled", exchange -> {
			// A length of 0 means the length is unknown; after flushing "part" the handler sleeps
			// 1 s, well past the 200 ms read timeout set in invokesWithParameters.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("part".getBytes());
			exchange.getResponseBody().flush();
			try {
				Thread.sleep(1_000);
			} catch (InterruptedException ex) {
			}
			exchange.close();
		});
		plain.start();
		plainUrl = "http://127.0.0.1:" + plain.getAddress().getPort() + "/";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		plain.stop(0);
	}

	@Test
	void postsAnObjectAsJson() throws Exception {
		assertEquals("{\"name\":\"hall\",\"level\":3}\n", HttpsRequest.requestJSON(url, USER, PASSWORD, new Lamp("hall", 3)));
		// Other connections in the process still check certificates
		assertThrows(SSLHandshakeException.class, () -> ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
	}

	@Test
	void postsBytesAndStreams() throws Exception {
		// Holds all 256 byte values, so any decoding or sign change on the way would show up as a
		// mismatch.
		byte[] every = new byte[256];
		for (int i = 0; i < every.length; i++) {
			every[i] = (byte) i;
		}
		assertArrayEquals(every, HttpsRequest.requestBytes(url, USER, PASSWORD, every));
		assertArrayEquals(every, HttpsRequest.requestBytes(url, USER, PASSWORD, new ByteArrayInputStream(every)));
	}

	@Test
	void invokesWithParameters() throws Exception {
		HttpParameters parameters = new HttpParameters();
		parameters.url = url;
		parameters.method = "PUT";
		parameters.properties.put("Content-Type", "text/plain");
		parameters.bodycontent = "hello".getBytes();
		// With no user or password set, the echo server answers 401, and invoke's message starts
		// with that status code.
		SerializationException refused = assertThrows(SerializationException.class, () -> HttpsRequest.invoke(parameters));
		assertTrue(refused.getMessage().startsWith("401"), refused.getMessage());

		parameters.user = USER;
		parameters.password = PASSWORD;
		assertEquals("hello", new String(HttpsRequest.invoke(parameters)));

		HttpParameters get = new HttpParameters();
		get.url = plainUrl + "method";
		get.method = "GET";
		assertEquals("GET", new String(HttpsRequest.invoke(get)));
		get.bodycontent = null;
		assertEquals("GET", new String(HttpsRequest.invoke(get)));

		get.url = plainUrl + "stalled";
		// 200 ms is shorter than the 1 s stall, so the read times out and invoke throws an
		// IOException rather than a SerializationException.
		get.readTimeout = 200;
		assertThrows(IOException.class, () -> HttpsRequest.invoke(get));
	}

	@Test
	void refusalCarriesTheServiceText() throws Exception {
		// Unlike invoke's "401…" message, this refusal message is just the service's body text
		// followed by a newline.
		SerializationException refused = assertThrows(SerializationException.class, () -> HttpsRequest.requestJSON(url, USER, "wrong", "{}"));
		assertEquals("Missing or wrong credentials\n", refused.getMessage());

		HttpParameters parameters = new HttpParameters();
		parameters.url = plainUrl + "empty";
		refused = assertThrows(SerializationException.class, () -> HttpsRequest.invoke(parameters));
		assertEquals("503", refused.getMessage());
	}

	@Test
	void objectThatCannotBeWrittenIsRefused() {
		// A list that contains itself cannot be written as JSON, so requestJSON fails before any
		// reply is read.
		List<Object> itself = new ArrayList<Object>();
		itself.add(itself);
		assertThrows(SerializationException.class, () -> HttpsRequest.requestJSON(url, USER, PASSWORD, itself));
	}

}
