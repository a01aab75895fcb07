/*
 * Drives MainActivity through the page bridge: each test calls toNative with a JSON command and
 * checks what the app did, through the activities it started and their extras, the URL the WebView
 * loaded last, the selected tab, the badge, toasts, DownloadManager requests and the ViewFlipper's
 * child. The commands are written with unquoted keys and single-quoted strings, just as the tests
 * send them. Each test first goes through start(), so the permission grant and the start's calls
 * are done before any command runs.
 */
package kr.ac.lanririo.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 3: the pages' Android.toNative(json) commands. */
public class BridgeTest extends AppTestBase {

	/** Starts the app and takes its permission request off the list of started activities. */
	MainActivity start() {
		// startMain grants every requested permission and waits until the app-data request reaches
		// the server.
		MainActivity a = startMain();
		// Waits for the start's popups, so that they are not read later as if a command had
		// started them.
		StartTest.awaitStartPopups();
		return a;
	}

	static Intent started(MainActivity a, Class<?> type) {
		// Pops the next started activity; if nothing was started, i is null and getComponent
		// throws instead of the assert failing.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	static void assertSelected(MainActivity a, int tab) {
		assertTrue(a.findViewById(tab).isSelected());
	}

	@Test
	public void commandsOpenThePageViewerGoHomeAndShowTheBadge() {
		MainActivity a = start();
		String notice = SERVICE + "/native/notice.page";
		toNative(a, "{status:200,command:2,data:{url:'" + notice + "'}}");
		// Command 2 with a page of the service opens the page viewer and hands it the URL in the
		// SPECIAL_WEBVIEW extra.
		assertEquals(notice, started(a, SpecialWevViewActivity.class).getStringExtra("SPECIAL_WEBVIEW"));

		// Command 10 is a POST login: the viewer gets requestPost true, and each of the five data
		// fields becomes its own extra, joined here with spaces for a single assert.
		toNative(a, "{status:200,command:10,data:{url:'https://lib.campus.example/login.jsp',"
				+ "keyNm:'k1',userId:'u1',userGb:'01',gaeinNo:'2021123456'}}");
		Intent post = started(a, SpecialWevViewActivity.class);
		assertTrue(post.getBooleanExtra("requestPost", false));
		assertEquals("https://lib.campus.example/login.jsp k1 u1 01 2021123456", post.getStringExtra("url") + " "
				+ post.getStringExtra("keyNm") + " " + post.getStringExtra("userId") + " "
				+ post.getStringExtra("userGb") + " " + post.getStringExtra("gaeinNo"));

		// Leaves the home tab first, so that command 5's return to main.page and the reselection
		// of webbutton01 can actually be seen.
		a.findViewById(R.id.webbutton03).performClick();
		toNative(a, "{status:200,command:5}");
		assertEquals(SERVICE + "/native/main.page", lastUrl(a));
		assertSelected(a, R.id.webbutton01);

		TextView badge = a.findViewById(R.id.txt_push_count);
		// A count of 4 shows "4"; a count of 0 hides the badge instead of showing "0".
		toNative(a, "{status:200,command:6,data:{push_count:4}}");
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("4", badge.getText().toString());
		toNative(a, "{status:200,command:6,data:{push_count:0}}");
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void fileUrlsGoToTheDownloadManagerAndAppLinksToTheBrowser() {
		MainActivity a = start();
		String file = SERVICE + "/files/guide.pdf";
		toNative(a, "{status:200,command:2,data:{url:'" + file + "'}}");
		// A .pdf URL in command 2 is enqueued with DownloadManager instead of being opened, and
		// its title is the last path segment; index 0 is the first request enqueued in this test.
		DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
		assertEquals(file, shadowOf(request).getUri().toString());
		assertEquals("guide.pdf", shadowOf(request).getTitle().toString());

		String link = "https://portal.campus.example/applink";
		// A link on another host goes to the system browser as ACTION_VIEW with the URL as its
		// data.
		toNative(a, "{status:200,command:2,data:{url:'" + link + "'}}");
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + link, browser.getAction() + " " + browser.getDataString());
	}

	@Test
	public void backShowsTheMobileIdCardOrTheSettingsScreen() {
		MainActivity a = start();
		ViewFlipper flipper = a.findViewById(R.id.viewflipper);
		// Opens the mobile ID tab and its info page; command 3 (back) then returns to the mobile
		// ID page on flipper child 3, and from the settings tab it shows child 1.
		a.findViewById(R.id.webbutton02).performClick();
		a.findViewById(R.id.mobileid_buttion_info).performClick();
		assertEquals(SERVICE + "/native/mobileIdFaq.page", lastUrl(a));
		toNative(a, "{status:200,command:3}");
		assertEquals(3, flipper.getDisplayedChild());
		assertEquals(SERVICE + "/native/mobileId.page", lastUrl(a));

		a.findViewById(R.id.webbutton05).performClick();
		toNative(a, "{status:200,command:3}");
		assertEquals(1, flipper.getDisplayedChild());
	}

	@Test
	public void languageCommandSwitchesTheLabels() {
		MainActivity a = start();
		TextView logout = a.findViewById(R.id.click_setting_login);
		// The relative url is resolved against SERVICE; the second command has no url, so it
		// changes only the labels.
		toNative(a, "{status:200,command:4,data:{lang:'ko',url:'/native/main.page?_locale=ko'}}");
		assertEquals("로그아웃", logout.getText().toString());
		assertEquals(SERVICE + "/native/main.page?_locale=ko", lastUrl(a));
		toNative(a, "{status:200,command:4,data:{lang:'en'}}");
		assertEquals("Log out", logout.getText().toString());
	}

	@Test
	public void browserLoginReturnsToTheLoginPage() {
		MainActivity a = start();
		// Removes the permission request from the for-result list, so that the next read returns
		// the browser.
		shadowOf(a).getNextStartedActivityForResult(); // the permission request
		String sso = "https://portal.campus.example/sso/login";
		// With goLogin 'Y', the URL opens for result with request code 300, and RESULT_OK makes
		// the app load /login.page.
		toNative(a, "{status:200,command:7,data:{goLogin:'Y',url:'" + sso + "'}}");
		ShadowActivity.IntentForResult browser = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(300, browser.requestCode);
		assertEquals(sso, browser.intent.getDataString());
		shadowOf(a).receiveResult(browser.intent, Activity.RESULT_OK, null);
		assertEquals(SERVICE + "/login.page", lastUrl(a));
	}

	@Test
	public void statusOtherThan200ShowsTheErrorAndGoesHome() {
		MainActivity a = start();
		// Empty or broken text from a page is no command, and the app carries on.
		toNative(a, "");
		toNative(a, "{status:200,command:");
		a.findViewById(R.id.webbutton03).performClick();
		// A status other than 200 shows error_message as a toast and goes home, whatever the
		// command number.
		toNative(a, "{status:500,command:5,error_message:'Session expired'}");
		assertEquals("Session expired", ShadowToast.getTextOfLatestToast());
		assertEquals(SERVICE + "/native/main.page", lastUrl(a));
		assertSelected(a, R.id.webbutton01);
	}
}
