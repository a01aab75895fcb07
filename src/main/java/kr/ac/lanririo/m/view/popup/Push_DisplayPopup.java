/*
 * An activity opened for an incoming push message that wakes the device, shows over the lock
 * screen and displays the message in a DisplayPopupDialog. It first applies the saved language so
 * that the dialog's title and button labels come from Localization, falling back to string
 * resources. OK opens MainActivity with the message id, sets a lock flag in preferences, clears
 * the notification and finishes. Close only finishes. After the system screen-off timeout, a
 * delayed runnable clears the wake flags; onDestroy cancels that runnable and clears the flags
 * itself.
 */
package kr.ac.lanririo.m.view.popup;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import kr.ac.lanririo.m.MainActivity;
import kr.ac.lanririo.m.R;
import kr.ac.lanririo.m.app.gcm.CommonUtilities;
import kr.ac.lanririo.m.config.iConfig;
import kr.ac.lanririo.m.localize.Localization;
import kr.ac.lanririo.m.util.helper.LogHelper;
import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;

public class Push_DisplayPopup extends Activity {
    private static final String TAG = Push_DisplayPopup.class.toString();
    private Context context;
    private Handler mHandler = null;
    private DisplayPopupDialog mDialog;
    /**
     * A 5000 ms delay is used only if reading the system setting fails.
     */
    private int mSettingOffTimeout = 5000;
    private int mSettingBrightness = 22;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogHelper.d("cc", "팝업뷰 호출");

        context = getBaseContext();

        Window mCustomWindow = getWindow();
        // These flags let the window appear above the keyguard, switch the screen on and keep it
        // on until releaseLock clears them.
        mCustomWindow.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LogHelper.d(TAG, "다국어 데이터 비어있음");

        // The language code is stored under "Cookie" in the preferences file named after the app
        // package, and is empty if never set. It must be applied before showDialog so that the
        // Localization.get calls see it.
        String lang = CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "Cookie", "");
        Localization.setLocalization(context, lang);

        showDialog(getIntent());

        // Brightness is read first; if that read throws, the timeout read is skipped too, and both
        // fields keep their defaults.
        try {
            ContentResolver resolver = getContentResolver();
            mSettingBrightness = android.provider.Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
            mSettingOffTimeout = android.provider.Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Exception e) {
            Log.w(TAG, "onCreate - exception=" + e.getMessage(), e);
        }

        mHandler = new Handler(getMainLooper());
        // The delay equals the screen-off timeout in milliseconds. For example, with 30000 the
        // wake flags are cleared after 30 s, letting the screen turn off normally.
        mHandler.postDelayed(mReleaseLockRunnable, mSettingOffTimeout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable stops it from touching the window after destruction. The
        // flags are then cleared in any case.
        mHandler.removeCallbacks(mReleaseLockRunnable);
        releaseLock();
    }

    /**
     * Notification 삭제
     *
     * @param context
     * @param id
     */
    public static void removeNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showDialog(intent);
    }

    /**
     * 푸시수신시 팝업다이얼로그 생성 및 보여주기
     *
     * @param intent
     */
    private void showDialog(Intent intent) {
        // The old dialog is dismissed so that only the dialog for the newest push stays on screen.
        if (mDialog != null) {
            mDialog.dismiss();
        }

        Resources resources = getResources();

        String serviceHostName = Localization.get("serviceHostName");
        String alertYes = Localization.get("alertYes");
        String alertNo = Localization.get("alertNo");
        // An empty or missing localized string falls back to the bundled resource.
        String title = TextUtils.isEmpty(serviceHostName) ? resources.getString(R.string.pushDialogTitle) : serviceHostName;
        String alertYes_text = TextUtils.isEmpty(alertYes) ? resources.getString(R.string.yes) : alertYes;
        String alertNo_text = TextUtils.isEmpty(alertNo) ? resources.getString(R.string.close) : alertNo;
        // The yes label goes on the OK button and the no/close label on the cancel button; both
        // are always non-null here, so both buttons show.
        mDialog = new DisplayPopupDialog(this, title, intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE), alertYes_text, alertNo_text, listener);

        Display dp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  //디스플레이
        DisplayMetrics dm = new DisplayMetrics();
        dp.getMetrics(dm);  //디스플레이의 가로,세로를 얻어옴

        WindowManager.LayoutParams mParams = mDialog.getWindow().getAttributes();
        // Shifts the dialog up by a fifth of the screen height; for example, a height of 1920 px
        // gives y = -384.
        mParams.y = (dm.heightPixels / 5) * -1;
        mParams.x = 1;
        mDialog.getWindow().setAttributes(mParams);

        mDialog.setCancelable(false);
        mDialog.show();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.hold);         //액티비티의 애니메이션 연결
    }

    /**
     * Any exception from clearing the flags is ignored. It can be called twice, once from the
     * runnable and once from onDestroy.
     */
    private void releaseLock() {
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        } catch (Exception e) {
        }
    }

    private void setScreenBrightness(int brightness) {

    }

    /**
     * The dialog also calls this on every touch-down with the message view, which falls to the
     * default case and does nothing.
     */
    DisplayPopupDialog.OnDialogClickListener listener = new DisplayPopupDialog.OnDialogClickListener() {

        @Override
        public void onClick(DisplayPopupDialog dialog, View view) {
            setScreenBrightness(mSettingBrightness);
            switch (view.getId()) {
                case R.id.popup_btn_ok: {
                    LogHelper.d(TAG, "============");
                    LogHelper.d(TAG, "앱 확인 버튼");
                    Intent intent = new Intent(Push_DisplayPopup.this, MainActivity.class);
                    // With CLEAR_TOP, if MainActivity is already in the task, the activities above
                    // it are finished and it is brought forward.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Only when the push carries a message id is the id forwarded, with the
                    // category set to the id key constant, and CommonUtilities.pushDetailPage
                    // called.
                    if (getIntent().getStringExtra(CommonUtilities.EXTRA_MESSAGE_ID) != null) {
                        intent.putExtra(CommonUtilities.EXTRA_MESSAGE_ID, getIntent().getStringExtra(CommonUtilities.EXTRA_MESSAGE_ID));
                        intent.putExtra(CommonUtilities.EXTRA_MESSAGE_CATEGORY, CommonUtilities.EXTRA_MESSAGE_ID);
                        CommonUtilities.pushDetailPage(Push_DisplayPopup.this, getIntent().getStringExtra(CommonUtilities.EXTRA_MESSAGE_ID));
                    }

                    startActivity(intent);
                    // Writes a true PASSWORD_LOCK_FLAG to the same package-named preferences file
                    // that holds the language code.
                    CSharedPreferencesHelper.setValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);

                    // Cancels the notification with the fixed iConfig.NOTIFICATION_NUM id, so the
                    // notification posted under that id disappears once the message is opened.
                    removeNotification(getBaseContext(), iConfig.NOTIFICATION_NUM);

                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    finish();
                    break;
                }
                // Close opens nothing; finishing the activity triggers onDestroy, which clears the
                // wake flags.
                case R.id.popup_btn_cancel: {
                    if (mDialog != null) {
                        mDialog.dismiss();

                    }
                    finish();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Posted in onCreate with the screen-off timeout as its delay. It clears the wake flags while
     * the activity stays open.
     */
    private Runnable mReleaseLockRunnable = new Runnable() {
        @Override
        public void run() {
            setScreenBrightness(0);
            releaseLock();
        }
    };
}
