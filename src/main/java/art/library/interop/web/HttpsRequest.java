/*
 * Sends authenticated HTTP requests through static helpers and returns the response body as text
 * or bytes; any status other than 200 throws SerializationException carrying the server's error
 * body. Each public overload either fills in defaults and delegates, or runs the same sequence:
 * open the connection, apply the shared socket factory and hostname verifier, set timeouts, method
 * and headers, write the body, then read the response code. The two static fields are the only
 * shared state. They are set once during class initialization and reused by every call.
 */
package art.library.interop.web;

import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpsRequest {

	/**
	 * Built by the static block. It stays null if that setup throws, and then trustAll leaves
	 * connections with their default TLS settings.
	 */
	private static SSLSocketFactory trustingSocketFactory;
	private static HostnameVerifier trustingHostnameVerifier;

	static {
		try {
			TrustManager[] trustAllCerts = new TrustManager[] { new MyTrustManager() };
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());
			HostnameVerifier allHostsValid = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};
			// Keep the all-trusting host verifier for this class's connections
			trustingHostnameVerifier = allHostsValid;
			// Keep the all-trusting trust manager for this class's connections
			trustingSocketFactory = sc.getSocketFactory();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Serializes the object and passes the result on with the same single timeout, which later
	 * applies to both connecting and reading.
	 */
	public static String requestJSON (String url, String user, String password, Object object, int timeout) throws SerializationException, Exception {
		return requestJSON(url, user, password, Serialization.serialize(object), timeout);
	}
	/**
	 * Encodes the text as UTF-8 whatever the platform default is, then delegates to the byte-array
	 * overload that takes one timeout.
	 */
	public static String requestJSON (String url, String user, String password, String bodycontent, int timeout) throws SerializationException, Exception {
		return requestJSON(url, user, password, bodycontent.getBytes(StandardCharsets.UTF_8), timeout);
	}
	public static String requestJSON (String url, String user, String password, Object object) throws SerializationException, Exception {
		return requestJSON(url, user, password, Serialization.serialize(object));
	}
	public static String requestJSON (String url, String user, String password, String bodycontent) throws SerializationException, Exception {
		return requestJSON(url, user, password, bodycontent.getBytes(StandardCharsets.UTF_8));
	}
	public static String requestJSON (String url, String user, String password, byte[] bodycontent) throws SerializationException, Exception {
		return requestJSON(url, user, password, bodycontent, 5_000, 60_000); // 5 segundos para conectar e 1 minuto para esperar resposta
	}
	/**
	 * Posts the body as JSON and returns the response decoded line by line. The body must be
	 * non-null, since its length is read directly. An empty array sends no body bytes.
	 */
	public static String requestJSON (String url, String user, String password, byte[] bodycontent, int connectionTimeout, int readTimeout) throws SerializationException, Exception {
		HttpsURLConnection connection = null;
		ByteArrayOutputStream outputStreamBody = null;
		try {
			
			URL httpsurl = new URL(url);
			// The cast requires an https URL. An http URL yields a plain HttpURLConnection, so
			// this line throws ClassCastException before any timeout or header is set.
			connection = (HttpsURLConnection) httpsurl.openConnection();
			trustAll(connection);
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(readTimeout);
			// The credentials are user and password joined by a colon, turned into bytes with the
			// platform default charset, then Base64-encoded. For example, "a" and "b" give "a:b"
			// and the header value "Basic YTpi". A null user or password becomes the text "null".
			String encoding = Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
			connection.setRequestMethod("POST");
			connection.addRequestProperty("Authorization", "Basic " + encoding);
			connection.addRequestProperty("User-Agent", "ALUVISA");
			connection.addRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			if (bodycontent.length > 0) {
				connection.getOutputStream().write(bodycontent);
				connection.getOutputStream().flush();
			}
			
			// Sends the request and blocks up to the read timeout for the status line. Only 200
			// counts as success, so 201 or 204 also take the error branch.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				// The error stream is null when the server sent no error body. An empty stream
				// stands in, and the exception message is then an empty string.
				BufferedReader httpResponseReader =
						new BufferedReader(
								new InputStreamReader(
										Objects.requireNonNullElse(connection.getErrorStream(), InputStream.nullInputStream())));
				String answer = "";
				String lineRead;
				// readLine drops line terminators and each line gets "\n" back. CRLF bodies
				// therefore come out with LF, and a last line without a newline gains one. Bytes
				// are decoded with the platform default charset.
				while ((lineRead = httpResponseReader.readLine()) != null) {
					answer += lineRead + "\n";
				}
				throw new SerializationException(answer);
			} else {
				BufferedReader httpResponseReader =
						new BufferedReader(
								new InputStreamReader(
										connection.getInputStream()));
				String answer = "";
				String lineRead;
				while ((lineRead = httpResponseReader.readLine()) != null) {
					answer += lineRead + "\n";
				}
				return answer;
			}

		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				outputStreamBody.close();				
			} catch (Exception ex) {
			}
			try {
				// Disconnecting releases the underlying socket. The surrounding catch also absorbs
				// the NullPointerException raised when the URL could not be opened and connection
				// is still null.
				connection.disconnect();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Makes the same request as the two-timeout JSON overload, but applies one value to both
	 * timeouts and sends no body when the array is null.
	 */
	public static String requestJSON (String url, String user, String password, byte[] bodycontent, int timeout) throws SerializationException, Exception {
		HttpsURLConnection connection = null;
		ByteArrayOutputStream outputStreamBody = null;
		try {
			
			URL httpsurl = new URL(url);
			connection = (HttpsURLConnection) httpsurl.openConnection();
			trustAll(connection);
			String encoding = Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.addRequestProperty("Authorization", "Basic " + encoding);
			connection.addRequestProperty("User-Agent", "ALUVISA");
			connection.addRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			if (bodycontent != null && bodycontent.length > 0) {
				connection.getOutputStream().write(bodycontent);
				connection.getOutputStream().flush();
			}
			
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				BufferedReader httpResponseReader =
						new BufferedReader(
								new InputStreamReader(
										Objects.requireNonNullElse(connection.getErrorStream(), InputStream.nullInputStream())));
				String answer = "";
				String lineRead;
				while ((lineRead = httpResponseReader.readLine()) != null) {
					answer += lineRead + "\n";
				}
				throw new SerializationException(answer);
			} else {
				BufferedReader httpResponseReader =
						new BufferedReader(
								new InputStreamReader(
										connection.getInputStream()));
        		String answer = "";
        		String lineRead;
        		while ((lineRead = httpResponseReader.readLine()) != null) {
        			answer += lineRead + "\n";
        		}
        		return answer;
			}

		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				outputStreamBody.close();				
			} catch (Exception ex) {
			}
			try {
				connection.disconnect();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Posts an empty body and returns the raw response bytes.
	 */
	public static byte[] requestBytes (String url, String user, String password) throws SerializationException, Exception {
		return requestBytes(url, user, password, new byte[0]);
	}
	
	public static byte[] requestBytes (String url, String user, String password, byte[] bodycontent) throws SerializationException, Exception {
		// Passing -1 for both timeouts makes the checks below skip the setters, so the connection
		// keeps the timeouts it was created with.
		return requestBytes(url, user, password, bodycontent, -1, -1);
	}
	
	public static byte[] requestBytes (String url, String user, String password, byte[] bodycontent, int connectionTimeout, int readTimeout) throws SerializationException, Exception {
		HttpsURLConnection connection = null;
		ByteArrayOutputStream outputStreamBody = null;
		try {
			
			URL httpsurl = new URL(url);
			connection = (HttpsURLConnection) httpsurl.openConnection();
			trustAll(connection);
			// Only non-negative values are applied. Zero is passed through, and HttpURLConnection
			// treats it as no timeout.
			if (connectionTimeout >= 0) {
				connection.setConnectTimeout(connectionTimeout);				
			}
			if (readTimeout >= 0) {
				connection.setReadTimeout(readTimeout);
			}
			String encoding = Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
			connection.setRequestMethod("POST");
			connection.addRequestProperty("Authorization", "Basic " + encoding);
			connection.addRequestProperty("User-Agent", "ALUVISA");
			// The success branch returns the stream contents through readFully with no character
			// decoding. Error bodies are still decoded as text for the exception.
			connection.addRequestProperty("Content-Type", "application/octet-stream");
			connection.setDoOutput(true);
			if (bodycontent != null && bodycontent.length > 0) {
				connection.getOutputStream().write(bodycontent);
				connection.getOutputStream().flush();
			}
			
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				BufferedReader httpResponseReader =
						new BufferedReader(
								new InputStreamReader(
										Objects.requireNonNullElse(connection.getErrorStream(), InputStream.nullInputStream())));
				String answer = "";
				String lineRead;
				while ((lineRead = httpResponseReader.readLine()) != null) {
					answer += lineRead + "\n";
				}
				throw new SerializationException(answer);
			} else {
        		return readFully(connection.getInputStream());
			}

		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				outputStreamBody.close();				
			} catch (Exception ex) {
			}
			try {
				connection.disconnect();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Uses 10 seconds to connect and 60 seconds to read.
	 */
	public static byte[] requestBytes (String url, String user, String password, InputStream bodycontent) throws SerializationException, Exception {
		return requestBytes(url, user, password, bodycontent, 10_000, 60_000);
	}
	
	/**
	 * Copies the body from the caller's stream in 8 KB chunks, so the body never has to sit in
	 * memory whole. The stream is read to its end but not closed here, so the caller keeps
	 * ownership. No Content-Type header is set on this path.
	 */
	public static byte[] requestBytes (String url, String user, String password, InputStream bodycontent, int connectionTimeout, int readTimeout) throws SerializationException, Exception {
		HttpsURLConnection connection = null;
		ByteArrayOutputStream outputStreamBody = null;
		try {
			
			URL httpsurl = new URL(url);
			connection = (HttpsURLConnection) httpsurl.openConnection();
			trustAll(connection);
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(readTimeout);
			String encoding = Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
			connection.setRequestMethod("POST");
			connection.addRequestProperty("Authorization", "Basic " + encoding);
			connection.addRequestProperty("User-Agent", "ALUVISA");
			connection.setDoOutput(true);
			byte[] data = new byte[8192];
			int datalength = 0;
			// The loop ends when read returns -1 at end of stream. A blocking read into a
			// non-empty buffer does not return 0, so the test does not cut the body short. The
			// output stream is opened and flushed even when the source is empty.
			while ((datalength = bodycontent.read(data)) > 0) {
				connection.getOutputStream().write(data, 0, datalength);
			}
			connection.getOutputStream().flush();
			
			
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				BufferedReader httpResponseReader =
						new BufferedReader(
								new InputStreamReader(
										Objects.requireNonNullElse(connection.getErrorStream(), InputStream.nullInputStream())));
				String answer = "";
				String lineRead;
				while ((lineRead = httpResponseReader.readLine()) != null) {
					answer += lineRead + "\n";
				}
				// The status code prefixes the message with no separator. A 404 with body "Not
				// found" gives "404Not found\n", and an empty body gives just "404".
				if (answer.length() > 0 )
					throw new SerializationException(responseCode + "" + answer);
				else
					throw new SerializationException(responseCode + "");
			} else {     		
        		return readFully(connection.getInputStream());
			}

		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				outputStreamBody.close();				
			} catch (Exception ex) {
			}
			try {
				connection.disconnect();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Takes the method, optional credentials, extra headers, body and timeouts from the parameter
	 * object. The connection is typed as HttpURLConnection, so plain http URLs work as well as
	 * https.
	 */
	public static byte[] invoke (HttpParameters parameters) throws SerializationException, Exception {
		HttpURLConnection connection = null;
		ByteArrayOutputStream outputStreamBody = null;
		try {
			URL httpurl = new URL(parameters.url);
			connection = (HttpURLConnection) httpurl.openConnection();
			// trustAll only changes HTTPS connections, so for an http URL this call leaves the
			// connection untouched.
			trustAll(connection);
			if (parameters.connectionTimeout >= 0) {
				connection.setConnectTimeout(parameters.connectionTimeout);				
			}
			if (parameters.readTimeout >= 0) {
				connection.setReadTimeout(parameters.readTimeout);				
			}
			
			connection.setRequestMethod(parameters.method);
			// The Authorization header is added only when both user and password are non-null.
			if (parameters.user != null && parameters.password != null) {
				String encoding = Base64.getEncoder().encodeToString((parameters.user + ":" + parameters.password).getBytes());
				connection.addRequestProperty("Authorization", "Basic " + encoding);
			}
			// parameters.properties must be non-null. addRequestProperty appends rather than
			// replaces, so a key already added above, such as Authorization, ends up with two
			// values.
			for (Map.Entry<String, String> entry : parameters.properties.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				connection.addRequestProperty(key, value);
			}
			connection.setDoOutput(true);
			if (parameters.bodycontent != null && parameters.bodycontent.length > 0) {
				connection.getOutputStream().write(parameters.bodycontent);
				connection.getOutputStream().flush();
			}
			
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				BufferedReader httpResponseReader =
						new BufferedReader(
								new InputStreamReader(
										Objects.requireNonNullElse(connection.getErrorStream(), InputStream.nullInputStream())));
				String answer = "";
				String lineRead;
				while ((lineRead = httpResponseReader.readLine()) != null) {
					answer += lineRead + "\n";
				}
				if (answer.length() > 0 )
					throw new SerializationException(responseCode + "" + answer);
				else
					throw new SerializationException(responseCode + "");
			} else {     		
        		return readFully(connection.getInputStream());
			}

		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				outputStreamBody.close();				
			} catch (Exception ex) {
			}
			try {
				connection.disconnect();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Drains the stream in 1 KB chunks until end of stream and returns everything read as one
	 * array. The input stream is not closed here; the caller's disconnect releases the connection.
	 */
	private static byte[] readFully(InputStream input) throws Exception
	{
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    try {
	        byte[] buffer = new byte[1024];
	        for (int datalength = 0; (datalength = input.read(buffer)) != -1;) {
	            bos.write(buffer, 0, datalength);
	        }
        } catch (Exception ex) {
        	throw ex;
        }
	    byte[] result = bos.toByteArray();
	    try {
		    bos.close();		    
	    } catch (Exception ex) {
	    }
	    return result;
	}

	/**
	 * Installs the shared factory and verifier only when the connection is HTTPS and the static
	 * setup succeeded. Otherwise the connection keeps its default TLS behaviour.
	 */
	private static void trustAll(HttpURLConnection connection) {
		if (connection instanceof HttpsURLConnection && trustingSocketFactory != null) {
			((HttpsURLConnection) connection).setSSLSocketFactory(trustingSocketFactory);
			((HttpsURLConnection) connection).setHostnameVerifier(trustingHostnameVerifier);
		}
	}

	private static class MyTrustManager implements X509TrustManager {

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) {

		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) {

		}

	}

}
