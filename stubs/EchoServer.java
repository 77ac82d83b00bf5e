// Stand-in for the HTTPS service that the library calls; not that service. It listens on 127.0.0.1 with a
// self-signed certificate made by keytool at start, answers 401 to a request without the Basic credentials
// it was started with, and echoes the body of any other request back with 200.
// Run: java stubs/EchoServer.java PORT USER PASSWORD
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EchoServer {

	public static void main(String[] args) throws Exception {
		HttpsServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Listening on https://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public static HttpsServer start(int port, String user, String password) throws Exception {
		char[] storepass = "echoserver".toCharArray();
		File keystore = File.createTempFile("echoserver", ".p12");
		keystore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "EC", "-alias", "echoserver", "-dname", "CN=127.0.0.1",
				"-keystore", keystore.getPath(), "-storepass", new String(storepass)).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool could not make the certificate");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream input = new FileInputStream(keystore)) {
			store.load(input, storepass);
		} finally {
			keystore.delete();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, storepass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);

		String authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			int status = 200;
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				body = "Missing or wrong credentials".getBytes();
			}
			exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

}
