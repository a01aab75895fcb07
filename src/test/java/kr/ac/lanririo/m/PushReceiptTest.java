/*
 * Delivers pushes straight to GcmIntentService and checks what it produces: the notification
 * posted under NOTIFICATION, its channel's sound and vibration, and the Push_DisplayPopup it
 * starts. Each popup is built from the intent the service queued, through popupIntent, and its
 * dialog buttons are clicked. OK opens MainActivity on the message id, broadcasts it, cancels the
 * notification and finishes; cancel only finishes. Sound, vibration and popup follow three
 * switches in the default preferences.
 */
package kr.ac.lanririo.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.ac.lanririo.m.view.popup.Push_DisplayPopup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 12: a push reaching GcmIntentService, its notification and its popup. */
public class PushReceiptTest extends AppTestBase {

	/**
	 * The id the service posts its notification under; pressing OK in the popup removes it.
	 */
	static final int NOTIFICATION = 12321315;
	NotificationManager nm;

	@Before
	public void freshProcess() {
		// Taken in every test, because each test runs against a fresh application.
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void pushShowsNotificationAndPopupWhoseOkOpensDetail() {
		// The manifest must route the Firebase messaging action to GcmIntentService, which is what
		// justifies calling onMessageReceived directly.
		ResolveInfo service = app.getPackageManager().resolveService(
				new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
		assertEquals(GcmIntentService.class.getName(), service.serviceInfo.name);
		push("Exam schedule posted", "m-42");
		Notification n = shadowOf(nm).getNotification(NOTIFICATION);
		assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Exam schedule posted", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		NotificationChannel channel = nm.getNotificationChannel(n.getChannelId());
		assertNotNull(channel.getSound());
		assertTrue(channel.shouldVibrate());
		// getSavedIntent unwraps the PendingIntent the notification fires when tapped.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("m-42", open.getStringExtra("messagedeid"));

		Activity popup = Robolectric.buildActivity(Push_DisplayPopup.class, popupIntent()).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Exam schedule posted", ((TextView) dialog.findViewById(R.id.popup_msg_txt)).getText().toString());
		dialog.findViewById(R.id.popup_btn_ok).performClick();
		Intent main = shadowOf(popup).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("m-42", main.getStringExtra("messagedeid"));
		// extramessagecategory names the extra that holds the content, here the message id.
		assertEquals("messagedeid", main.getStringExtra("extramessagecategory"));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.google.android.gcm.app.DISPLAY_MESSAGE"
				.equals(i.getAction()) && "m-42".equals(i.getStringExtra("messagedeid"))));
		assertNull(shadowOf(nm).getNotification(NOTIFICATION));
		assertTrue(popup.isFinishing());
	}

	@Test
	public void secondPushWhilePopupShowsIsTheOneOkOpens() {
		push("Exam schedule posted", "m-42");
		ActivityController<Push_DisplayPopup> popup = Robolectric.buildActivity(Push_DisplayPopup.class, popupIntent()).setup();
		push("Room changed", "m-44");
		// newIntent hands the second popup intent to the running popup, whose dialog must then
		// show and open the later message.
		popup.newIntent(popupIntent());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Room changed", ((TextView) dialog.findViewById(R.id.popup_msg_txt)).getText().toString());
		dialog.findViewById(R.id.popup_btn_ok).performClick();
		assertEquals("m-44", shadowOf(popup.get()).getNextStartedActivity().getStringExtra("messagedeid"));
	}

	@Test
	public void settingsOffGiveSilentNotificationWithoutPopup() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push_alarm_sound", false)
				.putBoolean("push_alarm_vibrate", false).putBoolean("push_alarm_popup", false).commit();
		// With no id, push builds a map without msgId.
		push("Library closed", null);
		Notification n = shadowOf(nm).getNotification(NOTIFICATION);
		// Without a message id, tapping it starts the app as the launcher does.
		assertNull(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("extramessagecategory"));
		NotificationChannel channel = nm.getNotificationChannel(n.getChannelId());
		assertNull(channel.getSound());
		assertFalse(channel.shouldVibrate());
		// With the popup switch off the service starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void cancelClosesPopupOnly() {
		push("Library closed", "m-43");
		Activity popup = Robolectric.buildActivity(Push_DisplayPopup.class, popupIntent()).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_btn_cancel).performClick();
		assertTrue(popup.isFinishing());
		assertNull(shadowOf(popup).getNextStartedActivity());
		// Cancel leaves the notification in place for later.
		assertNotNull(shadowOf(nm).getNotification(NOTIFICATION));
	}

	/** The push service hands the push to the app's messaging service. */
	private static void push(String message, String msgId) {
		// Map.of rejects null values, so the id key is left out rather than set to null;
		// setupService runs the service through onCreate first.
		Robolectric.setupService(GcmIntentService.class).onMessageReceived(
				new RemoteMessage(msgId == null ? Map.of("message", message) : Map.of("message", message, "msgId", msgId)));
	}

	/** The popup the service started. */
	private Intent popupIntent() {
		// Reads the app's started-activity queue, so each call takes the next start the service
		// made.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Push_DisplayPopup.class.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
