/*
 * Base activity for a web-driven app with a native tab bar, a settings page, a password-lock page
 * and a mobile ID card whose QR code is redrawn every second by a Timer. Subclasses call
 * setContentViewCustom to inflate the layout and bind every view field; most other methods
 * dereference those fields and so depend on that call first. Push work runs in a chain: the FCM
 * token is read from or stored in a private preferences file, sent to the server by
 * sendRegistrationIdToBackend, and the returned unread count is broadcast back to
 * mHandleMessageReceiver, which routes it through onIntentSelection. The same receiver handles
 * widget, message-detail, error and page-link broadcasts. Settings are spread over three stores:
 * the default preferences hold PUSH_ALARM, CSharedPreferencesHelper's store holds the lock,
 * init-screen, theme and first-run keys, and getGcmPreferences holds the token. onResume uses the
 * static ACTIVITY_EXECUTE flag to skip lock checks on a fresh launch.
 */
package kr.ac.lanririo.m;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ZoomButtonsController;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import kr.ac.lanririo.m.app.gcm.CommonUtilities;
import kr.ac.lanririo.m.config.iConfig;
import kr.ac.lanririo.m.localize.Localization;
import kr.ac.lanririo.m.util.helper.AppInitHelper;
import kr.ac.lanririo.m.util.helper.DeviceInfoHelper;
import kr.ac.lanririo.m.util.helper.LogHelper;
import kr.ac.lanririo.m.util.helper.URLConnectionHelper;
import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;
import kr.ac.lanririo.m.view.popup.DisplayPopupDialog;
import kr.ac.lanririo.m.view.popup.MessagePopupDialog;
import kr.ac.lanririo.m.widget.MobileIdWidget3x2;
import kr.ac.lanririo.m.widget.MobileIdWidget4x4;
import kr.ac.lanririo.m.widget.QRCodeMaker;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity implements QRCodeMaker {

	/**
	 * Class.toString() returns "class " followed by the full class name, and that whole string is
	 * what appears as the log tag.
	 */
	private static final String TAG = BaseActivity.class.toString(); 

	/**
	 * Only read here, in initialScreen's item listener, so a subclass must assign it before that
	 * dialog's choice is handled.
	 */
	protected WebViewSetting webViewSetting;
	protected ProgressBar progressBar;
	protected TextView txt_push_count;
	protected CheckBox click_pwd_chk_change;
	protected TextView txt_pwd_lock_state;
	protected TextView txt_setting_lock_state;
	protected View click_pwd_change;
	protected ViewFlipper viewFlipper;
	protected TextView txt_setting_kor_name;

	/**
	 * The window's attribute object. showMobileID raises its screenBrightness and onStart writes
	 * previousBrightness back; each change takes effect only through w.setAttributes(lp).
	 */
	protected WindowManager.LayoutParams lp;
	Window w;
	
	View imgBtn_01;
	View imgBtn_02;
	View imgBtn_03;
	View imgBtn_04;
	View imgBtn_05;

	/**
	 * Countdown timer for the mobile ID QR code. A cancelled Timer cannot be rescheduled, so
	 * showMobileID creates a new one each time. The timer is cancelled when a cycle ends and again
	 * in onDestroy.
	 */
	protected Timer time;

	WebView mWeb;
	public TimerTask myTask;
	/**
	 * Length of one QR cycle in seconds. The timer ticks once per second, so a value of 30 reloads
	 * the mobile ID page after 30 ticks.
	 */
	private static int QRCODE_REFRESH_TIME = 30;

	/**
	 * Static, so every instance shares it. It stays false until the first onResume finishes, which
	 * lets that first resume skip the lock checks. onDestroy sets it back to false.
	 */
	public static Boolean ACTIVITY_EXECUTE = false;
	/**
	 * Tab ids are stored in tab_num and also index TAB_URL, so the order of TAB_URL must follow
	 * these values. For example, TAB_MOBILE_ID = 1 selects "/native/mobileId.page".
	 */
	public static final int TAB_HOME = 0;
	public static final int TAB_MOBILE_ID = 1;
	public static final int TAB_MY_PAGE = 2;
	public static final int TAB_CHANGE_SHINBUN = 3;
	public static final int TAB_SETTING = 4;
	/**
	 * INIT_SCREEN is the default index for the "INIT_SCREEN" preference (the first dialog item).
	 * SETTING_SCREEN is the viewFlipper child that shows the settings page.
	 */
	public static final int INIT_SCREEN = 0;
	public static final int SETTING_SCREEN = 1;
	/**
	 * Relative paths appended to iConfig.MAIN_URL wherever a tab page is loaded, as in the QR
	 * timer refresh and in onIntentSelection.
	 */
	public static final String[] TAB_URL = {
			"/native/main.page",//home
			"/native/mobileId.page",//mobileid
			"/native/myPage.page",//mypage
			"/native/userRole.page",//changerole
			"/native/appConfig.page"};//setting
	
	protected static final int REQUEST_PERMISSIONS_MULTIPLE = 100;
	private TextView txt_setting_hakwi;
	private ImageView ImagePhoto;
	private TextView text_name ;
	private TextView text_sosok ;
	private TextView text_hak ;
	private TextView text_sno ;
	private TextView mobile_id_title;
	private FrameLayout mobileview;
	private FrameLayout webview_bg;
	private View mobile_id_top;
	private ImageButton mobile_btn_info;
	private ImageButton mobile_btn_set;
	private ImageView mobileid_barcode;
	private TextView mobileid_barcode_text;
	private TextView txt_elapsed_time;

	private Button btn_setting_init_screen;
	TextView txt_setting_version;

	DisplayPopupDialog mDialog;

	/**
	 * The window brightness captured in initView before showMobileID forces it to 1.0. onStart
	 * restores it when the current tab is not mobile ID.
	 */
	float previousBrightness = 0;

	/**
	 * Default shared preferences, used only for the PUSH_ALARM switch. The lock, theme,
	 * init-screen and first-run keys live in CSharedPreferencesHelper's store, and the FCM token
	 * lives in getGcmPreferences.
	 */
	SharedPreferences prefs;
	/**
	 * The application context, set in onCreate. It is null before then, so preference reads that
	 * go through it need onCreate to have run.
	 */
	Context context;

	// push
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	private TextView txt_setting_push_state;

	String SENDER_ID = "YOUR_SENDER_ID";
	AtomicInteger msgId = new AtomicInteger();

	/**
	 * The last known FCM token. initFcm fills it from getRegistrationId, and the completion
	 * listener in registerInBackground overwrites it.
	 */
	String regid;

	/**
	 * The current tab id. It starts at TAB_MOBILE_ID, and setBtnSelected changes it. onStart and
	 * onBackPressed branch on its value.
	 */
	protected int tab_num = 1;
	boolean mSrch_flag = false;
	/**
	 * Set to true only by onIntentSelection, when a page link points at the settings URL.
	 * setBtnSelected clears it for every tab except TAB_SETTING.
	 */
	protected boolean bGoToFoodList = false;// 설정 page fooddetail에서 처리시 사용
	protected boolean bLoginStatus = false;

	public static final String EXTRA_MESSAGE = "message";

	protected String current_url = "";

	/**
	 * Seconds elapsed in the current QR cycle. Only the timer's UI-thread runnable changes it: it
	 * adds one per tick and resets to 0 when the value reaches QRCODE_REFRESH_TIME.
	 */
	int elapsedTime;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = getApplicationContext();

		// Creates the CookieSyncManager instance that onPause and onResume later fetch with
		// getInstance; those calls depend on this one running first.
		CookieSyncManager.createInstance(this);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Register custom Broadcast receiver to show messages on activity
		// 푸시 메시지 수신 및 화면 문구 표시
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 a runtime receiver must declare whether it is exported.
			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app, such as the
			// count broadcast sent from sendRegistrationIdToBackend.
			registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
		}
		
		// 모바일아이디 처리
		mw3 = new MobileIdWidget3x2();
	    mw4 = new MobileIdWidget4x4();
		// The two widget providers are also registered as runtime receivers, so their WIDGETUPDATE
		// actions reach these instances while the activity lives. onDestroy unregisters them
		// together with mHandleMessageReceiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mw3 , new IntentFilter(MobileIdWidget3x2.WIDGETUPDATE), Context.RECEIVER_NOT_EXPORTED);
			registerReceiver(mw4 , new IntentFilter(MobileIdWidget4x4.WIDGETUPDATE), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mw3 , new IntentFilter(MobileIdWidget3x2.WIDGETUPDATE));
			registerReceiver(mw4 , new IntentFilter(MobileIdWidget4x4.WIDGETUPDATE));
		}
	}

	/**
	 * The receiver instances are kept so that onDestroy can unregister the same objects that
	 * onCreate registered.
	 */
	BroadcastReceiver mw3;
	BroadcastReceiver mw4;

	/**
	 * Subclasses call this before any method that touches views. A failure to inflate is only
	 * logged, and initView still runs; with no layout, every findViewById returns null and the
	 * first view access throws.
	 */
	public void setContentViewCustom(Context context) {
		try {
			setContentView(R.layout.webpage);
		} catch (Exception e) {
			Log.w(TAG, "setContentViewCustom - Error!!");
		}
		initView();

	}

	/**
	 * Shows the update dialog when the server reports a newer versionCode than the installed one.
	 * A value of 0 means the server gave no requirement. For example, server 15 and installed 14
	 * show the dialog; 14 and 14 do not.
	 */
	public void checkVersion(int version) {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (version != 0) {
				int curVersion = pInfo.versionCode;
				if (curVersion < version) {
					showVersionInfoDialog();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * If Play Services are available, a valid cached token is sent straight to the server.
	 * Otherwise (none cached, or the app version changed) a new token is fetched in the
	 * background.
	 */
	protected void initFcm() {
		if (checkPlayServices()) {
			regid = getRegistrationId(this);
			if (regid.isEmpty()) {
				registerInBackground();
			} else {
				sendRegistrationIdToBackend(regid);
			}
		}
		// Cleared whether or not Play Services were available, so it marks only that initFcm has
		// run.
		bInitScreenStatus = false;
	}

	public boolean bInitScreenStatus = true;

	/**
	 * Binds every view field from the layout inflated by setContentViewCustom. The layout must
	 * contain all these ids, because setTextFont at the end dereferences them without null checks.
	 */
	private void initView() {
		AppInitHelper.fontSetting(this);
		this.w = getWindow();
		this.lp = getWindow().getAttributes();
		// Saved before anything changes the brightness, so onStart can return to this value after
		// the mobile ID screen forced 1.0.
		previousBrightness = lp.screenBrightness;

		this.progressBar = (HorizontalSlider) findViewById(R.id.progress_horizontal);
		this.viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);

		// 환경설정
		btn_setting_init_screen = (Button) findViewById(R.id.btn_setting_init_screen);

		// 환경설정 버전 표시
		txt_setting_version = (TextView) findViewById(R.id.txt_setting_version);

		this.mWeb = (WebView) findViewById(R.id.webView);
		this.webview_bg = (FrameLayout) findViewById(R.id.webview_bg);

		this.txt_setting_hakwi = (TextView) findViewById(R.id.txt_setting_hakwi);
		this.txt_setting_kor_name = (TextView) findViewById(R.id.txt_setting_kor_name);
		
		this.txt_pwd_lock_state = (TextView) findViewById(R.id.txt_pwd_lock_state);
		// 비밀번호 사용
		this.click_pwd_chk_change = (CheckBox) findViewById(R.id.click_pwd_chk_change);
		this.txt_setting_lock_state = (TextView) findViewById(R.id.txt_setting_lock_state);
		this.click_pwd_change = findViewById(R.id.click_pwd_change);
		this.txt_setting_push_state = (TextView) findViewById(R.id.txt_setting_push_state);
		this.mobileid_barcode = (ImageView) findViewById(R.id.mobileid_barcode);
		this.mobileid_barcode_text = (TextView) findViewById(R.id.mobileid_barcode_text);

		//모바일아이디 사진
		this.ImagePhoto = (ImageView) findViewById(R.id.ImagePhoto);
		this.text_name = (TextView) findViewById(R.id.text_name);
		this.text_sosok = (TextView) findViewById(R.id.text_sosok);
		this.text_hak = (TextView) findViewById(R.id.text_hak);
		this.text_sno = (TextView) findViewById(R.id.text_sno);
		this.mobileview = (FrameLayout) findViewById(R.id.mobileview);
		this.mobile_btn_info = (ImageButton) findViewById(R.id.mobileid_buttion_info);
		this.mobile_btn_set = (ImageButton) findViewById(R.id.mobileid_buttion_set);
		this.mobile_id_title = (TextView) findViewById(R.id.mobileid_title);
		this.mobile_id_top = findViewById(R.id.mobileid_top);
		this.txt_elapsed_time = (TextView) findViewById(R.id.txt_elapsed_time);
		
		//네이티브 탭
		imgBtn_01 =  findViewById(R.id.webbutton01);
		imgBtn_02 =  findViewById(R.id.webbutton02);
		imgBtn_03 =  findViewById(R.id.webbutton03);
		imgBtn_04 =  findViewById(R.id.webbutton04);
		imgBtn_05 =  findViewById(R.id.webbutton05);

		// 푸시카운트 text view
		this.txt_push_count = (TextView) findViewById(R.id.txt_push_count);
		setTextFont();
	}
	
	
	/**
	 * Applies localized strings to the settings and password pages and picks the tab images for
	 * the language. It returns at once if Localization has no data loaded. The on/off labels are
	 * refreshed from their two separate stores.
	 */
	protected void setTextLocalized(Context context, String lan) {
		if(Localization.isNull() == true){
			Log.w(TAG, "setTextLocalized - Localization is NULL");
			return;
		}
		
		TextView txt_setting_push = (TextView) findViewById(R.id.txt_setting_push);
		TextView txt_setting_sms = (TextView) findViewById(R.id.txt_setting_sms);
		TextView txt_setting_pwd_lock = (TextView)  findViewById(R.id.txt_setting_pwd_lock);
		TextView txt_setting_init_screen = (TextView)  findViewById(R.id.txt_setting_init_screen);
		TextView txt_pwd_lock = (TextView)  findViewById(R.id.txt_pwd_lock);
		TextView txt_pwd_change =  (TextView) findViewById(R.id.txt_pwd_change);
		TextView txt_pwd_info = (TextView) findViewById(R.id.txt_pwd_info);
		TextView txt_pwd_back = (TextView) findViewById(R.id.txt_pwd_back);
		TextView txt_pwd_use_info = (TextView) findViewById(R.id.txt_pwd_use_info);
		TextView txt_pwd_title = (TextView) findViewById(R.id.txt_pwd_title);
		TextView txt_setting_title = (TextView) findViewById(R.id.txt_setting_title);
		TextView txt_setting_userinfo_title = (TextView) findViewById(R.id.txt_setting_userinfo_title);
				
		Button click_setting_login = (Button) findViewById(R.id.click_setting_login);
		TextView tabBtnText01 = (TextView) findViewById(R.id.tabBtnText01);
		TextView tabBtnText02 = (TextView) findViewById(R.id.tabBtnText02);
		TextView tabBtnText03 = (TextView) findViewById(R.id.tabBtnText03);
		TextView tabBtnText04 = (TextView) findViewById(R.id.tabBtnText04);
		TextView tabBtnText05 = (TextView) findViewById(R.id.tabBtnText05);
		
		//환경설정 다국어 처리
		click_setting_login.setText(Localization.get("logOut"));
		txt_setting_init_screen.setText(Localization.get("selectInitView"));
		txt_setting_pwd_lock.setText(Localization.get("passLock"));
		txt_setting_sms.setText(Localization.get("confSMS"));
		txt_setting_push.setText(Localization.get("confPush"));
		txt_setting_userinfo_title.setText(Localization.get("loginUser"));
		txt_setting_title.setText(Localization.get("config"));
		
		//비밀번호 다국어 처리
		txt_pwd_lock.setText(Localization.get("passLock"));
		txt_pwd_change.setText(Localization.get("changePass"));
		txt_pwd_title.setText(Localization.get("confPass"));
		txt_pwd_info.setText(Localization.get("confPassFooterMsg"));
		txt_pwd_use_info.setText(Localization.get("confPassHeaderMsg"));
		txt_pwd_back.setText(Localization.get("movePrev"));

		//탭 이미지 다국어 처리
		imgBtn_01.setBackgroundResource(R.xml.btn_tab_home_eng);
		imgBtn_02.setBackgroundResource(R.xml.btn_tab_mobileid_eng);
		imgBtn_03.setBackgroundResource(R.xml.btn_tab_mypage_eng);
		imgBtn_04.setBackgroundResource(R.xml.btn_tab_changerole_eng);
		imgBtn_05.setBackgroundResource(R.xml.btn_tab_config_eng);

		//하단버전정보 다국어 처리
		txt_setting_version.setText(Localization.get("curVersion"));
		if(lan != null){
			if(lan.equals("ko")  ) {
				imgBtn_01.setBackgroundResource(R.xml.btn_tab_home);
				imgBtn_02.setBackgroundResource(R.xml.btn_tab_mobileid);
				imgBtn_03.setBackgroundResource(R.xml.btn_tab_mypage);
				imgBtn_04.setBackgroundResource(R.xml.btn_tab_changerole);
				imgBtn_05.setBackgroundResource(R.xml.btn_tab_config);
			}
		}
		
		// The lock state is read from the helper's "kr.ac.lanririo.m" store, but the push state
		// below comes from the default preferences. The two settings live in different files.
		if(CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_STATE",false)){
			txt_pwd_lock_state.setText(Localization.get("stateOn"));
			txt_setting_lock_state.setText(Localization.get("stateOn"));
		}else{
			txt_pwd_lock_state.setText(Localization.get("stateOff"));
			txt_setting_lock_state.setText(Localization.get("stateOff"));
		}

		// 전역으로 선언된 prefs에서 push 사용 정보를 확인하도록 고유키 설정 push_alarm_setting_info 는 boolean 타입
		if (prefs.getBoolean(SettingPushActivity.PUSH_ALARM, false)) {
			txt_setting_push_state.setText(Localization.get("stateOn"));
		} else {
			txt_setting_push_state.setText(Localization.get("stateOff"));
		}
	}


	// 폰트 설정
	private void setTextFont(){
		// Mixes fresh lookups with fields bound in initView, such as txt_setting_lock_state and
		// txt_push_count, so it must run after those assignments. initView calls it last for this
		// reason.
		Typeface typeface = Typeface.createFromAsset(getAssets(), "SeoulNamsanM.ttf");
		TextView tabBtnText01 = (TextView) findViewById(R.id.tabBtnText01);
		TextView tabBtnText02 = (TextView) findViewById(R.id.tabBtnText02);
		TextView tabBtnText03 = (TextView) findViewById(R.id.tabBtnText03);
		TextView tabBtnText04 = (TextView) findViewById(R.id.tabBtnText04);
		TextView tabBtnText05 = (TextView) findViewById(R.id.tabBtnText05);
		TextView txt_setting_push = (TextView) findViewById(R.id.txt_setting_push);
		TextView txt_setting_sms = (TextView) findViewById(R.id.txt_setting_sms);
		TextView txt_setting_pwd_lock = (TextView) findViewById(R.id.txt_setting_pwd_lock);
		TextView txt_setting_init_screen = (TextView) findViewById(R.id.txt_setting_init_screen);
		TextView txt_pwd_lock = (TextView) findViewById(R.id.txt_pwd_lock);
		TextView txt_pwd_change = (TextView) findViewById(R.id.txt_pwd_change);
		TextView txt_pwd_info = (TextView) findViewById(R.id.txt_pwd_info);
		TextView txt_pwd_back = (TextView) findViewById(R.id.txt_pwd_back);
		TextView txt_pwd_use_info  = (TextView) findViewById(R.id.txt_pwd_use_info);
		TextView txt_pwd_title  = (TextView) findViewById(R.id.txt_pwd_title);
		TextView txt_setting_title  = (TextView) findViewById(R.id.txt_setting_title);
		TextView txt_setting_userinfo_title  = (TextView) findViewById(R.id.txt_setting_userinfo_title);

		Button click_setting_login = (Button) findViewById(R.id.click_setting_login);
		click_setting_login.setTypeface(typeface);
		txt_setting_init_screen.setTypeface(typeface);
		txt_setting_lock_state.setTypeface(typeface);
		txt_setting_push_state.setTypeface(typeface);
		txt_setting_pwd_lock.setTypeface(typeface);
		txt_setting_sms.setTypeface(typeface);
		txt_setting_push.setTypeface(typeface);
		txt_setting_hakwi.setTypeface(typeface);
		txt_setting_userinfo_title.setTypeface(typeface);
		txt_setting_kor_name.setTypeface(typeface);
		txt_setting_title.setTypeface(typeface);
		txt_pwd_lock.setTypeface(typeface);
		txt_pwd_change.setTypeface(typeface);
		txt_pwd_title.setTypeface(typeface);
		txt_pwd_info.setTypeface(typeface);
		txt_pwd_use_info.setTypeface(typeface);
		txt_pwd_lock_state.setTypeface(typeface);
		txt_pwd_back.setTypeface(typeface);
		tabBtnText01.setTypeface(typeface);
		tabBtnText02.setTypeface(typeface);
		tabBtnText03.setTypeface(typeface);
		tabBtnText04.setTypeface(typeface);
		tabBtnText05.setTypeface(typeface);
		txt_setting_version.setTypeface(typeface);
		btn_setting_init_screen.setTypeface(typeface);
		this.txt_push_count.setTypeface(typeface);//.   ->푸시카운트 text view

		this.txt_elapsed_time.setTypeface(typeface);  //-> elapsed_time text view
	}

	/**
	 * 설정페이지 초기화
	 * @param sname
	 * @param sosok
	 * @param hakwi
	 * @param hakwiDetail
	 */
	protected void setting_page_init(String sname, String sosok, String hakwi, String hakwiDetail) {
		// Fills the settings page with the version, the saved start screen, the degree and the
		// name, then shows it. Any exception, for example a null hakwi, is swallowed, and the
		// steps after it are skipped.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			LogHelper.d(TAG, "curversion : " + Localization.get("curVersion") );
			txt_setting_version.setText(String.format(Localization.get("curVersion"), pInfo.versionName));

			// This list must keep the same order as the one in initialScreen. The stored
			// INIT_SCREEN index is used directly, so an index of 4 or more throws, is caught
			// below, and leaves the flipper on its current page.
			String items[] = { 
					Localization.get("home"),
					Localization.get("studentHome"),
					Localization.get("mobileId"),
					Localization.get("myPage"),	};

			// 초기 화면 선택에 따른 설정값을 표시한다. 기본은 홈
			btn_setting_init_screen.setText(items[CSharedPreferencesHelper.getValue(BaseActivity.this, iConfig.APP_PACKAGE_NAME, "INIT_SCREEN", INIT_SCREEN)]);
			// Displays the settings page, which is viewFlipper child SETTING_SCREEN (1).
			viewFlipper.setDisplayedChild(SETTING_SCREEN);

			// 환경설정 학위 표시
			if (hakwi.equals("")) {
				// An empty degree clears the label. Otherwise the label shows the degree and its
				// detail separated by two spaces, e.g. "A  B".
				txt_setting_hakwi.setText("");
			} else {
				txt_setting_hakwi.setText(hakwi + "  " + hakwiDetail);
			}

			// 환경설정 이름 표시
			txt_setting_kor_name.setText(sname + " / " + sosok);
		} catch (Exception e) {
		}
	}

	/**
	 * 모바일아이디
	 * @param gaein_name
	 * @param gaein_group
	 * @param gaein_detail
	 * @param gaein_no
	 * @param user_gb
	 * @param success
	 * @param message
	 * @param barcode_num
	 */
	public void showMobileID(final String gaein_name, final String gaein_group, final String gaein_detail,
			final String gaein_no, final String user_gb, final String success,
			final String message, final String barcode_num) {

		// Switches to the mobile ID card, starts a one-second timer that redraws the QR code and
		// counts down to a page reload, fills the text fields, and starts loading the profile
		// photo asynchronously. The success flag arrives as a string and is compared with "true".
		LogHelper.d(TAG, "===========showmobile===========");
		LogHelper.d(TAG, "name " + gaein_name);
		LogHelper.d(TAG, "sosok " + gaein_group);
		LogHelper.d(TAG, "hakwi " + gaein_detail);
		LogHelper.d(TAG, "gaein_no " + gaein_no);
		LogHelper.d(TAG, "user_gb " + user_gb);
		LogHelper.d(TAG, "success " + success);
		LogHelper.d(TAG, "message " + message);
		LogHelper.d(TAG, "membershipCard " + barcode_num);

		try {

			// Forces full brightness on this window. onStart puts previousBrightness back when the
			// activity restarts on another tab.
			lp.screenBrightness = 1.0f;
			w.setAttributes(lp);
			// Child 3 of viewFlipper holds the mobile ID card. Index 0 is the web page and 1 is
			// settings.
			viewFlipper.setDisplayedChild(3);

			// 타이머 작성
			if (time != null) {
				// Stops any countdown left from an earlier call so that two timers never tick at
				// once on the same fields.
				time.cancel();
			}
			time = new Timer();
			myTask = new TimerTask() {

				@Override
				public void run() {

					// TimerTask runs on the timer's own thread, so all view work is posted to the
					// UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							try {
								/**
								 * 1초당 1씩 증가 타이머 사용 초과시 웹에서 콜백 타이머 실행
								 */
								elapsedTime++;
								// Both dimensions come from the view's width, so the QR bitmap is
								// square. Before layout the width is 0, bitmap creation throws,
								// and the catch below hides the barcode for that tick.
								int height = mobileid_barcode.getWidth();
								int width = mobileid_barcode.getWidth();
								// 모바일id logic
								if (success.equals("true") == true) {
									Bitmap bitmap = generateQRCode(barcode_num,
											height, width, Color.BLACK);
									mobileid_barcode.setImageBitmap(bitmap);
									mobileid_barcode.setVisibility(View.VISIBLE);
									mobileid_barcode_text.setVisibility(View.GONE);
								}else {
									mobileid_barcode.setVisibility(View.GONE);
									mobileid_barcode_text.setVisibility(View.VISIBLE);
									mobileid_barcode_text.setText(message);
									
								}

								// Worked example: the first tick moves elapsedTime from 0 to 1 and
								// shows 29. On the 30th tick it reaches 30, resets to 0, stops the
								// timer, shows 30 and reloads the mobile ID page.
								if (elapsedTime >= QRCODE_REFRESH_TIME) {
									elapsedTime = 0;
									// Cancelling from inside the task stops all further ticks. The
									// countdown stays stopped until showMobileID runs again and
									// creates a new Timer.
									time.cancel();
									time.purge();
									txt_elapsed_time.setText(QRCODE_REFRESH_TIME + "초 남았습니다.");
									// 모바일아이디 웹 페이지 로드
									mWeb.loadUrl(iConfig.MAIN_URL + TAB_URL[TAB_MOBILE_ID]);
								} else {
									// Remaining seconds are QRCODE_REFRESH_TIME minus elapsed; for
									// example, elapsedTime 12 shows "18초 남았습니다.".
									txt_elapsed_time.setText((QRCODE_REFRESH_TIME - elapsedTime) + "초 남았습니다.");
								}
							} catch (Exception e) {
								// Any failure during a tick hides only the barcode; the timer
								// keeps running.
								mobileid_barcode.setVisibility(View.GONE);
							}
						}

					});
				}

			};

			// An initial delay of 0 makes the first tick run right away, so the QR code and the
			// 29-second label appear without waiting a second.
			time.schedule(myTask, 0, 1000); // 0초 후 부터 1초 마다 갱신

			// A placeholder photo at 150x180 is shown until the asynchronous thumbnail load calls
			// back.
			Bitmap bitmap_talk = BitmapFactory.decodeResource(getResources(), R.drawable.mobile_id_empty);
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap_talk, 150, 180, true);
			ImagePhoto.setImageBitmap(scaledBitmap);

			Typeface typeface = Typeface.createFromAsset(getAssets(), "SeoulNamsanM.ttf");

			text_name.setText(gaein_name);
			text_sosok.setText(gaein_group);
			text_hak.setText(gaein_detail);
			text_sno.setText(gaein_no);
			text_name.setTypeface(typeface);
			text_sosok.setTypeface(typeface);
			text_hak.setTypeface(typeface);
			text_sno.setTypeface(typeface);
			text_name.setTypeface(typeface);

			// 학생 교직원 이미지.
			if (user_gb.startsWith("01") == true) {
				// 학생이면
				mobile_id_title.setText(Localization.get("studentId"));
				// A user_gb that starts with "01" gets the "studentId" title and the student
				// header. Any other value, including an empty one, gets the "employeeId" title and
				// the faculty header.
				mobile_id_top.setBackgroundResource(R.drawable.mobileid_barcode_top_student);
			}else{
				// 교직원이면
				mobile_id_title.setText(Localization.get("employeeId"));
				mobile_id_top.setBackgroundResource(R.drawable.mobileid_barcode_top_faculty);
			}
			
			// back mobile id scroll 
			text_name.bringToFront();
			// These views are raised above sibling views in their parents so that the text and
			// buttons stay visible over the card background.
			text_sosok.bringToFront();
			text_hak.bringToFront();
			text_sno.bringToFront();
			mobile_btn_info.bringToFront();
			mobile_btn_set.bringToFront();

			// 프로필 이미지 로드
			String url = iConfig.MAIN_URL + "/native/thumbnail.json";
			LogHelper.d(url);
			// The listener runs from the task's onPostExecute, on the UI thread, so it can set
			// ImagePhoto directly.
			loadMobileIdImage(url, new OnMobileImageLoadListener() {

				@Override
				public void onLoaded(Bitmap bitmap) { //bitmap
					try {

						// A null or zero-height bitmap falls back to the placeholder, which is
						// scaled to 150x180 and then to 200x230. A real photo is scaled straight
						// to 200x230 regardless of its aspect ratio.
						if (bitmap == null || bitmap.getHeight() <= 0) {
							Bitmap bitmap_talk = BitmapFactory.decodeResource(getResources(), R.drawable.mobile_id_empty);
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap_talk, 150, 180, true);
							scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, 200, 230, true);
							ImagePhoto.setImageBitmap(scaledBitmap);
						} else {
							// set resize
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 200, 230, true);
							ImagePhoto.setImageBitmap(scaledBitmap);
						}
					} catch (Exception e) {
						Log.w(TAG, "loadMobileImage - Exception=" + e.getMessage(), e);
					}

				}

			});

		} catch (Exception e) {
			// A failure anywhere in this setup is only logged. If it happens after the timer was
			// scheduled, the countdown keeps running.
			LogHelper.d(TAG, e.getMessage());
		}
	}

	/**
	 * 프로필 이미지 로드
	 * @param url
	 * @param listener
	 */
	private void loadMobileIdImage(String url, OnMobileImageLoadListener listener) {
		// Starts the download on AsyncTask's background executor. The result comes back through
		// the listener on the UI thread.
		LoadMobileIdImageTask task = new LoadMobileIdImageTask(url ,listener);
		task.execute();
	}

	/**
	 *  모바일아이디 이미지 Bitmap
	 */
	private Bitmap getMobileIdImage(Context mContext, String getImageUrl) {
		String returnString = "";  
		Bitmap bitmap = null;
		HttpsURLConnection httpsConn = null;
		HttpURLConnection urlConn = null;

		LogHelper.d(TAG, " img url : " + getImageUrl); 
		try {

			URL url = new URL(getImageUrl);
			String protocol = url.getProtocol();
			if (protocol.toLowerCase().equals("https")) {
				httpsConn = (HttpsURLConnection) new URL(getImageUrl).openConnection();
				urlConn = httpsConn;
			} else {
				urlConn = (HttpURLConnection) new URL(getImageUrl).openConnection();
			}

			String cookie = CookieManager.getInstance().getCookie( iConfig.MAIN_URL );
			if(cookie != null){
				StringTokenizer st = new StringTokenizer(cookie, ";");
				while(st.hasMoreElements()){
					String token = st.nextToken();
					if(token.indexOf("ESM_JSESSIONID") != -1){
						String cut_cookie = token.substring(token.indexOf("=") + 1, token.length());
						urlConn.setRequestProperty("ESMCookie", cut_cookie);
						LogHelper.d(TAG, " cookie set"); 
					}
				}

			}
			urlConn.setRequestProperty("User-Agent", "ESNativeAppRequest:" + urlConn.getRequestProperty("User-Agent"));

			if(urlConn.getResponseCode() == 200){
				LogHelper.d(TAG, " getResponseCode 200 "); 
				urlConn.connect();
				InputStream fis = urlConn.getInputStream();

				BufferedInputStream bis = new BufferedInputStream(fis);  
				LogHelper.d(TAG, "bis " +bis.toString()); 

				bitmap = BitmapFactory.decodeStream(bis);

				LogHelper.d(TAG, " bitmap getHeight: " + bitmap.getHeight());	 

				fis.close();  
				bis.close();  

			} else{
				LogHelper.d(TAG, " !! getResponseCode 200 " + urlConn.getResponseCode()); 
				urlConn.connect();
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getErrorStream()));
				returnString = reader.readLine().toString();

				LogHelper.d(TAG, "data " +returnString);


				JSONObject obj;
				try {
					obj = new JSONObject(returnString);	
					if(obj.isNull("error_msg") == false && obj.getString("error_msg").equals("") == false){
						if(obj.getInt("hasError") == 1){
							LogHelper.e(TAG, "에러 있음 :" + obj.getString("error_msg"));
						}
					}			
				} catch (JSONException e) {
					LogHelper.e(TAG, " ! JSONException "+ e.getMessage());	 
				} catch (NullPointerException e) {
					LogHelper.e(TAG, " ! NullPointerException "+ e.getMessage());	 
				} catch (Exception e) {
					e.printStackTrace();
					LogHelper.e(TAG, " ! Exception "+ e.getMessage());	 
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.e(TAG, " 2 Exception "+ e.getMessage());	 

		} finally {
			if(urlConn != null)
				urlConn.disconnect();
		}

		return bitmap;
	}
	/**
	 * QR code 생성.
	 */
	@Override
	public Bitmap generateQRCode(String contents, int width, int height, int color) throws WriterException {
		// Round-trips the content through ISO-8859-1 and tells the writer to use the same charset,
		// so each character becomes one byte in the QR payload.
		Charset charset = Charset.forName("ISO-8859-1");
		CharsetEncoder encoder = charset.newEncoder();
		byte[] b = null;
		try {
		    // Convert a string to ISO-LATIN-1 bytes in a ByteBuffer
		    // The new ByteBuffer is ready to be read.
			ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(contents));
			b = bbuf.array();
		} catch (CharacterCodingException e) {}
		String data = new String(b, charset);
		
		
		Writer writer = new MultiFormatWriter();
		// A margin of 0 makes the code fill the whole bitmap, with no quiet zone added by the
		// writer.
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
	    hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
	    hints.put(EncodeHintType.MARGIN, 0);
	    BitMatrix bitMatrix =  writer.encode(data, BarcodeFormat.QR_CODE, width, height,hints);
	    // Draws the matrix pixel by pixel: set modules take the requested color and every other
	    // pixel is white. For a 300x300 request, that is 90000 setPixel calls.
	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
			    bitmap.setPixel(i, j, bitMatrix.get(i, j) ? color : Color.WHITE);
			}
	    }
	    
		return bitmap;
	}

	private static String guessAppropriateEncoding(CharSequence contents) {
		// Very crude at the moment
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}

	/**
	 * Resets the five tab images to the Korean drawable set and applies one background set to the
	 * settings, password and mobile ID views. Calling it after setTextLocalized replaces the
	 * English tab images that method may have chosen.
	 */
	public void setSettingBg(int type) {

		View llcontent = findViewById(R.id.ll_pwd_content);
		View click_back = findViewById(R.id.txt_pwd_title);
		View click_change_static= findViewById(R.id.click_pwd_back);
		imgBtn_01.setBackgroundResource(R.xml.btn_tab_home);
		imgBtn_02.setBackgroundResource(R.xml.btn_tab_mobileid);
		imgBtn_03.setBackgroundResource(R.xml.btn_tab_mypage);
		imgBtn_04.setBackgroundResource(R.xml.btn_tab_changerole);
		imgBtn_05.setBackgroundResource(R.xml.btn_tab_config);
		View txt_setting_title = findViewById(R.id.txt_setting_title);
		View txt_setting_title2 = findViewById(R.id.txt_setting_content);
		viewFlipper.setBackgroundResource(R.xml.bg_spring);
		click_change_static.setBackgroundResource(R.xml.btn_back_spring);
		txt_setting_title.setBackgroundResource(R.drawable.title_bg_spring);
		txt_setting_title2.setBackgroundResource(R.xml.bg_spring);
		llcontent.setBackgroundResource(R.xml.bg_spring);
		click_back.setBackgroundResource(R.drawable.title_bg_spring);

		
		//mobile view
		this.webview_bg.setBackgroundResource(R.xml.bg_spring);
		this.mobileview.setBackgroundResource(R.xml.bg_spring);

	}

	/**
	 * 초기 화면
	 */
	public void initialScreen(String screenKey) {
		// The item order must match setting_page_init. The chosen position is stored as the
		// INIT_SCREEN index and also passed to webViewSetting.
		final String items[] = { 
				Localization.get("home"),
				Localization.get("studentHome"),
				Localization.get("mobileId"),
				Localization.get("myPage"),	};

		// 다이얼로그 생성
		AlertDialog.Builder ab = new AlertDialog.Builder(this);

		ab.setTitle(Localization.get("selectInitView"));

		// adapter, 목록, 선택시 이벤트 처리 리스너 지정
		ab.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				// The position `which` is 0 to 3, and the same number is saved and handed to
				// setUserHomeType, e.g. choosing the third item stores 2.
				btn_setting_init_screen.setText(items[which]);
				CSharedPreferencesHelper.setValue(context,
						iConfig.APP_PACKAGE_NAME, "INIT_SCREEN",which) ;
				webViewSetting.setUserHomeType(which);
			}
		});

		ab.show();
	}

	protected void showErrorMessage(String msg) {
		try {
			// Shows a dialog with one button that cannot be dismissed by back or outside taps. Any
			// failure to build or show it, such as the activity already being gone, is swallowed.
			MessagePopupDialog messageDialog = new MessagePopupDialog(this, Localization.get("serviceHostName"), msg, Localization.get("alertYes"), null,
					new MessagePopupDialog.OnDialogClickListener() {

				@Override
				public void onClick(MessagePopupDialog dialog, View view) {
					dialog.cancel();
				}
			});
			messageDialog.setCancelable(false);
			messageDialog.show();
		} catch (Exception e) {
		}
	}


	/**
	 * KILL_ACT 요청 시 종료
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Only an incoming intent whose boolean extra KILL_ACT is true closes the activity; any
		// other intent is passed to super and otherwise ignored.
		boolean b = intent.getBooleanExtra("KILL_ACT", false);
		if (b)
			close();
	}

	/**
	 * close process
	 */
	@SuppressWarnings("deprecation")
	private void close() {
		// Finishes the activity, then asks ActivityManager to restart the package. Below FROYO
		// this happens directly. On later levels a background thread polls the running processes
		// and makes the call once this process's importance is background or lower.
		finish();
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage(getPackageName());
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					String pname = getApplicationInfo().processName;

					while (true) {
						List<android.app.ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();

						for (android.app.ActivityManager.RunningAppProcessInfo runList : appList) {
							if (runList.processName.equals(pname)) {
								if (runList.importance >= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
									am.restartPackage(getPackageName());
								}
								Thread.yield();
								break;
							}
						}
					}
				}
			}, "Process Killer").start();
		}
	}

	public void setZoomControlGone(View view) {
		Field mZoomButtonsController;
		try {
			// Uses reflection to replace WebView's private zoom controller field with one whose
			// controls are hidden. If the field does not exist or access is refused, the
			// exceptions are caught and nothing changes.
			mZoomButtonsController = WebView.class.getDeclaredField("mZoomButtonsController");
			mZoomButtonsController.setAccessible(true);
			ZoomButtonsController mZoomButtonsControllerIn = new ZoomButtonsController(
					view);
			mZoomButtonsControllerIn.getZoomControls().setVisibility(
					View.GONE);
			try {
				mZoomButtonsController.set(view, mZoomButtonsControllerIn);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		}

	}

	public void clearApplication(File dir) {
		// A null argument starts from the app's cache directory. Recursion passes each
		// subdirectory back in, so files at every depth are deleted, while the directories
		// themselves are kept.
		if (dir == null) {
			dir = getCacheDir();

		}

		if (dir == null) {

			return;
		}

		// listFiles returns null when dir is not a readable directory. The loop then throws, and
		// the empty catch ends this level quietly.
		File[] children = dir.listFiles();
		try {
			for (int i = 0; i < children.length; i++) {
				if (children[i].isDirectory()) {
					clearApplication(children[i]);
				} else {
					children[i].delete();
				}
			}
		} catch (Exception e) {

		}

	}

	private void showVersionInfoDialog() {

		// The dialog cannot be cancelled by back or outside taps. OK opens the store listing
		// through ACTION_VIEW and leaves the dialog up; Cancel closes it.
		MessagePopupDialog messageDialog = new MessagePopupDialog(this,
				Localization.get("serviceHostName"), 
				Localization.get("noticeUpdateMsg"),
				Localization.get("alertYes"), 
				Localization.get("alertNo"), 
				new MessagePopupDialog.OnDialogClickListener() {

			@Override
			public void onClick(MessagePopupDialog dialog, View view) {
				switch (view.getId()) {
				// Y 
				case R.id.popup_btn_ok: {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=kr.ac.lanririo.m"));
					startActivity(intent);

					break;
				}

				case R.id.popup_btn_cancel: {
					dialog.cancel();

					break;
				}

				default:
					break;
				}

			}
		});
		messageDialog.setCancelable(false);
		messageDialog.show();
	}

	protected void showDialogEnd() {
		// Exit confirmation: OK dismisses the dialog and finishes the activity. Cancel only
		// dismisses it and then falls through to the empty default case.
		MessagePopupDialog messageDialog = new MessagePopupDialog(this,
				Localization.get("serviceHostName"), 
				Localization.get("exitMsg"),
				Localization.get("alertYes"), 
				Localization.get("alertNo"), 
				new MessagePopupDialog.OnDialogClickListener() {

			@Override
			public void onClick(MessagePopupDialog dialog, View view) {
				switch (view.getId()) {
				// Y 
				case R.id.popup_btn_ok:
					if(dialog!=null)
						dialog.dismiss();
					finish();

					break;

					// N
				case R.id.popup_btn_cancel:
					if(dialog!=null)
						dialog.dismiss();
				default:
					break;
				}

			}
		});
		messageDialog.setCancelable(false);
		messageDialog.show();
	}
	
	
/**
 * 하단 버튼 클릭시 탭번호, 해당 뷰 setting	
 * @param btnId 탭 번호
 */
protected void setBtnSelected(int btnId) {

	//탭에서 학사일정 또는 상세내용에서 바로가기 클릭하여 식단에서 벗어난 경우 setting 다시 들어갔을 시 처리를 위한 flag
	if(btnId != TAB_SETTING){
		// Any tab other than settings clears the flag. This runs before the switch, so even an
		// unknown id clears it.
		bGoToFoodList = false;
	}
	
	// Each known tab records tab_num, shows the web page (flipper child 0) and marks exactly one
	// tab button selected. An unknown id leaves tab_num and the buttons unchanged.
	switch (btnId){
	case TAB_HOME : 
		this.tab_num = TAB_HOME;
		viewFlipper.setDisplayedChild(0);
		imgBtn_01.setSelected(true);
		imgBtn_02.setSelected(false);
		imgBtn_03.setSelected(false);
		imgBtn_04.setSelected(false);
		imgBtn_05.setSelected(false);
		break;
	case TAB_MOBILE_ID : 
		this.tab_num = TAB_MOBILE_ID;
		viewFlipper.setDisplayedChild(0);
		imgBtn_01.setSelected(false);
		imgBtn_02.setSelected(true);
		imgBtn_03.setSelected(false);
		imgBtn_04.setSelected(false);
		imgBtn_05.setSelected(false);
		break;
	case TAB_MY_PAGE : 
		this.tab_num = TAB_MY_PAGE;
		viewFlipper.setDisplayedChild(0);
		imgBtn_01.setSelected(false);
		imgBtn_02.setSelected(false);
		imgBtn_03.setSelected(true);
		imgBtn_04.setSelected(false);
		imgBtn_05.setSelected(false);
		break;
	case TAB_CHANGE_SHINBUN : 
		this.tab_num = TAB_CHANGE_SHINBUN;
		viewFlipper.setDisplayedChild(0);
		imgBtn_01.setSelected(false);
		imgBtn_02.setSelected(false);
		imgBtn_03.setSelected(false);
		imgBtn_04.setSelected(true);
		imgBtn_05.setSelected(false);
		break;
	case TAB_SETTING:
		this.tab_num = TAB_SETTING;
		viewFlipper.setDisplayedChild(0);
		imgBtn_01.setSelected(false);
		imgBtn_02.setSelected(false);
		imgBtn_03.setSelected(false);
		imgBtn_04.setSelected(false);
		imgBtn_05.setSelected(true);
		break;
	default:
		break;
	}
}

	/**
	 * Clears the session cookie and the cache directory, then reloads the site root with the cache
	 * cleared and stops the mobile ID timer. Receivers are unregistered last, and a failure there is
	 * ignored.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	    // Resetting the static flag makes the first onResume of the next instance skip the lock
	    // checks again.
	    ACTIVITY_EXECUTE = false;
	    LogHelper.d(TAG, "======ondestroy======");
	    CookieManager.getInstance().removeSessionCookie();
	    clearApplication(null);
	    LogHelper.d(TAG, "======세션삭제======");
		mWeb.clearCache(true);
		mWeb.loadUrl(iConfig.MAIN_URL);
		// Stops the QR countdown so that no task touches this activity's views after destroy.
		if (time != null) {
			time.cancel();
		}

		// All three receivers are unregistered in one try. If the first call throws, the widget
		// receivers stay registered, because the catch ends the block.
		try {
			unregisterReceiver(this.mHandleMessageReceiver);
			unregisterReceiver(this.mw3);
			unregisterReceiver(this.mw4);
		}catch(Exception ex){}
	}

	private void updateWidgets(){

		// Sends a refresh only to widget types that have at least one placed instance. Each intent
		// is addressed explicitly to its provider class and carries that provider's widget ids.
		AppWidgetManager appWidget = AppWidgetManager.getInstance(BaseActivity.this);

		if(appWidget.getAppWidgetIds(new ComponentName(BaseActivity.this, MobileIdWidget4x4.class)).length!=0){
			Intent update = new Intent(MobileIdWidget4x4.WIDGETUPDATE);
			update.setClass(BaseActivity.this, MobileIdWidget4x4.class);
			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS , 
					appWidget.getAppWidgetIds(new ComponentName(BaseActivity.this, MobileIdWidget4x4.class)) );
			sendBroadcast(update);
		}

		if(appWidget.getAppWidgetIds(new ComponentName(BaseActivity.this, MobileIdWidget3x2.class)).length!=0){
			Intent update = new Intent(MobileIdWidget3x2.WIDGETUPDATE);
			update.setClass(BaseActivity.this, MobileIdWidget3x2.class);
			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS , 
					appWidget.getAppWidgetIds(new ComponentName(BaseActivity.this, MobileIdWidget3x2.class)) );
			sendBroadcast(update);
		}

	}


	@Override
	protected void onStart() {
		// Recreated on each start so that CookieSyncManager.getInstance in onResume has an
		// instance.
		CookieSyncManager.createInstance(this);
		try {
			// The saved brightness is restored on every tab except mobile ID. If initView has not
			// run, lp is null and the catch skips the restore.
			if (this.tab_num != TAB_MOBILE_ID) {
				lp.screenBrightness = this.previousBrightness;
				w.setAttributes(lp);
			}
		} catch (Exception e) {
		}

		super.onStart();

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Refreshes home screen widgets each time the activity leaves the screen.
		this.updateWidgets();
	}

	@Override
	protected void onPause() {
		// Cookie sync is paused while the activity is not in front and resumed in onResume.
		CookieSyncManager.getInstance().stopSync();
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
		CookieSyncManager.getInstance().startSync();
		// 다른 앱으로 간 경우에 처리가 필요한 항목들을 처리해 준다. 최초 실행 시에는 ACTIVITY_EXECUTE가 false

		if (ACTIVITY_EXECUTE)

		{

			// 비밀번호 잠금 설정시 TextView에 사용 표시
			if(CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_STATE", false)){
				// With the lock on, both state labels show on and the password controls become
				// clickable. With it off they show off and are made unclickable.
				txt_pwd_lock_state.setText(Localization.get("stateOn"));
				txt_setting_lock_state.setText(Localization.get("stateOn"));
				click_pwd_chk_change.setChecked(true);
				click_pwd_change.setClickable(true);
				click_pwd_chk_change.setClickable(true);
			}else{
				txt_pwd_lock_state.setText(Localization.get("stateOff"));
				txt_setting_lock_state.setText(Localization.get("stateOff"));
				click_pwd_chk_change.setChecked(false);
				click_pwd_change.setClickable(false);
				click_pwd_chk_change.setClickable(false);
			}

			// push 사용 정보 확인 prefs_push_alarm_setting_info 가 true면 true / false면 false 로 판단
			if (prefs.getBoolean(SettingPushActivity.PUSH_ALARM, false)) {
				// The push label mirrors PUSH_ALARM in the default preferences, with a default of
				// off.
				txt_setting_push_state.setText(Localization.get("stateOn"));
			} else {
				txt_setting_push_state.setText(Localization.get("stateOff"));
			}

			// 화면 전환, 비밀번호 잠그기 설정을 한 경우와 앱 최초 실행에 대한 경우를 구분해 처리해야 한다.
			if(CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_PASSWORD","").equals("")){
				// With no stored password, the lock cannot be used, so its state is forced off
				// before any prompt is considered.
				CSharedPreferencesHelper.setValue(context, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_STATE", false);
			}else if (DeviceInfoHelper.isAppScreenOnOff(context) == false && CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_STATE", false)) {
				// Asks for the password when DeviceInfoHelper.isAppScreenOnOff reports false and
				// the lock is on.
				Intent checkPwd = new Intent(BaseActivity.this,  PasswordCheckActivity.class);
				startActivity(checkPwd);
			}  else {
				if (CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", false) == true) {
					// PASSWORD_LOCK_FLAG is a one-shot skip: one resume with the flag set clears
					// it and shows no prompt. settingListener sets it before opening the push
					// settings screen.
					CSharedPreferencesHelper.setValue(context, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", false);
				} else if (CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_STATE", false) == true) {
					Intent checkPwd = new Intent(BaseActivity.this,  PasswordCheckActivity.class);
					startActivity(checkPwd);
				}
			}
		}

		// Set only after the checks above, so the very first resume never asks for the password.
		ACTIVITY_EXECUTE = true;
	}

	@Override
	public void onBackPressed() {
		// The home tab walks the web history when it can, other than from the root, main or login
		// pages. The settings tab returns to SETTING_SCREEN after login. Every other case asks to
		// exit.
		switch(tab_num){
		case TAB_HOME :
			try
			{
				if(mWeb.canGoBack())
				{

					// Example: a current_url ending in "main.page", or containing
					// "index.page?x=1", counts as a root page and opens the exit dialog instead of
					// going back.
					if(BaseActivity.this.current_url.endsWith("index.page") ||  BaseActivity.this.current_url.contains("index.page?") ||
							BaseActivity.this.current_url.endsWith("index.jsp") ||  BaseActivity.this.current_url.contains("index.jsp?") ||
							BaseActivity.this.current_url.endsWith("main.page") ||  BaseActivity.this.current_url.contains("main.page?") ||
							BaseActivity.this.current_url.endsWith("main.jsp") ||  BaseActivity.this.current_url.contains("main.jsp?") ||
							BaseActivity.this.current_url.endsWith("login.page"))
					{
						showDialogEnd();
					}else{
						// Back navigation here is handed to the page's own backUrl() JavaScript
						// function, not to WebView history.
						mWeb.loadUrl("javascript:backUrl()");
					}

				}else{
					showDialogEnd();
				}
			}catch(Exception ex)
			{
				showDialogEnd();
			}
			
			break;
		case TAB_SETTING :
			// When logged in, flipper child 0 (web) or 2 returns to the settings screen. Child 1
			// (settings itself) or a false bLoginStatus goes to the exit dialog.
			if(viewFlipper.getDisplayedChild() == 0 && this.bLoginStatus){
				viewFlipper.setDisplayedChild(SETTING_SCREEN);
			}else if(viewFlipper.getDisplayedChild() == 2 && this.bLoginStatus){
				viewFlipper.setDisplayedChild(SETTING_SCREEN);
			}else{
				//bLoginStatus의 값이 false이면 로그인의 어떠한 단계도 거치지 않은 경우임.
				showDialogEnd();
			}
			break;
		default : 
			showDialogEnd();
			break;
		}

	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {

		// A long press on back always opens the exit dialog and consumes the event.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {  // 뒤로 가기 버튼
			showDialogEnd();
			return true;

		}

		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		
		// A HOME key event reaching this activity triggers a widget refresh, and the event still
		// goes on to super.
		if(keyCode == KeyEvent.KEYCODE_HOME){//홈키
			this.updateWidgets();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void getAppVersionTheme(final Context context) {

		// Fetches the app config. A server error message triggers the theme background; otherwise
		// the minimum Android version is checked. onFinish then runs the lock prompt and the
		// first-run push setup.
		AsyncHttpClient client = new AsyncHttpClient();
		// A custom SSL socket factory is used only when URLConnectionHelper supplies one;
		// otherwise the client's default is kept.
		if (URLConnectionHelper.getSSLSocketFactory() != null)
			client.setSSLSocketFactory(URLConnectionHelper.getSSLSocketFactory());

		client.setUserAgent("ESNativeAppRequest:");
		String url = iConfig.APP_CONFIG_URL;
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				try {
					JSONObject obj;
					String response = new String(responseBody);
					LogHelper.d(TAG, "response1 : "+response);
					obj = new JSONObject(response);
					// The "data" member is read as a string and parsed a second time, so the
					// server must send it as JSON text or as an object whose string form parses.
					JSONObject jsonObject = new JSONObject(obj.getString("data"));
					if (jsonObject.isNull("error_message") == false
							&& jsonObject.getString("error_message").equals("") == false) {
							// On a non-empty error_message, the error is shown and setSettingBg is
							// called with the stored SETTING_THEME, default 1. The version check
							// is skipped in this case.
							CommonUtilities.displayErrorMessage(context,jsonObject.getString("error_message"));		
							//theme 바꿔 주기
							
							setSettingBg(CSharedPreferencesHelper.getValue(BaseActivity.this, iConfig.APP_PACKAGE_NAME, "SETTING_THEME", 1));

					}else{
						if(jsonObject.isNull("android_version") == false){
							// checkVersion ignores 0, so a server value of 0 never shows the
							// update dialog.
							checkVersion(jsonObject.getInt("android_version"));
						}
					}
				}  catch (final Exception e) {

				}

			}

			@Override
			public void onFinish() {
				// onFinish runs after either success or failure, so the lock prompt appears even
				// when the config request fails.
				if(
						CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_STATE", false)){
					Intent checkPwd = new Intent(context,
							PasswordCheckActivity.class);
					BaseActivity.this.startActivity(checkPwd);
				}

				// Only on the first run with push off: FIRST_EXE is cleared so this runs once, the
				// launcher badge is reset to 0, and the consent popup opens with firstRunListener.
				if(CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "FIRST_EXE", true)  
						&& prefs.getBoolean(SettingPushActivity.PUSH_ALARM, false) == false){ // 첫실행 && 푸시가 사용안함 상태일 경우 초기화 해서 받을 수 있게 둔다.
					CSharedPreferencesHelper.setValue(context, iConfig.APP_PACKAGE_NAME, "FIRST_EXE", false);


					//push count
					final String EXTRA_BADGE_COUNT  = "badge_count";
					final String EXTRA_BADGE_COUNT_PACKAGE_NAME  = "badge_count_package_name";
					final String EXTRA_BADGE_COUNT_CLASS_NAME  = "badge_count_class_name";
					final String ACTION_BADGE_COUNT_UPDATE  = "android.intent.action.BADGE_COUNT_UPDATE";
					// The badge is updated through the BADGE_COUNT_UPDATE broadcast, which names
					// this package and MainActivity as the target.
					Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
					intent.putExtra(EXTRA_BADGE_COUNT_PACKAGE_NAME, context.getPackageName());
					intent.putExtra(EXTRA_BADGE_COUNT_CLASS_NAME, MainActivity.class.getName());
					intent.putExtra(EXTRA_BADGE_COUNT, 0);
					sendBroadcast(intent);
					showPushPopup(0);
				}  

			}


			//WRONG  response manage
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				try {
					// On failure responseBody may be null, and then the NullPointerException is ignored.
					String data = new String(responseBody);
					// Only a non-empty error_msg is shown. A body that is not JSON is dropped by
					// the JSONException catch.
					JSONObject obj = new JSONObject(data);	
					if(obj.isNull("error_msg") == false && obj.getString("error_msg").equals("") == false){
						CommonUtilities.displayErrorMessage(context, obj.getString("error_msg"));
					}					

				} catch (JSONException e) {
				} catch(NullPointerException e){
				}
			}
		});

	}


	/**
	 * Handles the first-run consent popup. It acts on the shared mDialog field rather than the
	 * dialog argument, so mDialog must be the popup that showPushPopup created.
	 */
	DisplayPopupDialog.OnDialogClickListener firstRunListener = new DisplayPopupDialog.OnDialogClickListener() {

		@Override
		public void onClick(DisplayPopupDialog dialog, View view) {
			switch (view.getId()) {
			case R.id.popup_btn_ok:
				//동의
				mDialog.dismiss();
				// checkGcmServices both checks Play Services and, on success, turns PUSH_ALARM on,
				// sets the label and stores the agreement time.
				checkGcmServices();
				break;
			case R.id.popup_btn_cancel:
				//거절
				SharedPreferences.Editor editor = prefs.edit();
				// Declining turns push off and stores 0 as the PUSH_AGREE time, where agreeing
				// stores the current epoch milliseconds.
				editor.putBoolean(SettingPushActivity.PUSH_ALARM, false);
				editor.commit();
				mDialog.dismiss();
				CSharedPreferencesHelper.setValue(BaseActivity.this, iConfig.APP_PACKAGE_NAME, "PUSH_AGREE", 0L);
				break;
			default:
				break;
			}

		}

	};

	/**
	 * Type 1 uses settingListener and every other value uses firstRunListener. The dialog is
	 * stored in mDialog, which both listeners dismiss.
	 */
	protected void showPushPopup(int type){

		DisplayPopupDialog.OnDialogClickListener tempListener ;
		if(type == 1){
			tempListener =settingListener;
		}else{
			tempListener = firstRunListener;
		}

		mDialog = new DisplayPopupDialog(this, 	Localization.get("serviceHostName"), Localization.get("confPushHeaderMsg_Android"), Localization.get("agree"), Localization.get("disagree"), tempListener);
		// Skips showing when the activity is finishing; mDialog still holds the unshown dialog.
		if(isFinishing()==false)
			mDialog.show();
	}

	/**
	 * Handles consent from the settings page. On agreement with Play Services available, it
	 * registers the token and opens SettingPushActivity with the user's group. Declining works the
	 * same as in firstRunListener.
	 */
	DisplayPopupDialog.OnDialogClickListener settingListener = new DisplayPopupDialog.OnDialogClickListener() {

		@Override
		public void onClick(DisplayPopupDialog dialog, View view) {
			switch (view.getId()) {
			case R.id.popup_btn_ok:
				//동의
				mDialog.dismiss();
				if(checkGcmServices()){
					if(prefs.getBoolean(SettingPushActivity.PUSH_ALARM, false)==true)
						registerInBackground();
					else
						sendRegistrationIdToBackend(getRegistrationId(mDialog.getContext()));
					// Setting this before startActivity means the resume after SettingPushActivity
					// closes takes onResume's flag branch, which clears it without showing the
					// lock.
					CSharedPreferencesHelper.setValue(BaseActivity.this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
					//푸시 설정 화면에서 돌아올 때 비밀번호 잠금 화면이 뜨지 않도록 플래그를 설정한다.
					Intent settingpush = new Intent(BaseActivity.this,  SettingPushActivity.class);
					// Takes the text after "/ " from the "name / group" label; for "A / B" the
					// extra USER_NAME becomes "B", and without "/ " it is empty.
					String str_name = txt_setting_kor_name.getText().toString();
					String str = "";
					if(str_name.indexOf("/ ") != -1){
						str =  txt_setting_kor_name.getText().toString().substring(txt_setting_kor_name.getText().toString().indexOf("/ ")+2, txt_setting_kor_name.getText().toString().length());
					}  
					settingpush.putExtra("USER_NAME", str);
					startActivity(settingpush);
				}
				break;
			case R.id.popup_btn_cancel:
				//거절
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(SettingPushActivity.PUSH_ALARM, false);
				editor.commit();
				mDialog.dismiss();
				CSharedPreferencesHelper.setValue(BaseActivity.this, iConfig.APP_PACKAGE_NAME, "PUSH_AGREE", 0L);
				break;
			default:
				break;
			}

		}

	};

	/**
	 * Forwards every DISPLAY_MESSAGE_ACTION broadcast to onIntentSelection on the main thread.
	 */
	BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onIntentSelection(intent);
		}
	};

	/**
	 * Routes a broadcast by its category extra: the unread count, the widget's mobile ID shortcut,
	 * a message detail, an error popup, or a page URL. An intent without extras is ignored, and
	 * any exception is printed and dropped.
	 */
	protected void onIntentSelection(Intent intent) {
		try {
			String value = "";

			if(null == intent){
				return;
			}else if(null == intent.getExtras()){
				return;
			}
			
			// getString with a default exists from API 12. On older levels a missing category
			// yields null, equals then throws, and the catch ends handling.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) 
				value = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE_CATEGORY, "");
			else
				value = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE_CATEGORY);

			if(value.equals(CommonUtilities.EXTRA_MESSAGE_COUNT)){
				/*
				 * 메세지 카운트 확인 및 화면이 푸시 리스트 화면일 경우 리로드 하도록
				 */
					//메인, 마이페이지 화면상에서는 푸시카운트 count숫자 최신화
				if(intent.getExtras().getInt(CommonUtilities.EXTRA_MESSAGE_COUNT,-1) == 0){
					// A count of 0 hides the badge. A positive count shows it. A missing count
					// (-1) matches neither branch and leaves the badge as it was.
					this.txt_push_count.setVisibility(View.GONE);
					this.txt_push_count.setText("");
				}else if(intent.getIntExtra(CommonUtilities.EXTRA_MESSAGE_COUNT, -1) > 0){
					this.txt_push_count.setVisibility(View.VISIBLE);
					this.txt_push_count.setText(String.valueOf(intent.getIntExtra(CommonUtilities.EXTRA_MESSAGE_COUNT, -1)));
				}
				//값에 변화가 생겼을 경우 push count 메세지를 리로드 해 주어야 하는 page 체크 /native/pushList.page 
				String checkUrl = this.mWeb.getUrl();
				// After a count change, the push list or my-page view is reloaded. If the WebView
				// has no URL yet, getUrl returns null and the catch ends handling.
				if(checkUrl.contains("/native/pushList.page") || checkUrl.contains(TAB_URL[TAB_MY_PAGE]) ){
					this.mWeb.reload();
				}
			}else if(value.equals(CommonUtilities.EXTRA_WIDGET_MOBILE_ID)){
				// Selecting the tab first updates tab_num and the buttons, then the mobile ID page
				// is loaded.
				setBtnSelected(TAB_MOBILE_ID);
				this.mWeb.loadUrl(iConfig.MAIN_URL + TAB_URL[TAB_MOBILE_ID]);
			}else if(value.equals(CommonUtilities.EXTRA_MESSAGE_ID)){

				//푸시 상세 정보 보는 페이지로 이동하고 하단 버튼은 현재 어플에서 선택되었을 시 적용된 색상들 적용할 수 있도록 설정

				if(intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE_ID) != null ){
					// The message id goes into the msgId query parameter of iConfig.DETAIL_URL,
					// and the my-page tab is marked selected.
					this.mWeb.loadUrl(iConfig.MAIN_URL + iConfig.DETAIL_URL + "?msgId=" + intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE_ID));
					setBtnSelected(TAB_MY_PAGE);
				}

			}else if(value.equals(CommonUtilities.EXTRA_ERROR_MESSAGE)){

				if(intent.getExtras().getString(CommonUtilities.EXTRA_ERROR_MESSAGE) != null ){
					showErrorMessage(intent.getExtras().getString(CommonUtilities.EXTRA_ERROR_MESSAGE));
				}
			}else if(value.equals(CommonUtilities.EXTRA_FOODLIST_URL)){
				// A URL is loaded only when isServiceUrl accepts it; any other link is ignored.
				if(intent.getStringExtra(CommonUtilities.EXTRA_FOODLIST_URL) != null && isServiceUrl(intent.getStringExtra(CommonUtilities.EXTRA_FOODLIST_URL))){
					// The order matters: selecting home clears bGoToFoodList, and then, for the
					// settings URL, the flag is set and the settings tab is selected.
					// setBtnSelected(TAB_SETTING) leaves the flag set.
					setBtnSelected(TAB_HOME);
					if(intent.getStringExtra(CommonUtilities.EXTRA_FOODLIST_URL).equals(iConfig.MAIN_URL + TAB_URL[TAB_SETTING])){
						this.bGoToFoodList = true;
						setBtnSelected(TAB_SETTING);
					}
					
					this.mWeb.loadUrl(intent.getStringExtra(CommonUtilities.EXTRA_FOODLIST_URL));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Accepts only https URLs whose host equals iConfig.SPECIAL_WEBVIEW_FILTER, ignoring case,
	 * with no explicit port and no user info. For example, the same host with ":8443" or "user@"
	 * is rejected, and a parse failure returns false.
	 */
	private static boolean isServiceUrl(String url) {
		try {
			Uri uri = Uri.parse(url);
			return "https".equalsIgnoreCase(uri.getScheme())
					&& iConfig.SPECIAL_WEBVIEW_FILTER.equalsIgnoreCase(uri.getHost())
					&& uri.getPort() == -1
					&& uri.getUserInfo() == null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Check Google play services
	 * 구글플레이 서비스 설정 되어 있지않을 경우 false return
	 * @return
	 */
	private boolean checkPlayServices() {
		// A silent check with no side effects, used by initFcm; checkGcmServices is the variant
		// that shows errors and writes preferences.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
			return true;
		return false;
	}

	private boolean checkGcmServices() {
		// If Play Services are unavailable, it shows either the library's error text (recoverable
		// codes) or the app's own string, and returns false. On success it enables push, updates
		// the label and records the agreement time.
		int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (errorCode!= ConnectionResult.SUCCESS) {
			if(GooglePlayServicesUtil.isUserRecoverableError(errorCode)){
				CommonUtilities.displayErrorMessage(context,GooglePlayServicesUtil.getErrorString(errorCode));
			}else{
				CommonUtilities.displayErrorMessage(context, getResources().getString(R.string.check_gcmservices_error));
			}
			return false;
		}else{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(SettingPushActivity.PUSH_ALARM, true);
			editor.commit();
			this.txt_setting_push_state.setText(Localization.get("stateOn"));
			CSharedPreferencesHelper.setValue(BaseActivity.this, iConfig.APP_PACKAGE_NAME, "PUSH_AGREE", new Date().getTime());
			return true;
		}
	}

	/**
	 * Store GCM state in shared preference
	 * @param context
	 * @param regId
	 */
	private void storeRegistrationId(Context context, String regId) {
		// Saves the token together with the current versionCode, so getRegistrationId can detect
		// an app update and force a new registration.
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Get RegistrationId from shared preferences
	 * @param context
	 * @return
	 */
	private String getRegistrationId(Context context) {
		// Returns "" when no token is stored or when the stored version differs from the installed
		// one; callers treat "" as a request to register.
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// Example: a token saved under versionCode 12 is discarded after an update to 13. A
		// missing version reads as Integer.MIN_VALUE and never matches.
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Fetches the FCM token asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// Requests the FCM instance id. The token arrives later in the completion listener, which
		// sends it to the server, stores it, and updates regid.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					
					FirebaseInstanceId.getInstance().getInstanceId()
				        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
				            @Override
				            public void onComplete(Task<InstanceIdResult> task) {
				                // A failed token task returns without sending or storing anything,
				                // so the next initFcm tries again.
				                if (!task.isSuccessful()) {
				                    return;
				                }

				                // Get new Instance ID token
				                String token = task.getResult().getToken();
				                Log.d(TAG, "token isSuccessful PushToken = " + token);
				                
				                // The callback writes the shared field regid and then passes it
				                // on, first to the server and then to local storage.
				                regid = token;
					            sendRegistrationIdToBackend(regid);
					             
					             /**
								 * Persist the regID - no need to register again.
								 */
					            storeRegistrationId(context, regid);
				                Log.i("Token", "deviceToken : " + regid);
				            }
				        });
					
					msg = "Device registered, registration ID=" + regid;
					Log.i("Token", "deviceToken : " + regid);
					

				} catch (Exception ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

		}.execute(null, null, null);

	}


	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		// A missing own package is turned into a RuntimeException, so callers such as
		// getRegistrationId get no fallback value.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		// This sample app persists the registration ID in shared preferences,
		// but
		// how you store the regID in your app is up to you.
		return getSharedPreferences(BaseActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Sends the registration ID to your server over HTTP. using Async function
	 *
	 */

	protected void sendRegistrationIdToBackend(String deviceToken) {
		// Saves the token in the helper store under PUSH_REGID, then sends it with the stored
		// session cookie. A successful reply carries the unread count, which is re-broadcast to
		// this activity and to the launcher badge.
		CSharedPreferencesHelper.setValue(
				context,
				iConfig.APP_PACKAGE_NAME,
				"PUSH_REGID", deviceToken);
		AsyncHttpClient client = new AsyncHttpClient();
		if (URLConnectionHelper.getSSLSocketFactory() != null)
			client.setSSLSocketFactory(URLConnectionHelper.getSSLSocketFactory());
		client.addHeader("User-Agent", "ESNativeAppRequest:");
		// The stored cookie defaults to "" here, and an empty string just yields no tokens, so the
		// request then goes out without ESMCookie.
		String cookie = CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "Cookie", "");
		if(cookie != null){
			StringTokenizer st = new StringTokenizer(cookie, ";");
			while(st.hasMoreElements()){
				String token = st.nextToken();
				// Example: from "a=1; ESM_JSESSIONID=XYZ", the second token " ESM_JSESSIONID=XYZ"
				// matches and everything after its first "=" ("XYZ") becomes the ESMCookie header.
				if(token.indexOf("ESM_JSESSIONID") != -1){
					String cut_cookie = token.substring(token.indexOf("=") + 1, token.length());
					client.addHeader("ESMCookie", cut_cookie);
				}
			}
		}
		// The token is placed in the query string as is, with osType=A.
		String url = iConfig.MAIN_URL + "/native/userDeviceToken.json?osType=A&deviceToken=" + deviceToken;

		Log.i("Token", "token 등록 : " + url);
		client.addHeader("Accept-Encoding", "gzip");
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				JSONObject obj;
				try {
					String response = new String(responseBody);
					LogHelper.d(TAG, "onSuccess  "+ response);
					Intent intent;
					obj = new JSONObject(response);
					// A non-empty error_message is shown; otherwise the push count is reported.
					if (obj.isNull("error_message") == false
							&& obj.getString("error_message").equals("") == false) {
						CommonUtilities.displayErrorMessage(context,
								obj.getString("error_message"));
					}else{
						// Without a data member nothing is broadcast. A data value that lacks
						// push_count throws and lands in the JSONException catch.
						if(obj.isNull("data") == false){
							JSONObject resultdata = new JSONObject(obj.getString("data")); 
							int count = resultdata.getInt("push_count");
							// This broadcast comes back through mHandleMessageReceiver to
							// onIntentSelection, which updates the count badge and reloads the
							// push pages.
							intent = new Intent(CommonUtilities.DISPLAY_MESSAGE_ACTION);
							intent.putExtra(CommonUtilities.EXTRA_MESSAGE_COUNT , count);
							intent.putExtra(CommonUtilities.EXTRA_MESSAGE_CATEGORY , CommonUtilities.EXTRA_MESSAGE_COUNT);
							context.sendBroadcast(intent);

							//push count
							final String EXTRA_BADGE_COUNT  = "badge_count";
							final String EXTRA_BADGE_COUNT_PACKAGE_NAME  = "badge_count_package_name";
							final String EXTRA_BADGE_COUNT_CLASS_NAME  = "badge_count_class_name";
							final String ACTION_BADGE_COUNT_UPDATE  = "android.intent.action.BADGE_COUNT_UPDATE";
							// The same count is sent to the launcher badge through
							// BADGE_COUNT_UPDATE, naming MainActivity as the class.
							Intent intent2 = new Intent(ACTION_BADGE_COUNT_UPDATE);
							intent2.putExtra(EXTRA_BADGE_COUNT_PACKAGE_NAME, context.getPackageName());
							intent2.putExtra(EXTRA_BADGE_COUNT_CLASS_NAME, MainActivity.class.getName());
							intent2.putExtra(EXTRA_BADGE_COUNT, count);
							context.sendBroadcast(intent2);

						}
					}

				} catch (JSONException e) {

				} catch(Exception e){
					Log.i("TEST", e.getMessage() , e);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}

			@Override
			public boolean getUseSynchronousMode() {
				// With synchronous mode off, the library posts these callbacks through a Handler
				// on the looper of the thread that created the handler, instead of running them on
				// the request thread.
				return false;
			}
		});

	}

	//Download Mobile Image
	private static class LoadMobileIdImageTask extends AsyncTask<Void, Void, Bitmap>{

		/**
		 * A static nested task, so it keeps only the URL and the listener. The listener it is
		 * given here is created inside BaseActivity.
		 */
		private String mImageUrl = null;
		private OnMobileImageLoadListener mListener = null;

		public LoadMobileIdImageTask(String url, OnMobileImageLoadListener listener) {
			super();
			mImageUrl = url;
			mListener = listener;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			String returnString = "";  
			Bitmap bitmap = null;
			HttpsURLConnection httpsConn = null;
			HttpURLConnection urlConn = null;

			LogHelper.d(TAG, " img url : " + mImageUrl);
			try {

				// Lowercases the protocol and casts to HttpsURLConnection for https; both branches
				// end in urlConn, which the finally block disconnects.
				URL url = new URL(mImageUrl);
				String protocol = url.getProtocol();
				if (protocol.toLowerCase().equals("https")) {
					httpsConn = (HttpsURLConnection) new URL(mImageUrl).openConnection();
					urlConn = httpsConn;
				} else {
					urlConn = (HttpURLConnection) new URL(mImageUrl).openConnection();
				}

				// Copies the WebView's ESM_JSESSIONID value for iConfig.MAIN_URL into the
				// ESMCookie header, so the image request carries the logged-in session.
				CookieManager cookieManager = CookieManager.getInstance();
				String cookie = cookieManager.getCookie( iConfig.MAIN_URL );
				if(cookie != null){
					StringTokenizer st = new StringTokenizer(cookie, ";");
					while(st.hasMoreElements()){
						String token = st.nextToken();
						if(token.indexOf("ESM_JSESSIONID") != -1){
							String cut_cookie = token.substring(token.indexOf("=") + 1, token.length());
							urlConn.setRequestProperty("ESMCookie", cut_cookie);
							LogHelper.d(TAG, " cookie set"); 
						}
					}

				}
				// Prefixes the connection's current User-Agent request property with
				// "ESNativeAppRequest:". If that property is not set, getRequestProperty returns
				// null and the header ends in "null".
				urlConn.setRequestProperty("User-Agent", "ESNativeAppRequest:" + urlConn.getRequestProperty("User-Agent"));

				// getResponseCode already sends the request, so the connect calls after it have no
				// further effect.
				if(urlConn.getResponseCode() == 200){
					LogHelper.d(TAG, " getResponseCode 200 "); 
					urlConn.connect();
					InputStream fis = urlConn.getInputStream();

					BufferedInputStream bis = new BufferedInputStream(fis);  
					LogHelper.d(TAG, "bis " +bis.toString()); 

					bitmap = BitmapFactory.decodeStream(bis);

					// If the body is not an image, decodeStream returns null, this log line
					// throws, and the outer catch returns null, which the listener turns into the
					// placeholder.
					LogHelper.d(TAG, " bitmap getHeight: " + bitmap.getHeight());	 

					fis.close();  
					bis.close();  

				} else{
					LogHelper.d(TAG, " !! getResponseCode 200 " + urlConn.getResponseCode()); 
					urlConn.connect();
					// For an error status, only the first line of the error stream is read, as
					// JSON. An error with hasError 1 and a non-empty error_msg is logged, and the
					// method still returns null.
					BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getErrorStream()));
					returnString = reader.readLine().toString();

					LogHelper.d(TAG, "data " +returnString);


					JSONObject obj;
					try {
						obj = new JSONObject(returnString);	
						if(obj.isNull("error_msg") == false && obj.getString("error_msg").equals("") == false){
							if(obj.getInt("hasError") == 1){
								LogHelper.e(TAG, "에러 있음 :" + obj.getString("error_msg"));
							}
						}			
					} catch (JSONException e) {
						LogHelper.e(TAG, " ! JSONException "+ e.getMessage());	 
					} catch (NullPointerException e) {
						LogHelper.e(TAG, " ! NullPointerException "+ e.getMessage());	 
					} catch (Exception e) {
						e.printStackTrace();
						LogHelper.e(TAG, " ! Exception "+ e.getMessage());	 
					}
				}


			} catch (Exception e) {
				e.printStackTrace();
				LogHelper.e(TAG, " 2 Exception "+ e.getMessage());	 

			} finally {
				// The connection is released whether the download succeeded or threw.
				if(urlConn != null)
					urlConn.disconnect();
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread. The result is null after any failure, so the listener must
			// handle null.
			if (mListener != null) {
				mListener.onLoaded(result);
			}
		}
	}

	/**
	 * Callback for the thumbnail download; onLoaded gets the decoded bitmap, or null when the
	 * download or decode failed.
	 */
	public interface OnMobileImageLoadListener {
		public void onLoaded(Bitmap bitmap);
	}

}
