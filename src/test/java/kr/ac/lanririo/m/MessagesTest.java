/*
 * Tests how a running MainActivity handles DISPLAY_MESSAGE_ACTION broadcasts and the intents the
 * widgets send. Broadcasts set the push-count badge, show error popups and open the push detail
 * page. Widget intents reach the activity through onNewIntent, select a tab button and load a
 * service page. Each step idles the main looper or goes through instrumentation before the views
 * are checked, and addresses off the service's exact scheme, host, port and user part must leave
 * the current page alone.
 */
package kr.ac.lanririo.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import kr.ac.lanririo.m.app.gcm.CommonUtilities;
import kr.ac.lanririo.m.view.popup.MessagePopupDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

/** Job 8: display-message broadcasts and the widgets' intents reach the running MainActivity. */
public class MessagesTest extends AppTestBase {

	MainActivity start() {
		// The method waits for the start-up popups before returning, so later popup checks see
		// only the ones the test itself causes.
		MainActivity a = startMain();
		StartTest.awaitStartPopups();
		return a;
	}

	/** The push count broadcast as ServerUtilities.register and the token call send it. */
	void sendCount(int count) {
		app.sendBroadcast(new Intent(CommonUtilities.DISPLAY_MESSAGE_ACTION)
				.putExtra("messagecount", count).putExtra("extramessagecategory", "messagecount"));
		// The receiver runs on the main looper, so idling it applies the count before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An intent as the widgets send it to MainActivity, delivered to the running one. */
	static void deliver(MainActivity a, String category, String foodListUrl) {
		Intent intent = new Intent(a, MainActivity.class).putExtra("extramessagecategory", category)
				.putExtra("foodlisturl", foodListUrl);
		// callActivityOnNewIntent hands the intent to the activity that is already running instead
		// of starting a new one.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(a, intent);
	}

	@Test
	public void messagesShowTheCountTheErrorAndTheirPages() {
		MainActivity a = start();
		TextView badge = a.findViewById(R.id.txt_push_count);
		sendCount(5);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("5", badge.getText().toString());

		CommonUtilities.displayErrorMessage(app, "Server is busy");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Server is busy", StartTest.popup(MessagePopupDialog.class));

		// The message id becomes the msgId query of the detail page, and the third tab button is
		// selected.
		CommonUtilities.pushDetailPage(app, "77");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SERVICE + "/native/pushDetail.page?msgId=77", lastUrl(a));
		assertTrue(a.findViewById(R.id.webbutton03).isSelected());

		deliver(a, "extrawidgetmobileid", null);
		assertEquals(SERVICE + "/native/mobileId.page", lastUrl(a));
		assertTrue(a.findViewById(R.id.webbutton02).isSelected());

		String menu = SERVICE + "/native/menuWidget.page?dietCd=11";
		deliver(a, "foodlisturl", menu);
		assertEquals(menu, lastUrl(a));
		assertTrue(a.findViewById(R.id.webbutton01).isSelected());
	}

	@Test
	public void countZeroHidesTheBadgeAndOnlyServiceUrlsLoad() {
		MainActivity a = start();
		sendCount(3);
		// The count is raised first so that hiding is proved; a count of 0 turns the badge GONE,
		// not just empty.
		sendCount(0);
		assertEquals(View.GONE, a.findViewById(R.id.txt_push_count).getVisibility());

		String home = lastUrl(a);
		// Each address differs from the service in one part: the scheme (http), the host, the port
		// 8443, or the user info. Any of them must leave the home page loaded.
		for (String url : new String[] {"http://m.campus.example/native/menuWidget.page?dietCd=1",
				"https://campus.example.evil/native/menuWidget.page?dietCd=1",
				"https://m.campus.example:8443/native/menuWidget.page?dietCd=1",
				"https://user@m.campus.example/native/menuWidget.page?dietCd=1"}) {
			deliver(a, "foodlisturl", url);
			assertEquals(url, home, lastUrl(a));
		}
	}
}
