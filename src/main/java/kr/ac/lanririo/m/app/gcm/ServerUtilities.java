/*
 * Registers or unregisters the device token with the app server over HTTP and turns the reply into
 * broadcasts for the UI. register and unregister each build a parameter map and hand it to post,
 * which turns it into a query string, sends a GET request carrying the stored session cookie, and
 * returns the push_count from the JSON reply. register retries on IOException with a randomized,
 * doubling sleep; on success it stores the token in shared preferences and broadcasts the count.
 * unregister tries once and broadcasts a success or error message through CommonUtilities. Both
 * block the calling thread on network I/O.
 */
package kr.ac.lanririo.m.app.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import kr.ac.lanririo.m.R;
import kr.ac.lanririo.m.config.iConfig;
import kr.ac.lanririo.m.util.helper.LogHelper;
import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used to communicate with the app server.
 */

public final class ServerUtilities {

    /**
     * Total tries register makes, counting the first one.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Base delay before the first retry; the random jitter adds 0 to 999 ms, so the first wait
     * falls between 2000 and 2999 ms.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    public static void register(final Context context, final String regId) {

        Log.i(CommonUtilities.TAG, "registering device (regId = " + regId + ")");

        Map<String, String> params = new HashMap<String, String>();
        params.put("osType", "A");
        params.put("deviceToken", regId);

        // Worked example: with a jitter of 500, the first retry waits 2500 ms and the second 5000
        // ms; no sleep follows the third failure.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d(CommonUtilities.TAG, "Attempt #" + i + " to register");
            try {
                // Any IOException from post, including a non-200 status, goes to the catch below;
                // an IllegalArgumentException for a bad URL is not caught and leaves register.
                int pushCount = post(context, iConfig.MAIN_URL + "/native/userDeviceToken.json?", params);
                // Saving the token only after post returns means a failed registration leaves the
                // previously stored REG_ID in place.
                CSharedPreferencesHelper.setValue(context, "GCM_PREFERENCES", "REG_ID", regId);
                Intent intent = new Intent(CommonUtilities.DISPLAY_MESSAGE_ACTION);
                intent.putExtra(CommonUtilities.EXTRA_MESSAGE_COUNT, pushCount);
                // The category extra tells the receiver which extra to read, here the int count
                // rather than a message string.
                intent.putExtra(CommonUtilities.EXTRA_MESSAGE_CATEGORY, CommonUtilities.EXTRA_MESSAGE_COUNT);
                context.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                Log.e(CommonUtilities.TAG, "Failed to register on attempt " + i + ":" + e);
                // After the last failure the loop ends without any broadcast, so the UI gets no
                // message for a failed registration.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d(CommonUtilities.TAG, "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    Log.d(CommonUtilities.TAG, "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt flag so the caller can still see the interruption
                    // after the remaining retries are dropped.
                    Thread.currentThread().interrupt();
                    return;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
    }


    public static void unregister(final Context context, final String regId) {
        Log.i(CommonUtilities.TAG, "unregistering device (regId = " + regId + ")");
        Map<String, String> params = new HashMap<String, String>();
        params.put("regId", regId);
        try {
            // Only one attempt is made, and the returned count is ignored.
            post(context, iConfig.MAIN_URL + "/unregister?", params);
            CommonUtilities.displayMessage(context, context.getString(R.string.server_unregistered));

        } catch (IOException e) {
            String message = context.getString(R.string.server_unregister_error, e.getMessage());
            // The string resource takes the exception message as its format argument.
            CommonUtilities.displayErrorMessage(context, message);
        }
    }

    /**
     * Returns 0 when the reply lacks the expected fields or is not valid JSON; throws IOException
     * on network failure or any status other than 200.
     */
    private static int post(Context context, String endpoint, Map<String, String> params) throws IOException {
        URL url;
        String getURL = "";
        try {
            StringBuilder bodyBuilder = new StringBuilder();
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            // constructs the query string using the parameters
            while (iterator.hasNext()) {
                Map.Entry<String, String> param = iterator.next();
                // Keys and values are appended as they are, in HashMap order; for register this
                // could give osType=A&deviceToken=abc after the endpoint's trailing '?'.
                bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
                if (iterator.hasNext()) {
                    bodyBuilder.append('&');
                }
            }
            getURL = bodyBuilder.toString();


            url = new URL(endpoint + getURL);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        HttpURLConnection conn = null;
        int pushCount = 0;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Parameters travel in the URL, so nothing is written to the output stream.
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            String userCookie = "";
            try {
                // The cookie string is split on ';'; for each part containing ESM_JSESSIONID, the
                // text after its first '=' becomes the ESMCookie header, and a later match
                // replaces an earlier one. Any failure here is ignored, and the request goes out
                // without the header.
                userCookie = CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "Cookie", "");
                if (userCookie != null) {
                    String CName = "ESM_JSESSIONID";
                    StringTokenizer tk = new StringTokenizer(userCookie, ";");
                    while (tk.hasMoreElements()) {
                        String CValue = tk.nextToken();
                        int npos = CValue.indexOf(CName);
                        if (npos != -1) {
                            String ssoCookie = CValue.substring(CValue.indexOf("=") + 1, CValue.length());
                            conn.setRequestProperty("ESMCookie", ssoCookie);
                            LogHelper.d("cc", "push cookie set");
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // handle the response
            String userAgent = conn.getRequestProperty("User-Agent");
            // Prepends a marker to the current User-Agent value; this has to happen before
            // getInputStream connects, because headers can't be set afterwards.
            conn.setRequestProperty("User-Agent", "ESNativeAppRequest:" + userAgent);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            // Only the first line of the body is read, so the JSON reply must fit on one line.
            String responseJson = in.readLine();
            in.close();
            // The status is checked after reading, although an error status usually throws from
            // getInputStream first.
            int status = conn.getResponseCode();
            if (status != 200) {
                LogHelper.e(CommonUtilities.TAG, "url connection error 200 아님 : " + conn.getResponseCode());
                throw new IOException("Post failed with error code " + status);
            } else {
                try {
                    JSONObject jObject = new JSONObject(responseJson);
                    // push_count is read only when error_message is present and not null and data
                    // is present. data is fetched as a string and parsed again, so this works
                    // whether the server sends an object or a JSON-encoded string.
                    if (!jObject.isNull("error_message")) {
                        if (!jObject.isNull("data")) {
                            JSONObject dataObject = new JSONObject(jObject.getString("data"));
                            pushCount = dataObject.getInt("push_count");
                        }
                    }
                } catch (JSONException e) {
                    // JSON errors are printed and swallowed, leaving pushCount at 0.
                    System.out.println(e.getMessage());
                }
            }
        } finally {
            if (conn != null) {
                // Runs on every path, including the IOException thrown for a bad status.
                conn.disconnect();
            }
        }
        LogHelper.e(CommonUtilities.TAG, "==========post pushCount ==========: " + pushCount);
        return pushCount;
    }

}
