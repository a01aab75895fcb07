/*
 * Keeps one static table of UI strings for the current language, filled from a JSON file in which
 * each key maps to an object of texts per language code. The setLocalization overloads start an
 * asynchronous conditional download that, on success, overwrites the saved file and stores its
 * Last-Modified and ETag validators. Without waiting for it, they then parse the saved file, or
 * the bundled asset when no saved file exists. A download therefore only takes effect on a later
 * load. changeCountryCode rebuilds the table from the same sources with a given language, and get
 * reads the table, returning empty text for anything missing.
 */
package kr.ac.lanririo.m.localize;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.StringTokenizer;

import kr.ac.lanririo.m.app.gcm.CommonUtilities;
import kr.ac.lanririo.m.config.iConfig;
import kr.ac.lanririo.m.util.helper.LogHelper;
import kr.ac.lanririo.m.util.helper.URLConnectionHelper;
import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 다국어 처리
 */
public class Localization {
	private final static String TAG = "Localization";

	/**
	 * Text for each key in the selected language, plus the chosen code under "contryCode". It is
	 * null until a load parses successfully, and each load replaces it with a new map rather than
	 * editing it in place.
	 */
	private static HashMap<String, String> LOCALIZE_DATA;

	/**
	 * 국가코드로 국가별 텍스트를 반환
	 * 
	 * @param key
	 * @return
	 */
	public static String get(String key) {
		// Every miss yields "" rather than null: a table not yet loaded, a null key, an absent key
		// or a null value. Callers cannot tell a missing string from one that is really empty.
		if (LOCALIZE_DATA == null || key == null) {
			LogHelper.d(TAG, "## Localization.LOCALIZE_DATA is null.");
			return "";

		} else if (!LOCALIZE_DATA.containsKey(key)) {
			LogHelper.d(TAG, "## Localization.LOCALIZE_DATA has not value.");
			return "";

		} else {
			String str_retValue = LOCALIZE_DATA.get(key);
			if (str_retValue == null) {
				LogHelper.d(TAG, "## Localization.LOCALIZE_DATA has not value.");
				return "";

			} else {
				return str_retValue;
			}
		}

	}
	
	/**
	 * True only until the first load whose JSON parses; a later failed parse leaves the previous
	 * table in place, so this does not turn back to true.
	 */
	public static boolean isNull() {
		return LOCALIZE_DATA == null;
	}

