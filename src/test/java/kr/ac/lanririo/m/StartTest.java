package kr.ac.lanririo.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

	@Test
	public void startLoadsHomeAndAsksForUpdateAndPushConsent() {
		MainActivity activity = startMain();
		assertEquals(SERVICE + "/native/main.page?&_locale=en", lastUrl(activity));
		try { Thread.sleep(3000); } catch (Exception e) {}
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		System.out.println("REQ " + server.requests() + " DIALOGS " + ShadowDialog.getShownDialogs());
		waitFor("the start popups", () -> ShadowDialog.getShownDialogs().size() >= 2);
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(server.requests().contains("/native/appInitialData.json"));
	}
}
