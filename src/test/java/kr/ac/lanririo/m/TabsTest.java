/*
 * Drives the tab bar and the back key of a started MainActivity. visit mimics a finished page load
 * by pushing the URL onto the shadow WebView's history and then reporting it loaded. back clears
 * ShadowDialog before pressing, so it returns only a dialog that press opened, and checks that any
 * such dialog is the exit prompt.
 */
package kr.ac.lanririo.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the tab buttons and the back key. */
public class TabsTest extends AppTestBase {
	/**
	 * Ids in the same order as BaseActivity.TAB_URL, so index i pairs a button with its page.
	 */
	static final int[] TABS = {R.id.webbutton01, R.id.webbutton02, R.id.webbutton03, R.id.webbutton04, R.id.webbutton05};

	/** A page opens and finishes loading; the WebView keeps it in its history. */
	static void visit(MainActivity a, String url) {
		shadowOf(webView(a)).pushEntryToHistory(url);
		pageLoaded(a, url);
	}

	/** Presses the back key; returns the exit popup it opened, or null. */
	static Dialog back(MainActivity a) {
		ShadowDialog.reset();
		a.onBackPressed();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null) {
			assertEquals("Do you want to exit the app?", ((TextView) d.findViewById(R.id.popup_msg_txt)).getText().toString());
		}
		return d;
	}

	@Test
	public void eachTabLoadsItsPageAndBackOnTheHomePageExits() {
		MainActivity a = startMain();
		StartTest.awaitStartPopups();
		// Clicks from the last tab to the first, so the final click leaves the first tab selected.
		for (int i = TABS.length - 1; i >= 0; i--) {
			a.findViewById(TABS[i]).performClick();
			assertEquals(SERVICE + BaseActivity.TAB_URL[i], lastUrl(a));
			for (int j = 0; j < TABS.length; j++) {
				assertEquals(i == j, a.findViewById(TABS[j]).isSelected());
			}
		}
		visit(a, SERVICE + "/native/notice.page");
		visit(a, SERVICE + "/native/main.page");
		back(a).findViewById(R.id.popup_btn_ok).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void backOnTheHomeTabWalksBackOrAsksToExit() {
		MainActivity a = startMain();
		StartTest.awaitStartPopups();
		visit(a, SERVICE + "/native/main.page");
		Dialog noHistory = back(a);
		noHistory.findViewById(R.id.popup_btn_cancel).performClick();
		assertFalse(noHistory.isShowing());
		assertFalse(a.isFinishing());

		visit(a, SERVICE + "/native/main.page");
		visit(a, SERVICE + "/native/notice.page");
		// With notice.page last, back opens no dialog and calls the page's backUrl script instead.
		assertEquals(null, back(a));
		assertEquals("javascript:backUrl()", lastUrl(a));
		// Each of these URLs must make back open the exit prompt; dismissing it lets the next
		// visit run.
		for (String start : new String[] {"/index.page", "/login.page", "/native/main.page?menu=1"}) {
			visit(a, SERVICE + start);
			back(a).dismiss();
		}
	}
}
