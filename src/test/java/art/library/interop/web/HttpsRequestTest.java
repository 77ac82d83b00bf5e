package art.library.interop.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.SerializationException;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.EchoServer;

class HttpsRequestTest {

	static final String USER = "user";
	static final String PASSWORD = "secret";
	static HttpsServer server;
	static String url;

	record Lamp(String name, int level) {
	}

	@BeforeAll
	static void start() throws Exception {
		server = EchoServer.start(0, USER, PASSWORD);
		url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void postsAnObjectAsJson() throws Exception {
		assertEquals("{\"name\":\"hall\",\"level\":3}\n", HttpsRequest.requestJSON(url, USER, PASSWORD, new Lamp("hall", 3)));
	}

	@Test
	void postsBytesAndStreams() throws Exception {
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
		SerializationException refused = assertThrows(SerializationException.class, () -> HttpsRequest.invoke(parameters));
		assertTrue(refused.getMessage().startsWith("401"), refused.getMessage());

		parameters.user = USER;
		parameters.password = PASSWORD;
		assertEquals("hello", new String(HttpsRequest.invoke(parameters)));
	}

	@Test
	void refusalCarriesTheServiceText() throws Exception {
		SerializationException refused = assertThrows(SerializationException.class, () -> HttpsRequest.requestJSON(url, USER, "wrong", "{}"));
		assertEquals("Missing or wrong credentials\n", refused.getMessage());

		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		empty.start();
		HttpParameters parameters = new HttpParameters();
		parameters.url = "http://127.0.0.1:" + empty.getAddress().getPort() + "/";
		try {
			refused = assertThrows(SerializationException.class, () -> HttpsRequest.invoke(parameters));
			assertEquals("503", refused.getMessage());
		} finally {
			empty.stop(0);
		}
	}

	@Test
	void objectThatCannotBeWrittenIsRefused() {
		List<Object> itself = new ArrayList<Object>();
		itself.add(itself);
		assertThrows(SerializationException.class, () -> HttpsRequest.requestJSON(url, USER, PASSWORD, itself));
	}

}
