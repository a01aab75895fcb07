/*
 * Checks what a launch of MainActivity does under Robolectric, where preferences written before
 * startMain choose the path: a first run, a saved initial screen, and a later run with the
 * password lock on. popup reads a dialog's message back through ShadowDialog, and awaitStartPopups
 * blocks until the push consent dialog is showing, so each test finishes its start before
 * asserting on dialogs or ending.
 */
package kr.ac.lanririo.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.TextView;

import java.util.Arrays;

import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;
import kr.ac.lanririo.m.view.popup.DisplayPopupDialog;
import kr.ac.lanririo.m.view.popup.MessagePopupDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the launcher starts MainActivity. */
public class StartTest extends AppTestBase {
	/**
	 * Preference file the tests write settings into before starting the activity.
	 */
	static final String PREFS = "kr.ac.lanririo.m";

	/** The text of the last shown popup of this type, or null. */
	static String popup(Class<? extends Dialog> type) {
		String text = null;
		// Every dialog shown so far is visited in order and text is overwritten on each showing
		// match, so the last match in the list wins and dismissed ones are skipped.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (type.isInstance(d) && d.isShowing()) {
				// Assumes a matching dialog holds a popup_msg_txt TextView; without one this
				// throws NullPointerException.
				text = ((TextView) d.findViewById(R.id.popup_msg_txt)).getText().toString();
			}
		}
		return text;
	}

	/**
	 * Waits for the first run's push consent popup, the last thing the start does: its answers
	 * from the stand-in must not arrive during the next test.
	 */
	static void awaitStartPopups() {
		waitFor("the start popups", () -> popup(DisplayPopupDialog.class) != null);
	}

	@Test
	public void firstStartAsksPermissionsLoadsHomeAndOffersUpdateAndPush() {
		MainActivity a = startMain();
		assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.READ_PHONE_STATE));
		assertEquals(SERVICE + "/native/main.page?&_locale=en", lastUrl(a));
		assertTrue(a.findViewById(R.id.webbutton01).isSelected());
		awaitStartPopups();
		assertEquals("A new version is available. Update now?", popup(MessagePopupDialog.class));
		assertTrue(popup(DisplayPopupDialog.class).startsWith("Would you like to receive campus news"));
	}

	@Test
	public void savedInitialScreenChoosesThePageAndOnlyNewerVersionsAskToUpdate() {
		CSharedPreferencesHelper.setValue(app, PREFS, "INIT_SCREEN", 2);
		MainActivity a = startMain();
		assertEquals(SERVICE + "/native/mobileId.page", lastUrl(a));
		assertTrue(a.findViewById(R.id.webbutton02).isSelected());
		awaitStartPopups();
		// Counts dialogs shown so far, so later checks can tell whether anything new appeared.
		int shown = ShadowDialog.getShownDialogs().size();
		a.checkVersion(0);
		a.checkVersion(14);
		// Neither checkVersion call may add a dialog.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		BaseActivity.ACTIVITY_EXECUTE = false;
		CSharedPreferencesHelper.setValue(app, PREFS, "INIT_SCREEN", 3);
		MainActivity b = startMain();
		assertEquals(SERVICE + "/native/myPage.page", lastUrl(b));
		assertTrue(b.findViewById(R.id.webbutton03).isSelected());
		// The second start must show at least one dialog beyond the count taken earlier, since the
		// shown list is not cleared in between.
		waitFor("its update popup", () -> ShadowDialog.getShownDialogs().size() > shown);
	}

	@Test
	public void laterStartWithLockOnAsksForThePasswordAndNotForPush() {
		CSharedPreferencesHelper.setValue(app, PREFS, "PASSWORD_LOCK_STATE", true);
		CSharedPreferencesHelper.setValue(app, PREFS, "PASSWORD_LOCK_PASSWORD", "1234");
		CSharedPreferencesHelper.setValue(app, PREFS, "FIRST_EXE", false);
		MainActivity a = startMain();
		// The password screen is not started at once, so the test waits until an activity start is
		// queued before reading it.
		waitFor("the password screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(PasswordCheckActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// With FIRST_EXE false, no push consent popup may be showing.
		assertNull(popup(DisplayPopupDialog.class));
	}
}