	/**
	 * 다국어데이터 Localization Helper 세팅
	 */
	public static void setLocalization(final Context context, String strLang) {

		LogHelper.d(TAG, "============ 다국어 데이터 설정 ===========");

		AsyncHttpClient client = new AsyncHttpClient();

		// A custom socket factory is set only when the helper supplies one; otherwise the client
		// keeps its default.
		if (URLConnectionHelper.getSSLSocketFactory() != null) {
			client.setSSLSocketFactory(URLConnectionHelper.getSSLSocketFactory());
		}
		client.setTimeout(iConfig.TIMEOUT);
		client.addHeader("User-Agent", "ESNativeAppRequest:");

		String str_strConfiguredMultiginData = "";

		// The stored validators make the request conditional; before any response has been saved,
		// both headers carry the empty default value.
		client.addHeader("If-Modified-Since", CSharedPreferencesHelper.getValue(context,
				iConfig.APP_PACKAGE_NAME, "Last-Modified", ""));

		client.addHeader("If-None-Match", CSharedPreferencesHelper.getValue(context,
				iConfig.APP_PACKAGE_NAME, "ETag", ""));

		// The request runs asynchronously, so the handler methods fire later, after this method
		// has already built the table from what is on disk below.
		client.get(iConfig.APP_LOCALIZE_URL,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {

						// A 304 means the saved copy is still current, so nothing is done. For any
						// other failure, the server's error_msg is shown if the body is JSON with
						// a non-empty one; a non-JSON body only logs a JSONException.
						if (statusCode != 304) {
							try {
								String response = null;

								if (responseBody != null) {
									response = new String(responseBody);
								}

								if (!TextUtils.isEmpty(response)) {
									JSONObject jsonResponse = new JSONObject(response);

									if (!jsonResponse.isNull("error_msg")
											&& !jsonResponse.getString("error_msg").equals("")) {
										CommonUtilities.displayErrorMessage(context,
												jsonResponse.getString("error_msg"));
									}
								}
							}
							catch (JSONException e) {
								Log.w(TAG, "setLocalization.onFailure - exception="
										+ e.getMessage(), e);
							}
							catch (NullPointerException e) {
								Log.w(TAG, "setLocalization.onFailure - exception="
										+ e.getMessage(), e);
							}
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

						LogHelper.d(TAG, "=======다국어 statusCode" + statusCode);

						String str_strConfiguredMultiginData = "";
						File dir_localizePath = new File(iConfig.PACKAGE_PATH_LOCALIZE);
						// The directory is created only when the path is neither a directory nor a
						// non-empty file.
						if (!dir_localizePath.isDirectory() && dir_localizePath.length() < 1)
							dir_localizePath.mkdirs();

						try {
							// The body is decoded with the platform default charset and written
							// back as UTF-8 in 1024-byte chunks. The loaders below read it with
							// the default charset again, so the round trip keeps the bytes when
							// that default is UTF-8.
							str_strConfiguredMultiginData = new String(responseBody);
							FileOutputStream fos = new FileOutputStream(new File(
									dir_localizePath.getPath(), iConfig.LOCALIZE_FILE_NAME));

							InputStream is = new ByteArrayInputStream(
									str_strConfiguredMultiginData.getBytes("UTF-8"));
							int len = 0;
							byte[] buf = new byte[1024];

							while ((len = is.read(buf)) != -1) {
								fos.write(buf, 0, len);
							}
							fos.close();
							is.close();
						}
						catch (FileNotFoundException e) {
							Log.w(TAG, "setLocalization.onSuccess - exception=" + e.getMessage(), e);
							return; // no validators without the saved file, so it is downloaded again
						}
						catch (UnsupportedEncodingException e) {
							Log.w(TAG, "setLocalization.onSuccess - exception=" + e.getMessage(), e);
							return;
						}
						catch (IOException e) {
							Log.w(TAG, "setLocalization.onSuccess - exception=" + e.getMessage(), e);
							return;
						}

						// Reached only when the file write succeeded. Each header's whole text,
						// name and value, is searched, and Last-Modified is tried first, so a
						// header whose text contains both names is stored as Last-Modified.
						for (int int_idx = 0; int_idx < headers.length; int_idx++) {
							LogHelper.d(TAG, "=======다국어 headers" + headers[int_idx].toString());

							if (headers[int_idx].toString().contains("Last-Modified")) {
								CSharedPreferencesHelper.setValue(context, iConfig.APP_PACKAGE_NAME,
										"Last-Modified", headers[int_idx].getValue());

							} else if (headers[int_idx].toString().contains("ETag")) {
								CSharedPreferencesHelper.setValue(context, iConfig.APP_PACKAGE_NAME,
										"ETag", headers[int_idx].getValue());
							}
						}
					}
				});

		// Runs right after the request is queued, without waiting for it, so it reads whatever an
		// earlier download left.
		File file_readFile = new File(iConfig.PACKAGE_PATH_LOCALIZE, iConfig.LOCALIZE_FILE_NAME);

		// A missing or empty saved file falls back to the asset of the same name bundled with the
		// app.
		if (file_readFile.isFile() && file_readFile.length() > 0) {
			try {
				LogHelper.d(TAG, "============저장된  다국어 데이터 있음 ===========");

				FileInputStream fis_read = new FileInputStream(file_readFile);
				ByteArrayOutputStream output_read = new ByteArrayOutputStream();

				try {
					int int_read;
					// If a read fails partway, the finally block still keeps the bytes read so
					// far, and those partial bytes are what gets parsed below.
					while ((int_read = fis_read.read()) != -1) {
						output_read.write(int_read);
					}
				}
				catch (IOException e) {
					LogHelper.d(TAG, e.getMessage());

				}
				finally {
					str_strConfiguredMultiginData = output_read.toString();

					try {
						output_read.close();
						fis_read.close();

					}
					catch (IOException e) {
						Log.w(TAG, "setLocalization - exception=" + e.getMessage(), e);
					}
				}

			}
			catch (IOException e) {
				// Reached when the file cannot be opened; the text stays empty, so the parse below
				// throws and the previous table is kept.
				Log.w(TAG, "setLocalization - exception=" + e.getMessage(), e);
			}
		} else {

			LogHelper.d(TAG, "============저장된  다국어 데이터 없음 ===========");

			// Records 0 under "LASTMODIFIED" whenever the bundled asset is used; this key is
			// separate from the "Last-Modified" validator sent with the request.
			CSharedPreferencesHelper.setValue(context, iConfig.APP_PACKAGE_NAME, "LASTMODIFIED", 0L);

			try {
				// If the asset cannot be opened, the outer catch logs it and the empty text fails
				// the parse, as with the saved file.
				InputStream is_baseFile = context.getAssets().open(iConfig.LOCALIZE_FILE_NAME);
				ByteArrayOutputStream output_base = new ByteArrayOutputStream();
				try {
					int int_read;
					while ((int_read = is_baseFile.read()) != -1) {
						output_base.write(int_read);
					}
				}
				catch (IOException e) {
					LogHelper.d(TAG, e.getMessage());

				}
				finally {
					str_strConfiguredMultiginData = output_base.toString();

					try {
						output_base.close();
						is_baseFile.close();

					}
					catch (IOException e) {
						LogHelper.d(TAG, e.getMessage());
					}
				}

			}
			catch (IOException e) {
				Log.w(TAG, "setLocalization - exception=" + e.getMessage(), e);
			}
		}

		try {

			// A failure here leaves LOCALIZE_DATA as it was, possibly null.
			JSONObject jsonObj_configuredMultiginData = new JSONObject(str_strConfiguredMultiginData);
			// The new map is published before the loop, so a JSONException partway through leaves
			// get() with only the keys parsed before it. One cause is a key whose object has no
			// entry for the language.
			LOCALIZE_DATA = new HashMap<String, String>();
			LOCALIZE_DATA.clear();

			LOCALIZE_DATA.put("contryCode", getCountryCode(context, strLang));

			// Each top-level value must itself be a JSON object keyed by language code. For
			// example, {"title":{"en":"Notice","ko":"알림"}} with code "en" stores title ->
			// "Notice". The code is read back from the map on each pass, so a top-level key named
			// "contryCode" would replace it for the keys after it.
			for (int int_idx = 0; int_idx < jsonObj_configuredMultiginData.length(); int_idx++) {
				LOCALIZE_DATA.put(jsonObj_configuredMultiginData.names().get(int_idx).toString(),
						(new JSONObject(jsonObj_configuredMultiginData.getString(jsonObj_configuredMultiginData.names()
								.get(int_idx).toString())).getString(LOCALIZE_DATA.get("contryCode"))));
			}

		}
		catch (JSONException e) {
			Log.w(TAG, "setLocalization - 다국어 json 데이터 파싱에러");
		}

	}
	
