/*
 * Checks the push consent popup that MainActivity keeps in mDialog, both on first run and from the
 * settings push row while push is off. OK and cancel are judged by push_alarm_setting_info in the
 * default preferences and by PUSH_AGREE in the "kr.ac.lanririo.m" file. On the settings path,
 * agreeing also starts SettingPushActivity with the user's name, registers the Firebase token for
 * the student's session and fills the push count badge.
 */
package kr.ac.lanririo.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;

import org.junit.Test;

/** Job 10: the push consent popups (first run, and the settings row while push is off). */
public class PushConsentTest extends AppTestBase {
	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	long pushAgree() {
		// The default of -1 tells an unset value apart from the 0 that cancelling stores.
		return CSharedPreferencesHelper.getValue(app, "kr.ac.lanririo.m", "PUSH_AGREE", -1L);
	}

	/** The student is logged in (the service page loads with the session cookie) and opens the settings. */
	MainActivity settingsOfTheStudent() {
		// FIRST_EXE false skips the first-run popup, so mDialog later holds the one the push row
		// opens.
		CSharedPreferencesHelper.setValue(app, "kr.ac.lanririo.m", "FIRST_EXE", false);
		MainActivity a = startMain();
		login(a, STUDENT);
		toNative(a, SettingsTest.SETTINGS);
		return a;
	}

	@Test
	public void agreeingInSettingsSendsTheTokenAndShowsTheCount() {
		MainActivity a = settingsOfTheStudent();
		a.findViewById(R.id.click_setting_push).performClick();
		a.mDialog.findViewById(R.id.popup_btn_ok).performClick();

		assertFalse(a.mDialog.isShowing());
		assertTrue(prefs().getBoolean("push_alarm_setting_info", false));
		// A positive PUSH_AGREE value means agreeing stored a value; cancelling stores 0.
		assertTrue(pushAgree() > 0);
		assertEquals("On", ((TextView) a.findViewById(R.id.txt_setting_push_state)).getText().toString());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingPushActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("김민준", next.getStringExtra("USER_NAME"));

		// The token Firebase reports must reach the server under the student's session; waitFor
		// polls because the request is not finished when the click returns.
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		waitFor("the token at the server", () -> token.equals(server.tokenOf(STUDENT)));
		TextView badge = a.findViewById(R.id.txt_push_count);
		// The badge shows the count the server reports, 3 for this student, and only once it
		// becomes visible.
		waitFor("the push count", () -> "3".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
	}

	@Test
	public void agreeingOnFirstRunTurnsPushOn() {
		MainActivity a = startMain();
		// Without FIRST_EXE stored, startMain leads to the popup, and the test polls until mDialog
		// exists and is showing.
		waitFor("the first-run popup", () -> a.mDialog != null && a.mDialog.isShowing());
		a.mDialog.findViewById(R.id.popup_btn_ok).performClick();

		assertFalse(a.mDialog.isShowing());
		assertTrue(prefs().getBoolean("push_alarm_setting_info", false));
		assertTrue(pushAgree() > 0);
		// Agreeing on first run opens no settings screen, unlike agreeing from the settings row.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void disagreeingKeepsPushOff() {
		MainActivity a = settingsOfTheStudent();
		a.findViewById(R.id.click_setting_push).performClick();
		a.mDialog.findViewById(R.id.popup_btn_cancel).performClick();

		assertFalse(a.mDialog.isShowing());
		assertFalse(prefs().getBoolean("push_alarm_setting_info", true));
		assertEquals(0, pushAgree());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
