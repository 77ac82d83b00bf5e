/*
 * Uses the three entry points in turn: a record posted as JSON, a raw byte array, then a PUT built
 * field by field through HttpParameters.
 */
package art.library.interop.web;

import java.util.Arrays;

// Calls the library once each way against a service: URL USER PASSWORD on the command line.
public class Example {

	record Reading(String sensor, double value, boolean alarm) {
	}

	public static void main(String[] args) throws Exception {
		// Fewer than three arguments ends in ArrayIndexOutOfBoundsException before any request is
		// made.
		String url = args[0], user = args[1], password = args[2];

		System.out.print("requestJSON: " + HttpsRequest.requestJSON(url, user, password, new Reading("door", 21.5, false)));

		System.out.println("requestBytes: " + Arrays.toString(HttpsRequest.requestBytes(url, user, password, new byte[] { 1, 2, 3 })));

		HttpParameters parameters = new HttpParameters();
		parameters.url = url;
		parameters.method = "PUT";
		parameters.user = user;
		parameters.password = password;
		parameters.properties.put("Content-Type", "text/plain");
		// Both getBytes here and new String at the print below use the platform default charset,
		// so echoed text comes back unchanged.
		parameters.bodycontent = "hello".getBytes();
		System.out.println("invoke: " + new String(HttpsRequest.invoke(parameters)));
	}

}