	/**
	 * 다국어데이터 Localization Helper 세팅
	 */
	public static void setLocalization(final Context context, String strLang, final Callback mCallback) {

		// Takes the same steps as the overload above, except that mCallback is called after a
		// successful download has been saved and its validators stored. mCallback must be
		// non-null, since it is called without a check.
		LogHelper.d(TAG, "============ 다국어 데이터 설정 ===========");

		AsyncHttpClient client = new AsyncHttpClient();

		if (URLConnectionHelper.getSSLSocketFactory() != null) {
			client.setSSLSocketFactory(URLConnectionHelper.getSSLSocketFactory());
		}
		client.setTimeout(iConfig.TIMEOUT);
		client.addHeader("User-Agent", "ESNativeAppRequest:");

		String str_strConfiguredMultiginData = "";

		client.addHeader("If-Modified-Since", CSharedPreferencesHelper.getValue(context,
				iConfig.APP_PACKAGE_NAME, "Last-Modified", ""));

		client.addHeader("If-None-Match", CSharedPreferencesHelper.getValue(context,
				iConfig.APP_PACKAGE_NAME, "ETag", ""));

		client.get(iConfig.APP_LOCALIZE_URL,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {

						if (statusCode != 304) {
							try {
								String response = null;

								if (responseBody != null) {
									response = new String(responseBody);
								}

								if (!TextUtils.isEmpty(response)) {
									JSONObject jsonResponse = new JSONObject(response);

									if (!jsonResponse.isNull("error_msg")
											&& !jsonResponse.getString("error_msg").equals("")) {
										CommonUtilities.displayErrorMessage(context,
												jsonResponse.getString("error_msg"));
									}
								}
							}
							catch (JSONException e) {
								Log.w(TAG, "setLocalization.onFailure - exception="
										+ e.getMessage(), e);
							}
							catch (NullPointerException e) {
								Log.w(TAG, "setLocalization.onFailure - exception="
										+ e.getMessage(), e);
							}
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

						LogHelper.d(TAG, "=======다국어 statusCode" + statusCode);

						String str_strConfiguredMultiginData = "";
						File dir_localizePath = new File(iConfig.PACKAGE_PATH_LOCALIZE);
						if (!dir_localizePath.isDirectory() && dir_localizePath.length() < 1)
							dir_localizePath.mkdirs();

						try {
							str_strConfiguredMultiginData = new String(responseBody);
							FileOutputStream fos = new FileOutputStream(new File(
									dir_localizePath.getPath(), iConfig.LOCALIZE_FILE_NAME));

							InputStream is = new ByteArrayInputStream(
									str_strConfiguredMultiginData.getBytes("UTF-8"));
							int len = 0;
							byte[] buf = new byte[1024];

							while ((len = is.read(buf)) != -1) {
								fos.write(buf, 0, len);
							}
							fos.close();
							is.close();
						}
						catch (FileNotFoundException e) {
							Log.w(TAG, "setLocalization.onSuccess - exception=" + e.getMessage(), e);
							return; // no validators without the saved file, so it is downloaded again
						}
						catch (UnsupportedEncodingException e) {
							Log.w(TAG, "setLocalization.onSuccess - exception=" + e.getMessage(), e);
							return;
						}
						catch (IOException e) {
							Log.w(TAG, "setLocalization.onSuccess - exception=" + e.getMessage(), e);
							return;
						}

						for (int int_idx = 0; int_idx < headers.length; int_idx++) {
							LogHelper.d(TAG, "=======다국어 headers" + headers[int_idx].toString());

							if (headers[int_idx].toString().contains("Last-Modified")) {
								CSharedPreferencesHelper.setValue(context, iConfig.APP_PACKAGE_NAME,
										"Last-Modified", headers[int_idx].getValue());

							} else if (headers[int_idx].toString().contains("ETag")) {
								CSharedPreferencesHelper.setValue(context, iConfig.APP_PACKAGE_NAME,
										"ETag", headers[int_idx].getValue());
							}
						}
						
						// This runs only on a 2xx response whose file was saved. On a 304, a
						// timeout or any other failure the callback never fires.
						mCallback.callback();
					}
				});

		// As in the other overload, the table is built now from the previous download. The
		// callback is this class's only signal that a newer file has been written, and loading
		// that file needs another call.
		File file_readFile = new File(iConfig.PACKAGE_PATH_LOCALIZE, iConfig.LOCALIZE_FILE_NAME);

		if (file_readFile.isFile() && file_readFile.length() > 0) {
			try {
				LogHelper.d(TAG, "============저장된  다국어 데이터 있음 ===========");

				FileInputStream fis_read = new FileInputStream(file_readFile);
				ByteArrayOutputStream output_read = new ByteArrayOutputStream();

				try {
					int int_read;
					while ((int_read = fis_read.read()) != -1) {
						output_read.write(int_read);
					}
				}
				catch (IOException e) {
					LogHelper.d(TAG, e.getMessage());

				}
				finally {
					str_strConfiguredMultiginData = output_read.toString();

					try {
						output_read.close();
						fis_read.close();

					}
					catch (IOException e) {
						Log.w(TAG, "setLocalization - exception=" + e.getMessage(), e);
					}
				}

			}
			catch (IOException e) {
				Log.w(TAG, "setLocalization - exception=" + e.getMessage(), e);
			}
		} else {

			LogHelper.d(TAG, "============저장된  다국어 데이터 없음 ===========");

			CSharedPreferencesHelper.setValue(context, iConfig.APP_PACKAGE_NAME, "LASTMODIFIED", 0L);

			try {
				InputStream is_baseFile = context.getAssets().open(iConfig.LOCALIZE_FILE_NAME);
				ByteArrayOutputStream output_base = new ByteArrayOutputStream();
				try {
					int int_read;
					while ((int_read = is_baseFile.read()) != -1) {
						output_base.write(int_read);
					}
				}
				catch (IOException e) {
					LogHelper.d(TAG, e.getMessage());

				}
				finally {
					str_strConfiguredMultiginData = output_base.toString();

					try {
						output_base.close();
						is_baseFile.close();

					}
					catch (IOException e) {
						LogHelper.d(TAG, e.getMessage());
					}
				}

			}
			catch (IOException e) {
				Log.w(TAG, "setLocalization - exception=" + e.getMessage(), e);
			}
		}

		try {

			JSONObject jsonObj_configuredMultiginData = new JSONObject(str_strConfiguredMultiginData);
			LOCALIZE_DATA = new HashMap<String, String>();
			LOCALIZE_DATA.clear();

			LOCALIZE_DATA.put("contryCode", getCountryCode(context, strLang));

			for (int int_idx = 0; int_idx < jsonObj_configuredMultiginData.length(); int_idx++) {
				LOCALIZE_DATA.put(jsonObj_configuredMultiginData.names().get(int_idx).toString(),
						(new JSONObject(jsonObj_configuredMultiginData.getString(jsonObj_configuredMultiginData.names()
								.get(int_idx).toString())).getString(LOCALIZE_DATA.get("contryCode"))));
			}

		}
		catch (JSONException e) {
			Log.w(TAG, "setLocalization - 다국어 json 데이터 파싱에러");
		}

	}

