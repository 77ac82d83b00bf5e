/*
 * Mutable, public-field settings for one HttpsRequest.invoke call; unset, it means a POST with no
 * credentials, no extra headers, an empty body and both timeouts at -1.
 */
package art.library.interop.web;

import java.util.HashMap;
import java.util.Map;

public class HttpParameters {

	public String url;
	public String method = "POST";
	public String user;
	public String password;
	public Map<String, String> properties = new HashMap<String, String>();
	public byte[] bodycontent = new byte[0];
	public int connectionTimeout = -1;
	public int readTimeout = -1;

}
