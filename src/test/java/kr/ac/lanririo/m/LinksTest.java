/*
 * Robolectric tests of MainActivity's WebViewClient and of what its session does on login and on a
 * page load. They call shouldOverrideUrlLoading directly and read each outgoing intent from the
 * activity's shadow: dial, mail and store links leave the app, foreign pages open
 * SpecialWevViewActivity, and service pages stay in the WebView. The later tests go through
 * AppTestBase's startMain, login and pageLoaded against the test server. They check the saved
 * cookie, the push token the server holds, a refused token's popup, and a push notification that
 * its detail page cancels.
 */
package kr.ac.lanririo.m;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;
import kr.ac.lanririo.m.view.popup.MessagePopupDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 7: where the main page's navigation goes, and what a service page load does. */
public class LinksTest extends AppTestBase {

	@Test
	public void linksLeaveTheAppOrOpenThePageViewer() {
		MainActivity a = startMain();
		WebView web = webView(a);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// A true return means the WebView does not load the address itself. Each handled link is
		// then checked against the next activity the shadow recorded, so the links are tried in
		// order and each intent is taken once.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:0311234567"));
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0311234567", dial.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@campus.example"));
		// A mailto link starts a chooser, and the ACTION_SEND it wraps in EXTRA_INTENT carries the
		// address as an EXTRA_EMAIL array.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"help@campus.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		String[][] views = {
				{"market://details?id=org.example.reader", "market://details?id=org.example.reader"},
				{"nativebrowser:lib.example.org/hours", "http://lib.example.org/hours"},
				{"https://www.campus.example/intro", "https://www.campus.example/intro"},
				{"https://portal.campus.example/applink?app=lms", "https://portal.campus.example/applink?app=lms"}};
		for (String[] v : views) {
			assertTrue(v[0], client.shouldOverrideUrlLoading(web, v[0]));
			Intent view = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(v[1], view.getDataString());
		}

		// Any other https page outside the service opens the in-app viewer, with the full address
		// in the SPECIAL_WEBVIEW extra.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://lib.example.org/search"));
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(SpecialWevViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("https://lib.example.org/search", viewer.getStringExtra("SPECIAL_WEBVIEW"));
		// A foreign page is foreign even when its address names the service's host elsewhere.
		String naming = "https://lib.example.org/search?from=m.campus.example";
		assertTrue(client.shouldOverrideUrlLoading(web, naming));
		assertEquals(naming, shadowOf(a).getNextStartedActivity().getStringExtra("SPECIAL_WEBVIEW"));

		// Service pages return false so the WebView loads them. The null that follows also shows
		// that no earlier link left an extra intent behind.
		assertFalse(client.shouldOverrideUrlLoading(web, SERVICE + "/native/myPage.page"));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void firstLoginSavesTheCookieAndSendsTheToken() {
		// The push setting and a recorded agreement time are both in place before login, so the
		// first login sends the device's real token.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push_alarm_setting_info", true).commit();
		CSharedPreferencesHelper.setValue(app, "kr.ac.lanririo.m", "PUSH_AGREE", 1754000000000L);
		login(startMain(), STUDENT);
		assertTrue(CSharedPreferencesHelper.getValue(app, "kr.ac.lanririo.m", "Cookie", "").contains("ESM_JSESSIONID=" + STUDENT));
		// The upload completes asynchronously, so the check polls the server until it holds the
		// same token this instance reports.
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		waitFor("the token at the server", () -> token.equals(server.tokenOf(STUDENT)));

		// Without a recorded agreement the first login sends an empty token, which clears it.
		CSharedPreferencesHelper.setValue(app, "kr.ac.lanririo.m", "PUSH_AGREE", 0L);
		login(startMain(), STUDENT);
		waitFor("the empty token", () -> server.tokenOf(STUDENT) == null);
	}

	@Test
	public void tokenTheServerRefusesShowsItsMessage() {
		// The server refuses a token for the WITHHELD account, and its refusal text must appear in
		// a MessagePopupDialog.
		login(startMain(), WITHHELD);
		waitFor("the server's message", () -> "푸시 알림을 받을 수 없는 계정입니다.".equals(StartTest.popup(MessagePopupDialog.class)));
	}

	@Test
	public void pushDetailPageClearsItsNotification() throws Exception {
		// A push with msgId 4711 posts its notification under id 12321315, and the test looks that
		// id up directly.
		Robolectric.setupService(GcmIntentService.class).onMessageReceived(new RemoteMessage(Map.of("message", "휴강 안내", "msgId", "4711")));
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertNotNull(shadowOf(notifications).getNotification(12321315));

		MainActivity a = startMain();
		login(a, STUDENT);
		// A detail page with a different msgId (4710) leaves the notification in place; only the
		// matching msgId, 4711, cancels it.
		pageLoaded(a, SERVICE + "/native/pushDetail.page?msgId=4710");
		assertNotNull(shadowOf(notifications).getNotification(12321315));
		pageLoaded(a, SERVICE + "/native/pushDetail.page?msgId=4711");
		assertNull(shadowOf(notifications).getNotification(12321315));
	}
}
