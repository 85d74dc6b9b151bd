/*
 * Stand-in for android.net.http.AndroidHttpClient, the platform's legacy HTTP library, which neither
 * android-all 35 nor any registry serves. Only what UpdateDownload calls (newInstance, and getParams,
 * execute and close of HttpClient); the work is handed on to Apache httpclient's DefaultHttpClient.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {
	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		// Only the user agent is set here; the platform client also sets timeouts and turns
		// redirects off.
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}
}
