/*
 * Reads the first line of a URL's response through a plain HttpURLConnection and returns the
 * status code with it. The cookie and user agent are handled the same way as in
 * URLConnectionHelper, but this class changes no TLS defaults and shows no error message.
 */
package kr.ac.lanririo.m.util.helper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;

public class WidgetDataHelper {

	private static final String TAG = WidgetDataHelper.class.getSimpleName();
	
	/**
	 * out[0] holds the first body line only for status 200 and is "" otherwise; out[1] is the
	 * status as text, and both are "" after an exception. For example, a 404 gives {"", "404"}.
	 */
	public static String[] getData(Context context, String _url, String _cookies) {
		String[] out = new String[2];
		LogHelper.d(TAG, "===URLConnectionHelper==\n URL : " + _url);
		HttpURLConnection urlConn = null;
		try {
			
			// An https URL also works here because HttpsURLConnection extends HttpURLConnection,
			// and it uses whatever TLS defaults are installed at that moment.
			urlConn = (HttpURLConnection) new URL(_url).openConnection();

			urlConn.setConnectTimeout(2000);
			urlConn.setReadTimeout(2000);

			if (_cookies != null) {
				StringTokenizer st = new StringTokenizer(_cookies, ";");

				while (st.hasMoreElements()) {
					String cookie = st.nextToken();
					String ESM_JSESSIONID_String = "ESM_JSESSIONID";
					int index = cookie.indexOf(ESM_JSESSIONID_String);
					// As in URLConnectionHelper, the last matching cookie's value after '=' is the
					// ESMCookie sent.
					if (index != -1) {
						String ESMCookie = cookie.substring(
								cookie.indexOf("=") + 1, cookie.length());
						LogHelper.d("cc", "push cookie  : " + ESMCookie);
						urlConn.setRequestProperty("ESMCookie", ESMCookie);
					}
				}
				String ua = "ESNativeAppRequest:"
						+ urlConn.getRequestProperty("User-Agent");
				urlConn.setRequestProperty("User-Agent", ua);
			}
			
			urlConn.connect();
			
				// out[0] is set to "" before the status check, so a non-200 reply returns an empty
				// string and not null.
				out[0]= "";  
				out[1] = String.valueOf(urlConn.getResponseCode());  
				if (out[1].equals("200")) {
					BufferedReader in = new BufferedReader(new InputStreamReader (urlConn.getInputStream()));
					String sMessage = in.readLine();
					out[0] = sMessage;
				}
			 
		} catch (Exception e) {
			System.out.println(e.getMessage());
			out[0] = "";
			out[1] = "";
		} finally {
			if (urlConn != null)
				urlConn.disconnect();
		}

		return out;
	}
	
}