	/**
	 * Starts from the device language, collapsed to "ko" or "en", and lets an ESM_LANG entry in
	 * the semicolon-separated strLang override it.
	 */
	public static String getCountryCode(Context context, String strLang) {

		String str_strCountryCode = context.getResources().getConfiguration().locale.getLanguage();

		// Any device language other than Korean becomes "en".
		if (!str_strCountryCode.equals("ko")) {
			str_strCountryCode = "en";
		}

		if (strLang != null && strLang.contains("ESM_LANG=")) {
			LogHelper.d(TAG, "====== 다국어 쿠키가 있는경우 ======");

			// Every ';' token containing ESM_LANG= overrides the code, so the last one wins. For
			// example, "a=1; ESM_LANG=ja" gives the token " ESM_LANG=ja"; indexOf returns 1, and
			// adding 9 for the marker's length gives 10, so the substring is "ja". The value is
			// not limited to ko or en, and a code that some key lacks cuts the table short, as
			// noted in the loaders.
			StringTokenizer tokens_langString = new StringTokenizer(strLang, ";");
			String strToken = "";

			while (tokens_langString.hasMoreTokens()) {
				strToken = tokens_langString.nextToken();
				LogHelper.d(TAG, "strToken" + strToken);
				if (strToken.contains("ESM_LANG=")) {
					str_strCountryCode = strToken.substring(strToken.indexOf("ESM_LANG=") + 9,
						strToken.length());
				}
			}
		}

		return str_strCountryCode;
	}

