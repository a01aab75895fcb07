/*
 * Calls ServerUtilities.register and unregister with a session cookie stored as after login, and
 * checks three things. These are the token the server keeps for that session, REG_ID in
 * GCM_PREFERENCES, and the last DISPLAY_MESSAGE_ACTION broadcast. In that broadcast,
 * extramessagecategory names the extra carrying the content: a count, a message or an error. A
 * failing register leaves no token and broadcasts nothing, while a failing unregister and a
 * failing URLConnectionHelper call broadcast an error.
 */
package kr.ac.lanririo.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import kr.ac.lanririo.m.app.gcm.CommonUtilities;
import kr.ac.lanririo.m.app.gcm.ServerUtilities;
import kr.ac.lanririo.m.util.helper.URLConnectionHelper;
import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;

import org.junit.Test;

/** Job 17: ServerUtilities.register / unregister against the stand-in. */
public class ServerUtilitiesTest extends AppTestBase {
	static final String TOKEN_CALL = "/native/userDeviceToken.json";

	@Test
	public void registerKeepsTheTokenAndReportsThePushCountAndUnregisterReportsSuccess() {
		saveCookie(STUDENT);
		// Success stores the token at the server and in REG_ID, and broadcasts the count of 3
		// under messagecount.
		ServerUtilities.register(app, "token-1");
		assertEquals("token-1", server.tokenOf(STUDENT));
		assertEquals("token-1", regId());
		Intent shown = lastBroadcast();
		assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, shown.getAction());
		assertEquals("messagecount", shown.getStringExtra("extramessagecategory"));
		assertEquals(3, shown.getIntExtra("messagecount", -1));

		ServerUtilities.unregister(app, "token-1");
		assertNull(server.tokenOf(STUDENT));
		shown = lastBroadcast();
		assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, shown.getAction());
		assertEquals("message", shown.getStringExtra("extramessagecategory"));
		assertEquals(app.getString(R.string.server_unregistered), shown.getStringExtra("message"));
	}

	@Test
	public void failedRegisterRetriesAndKeepsNoTokenAndFailedUnregisterReportsTheError() {
		// The stand-in answers 401 to a session it does not know.
		saveCookie("ended-session");
		ServerUtilities.register(app, "token-2");
		// Three requests on the token path show that register tried again after each refusal.
		assertEquals(3, server.requests().stream().filter(r -> r.startsWith(TOKEN_CALL)).count());
		assertEquals("", regId());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		// A token with a line break cannot go into the request URL: the call fails before the server.
		ServerUtilities.unregister(app, "token\n2");
		Intent shown = lastBroadcast();
		assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, shown.getAction());
		assertEquals("errormessage", shown.getStringExtra("extramessagecategory"));
		// Formatting the string with an empty argument leaves only its fixed part; the sent
		// message must begin with it and be longer, so error detail follows.
		String error = app.getString(R.string.server_unregister_error, "");
		assertTrue(shown.getStringExtra("errormessage"), shown.getStringExtra("errormessage").startsWith(error));
		assertTrue(shown.getStringExtra("errormessage").length() > error.length());

		// The body of an error answer carries its message.
		URLConnectionHelper.getData(app, SERVICE + "/native/noSuchPage.json", null);
		assertEquals("Not found: /native/noSuchPage.json", lastBroadcast().getStringExtra("errormessage"));
	}

	/** The cookie string MainActivity saves from the service's pages after login. */
	void saveCookie(String session) {
		CSharedPreferencesHelper.setValue(app, "kr.ac.lanririo.m", "Cookie", "ESM_JSESSIONID=" + session);
	}

	String regId() {
		return CSharedPreferencesHelper.getValue(app, "GCM_PREFERENCES", "REG_ID", "");
	}

	Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Broadcasts are kept in sending order, so the last element is the newest.
		return sent.get(sent.size() - 1);
	}
}
