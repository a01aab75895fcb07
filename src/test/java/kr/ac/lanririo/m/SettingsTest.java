/*
 * Covers the settings view inside MainActivity. toNative with the SETTINGS command flips the
 * ViewFlipper to child 1 and fills its texts from the JSON data. Its rows then load a service page
 * in child 0, show the lock settings in child 2, open the consent popup, or start
 * SettingPushActivity, depending on the stored push switch. The chosen first screen is saved to
 * preferences and a cookie and is used by the next MainActivity.
 */
package kr.ac.lanririo.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.ViewFlipper;

import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: the settings screen a page opens with Android.toNative command 0, view_index 1, and its rows. */
public class SettingsTest extends AppTestBase {
	/**
	 * jikwi_gb_nm and kor_name are joined with " / ", and daehak_name and sosok_name with two
	 * spaces, as the row texts show.
	 */
	static final String SETTINGS = "{\"status\":200,\"command\":0,\"data\":{\"view_index\":1,\"jikwi_gb_nm\":\"학부생\","
			+ "\"kor_name\":\"김민준\",\"daehak_name\":\"공과대학\",\"sosok_name\":\"컴퓨터공학과\"}}";

	static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Child 0 is the web page, 1 the settings and 2 the lock settings.
	 */
	static int shown(MainActivity a) {
		return ((ViewFlipper) a.findViewById(R.id.viewflipper)).getDisplayedChild();
	}

	/** Started without the first-run push popup, so the only popup is the one a row opens. */
	MainActivity start() {
		CSharedPreferencesHelper.setValue(app, "kr.ac.lanririo.m", "FIRST_EXE", false);
		MainActivity a = startMain();
		return a;
	}

	@Test
	public void settingsScreenAndItsRows() {
		MainActivity a = start();
		toNative(a, SETTINGS);
		assertEquals(1, shown(a));
		assertEquals("학부생 / 김민준", text(a, R.id.txt_setting_kor_name));
		assertEquals("공과대학  컴퓨터공학과", text(a, R.id.txt_setting_hakwi));
		assertEquals("Current version 1.4", text(a, R.id.txt_setting_version));
		assertEquals("Home", text(a, R.id.btn_setting_init_screen));

		a.findViewById(R.id.click_setting_sms).performClick();
		assertEquals(SERVICE + "/native/smsConfig.page", lastUrl(a));
		assertEquals(0, shown(a));

		toNative(a, SETTINGS);
		a.findViewById(R.id.click_setting_pwd_lock).performClick();
		assertEquals(2, shown(a));
		assertNull(shadowOf(a).getNextStartedActivity()); // no lock set: no password check first

		toNative(a, SETTINGS);
		a.findViewById(R.id.click_setting_push).performClick(); // push is off
		assertTrue(a.mDialog.isShowing());
		// The popup is dismissed so the next click of the same row, with push on, is judged alone.
		a.mDialog.dismiss();

		// With push on, the row opens the push settings for the user's name.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push_alarm_setting_info", true).commit();
		a.findViewById(R.id.click_setting_push).performClick();
		Intent push = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingPushActivity.class.getName(), push.getComponent().getClassName());
		assertEquals("김민준", push.getStringExtra("USER_NAME"));

		a.findViewById(R.id.click_setting_login).performClick();
		// The login row loads the logout page and returns to the web view.
		assertEquals(SERVICE + "/logout.page", lastUrl(a));
		assertEquals(0, shown(a));
	}

	@Test
	public void chosenInitialScreenIsStoredAndUsedAtTheNextStart() {
		MainActivity a = start();
		toNative(a, SETTINGS);
		a.findViewById(R.id.click_setting_init_screen).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Item 2 is "Mobile ID". It is stored as INIT_SCREEN 2 and sent to the service as
		// ESM_HOME_TYPE=2.
		shadowOf(dialog).clickOnItem(2);

		assertEquals("Mobile ID", text(a, R.id.btn_setting_init_screen));
		assertEquals(2, CSharedPreferencesHelper.getValue(app, "kr.ac.lanririo.m", "INIT_SCREEN", 0));
		assertTrue(CookieManager.getInstance().getCookie(SERVICE).contains("ESM_HOME_TYPE=2"));

		// A new MainActivity reads the stored choice and loads the mobile ID page first.
		MainActivity next = startMain();
		assertEquals(SERVICE + "/native/mobileId.page", lastUrl(next));
	}
}
