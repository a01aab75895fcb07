/*
 * Drives the password lock through Robolectric, from MainActivity's settings rows to
 * PasswordInputActivity and PasswordCheckActivity. Each screen a click starts is read from the
 * shadow's started-activity queue and then built with open. Digits go in through type, and the
 * outcome is read from the "kr.ac.lanririo.m" preferences file: lock state, stored password, fail
 * count and remaining lockout seconds. Typing and lifecycle helpers idle the main looper, so work
 * the screens post runs before assertions. Lockout tests cancel the countdown's TimerTask by
 * reflection, because it runs off the looper on its own thread.
 */
package kr.ac.lanririo.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.TimerTask;

import kr.ac.lanririo.m.localize.Localization;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 9: the password lock, from the settings rows through both password screens. */
public class PasswordLockTest extends AppTestBase {

	@Before
	public void english() {
		// English is set before each test because the toast, the countdown text and the "Off"
		// label are compared as English strings.
		Localization.changeCountryCode(app, "en");
	}

	@Test
	public void turningOnAsksTwiceThenReturningAsks() {
		ActivityController<MainActivity> main = launchMain();
		MainActivity a = main.get();
		// The first row shows the lock settings, and the second turns the lock on, which starts
		// the input screen; open fails if the intent names another class.
		a.findViewById(R.id.click_setting_pwd_lock).performClick();
		a.findViewById(R.id.click_pwd_lock).performClick();
		Activity input = open(shadowOf(a).getNextStartedActivity(), PasswordInputActivity.class);
		type(input, "1234");
		// The first four digits only move the screen to its confirm step; the matching second
		// entry finishes it and stores the lock as on.
		assertFalse(input.isFinishing());
		type(input, "1234");
		assertTrue(input.isFinishing());
		assertTrue(lock().getBoolean("PASSWORD_LOCK_STATE", false));

		comeBack(main); // back from the password screen: not asked
		// Returning from the app's own password screen leaves the queue empty, so no check screen
		// was started.
		assertNull(shadowOf(a).getNextStartedActivity());
		comeBack(main); // back from another app: asked
		Activity check = open(shadowOf(a).getNextStartedActivity(), PasswordCheckActivity.class);
		type(check, "1234");
		assertTrue(check.isFinishing());
	}

	@Test
	public void mismatchStoresNothingAndBackTurnsItOff() {
		// With PASSWORD_LOCK_INPUT_TYPE true the input screen sets a new password; the change row
		// later sends false.
		Activity input = open(new Intent(app, PasswordInputActivity.class).putExtra("PASSWORD_LOCK_INPUT_TYPE", true),
				PasswordInputActivity.class);
		type(input, "1234");
		type(input, "5678");
		assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
		assertFalse(input.isFinishing());
		// A mismatch keeps the screen open and writes no password key at all.
		assertFalse(lock().contains("PASSWORD_LOCK_PASSWORD"));

		// Back from the input screen starts MainActivity with clear-top and single-top, and stores
		// the state as false; the default of true in getBoolean proves the key was written.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(input).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
		assertFalse(lock().getBoolean("PASSWORD_LOCK_STATE", true));
	}