	/**
	 * Rebuilds the table like setLocalization, but with no network request and with
	 * str_countryCode used as given, not checked against the device locale or a cookie string.
	 */
	public static void changeCountryCode(Context context, String str_countryCode) {

		File file_readFile = new File(iConfig.PACKAGE_PATH_LOCALIZE, iConfig.LOCALIZE_FILE_NAME);
		String str_strConfiguredMultiginData = "";

		// Uses the same saved-file-then-asset loading, and the same partial-read and failed-open
		// outcomes, as setLocalization.
		if (file_readFile.isFile() && file_readFile.length() > 0) {
			try {
				LogHelper.d(TAG, "============저장된  다국어 데이터 있음 ===========");

				FileInputStream fis_read = new FileInputStream(file_readFile);
				ByteArrayOutputStream output_read = new ByteArrayOutputStream();

				try {
					int int_read;
					while ((int_read = fis_read.read()) != -1) {
						output_read.write(int_read);
					}
				}
				catch (IOException e) {
					LogHelper.d(TAG, e.getMessage());

				}
				finally {
					str_strConfiguredMultiginData = output_read.toString();
					try {
						output_read.close();
						fis_read.close();

					}
					catch (IOException e) {
						LogHelper.d(TAG, e.getMessage());
					}
				}

			}
			catch (IOException e) {
				Log.w(TAG, "changeCountryCode - exception=" + e.getMessage(), e);
			}
		} else {

			LogHelper.d(TAG, "============저장된  다국어 데이터 없음 ===========");

			CSharedPreferencesHelper.setValue(context, iConfig.APP_PACKAGE_NAME, "LASTMODIFIED", 0L);

			try {
				InputStream is_baseFile = context.getAssets().open(iConfig.LOCALIZE_FILE_NAME);
				ByteArrayOutputStream output_base = new ByteArrayOutputStream();
				try {
					int int_read;
					while ((int_read = is_baseFile.read()) != -1) {
						output_base.write(int_read);
					}
				}
				catch (IOException e) {
					LogHelper.d(TAG, e.getMessage());

				}
				finally {
					str_strConfiguredMultiginData = output_base.toString();

					try {
						output_base.close();
						is_baseFile.close();

					}
					catch (IOException e) {
						LogHelper.d(TAG, e.getMessage());
					}
				}

			}
			catch (IOException e) {
				Log.w(TAG, "changeCountryCode - exception=" + e.getMessage(), e);
			}
		}

		try {
			LogHelper.d("=============최종 다국어 데이터==========");
			JSONObject jsonObj_configuredMultiginData = new JSONObject(str_strConfiguredMultiginData);
			// As in setLocalization, the map is published before filling, so a key whose object
			// lacks str_countryCode throws there and leaves the table partly filled. A JSON parse
			// failure keeps the previous table.
			LOCALIZE_DATA = new HashMap<String, String>();
			LOCALIZE_DATA.clear();

			LOCALIZE_DATA.put("contryCode", str_countryCode);

			for (int int_idx = 0; int_idx < jsonObj_configuredMultiginData.length(); int_idx++) {
				LOCALIZE_DATA.put(jsonObj_configuredMultiginData.names().get(int_idx).toString(),
						(new JSONObject(jsonObj_configuredMultiginData.getString(jsonObj_configuredMultiginData.names()
								.get(int_idx).toString())).getString(LOCALIZE_DATA.get("contryCode"))));
			}

		}
		catch (JSONException e) {
			Log.w(TAG, "changeCountryCode - 다국어 json 데이터 파싱에러");
		}

	}
	
	/**
	 * Notified by the callback overload of setLocalization once a downloaded file has been saved
	 * and its validators stored.
	 */
	public interface Callback {
		public void callback();
	}

}
