/*
 * Reads the first line of a URL's response over HTTP or HTTPS, sends a session cookie as a custom
 * header and prefixes the user agent. A JSON error_message in a non-200 reply is passed to
 * CommonUtilities for display. Before each HTTPS request, trustAllHosts replaces the process-wide
 * default socket factory and host name verifier, which affects every later HttpsURLConnection in
 * the app.
 */
package kr.ac.lanririo.m.util.helper;

import android.content.Context;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import kr.ac.lanririo.m.app.gcm.CommonUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class URLConnectionHelper {

	private static final String TAG = URLConnectionHelper.class.getSimpleName();
	// The platform's check of the session certificate against the host name, kept before
	// trustAllHosts installs its own default.
	private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	public static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
	        @Override
			public boolean verify(String hostname, SSLSession session) {
	                return true;
	        }
	};
	
	/**
	 * Returns a two-element array: out[0] holds the first response line, and both elements are ""
	 * after any exception. Otherwise out[1] is never set and stays null; a 200 reply of {"a":1}
	 * gives out[0] = {"a":1} and out[1] = null.
	 */
	public static String[] getData(Context context, String _url, String _cookies) {
		String[] out = new String[2];
		LogHelper.d(TAG, "===URLConnectionHelper==\n URL : " + _url);
		HttpURLConnection urlConn = null;
		try {
			if (new URL(_url).getProtocol().toLowerCase().equals("https")) {
				trustAllHosts();
		        HttpsURLConnection https = (HttpsURLConnection) new URL(_url).openConnection();
		        urlConn = https;
		    }
		    else {
		    	urlConn = (HttpURLConnection) new URL(_url).openConnection();
		    }
			
			// A server slower than two seconds to connect or send data lands in the catch block,
			// so both results become "".
			urlConn.setConnectTimeout(2000);
			urlConn.setReadTimeout(2000);
			
			// Each ';'-separated cookie that contains ESM_JSESSIONID sends the text after its
			// first '=' as the ESMCookie header. For example, "a=1; ESM_JSESSIONID=xyz" sends
			// "xyz". If several cookies match, the last one wins, because setRequestProperty
			// replaces the earlier value.
			if(_cookies != null){
				StringTokenizer st = new StringTokenizer(_cookies, ";");

				while (st.hasMoreElements()){
					String cookie = st.nextToken();
					String ESM_JSESSIONID_String = "ESM_JSESSIONID";
					int index = cookie.indexOf(ESM_JSESSIONID_String);
					if(index != -1){
						String ESMCookie = cookie.substring(cookie.indexOf("=")+1, cookie.length());
						urlConn.setRequestProperty("ESMCookie", ESMCookie);              
					}
				}  
				// The prefix goes in front of whatever User-Agent value this connection reports
				// before connect, and it is added only when cookies are given.
				String ua = "ESNativeAppRequest:" + urlConn.getRequestProperty("User-Agent");

				urlConn.setRequestProperty("User-Agent", ua);
			}
			
			urlConn.connect();
			// An error status carries its body in the error stream.
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getResponseCode() >= 400
					? urlConn.getErrorStream() : urlConn.getInputStream()));
		
			// Only the first line is kept, so a body that spans several lines is cut off.
			String sMessage = in.readLine();
			out[0] = sMessage;

			// Any status other than 200, redirects included, is checked for an error message. A
			// body that is not JSON is only printed, and out[0] keeps the raw line.
			if(urlConn.getResponseCode() != 200){
				try {
					JSONObject jsObj = new JSONObject(out[0]);
					if (!jsObj.isNull("error_message") && !jsObj.getString("error_message").equals("")) {
						CommonUtilities.displayErrorMessage(context,
								jsObj.getString("error_message"));
					}

				} catch (JSONException e1) {
					System.out.println(e1.getMessage());
				}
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
	
	/**
	 * A failure here is only printed, and the defaults set before stay in place.
	 */
	public final static void trustAllHosts() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// default trust managers: server certificates are validated by the platform
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
	 
				@Override
				public boolean verify(String hostname, SSLSession session) {
					// This delegates to the verifier saved when the class loaded, not to the
					// current default, so repeated calls do not wrap one installed verifier inside
					// another.
					return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
				}
			});
	 
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Returns null if creating the factory fails, so callers must check for null.
	 */
	public static final SSLSocketFactory getSSLSocketFactory(){
		SSLSocketFactory sslSocketFactory = null; 
			try {
				// The platform's trusted certificates, with the host name checked against them.
				sslSocketFactory = SSLSocketFactory.getSocketFactory();
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
				
			return sslSocketFactory;
	}
}