	@Test
	public void changeAndTurnOff() {
		// The password is set before launch so the lock is on, and the settings row must ask for
		// the check screen first.
		setPassword("1234");
		MainActivity a = launchMain().get();
		// Launching with the lock on can queue a check screen by itself; clearing the queue keeps
		// that start from being read as the row's.
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(R.id.click_setting_pwd_lock).performClick();
		assertEquals(PasswordCheckActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Only inequality is checked later, so the stored form of the password need not be the
		// digits themselves.
		String old = lock().getString("PASSWORD_LOCK_PASSWORD", "");

		a.findViewById(R.id.click_pwd_change).performClick();
		Intent change = shadowOf(a).getNextStartedActivity();
		assertFalse(change.getBooleanExtra("PASSWORD_LOCK_INPUT_TYPE", true));
		Activity input = open(change, PasswordInputActivity.class);
		type(input, "5555");
		type(input, "5555");
		assertTrue(input.isFinishing());
		assertFalse(old.equals(lock().getString("PASSWORD_LOCK_PASSWORD", "")));

		// Tapping the lock row while it is on turns it off directly, with no check screen in
		// between.
		a.findViewById(R.id.click_pwd_lock).performClick();
		assertFalse(lock().getBoolean("PASSWORD_LOCK_STATE", true));
		assertEquals("Off", ((TextView) a.findViewById(R.id.txt_pwd_lock_state)).getText().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void wrongEntriesAreRefusedAndFiveLockWithCountdownThatSurvivesLeaving() {
		setPassword("1234");
		Intent intent = new Intent(app, PasswordCheckActivity.class);
		Activity check = open(intent, PasswordCheckActivity.class);
		type(check, "9999");
		assertEquals("The password does not match. Please try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(check.isFinishing());
		// A wrong entry clears the first field so the next four digits start over.
		assertEquals("", ((EditText) check.findViewById(R.id.passwd1)).getText().toString());
		// Four more wrong entries make five, the count that locks the screen.
		for (int i = 0; i < 4; i++) {
			type(check, "9999");
		}
		assertFalse(check.findViewById(R.id.passwd1).isEnabled());
		TextView info = check.findViewById(R.id.txt_pwd_subinfo);
		// waitFor polls until shownSeconds leaves -1, which means the countdown sentence has been
		// drawn.
		waitFor("the countdown", () -> shownSeconds(info) > 0);
		assertTrue(info.getText().toString(), shownSeconds(info) > 50 && shownSeconds(info) <= 60);

		// Back during the lockout starts an activity carrying KILL_ACT and saves the seconds still
		// left and the fail count of 5.
		check.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		stopCountdown(check);
		assertTrue(shadowOf(check).getNextStartedActivity().getBooleanExtra("KILL_ACT", false));
		int left = lock().getInt("PASSWORD_LOCK_REMING_TIME", 0);
		assertTrue(left > 50 && left <= 60);
		assertEquals(5, lock().getInt("PASSWORD_LOCK_FAIL_COUNT", 0));

		// Reopening with the same intent resumes the saved lockout. The fourth field is disabled,
		// and the shown seconds lie within 5 below the saved value, e.g. left 57 allows 53 to 57.
		Activity again = open(intent, PasswordCheckActivity.class);
		assertFalse(again.findViewById(R.id.passwd4).isEnabled());
		TextView info2 = again.findViewById(R.id.txt_pwd_subinfo);
		waitFor("the countdown going on", () -> shownSeconds(info2) > 0);
		assertTrue(info2.getText().toString(), shownSeconds(info2) <= left && shownSeconds(info2) > left - 5);
		stopCountdown(again);
	}

	@Test
	public void wrongEntriesAddUpAcrossOpenings() {
		setPassword("1234");
		Intent intent = new Intent(app, PasswordCheckActivity.class);
		// The first screen is kept as a controller so it can be taken fully through destroy before
		// the second opening.
		ActivityController<PasswordCheckActivity> first = Robolectric.buildActivity(PasswordCheckActivity.class, intent).setup();
		for (int i = 0; i < 4; i++) {
			type(first.get(), "9999");
		}
		first.pause().stop().destroy();
		Activity again = open(intent, PasswordCheckActivity.class);
		// Four failures from the destroyed screen plus this one make five, so the count was kept
		// across openings.
		type(again, "9999");
		assertFalse(again.findViewById(R.id.passwd1).isEnabled());
		stopCountdown(again);
	}

	/** A user who allowed the permissions before starts the app from the launcher. */
	private ActivityController<MainActivity> launchMain() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<MainActivity> c = Robolectric
				.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity.class.getName()))
				.setup();
		// FIRST_EXE turns false once the start data has been written, so tests wait on it before
		// clicking anything.
		waitFor("the start data", () -> !lock().getBoolean("FIRST_EXE", true));
		return c;
	}

	/** The user leaves the app and comes back to it. */
	private static void comeBack(ActivityController<MainActivity> main) {
		// The whole pause-to-resume cycle runs, and idling afterwards lets the resume code's
		// posted work decide whether to start the check screen.
		main.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Activity open(Intent intent, Class<? extends Activity> cls) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume, so its views and focus exist
		// before typing.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Types the digits as a keyboard does, each into the focused field, then waits past the field reset. */
	private static void type(Activity a, String digits) {
		for (char c : digits.toCharArray()) {
			View focused = a.getCurrentFocus();
			// Each digit goes to whichever EditText has focus, so the screen's own handling moves
			// entry from field to field; with no focused EditText, the first field takes it.
			EditText field = focused instanceof EditText ? (EditText) focused : a.findViewById(R.id.passwd1);
			field.setText(String.valueOf(c));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	private static int shownSeconds(TextView info) {
		String text = info.getText().toString();
		// "You can try again in 57 seconds." keeps only its digits, giving 57; any other text
		// gives -1.
		return text.matches("You can try again in \\d+ seconds\\.") ? Integer.parseInt(text.replaceAll("\\D", "")) : -1;
	}

	/** The lock screen's countdown runs on a java.util.Timer thread; stop it so it does not outlive the test. */
	private static void stopCountdown(Activity check) {
		((TimerTask) ReflectionHelpers.getField(check, "second")).cancel();
	}

	/**
	 * Entering the same digits twice on a new-password input screen is the same path as turning
	 * the lock on in the settings.
	 */
	private void setPassword(String digits) {
		Activity input = open(new Intent(app, PasswordInputActivity.class).putExtra("PASSWORD_LOCK_INPUT_TYPE", true),
				PasswordInputActivity.class);
		type(input, digits);
		type(input, digits);
	}

	private SharedPreferences lock() {
		// Mode 0 is MODE_PRIVATE; this is the file the lock screens write.
		return app.getSharedPreferences("kr.ac.lanririo.m", 0);
	}
}
