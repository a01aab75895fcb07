package kr.ac.lanririo.m;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.ac.lanririo.m.app.gcm.CommonUtilities;
import kr.ac.lanririo.m.config.iConfig;
import kr.ac.lanririo.m.view.popup.Push_DisplayPopup;

/**
 * 푸시 수신. Posts the push as a notification and, when the popup setting is on, shows it in
 * Push_DisplayPopup. The push carries its text under "message" and its id under "msgId".
 */
public class GcmIntentService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		// Either value is null when the push lacks that key; show() then posts the notification
		// without a message id in its intent.
		String message = data.get(CommonUtilities.EXTRA_MESSAGE);
		String msgId = data.get("msgId");

		// The notification is posted for every push, whatever the popup setting says.
		PushNotification.getInstance(this).show(message, msgId);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default is true, so the popup shows until the user turns the setting off.
		if (prefs.getBoolean(SettingPushActivity.PUSH_SETTING_POPUP, true)) {
			Intent popup = new Intent(this, Push_DisplayPopup.class);
			// A service is not an activity, so starting an activity from it needs a new task.
			popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			popup.putExtra(CommonUtilities.EXTRA_MESSAGE, message);
			popup.putExtra(CommonUtilities.EXTRA_MESSAGE_ID, msgId);
			startActivity(popup);
		}
	}

	/**
	 * The push notification (id iConfig.NOTIFICATION_NUM), with sound and vibration as the push
	 * settings say. It keeps the id of the last push so MainActivity can clear the notification
	 * when that push's detail page opens.
	 */
	public static class PushNotification {
		private static PushNotification instance;
		private final Context context;
		private String messageId;

		private PushNotification(Context context) {
			// Keeps the application context, so the singleton never holds the service or an
			// activity after it ends.
			this.context = context.getApplicationContext();
		}

		/**
		 * Only the first call's context is used. Later callers get the same instance whatever
		 * context they pass.
		 */
		public static synchronized PushNotification getInstance(Context context) {
			if (instance == null) {
				instance = new PushNotification(context);
			}
			return instance;
		}

		public String getMessageId() {
			return messageId;
		}

		void show(String message, String msgId) {
			// Each push overwrites this, null included. Only the last push's id is kept, which
			// matches the single notification id.
			messageId = msgId;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean sound = prefs.getBoolean(SettingPushActivity.PUSH_SETTING_SOUND, true);
			boolean vibrate = prefs.getBoolean(SettingPushActivity.PUSH_SETTING_VIBRATE, true);
			String title = context.getString(R.string.app_name);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Without an id, tapping opens MainActivity with no detail extras.
			if (msgId != null) {
				intent.putExtra(CommonUtilities.EXTRA_MESSAGE_ID, msgId);
				intent.putExtra(CommonUtilities.EXTRA_MESSAGE_CATEGORY, CommonUtilities.EXTRA_MESSAGE_ID);
			}
			// Request code 0 with FLAG_UPDATE_CURRENT means each push replaces the extras of the
			// one PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// A channel's sound and vibration are fixed once created, so each combination of
				// the two settings has its own channel.
				String channelId = "push" + (sound ? "_sound" : "") + (vibrate ? "_vibrate" : "");
				NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
				channel.setSound(sound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null,
						sound ? new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build() : null);
				channel.enableVibration(vibrate);
				notificationManager.createNotificationChannel(channel);
				builder = new Notification.Builder(context, channelId);
			} else {
				builder = new Notification.Builder(context);
			}
			builder.setSmallIcon(android.R.drawable.stat_notify_chat)
					.setContentTitle(title)
					.setContentText(message)
					.setStyle(new Notification.BigTextStyle().bigText(message))
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0));
			// Every push uses the same id, so it replaces the previous push's notification.
			notificationManager.notify(iConfig.NOTIFICATION_NUM, builder.build());
		}
	}
}
