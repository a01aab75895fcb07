/*
 * Opens SettingPushActivity as the settings row does, with USER_NAME, after storing a session
 * cookie, a push token, an agreement time and push switched on. It checks the agreement sentence
 * and its wrapping, then taps the master checkbox through the preference list twice. Each tap must
 * send the token request with the session header and enable or grey out the detail preferences.
 */
package kr.ac.lanririo.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import kr.ac.lanririo.m.localize.Localization;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 11: the push settings screen. */
public class PushSettingsTest extends AppTestBase {

	static final String TOKEN_PATH = "/native/userDeviceToken.json";

	@Test
	public void masterSwitchTellsServerAndGreysDetails() {
		Localization.changeCountryCode(app, "en");
		// The agreement time is local noon on a fixed day, so the title's abbreviated month,
		// two-digit day and year cannot shift with the time zone.
		long agreed = new GregorianCalendar(2024, Calendar.MARCH, 5, 12, 0).getTimeInMillis();
		// The session value after ESM_JSESSIONID= comes back as the ESMCookie header checked
		// below.
		app.getSharedPreferences("kr.ac.lanririo.m", 0).edit().putString("Cookie", "ESM_JSESSIONID=" + STUDENT)
				.putString("PUSH_REGID", "tok-77").putLong("PUSH_AGREE", agreed).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push_alarm_setting_info", true).commit();
		// as the settings row opens it
		PreferenceActivity a = Robolectric.buildActivity(SettingPushActivity.class,
				new Intent(app, SettingPushActivity.class).putExtra("USER_NAME", "김민준")).setup().get();
		assertEquals("김민준 agreed to receive push notifications on Mar 05, 2024.",
				a.findPreference("push_agree").getTitle().toString());
		// The sentence wraps rather than losing its date at the row's end.
		assertTrue(((TextView) row(a, "push_agree").findViewById(android.R.id.title)).getMaxLines() > 1);
		Preference details = a.findPreference("push_alarm_popup"); // in the detail category
		assertTrue(details.isEnabled());

		tap(a, "push_alarm_setting_info");
		// Turning push off sends an empty osType and an empty token; turning it on sends osType=A
		// with the stored PUSH_REGID.
		waitFor("push off sent", () -> server.requests().contains(TOKEN_PATH + "?osType=&deviceToken="));
		assertEquals(STUDENT, server.lastHeader(TOKEN_PATH, "ESMCookie"));
		assertFalse(details.isEnabled());

		tap(a, "push_alarm_setting_info");
		waitFor("push on sent", () -> "tok-77".equals(server.tokenOf(STUDENT)));
		assertTrue(server.requests().contains(TOKEN_PATH + "?osType=A&deviceToken=tok-77"));
		assertTrue(details.isEnabled());

	}

	/** Taps the row of the preference in the screen's list. */
	private static void tap(PreferenceActivity a, String key) {
		CheckBoxPreference pref = (CheckBoxPreference) a.findPreference(key);
		boolean was = pref.isChecked();
		ListView list = a.findViewById(android.R.id.list);
		// The click goes through the ListView, as a finger does, so the preference's own click
		// handling runs and flips the checkbox.
		View row = row(a, key);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		assertEquals(!was, pref.isChecked());
	}

	/** The preference's row in the screen's list. */
	private static View row(PreferenceActivity a, String key) {
		ListView list = a.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Preferences are compared by identity with the adapter item at each visible position,
			// so a preference scrolled off screen ends in the AssertionError.
			if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == a.findPreference(key)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + key);
	}
}
