/*
 * Shows the push-notification settings screen from a preference XML, with every label taken from
 * Localization, and keeps the server's device-token registration in step with the master push
 * checkbox. onCreate binds the preferences, fills the consent header with the user name and stored
 * agreement date, and registers the change listener. The listener enables or disables the detail
 * category and sends the device token, or blanks, to the server; onDestroy unregisters it.
 * onBackPressed and onResume share the PASSWORD_LOCK_* values in the app's shared preferences to
 * decide whether PasswordCheckActivity is shown.
 */
package kr.ac.lanririo.m;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import kr.ac.lanririo.m.config.iConfig;
import kr.ac.lanririo.m.localize.Localization;
import kr.ac.lanririo.m.prefrenceactivity.custom.CustomPreferenceCategory;
import kr.ac.lanririo.m.prefrenceactivity.custom.CustomPreferenceScreen;
import kr.ac.lanririo.m.util.helper.DeviceInfoHelper;
import kr.ac.lanririo.m.util.helper.LogHelper;
import kr.ac.lanririo.m.util.helper.URLConnectionHelper;
import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;
import kr.ac.lanririo.m.view.popup.DisplayPopupDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingPushActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	static final String TAG = SettingPushActivity.class.toString();

	SharedPreferences prefs;
	DisplayPopupDialog mDialog;
	/**
	 * alarm_setting and push_alarm_setting_info are both looked up with PUSH_ALARM, so they hold
	 * the same preference object.
	 */
	CheckBoxPreference alarm_setting, push_alarm_setting_info,
			push_alarm_popup, push_alarm_sound, push_alarm_vibrate;
	PreferenceCategory alarm_category;
	CustomPreferenceScreen alarm_agree_date;
	CustomPreferenceCategory setting, push_alarm_setting;
	/**
	 * These keys must match the keys in the preference XML: findPreference returns null for an
	 * unknown key, and the setTitle calls in onCreate would then throw.
	 */
	public final static String PUSH_ALARM_CATEGORY = "push_alarm_category";
	public final static String PUSH_AGREE = "push_agree";

	public final static String PUSH_ALARM = "push_alarm_setting_info";

	public final static String PUSH_SETTING_POPUP = "push_alarm_popup";
	public final static String PUSH_SETTING_SOUND = "push_alarm_sound";
	public final static String PUSH_SETTING_VIBRATE = "push_alarm_vibrate";
	Context context = null;
	/**
	 * Stays empty when the starting intent has no USER_NAME extra, and the header then shows no
	 * name.
	 */
	String user_name = "";
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = SettingPushActivity.this;
		addPreferencesFromResource(R.xml.preference_alimitalk_setting);

		// PreferenceActivity shows its items in a ListView with id android.R.id.list; zeroing the
		// padding of that list's parent removes the default side margins.
		ViewGroup root = (ViewGroup) ((ListView) this
				.findViewById(android.R.id.list)).getParent();
		root.setPadding(0, 0, 0, 0);

		prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		alarm_category = (PreferenceCategory) findPreference(PUSH_ALARM_CATEGORY);

		alarm_setting = (CheckBoxPreference) findPreference(PUSH_ALARM);

		alarm_agree_date = (CustomPreferenceScreen) findPreference(PUSH_AGREE);

		setting = (CustomPreferenceCategory) findPreference("setting");
		setting.setTitle(Localization.get("config"));

		push_alarm_setting = (CustomPreferenceCategory) findPreference("push_alarm_setting");
		push_alarm_setting.setTitle(Localization.get("confAlarm"));

		push_alarm_setting_info = (CheckBoxPreference) findPreference(PUSH_ALARM);
		push_alarm_setting_info.setTitle(Localization.get("msgNotice"));
		push_alarm_setting_info.setSummary(Localization
				.get("msgAlarmSubTitle"));

		alarm_category.setTitle(Localization.get("confPushDetail"));

		push_alarm_popup = (CheckBoxPreference) findPreference(PUSH_SETTING_POPUP);
		push_alarm_popup.setTitle(Localization.get("popupMsgNotice"));
		push_alarm_popup.setSummary(Localization.get("popupMsgNoticeSubTitle"));

		push_alarm_sound = (CheckBoxPreference) findPreference(PUSH_SETTING_SOUND);
		push_alarm_sound.setTitle(Localization.get("soundNotice"));

		push_alarm_vibrate = (CheckBoxPreference) findPreference(PUSH_SETTING_VIBRATE);
		push_alarm_vibrate.setTitle(Localization.get("vibrationNotice"));

		if (getIntent().getStringExtra("USER_NAME") != null) {
			user_name = getIntent().getStringExtra("USER_NAME");
		}
		
		SimpleDateFormat sdf;
		// The locale only changes how month and day names in the dateType pattern are spelled:
		// "ko" gives Korean names, any other code gives English ones.
		if(Localization.get("contryCode").equals("ko"))
			sdf= new SimpleDateFormat(Localization.get("dateType"), Locale.KOREA);
		else
			sdf= new SimpleDateFormat(Localization.get("dateType"), Locale.US);
		
		// PUSH_AGREE holds epoch milliseconds; if it was never stored, 0L formats as the epoch
		// instant in the device's time zone.
		String setDate=sdf.format(new Date(CSharedPreferencesHelper.getValue(getApplicationContext(),
				iConfig.APP_PACKAGE_NAME,
				"PUSH_AGREE",
				0L)));

		// The format string gets user_name as its first argument and setDate as its second.
		alarm_agree_date.setTitle(String.format(Localization.get("confPushHeaderMsg"), user_name, setDate));
		// The default true matches the one in onSharedPreferenceChanged, so an unset master
		// checkbox counts as on and the detail options stay usable.
		alarm_category.setEnabled(prefs.getBoolean(PUSH_ALARM, true));
		// Unregistered in onDestroy.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedpreferences,
			String key) {

		// Only the master switch reaches the server; popup, sound and vibrate changes are just
		// saved by the preference framework.
		if (key.equals(PUSH_ALARM)) {
			boolean mIsSetPush = sharedpreferences.getBoolean(key, true);

			alarm_category.setEnabled(mIsSetPush );

			// A new client is built for each toggle, and the request runs asynchronously after
			// this method returns.
			AsyncHttpClient client = new AsyncHttpClient();
			if (URLConnectionHelper.getSSLSocketFactory() != null) {
				client.setSSLSocketFactory(URLConnectionHelper
						.getSSLSocketFactory());
			}
			client.addHeader("User-Agent", "ESNativeAppRequest:");
			String mESMCookie = "";

			// The stored cookie is a ';'-separated list. For example, "A=1; ESM_JSESSIONID=abc"
			// splits into "A=1" and " ESM_JSESSIONID=abc", and "abc", the text after the first
			// '=', is sent as the ESMCookie header.
			String strCookie = CSharedPreferencesHelper.getValue(context,
					iConfig.APP_PACKAGE_NAME,
					"Cookie", "");
			if (strCookie != null) {
				StringTokenizer tokens = new StringTokenizer(strCookie, ";");

				while (tokens.hasMoreElements()) {
					String strCookieToken = tokens.nextToken();
					if (strCookieToken.indexOf("ESM_JSESSIONID") != -1) {
						// 쿠키(ESM_JSESSIONID) 클라이언트를 생성하면서 request헤더에 추가함
						mESMCookie = strCookieToken.substring(
								strCookieToken.indexOf("=") + 1,
								strCookieToken.length());
						client.addHeader("ESMCookie", mESMCookie);

					}
				}
			}

			String mRegID = CSharedPreferencesHelper.getValue(this,
					iConfig.APP_PACKAGE_NAME,
					"PUSH_REGID", "");

			// Turning push on sends osType=A with the stored PUSH_REGID; turning it off sends
			// "osType=&deviceToken=" with both values empty.
			String mOsType = mIsSetPush ? "A" : "";
			mRegID = mIsSetPush ? mRegID : "";

			client.get(iConfig.MAIN_URL + "/native/userDeviceToken.json?osType=" + mOsType + "&"
					+ "deviceToken=" + mRegID, new AsyncHttpResponseHandler() {

				// Header is spelled out: PreferenceActivity.Header hides the imported one here.
				@Override
				public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers,
						byte[] response) {

					try {
						// Decoded with the platform default charset.
						String resStr = new String(response);
						LogHelper.d(TAG, "onSuccess  "+resStr);

						// The response is parsed only so it can be logged; a body that is not JSON
						// ends in the JSONException branch and is printed.
						JSONObject result = new JSONObject(resStr);

						LogHelper.d(TAG, "result  "+result);

					} catch (JSONException jeException) {
						System.out.println(jeException.getMessage());
					} catch (Exception jeException) {
						System.out.println(jeException.getMessage());
					}
				}

				// Failures are ignored, so the checkbox keeps its new value whatever the server
				// returned.
				@Override
				public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers,
						byte[] res_String, Throwable error) {

				}

			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Sets the flag that onResume reads: a resume that finds it true clears it and skips the
		// password check that one time.
		CSharedPreferencesHelper.setValue(getApplicationContext(),
				iConfig.APP_PACKAGE_NAME,
				"PASSWORD_LOCK_FLAG", true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// With no password saved, the lock state is forced off. If isAppScreenOnOff reports false
		// while the lock is on, the password screen opens. Otherwise the back-press flag or the
		// lock state decides.
		String pwdValue = CSharedPreferencesHelper
				.getValue(getApplicationContext(),
						iConfig.APP_PACKAGE_NAME,
						"PASSWORD_LOCK_PASSWORD", "");
		if (pwdValue.equals("")) {// 비밀번호가 없을 경우
			CSharedPreferencesHelper.setValue(getApplicationContext(),
					iConfig.APP_PACKAGE_NAME,
					"PASSWORD_LOCK_STATE", false);

		} else if (!DeviceInfoHelper.isAppScreenOnOff(getApplicationContext())
				&& CSharedPreferencesHelper.getValue(
						getApplicationContext(), iConfig.APP_PACKAGE_NAME,
						"PASSWORD_LOCK_STATE", false)) {// Screen이 Off
			Intent passwordIntent = new Intent(this,
					PasswordCheckActivity.class);
			startActivity(passwordIntent);
		} else {
			boolean flag = CSharedPreferencesHelper.getValue(
					getApplicationContext(), iConfig.APP_PACKAGE_NAME,
					"PASSWORD_LOCK_FLAG", false);
			// Set by onBackPressed; it is cleared here, so it skips the check for one resume only.
			if (flag) {// 리스트로 돌아갈 경우
				CSharedPreferencesHelper.setValue(getApplicationContext(),
						iConfig.APP_PACKAGE_NAME,
						"PASSWORD_LOCK_FLAG", false);
			} else {
				boolean pwdState = CSharedPreferencesHelper.getValue(
						getApplicationContext(),
						iConfig.APP_PACKAGE_NAME,
						"PASSWORD_LOCK_STATE", false);
				// With the lock on and no back-press flag, every resume asks for the password
				// again.
				if (pwdState) {
					Intent passwordIntent = new Intent(this,
							PasswordCheckActivity.class);
					startActivity(passwordIntent);
				}

			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the listener is not called after the
		// activity is destroyed.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	

}
