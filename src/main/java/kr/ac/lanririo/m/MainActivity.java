package kr.ac.lanririo.m;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Timer;

import kr.ac.lanririo.m.app.gcm.CommonUtilities;
import kr.ac.lanririo.m.config.iConfig;
import kr.ac.lanririo.m.dao.ToNativeObject;
import kr.ac.lanririo.m.localize.Localization;
import kr.ac.lanririo.m.util.helper.DownloadManagerHelper;
import kr.ac.lanririo.m.util.helper.LogHelper;
import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;
import kr.ac.lanririo.m.view.popup.MessagePopupDialog;

/**
 * This is the main screen: a tabbed WebView with the "Android" JS bridge and native settings
 * screens held in a ViewFlipper.
 */
public class MainActivity extends BaseActivity {

    private static String TAG = MainActivity.class.getSimpleName();

    /**
     * This must differ from REQUEST_PERMISSIONS_MULTIPLE, because onRequestPermissionsResult
     * branches on it.
     */
    final int REQ_CAMERA_PERMISSION = 1001;

    private String goLoginYn = "N";

    /**
     * These are read from the launching intent in onCreate and used by startLoad. onNewIntent does
     * not update them.
     */
    private String mMessageId = null, mMessageCategory = null, mFoodListUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewCustom(context);

        try {
            // Session cookies are dropped at every launch, so the login checks in the page
            // callbacks start out logged out until the server sets ESM_JSESSIONID again.
            CookieManager.getInstance().removeSessionCookie();
            clearApplication(null);
        } catch (Exception e){
            System.out.println("removeSessionCookie " + e.getMessage());
        }

        // The direct call below localizes right away from the cookie. The callback repeats it
        // whenever setLocalization reports back.
        Localization.setLocalization(context, CookieManager.getInstance().getCookie(iConfig.MAIN_URL), new Localization.Callback() {
            @Override
            public void callback() {
                setTextLocalized(context, Localization.getCountryCode(context, CookieManager.getInstance().getCookie(iConfig.MAIN_URL)));
            }
        });
        setTextLocalized(context, Localization.getCountryCode(context, CookieManager.getInstance().getCookie(iConfig.MAIN_URL)));

        webViewSetting = new WebViewSetting(this, mWeb, new mWebViewClient(), progressBar);
        webViewSetting.setWebViewClient();
        // setDisplayZoomControls needs API 11. GINGERBREAD_MR1 is 10, so "> 10" means 11 or later;
        // older devices hide the controls by hand.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            mWeb.getSettings().setDisplayZoomControls(false);
        } else {
            setZoomControlGone(mWeb);
        }

        //웹뷰에 브릿지 등록
        mWeb.addJavascriptInterface(new MainActivity.AndroidBridge(), "Android"); //"Android" 부분이 웹에서 global object처럼 접근하는 것.

        mWeb.setVisibility(WebView.INVISIBLE);

        setSettingBg(CSharedPreferencesHelper.getValue(this, iConfig.APP_PACKAGE_NAME, "SETTING_THEME", 0));

        //받아온 인텐트 처리
        Intent it = getIntent();
        mMessageId = it.getStringExtra(CommonUtilities.EXTRA_MESSAGE_ID);
        mMessageCategory = it.getStringExtra(CommonUtilities.EXTRA_MESSAGE_CATEGORY);
        mFoodListUrl = it.getStringExtra(CommonUtilities.EXTRA_FOODLIST_URL);

        Log.d(TAG, "onCreate - SDK_INT=" + Build.VERSION.SDK_INT);
        // Runtime permissions apply only from API 23. Below that they are granted at install, so
        // loading starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> needPermissions = getNeedPermissions();
            if (!needPermissions.isEmpty()) {
                ActivityCompat.requestPermissions(this, needPermissions.toArray(new String[]{}), REQUEST_PERMISSIONS_MULTIPLE);
            } else {
                startLoad();
            }
        } else {
            Log.d(TAG, "onCreate - skip check permission");
            startLoad();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged - changed");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Camera results are handled here and return early, so they never fall into the startup
        // path below that would call startLoad a second time.
        if (requestCode == REQ_CAMERA_PERMISSION) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                IntentIntegrator iIntegrator = new IntentIntegrator(MainActivity.this);
                iIntegrator.initiateScan(); // `this` is the current Activity

                CSharedPreferencesHelper.setValue(this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
            } else {
                Toast.makeText(context, "카메라 권한이 필요합니다.", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
            return;
        }

        try {
            boolean deniedPermission = false;
            // Permissions are paired with results by index. An empty result array leaves
            // deniedPermission false, so loading starts.
            for (int i = 0; i < grantResults.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    deniedPermission = true;
                }
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "onRequestPermissionsResult - permission=" + permission + ", grantResult=PERMISSION_GRANTED");
                } else {
                    Log.d(TAG, "onRequestPermissionsResult - permission=" + permission + ", grantResult=PERMISSION_DENIED");
                }
            }
            if (deniedPermission) {
                Resources res = getResources();
                MessagePopupDialog dialog = new MessagePopupDialog(this, Localization.get("serviceHostName"), "권한을 승인하셔야 앱을 시작 할 수 있습니다.", res.getString(R.string.move),
                        res.getString(R.string.no), new MessagePopupDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(MessagePopupDialog dialog, View view) {
                        try {
                            switch (view.getId()) {
                                case R.id.popup_btn_ok:
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, REQUEST_PERMISSIONS_MULTIPLE);

                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    break;

                                case R.id.popup_btn_cancel:
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }

                                    MainActivity.this.finish();
                                    break;
                            }

                        } catch (Exception e) {
                            Log.w(TAG, "onRequestPermissionsResult.onClick - Exception=" + e.getMessage(), e);
                        }
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            } else {
                startLoad();
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception=" + e.getMessage(), e);
        }
    }

    /**
     * Only permissions not yet granted are returned, in a fixed order. An empty list means
     * startLoad may run.
     */
    private ArrayList<String> getNeedPermissions() {
        ArrayList<String> needPermissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.GET_ACCOUNTS);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return needPermissions;
    }

    private void startLoad() {
        /** 웹세팅 */
        webViewSetting.webSetting();

        // 처음화면 로딩
        if (mMessageId != null) { // push로 진입
            setBtnSelected(TAB_MY_PAGE);
            mWeb.loadUrl(iConfig.MAIN_URL + iConfig.DETAIL_URL + "?msgId="
                    + mMessageId);
        } else if (mMessageCategory != null) {
            if (mMessageCategory
                    .equals(CommonUtilities.EXTRA_WIDGET_MOBILE_ID)) {
                setBtnSelected(TAB_MOBILE_ID);
                mWeb.loadUrl(iConfig.MAIN_URL + TAB_URL[TAB_MOBILE_ID]);
            } else if (mMessageCategory
                    .equals(CommonUtilities.EXTRA_FOODLIST_URL)) {
                setBtnSelected(TAB_HOME);
                if (mFoodListUrl != null) {
                    // When the URL equals the settings tab URL, the settings tab is selected and
                    // bGoToFoodList is raised. The URL is still loaded below.
                    if (mFoodListUrl.equals(iConfig.MAIN_URL + TAB_URL[TAB_SETTING])) {
                        bGoToFoodList = true;
                        setBtnSelected(TAB_SETTING);
                    }
                }
                // A null URL falls back to the home tab. Only URLs passing isServiceUrl load in
                // the main WebView; any other URL opens in SpecialWevViewActivity.
                if (mFoodListUrl == null || isServiceUrl(mFoodListUrl)) {
                    mWeb.loadUrl(mFoodListUrl == null ? iConfig.MAIN_URL + TAB_URL[TAB_HOME] : mFoodListUrl);
                } else {
                    Intent intent = new Intent(MainActivity.this, SpecialWevViewActivity.class);
                    intent.putExtra("SPECIAL_WEBVIEW", mFoodListUrl);
                    CSharedPreferencesHelper.setValue(MainActivity.this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
                    startActivity(intent);
                }
            }
        } else {
            // INIT_SCREEN 2 opens mobile ID and 3 opens my page. 0, 1 or any other value falls to
            // the home tab, whose query begins with "?&_locale=" plus the current country code.
            int nInitScreen = CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "INIT_SCREEN", 0);

            // 초기화면에 따라 로드할 웹 설정
            switch (nInitScreen) {
                case 0:
                default:
                    setBtnSelected(TAB_HOME);
                    mWeb.loadUrl(iConfig.MAIN_URL + TAB_URL[TAB_HOME] + "?&_locale=" + Localization.getCountryCode(context, CookieManager.getInstance().getCookie(iConfig.MAIN_URL)));
                    break;
                case 2:
                    setBtnSelected(TAB_MOBILE_ID);
                    mWeb.loadUrl(iConfig.MAIN_URL + TAB_URL[TAB_MOBILE_ID]);
                    break;
                case 3:
                    setBtnSelected(TAB_MY_PAGE);
                    mWeb.loadUrl(iConfig.MAIN_URL + TAB_URL[TAB_MY_PAGE]);
                    break;
            }
        }

        getAppVersionTheme(context);

    }

    /**
     * Both parts must match: the scheme must be https and the host must equal the filter exactly,
     * ignoring case. A subdomain, http, or a URL without a scheme (null scheme) fails.
     */
    private boolean isServiceUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && iConfig.SPECIAL_WEBVIEW_FILTER.equalsIgnoreCase(uri.getHost());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Later intents are routed to onIntentSelection rather than through startLoad.
        super.onNewIntent(intent);
        onIntentSelection(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Coming back from the app settings screen, permissions are checked again. Anything still
        // missing is requested again, which leads back to onRequestPermissionsResult and its
        // popup.
        if (requestCode == REQUEST_PERMISSIONS_MULTIPLE) {
            ArrayList<String> needPermissions = getNeedPermissions();
            if (!needPermissions.isEmpty()) {
                ActivityCompat.requestPermissions(this, needPermissions.toArray(new String[]{}), REQUEST_PERMISSIONS_MULTIPLE);
            } else {
                startLoad();
            }
        } else {
            if (requestCode == 300 && goLoginYn.equals("Y")) {
                mWeb.loadUrl(iConfig.MAIN_URL + iConfig.LOGIN_URI);
            }

            // parseActivityResult returns null for request codes that are not the scanner's, so
            // results such as 300 never reach toWeb.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                // 스캔 결과를 JS 문자열 리터럴로 이스케이프
                String contents = JSONObject.quote(result.getContents());
                mWeb.loadUrl("javascript:toWeb(\"barcode\", " + contents + ")");
            }
        }
    }

    public void onClickHandler(View view) {
        // Saved brightness is restored on any click unless the current tab is mobile ID.
        if (tab_num != TAB_MOBILE_ID) { //모바일ID탭이 아닌 경우에만 이전에 밝기를 셋팅.
            lp.screenBrightness = previousBrightness;
            w.setAttributes(lp);
        }
        switch (view.getId()) {
            case R.id.mobileid_buttion_info : //모바일ID 화면 정보 버튼 클릭
                // A cancelled Timer can never schedule again, so it is replaced with a fresh,
                // unscheduled one rather than reused.
                if (time != null) {
                    time.cancel();
                    time.purge();
                    time = null;
                    time = new Timer();
                } else {
                    time = new Timer();
                }

                mWeb.clearView();
                viewFlipper.setDisplayedChild(0);
                mWeb.loadUrl(iConfig.MAIN_URL + "/native/mobileIdFaq.page");
                break;

            case R.id.mobileid_buttion_set : //모바일ID 화면 설정 버튼 클릭
                if (time != null) {
                    time.cancel();
                    time.purge();
                    time = null;
                    time = new Timer();
                } else {
                    time = new Timer();
                }

                mWeb.clearView();
                viewFlipper.setDisplayedChild(0);
                mWeb.loadUrl(iConfig.MAIN_URL + TAB_URL[TAB_MOBILE_ID]);
                break;

            case R.id.click_setting_login :
                //login 버튼 클릭
                mWeb.loadUrl(iConfig.MAIN_URL + "/logout.page");
                viewFlipper.setDisplayedChild(0);
                break;

            case R.id.click_setting_push :  //푸시 설정
                // The push settings screen opens only while the push alarm preference is on;
                // otherwise popup 1 is shown.
                boolean bPushChk = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SettingPushActivity.PUSH_ALARM, false);
                if(bPushChk){
                    CSharedPreferencesHelper.setValue(this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
                    Intent intent = new Intent(this, SettingPushActivity.class);
                    // The user name is the text after the first "/ " in the name label, e.g. "A /
                    // B" gives "B". Without that separator it is "".
                    String userName = txt_setting_kor_name.getText().toString().indexOf("/ ") != -1 ? txt_setting_kor_name.getText().toString().substring(txt_setting_kor_name.getText().toString().indexOf("/ ") + 2, txt_setting_kor_name.getText().toString().length()) : "";
                    intent.putExtra("USER_NAME", userName);
                    startActivity(intent);
                }else{
                    showPushPopup(1);
                }
                break;

            case R.id.click_setting_sms : //sms 인증 설정
                viewFlipper.setDisplayedChild(0);
                mWeb.loadUrl(iConfig.MAIN_URL + "/native/smsConfig.page");
                break;

            case R.id.click_setting_pwd_lock : //pwd lock 체크
                if (CSharedPreferencesHelper.getValue(this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_STATE", false)) {
                    Intent intent = new Intent(this, PasswordCheckActivity.class);
                    startActivity(intent);
                }
                viewFlipper.setDisplayedChild(2);
                break;

            case R.id.click_pwd_lock: //비밀번호 잠금 사용 여부 체크
                // Turning the lock off takes effect immediately. Turning it on goes through
                // PasswordInputActivity with the flag true, while the change path passes false.
                if (CSharedPreferencesHelper.getValue(this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_STATE", false)) { //비밀번호 잠금 사용여부 ON
                    CSharedPreferencesHelper.setValue(this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_STATE", false);

                    txt_pwd_lock_state.setText(Localization.get("stateOff"));
                    txt_setting_lock_state.setText(Localization.get("stateOff"));

                    click_pwd_change.setClickable(false);
                    click_pwd_chk_change.setChecked(false);
                    click_pwd_chk_change.setClickable(false);
                }else{ //비밀번호 잠금 사용여부 OFF
                    Intent intent = new Intent(this, PasswordInputActivity.class);
                    intent.putExtra("PASSWORD_LOCK_INPUT_TYPE", true);
                    startActivity(intent);
                }
                break;
            case R.id.click_pwd_back:
                viewFlipper.setDisplayedChild(SETTING_SCREEN);
                break;

            case R.id.click_setting_init_screen:
            case R.id.btn_setting_init_screen: //초기화면설정
                initialScreen("초기화면 설정");
                break;
            case R.id.click_pwd_change:
            case R.id.click_pwd_chk_change://비밀번호 변경
                // The change screen opens only while the lock is on, but the flipper moves to
                // child 2 either way.
                if (CSharedPreferencesHelper.getValue(this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_STATE", false)) { //비밀번호 잠금 사용여부 ON
                    Intent intent = new Intent(this, PasswordInputActivity.class);
                    intent.putExtra("PASSWORD_LOCK_INPUT_TYPE", false);
                    startActivity(intent);
                }
                viewFlipper.setDisplayedChild(2);
                break;
        }
    }

    public void onClick(View v) {
        // Any tab change stops the timer and leaves it null.
        if (time != null) {
            time.cancel();
            time.purge();
            time = null;
        }

        // Brightness is restored for every tab button except mobile ID.
        if (v.getId() != R.id.webbutton02) { //모바일ID 버튼이 아닌 경우에만 이전에 밝기를 셋팅.
            lp.screenBrightness = previousBrightness;
            w.setAttributes(lp);
        }

        switch (v.getId()) {
            case R.id.webbutton01:
                setBtnSelected(TAB_HOME);
                webViewSetting.webSetting();
                mWeb.loadUrl(iConfig.MAIN_URL + TAB_URL[TAB_HOME]);
                break;
            case R.id.webbutton02: //모바일ID 버튼 클릭
                setBtnSelected(TAB_MOBILE_ID);
                mWeb.loadUrl(iConfig.MAIN_URL + TAB_URL[TAB_MOBILE_ID]);
                break;
            case R.id.webbutton03:
                setBtnSelected(TAB_MY_PAGE);
                mWeb.loadUrl(iConfig.MAIN_URL + TAB_URL[TAB_MY_PAGE]);
                break;
            case R.id.webbutton04:
                setBtnSelected(TAB_CHANGE_SHINBUN);
                mWeb.loadUrl(iConfig.MAIN_URL + TAB_URL[TAB_CHANGE_SHINBUN]);
                break;
            case R.id.webbutton05:
                setBtnSelected(TAB_SETTING);
                mWeb.loadUrl(iConfig.MAIN_URL + TAB_URL[TAB_SETTING]);
                break;

        }
    }

    // ======================= 웹, 앱 JS 인터페이스 처리 부분 =================================

    private class AndroidBridge {
        @JavascriptInterface
        public void toNative(final String jsonStr) {
            LogHelper.d(TAG, "toNative :" + jsonStr);
            // JavascriptInterface calls arrive on a WebView background thread. All handling is
            // moved to the UI thread because it touches views and calls loadUrl. Malformed JSON,
            // or a null object or data, throws and is only logged by the catch below.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Gson gson = new Gson();
                        ToNativeObject toNativeObject = gson.fromJson(jsonStr, ToNativeObject.class);

                        LogHelper.d(TAG, "toNativeObject: " + toNativeObject.toString());
                        LogHelper.d(TAG, "toNativeObject.status: " + toNativeObject.status);

                        // Only status 200 runs a command. Any other status shows error_message and
                        // sends the user back to the home tab.
                        if (toNativeObject.status == 200) {
                            int command = toNativeObject.command;
                            switch (command) {
                                case 0: // 모바일 아이디 정보 호출
                                    // view_index 0 fills the mobile ID view and 1 fills the
                                    // settings page. Other values do nothing.
                                    if (toNativeObject.data.view_index == 0) {

                                        showMobileID(toNativeObject.data.kor_name, toNativeObject.data.sosok_name,
                                                toNativeObject.data.jikwi_gb_nm, toNativeObject.data.gaein_no,
                                                toNativeObject.data.user_gb, toNativeObject.data.success, toNativeObject.data.message,
                                                toNativeObject.data.membershipCard);

                                    } else if (toNativeObject.data.view_index == 1) {
                                        setting_page_init(toNativeObject.data.jikwi_gb_nm,
                                                toNativeObject.data.kor_name, toNativeObject.data.daehak_name, toNativeObject.data.sosok_name);

                                    }
                                    break;
                                case 1: // 바코드 호출
                                    LogHelper.d(TAG, "바코드 호출");

                                    // Without camera permission, the scan is deferred. The request
                                    // comes back through onRequestPermissionsResult under
                                    // REQ_CAMERA_PERMISSION, which starts the scan there. The
                                    // return leaves only this Runnable.
                                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERMISSION);
                                        return;
                                    }

                                    IntentIntegrator iIntegrator = new IntentIntegrator(MainActivity.this);
                                    iIntegrator.initiateScan();
                                    CSharedPreferencesHelper.setValue(MainActivity.this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
                                    break;
                                case 2: // 파일다운로드등 특별 웹뷰 호출
                                    LogHelper.d(TAG, "특별웹뷰 호출 : " + toNativeObject.toString());

                                    // goMain loads the main URL first, but handling continues with
                                    // data.url afterwards.
                                    if (toNativeObject.data.goMain != null && toNativeObject.data.goMain.equals("Y")) {
                                        mWeb.loadUrl(iConfig.MAIN_URL);
                                    }
                                    String strUrl = toNativeObject.data.url;
                                    if (strUrl != null) {
                                        // The extension length is the URL length minus the index
                                        // of its last dot. For ".../a/file.pdf" (14 chars, last
                                        // dot at 10) it is 4, so the file is downloaded. For
                                        // "page.html" it is 5, so the page opens in the special
                                        // web view. A URL with no dot gives length + 1, and a
                                        // query after the extension usually pushes it to 5 or
                                        // more.
                                        int lastDot_idx = strUrl.lastIndexOf(".");
                                        int ext_len = strUrl.length() - lastDot_idx; // 확장자 길이
                                        if (strUrl.toLowerCase().endsWith(".asp")
                                                || strUrl.toLowerCase().endsWith(".jsp")
                                                || strUrl.toLowerCase().endsWith(".php")
                                                || strUrl.toLowerCase().endsWith(".page")
                                                || strUrl.toLowerCase().endsWith(".htm") || ext_len >= 5) {

                                            if (strUrl.contains("portal.campus.example/applink")) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse(strUrl));
                                                startActivity(intent);
                                                return;
                                            }

                                            Intent intent = new Intent(MainActivity.this, SpecialWevViewActivity.class);
                                            intent.putExtra("SPECIAL_WEBVIEW", strUrl);
                                            CSharedPreferencesHelper.setValue(MainActivity.this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
                                            startActivity(intent);

                                        } else {
                                            // The file name is everything after the last "/", e.g.
                                            // ".../docs/a.pdf" gives "a.pdf". If the download
                                            // helper throws, the same URL opens in the special web
                                            // view instead.
                                            String fileName = strUrl.substring(strUrl.lastIndexOf("/") + 1, strUrl.length());
                                            try {
                                                DownloadManagerHelper.download(MainActivity.this, strUrl,
                                                        null, mWeb.getSettings().getUserAgentString(),
                                                        fileName);
                                            } catch (Exception e) {
                                                LogHelper.e(TAG, "toNative 파일 다운로드 에러 " + e.getMessage());

                                                Intent intent = new Intent(MainActivity.this, SpecialWevViewActivity.class);
                                                CSharedPreferencesHelper.setValue(MainActivity.this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
                                                intent.putExtra("SPECIAL_WEBVIEW", strUrl);
                                                startActivity(intent);
                                            }
                                        }
                                    }
                                    break;
                                case 3: // 뒤로가기 기능
                                    // Back is handled only on the mobile ID and settings tabs.
                                    // Other tabs ignore it.
                                    if (tab_num == TAB_MOBILE_ID) { // 모바일 아이디 탭인 경우
                                        viewFlipper.setDisplayedChild(3);
                                        mWeb.loadUrl(iConfig.MAIN_URL + TAB_URL[TAB_MOBILE_ID]);
                                    } else if (tab_num == TAB_SETTING) { // 설정 탭인 경우
                                        viewFlipper.setDisplayedChild(SETTING_SCREEN);
                                    }
                                    break;
                                case 4: // 언어 코드 명령
                                    // A null or empty lang is ignored. data.url is relative and is
                                    // appended to MAIN_URL.
                                    if (toNativeObject.data.lang != null && !toNativeObject.data.lang.equals("")) {
                                        Log.d("<Debug>>>>", toNativeObject.data.lang);
                                        Localization.changeCountryCode(context, toNativeObject.data.lang);

                                        setTextLocalized(context, toNativeObject.data.lang);

                                        if (toNativeObject.data.url != null && !toNativeObject.data.url.equals("")) {
                                            mWeb.loadUrl(iConfig.MAIN_URL + toNativeObject.data.url);
                                        }
                                    }
                                    break;
                                case 5: // 홈으로 이동
                                    setBtnSelected(TAB_HOME);
                                    mWeb.loadUrl(iConfig.MAIN_URL + TAB_URL[TAB_HOME]);
                                    break;
                                case 6: // push badge count 명령
                                    int badge_count;
                                    Intent intent;
                                    // A count of 0 or less hides the label. Both branches send the
                                    // same badge broadcast, carrying package and class so the
                                    // badge targets this activity; here the count is clamped to 0.
                                    if(toNativeObject.data.push_count > 0){
                                        txt_push_count.setText(String.valueOf(toNativeObject.data.push_count));
                                        txt_push_count.setVisibility(View.VISIBLE);
                                        badge_count = toNativeObject.data.push_count;

                                        Log.d("###", "### AndroidBridge - badge : " + toNativeObject.data.push_count);
                                        intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                                        intent.putExtra("badge_count_package_name", context.getPackageName());
                                        intent.putExtra("badge_count_class_name", MainActivity.class.getName());
                                        intent.putExtra("badge_count", badge_count);
                                        sendBroadcast(intent);
                                    }else{
                                        //0, -1. "" 체크
                                        txt_push_count.setText("");
                                        txt_push_count.setVisibility(View.GONE);
                                        badge_count = 0;

                                        Log.d("###", "### AndroidBridge - badge : " + toNativeObject.data.push_count);
                                        intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                                        intent.putExtra("badge_count_package_name", context.getPackageName());
                                        intent.putExtra("badge_count_class_name", MainActivity.class.getName());
                                        intent.putExtra("badge_count", badge_count);
                                        sendBroadcast(intent);
                                    }
                                    break;
                                case 7: // 외부 브라우저로 띄우기(외부 로그인)
                                    // goLogin is kept until the next command 7. onActivityResult
                                    // reads it for request 300 and loads the login page when it is
                                    // "Y".
                                    if (toNativeObject.data.goLogin != null && !toNativeObject.data.goLogin.equals("")) {
                                        goLoginYn = toNativeObject.data.goLogin;
                                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                        intent2.setData(Uri.parse(toNativeObject.data.url));
                                        startActivityForResult(intent2, 300);
                                    }
                                    break;
                                case 10:
                                    // Command 10 hands the post fields to SpecialWevViewActivity,
                                    // with requestPost marking the request type.
                                    Intent intent_post = new Intent(MainActivity.this, SpecialWevViewActivity.class);
                                    intent_post.putExtra("requestPost", true);
                                    intent_post.putExtra("url", toNativeObject.data.url);
                                    intent_post.putExtra("keyNm", toNativeObject.data.keyNm);
                                    intent_post.putExtra("userId", toNativeObject.data.userId);
                                    intent_post.putExtra("userGb", toNativeObject.data.userGb);
                                    intent_post.putExtra("gaeinNo", toNativeObject.data.gaeinNo);
                                    CSharedPreferencesHelper.setValue(MainActivity.this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
                                    startActivity(intent_post);
                                    break;
                                default:
                                    break;
                            }
                        } else { // *** 반환 값 200아닌 경우 ***
                            LogHelper.d(TAG, "toNativeObject.status: "
                                    + toNativeObject.status);
                            LogHelper.d(TAG, "status 200 아님");
                            Toast.makeText(MainActivity.this,
                                    toNativeObject.error_message, Toast.LENGTH_SHORT)
                                    .show();
                            setBtnSelected(TAB_HOME);
                            mWeb.loadUrl(iConfig.MAIN_URL + TAB_URL[TAB_HOME]);

                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "toNative 처리 에러 " + e.getMessage());
                    }

                }
            });
        }
    }

    // ======================= 웹뷰 이벤트 관련 =================================

    private class mWebViewClient extends WebViewClient {

        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                                       Message resend) {
            // A form resubmission is always resent, without asking the user.
            resend.sendToTarget();
        }

        // SSL 인증서 오류 시 사용자에게 진행 여부 확인
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError e) {
            try {
                // A dialog cannot be shown on a finishing or destroyed activity.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.create().show();
            } catch (Exception e1) {
                Log.w(TAG, "Exception=" + e1.getMessage(), e1);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only the listed error codes show a message. Any other code is silent.
            switch (errorCode) {
                case ERROR_TOO_MANY_REQUESTS:
                    CommonUtilities.displayErrorMessage(context, description + "[ERROR_TOO_MANY_REQUESTS]");
                    break;
                case ERROR_FILE_NOT_FOUND:
                    CommonUtilities.displayErrorMessage(context, description + "[ERROR_FILE_NOT_FOUND]");
                    break;
                case ERROR_FILE:
                    CommonUtilities.displayErrorMessage(context, description + "[ERROR_FILE]");
                    break;
                case ERROR_BAD_URL:
                    CommonUtilities.displayErrorMessage(context, description + "[ERROR_BAD_URL]");
                    break;
                case ERROR_FAILED_SSL_HANDSHAKE:
                    CommonUtilities.displayErrorMessage(context, description + "[ERROR_FAILED_SSL_HANDSHAKE]");
                    break;
                case ERROR_UNSUPPORTED_SCHEME:
                    CommonUtilities.displayErrorMessage(context, description + "[ERROR_UNSUPPORTED_SCHEME]");
                    break;
                case ERROR_REDIRECT_LOOP:
                    CommonUtilities.displayErrorMessage(context, description + "[ERROR_REDIRECT_LOOP]");
                    break;
                case ERROR_TIMEOUT:
                    CommonUtilities.displayErrorMessage(context, description + "[ERROR_TIMEOUT]");
                    break;
                case ERROR_IO:
                    CommonUtilities.displayErrorMessage(context, description + "[ERROR_IO]");
                    break;
                case ERROR_CONNECT:
                    CommonUtilities.displayErrorMessage(context, description + "[ERROR_CONNECT]");
                    break;
                case ERROR_PROXY_AUTHENTICATION:
                    CommonUtilities.displayErrorMessage(context, description + "[ERROR_PROXY_AUTHENTICATION]");
                    break;
                case ERROR_AUTHENTICATION:
                    CommonUtilities.displayErrorMessage(context, description + "[ERROR_AUTHENTICATION]");
                    break;
                case ERROR_UNSUPPORTED_AUTH_SCHEME:
                    CommonUtilities.displayErrorMessage(context, description + "[ERROR_UNSUPPORTED_AUTH_SCHEME]");
                    break;
                case ERROR_HOST_LOOKUP:
                    CommonUtilities.displayErrorMessage(context, description + "[ERROR_HOST_LOOKUP]");
                    break;
                case ERROR_UNKNOWN:
                    CommonUtilities.displayErrorMessage(context, description + "[ERROR_UNKNOWN]");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            elapsedTime = 0;
            current_url = url;

            LogHelper.d(TAG, " onPageFinished :" + url);

            // Cookies are synced before they are read below, so the stored value matches what the
            // WebView holds.
            CookieSyncManager.getInstance().sync();

            // Only pages on the filter host update the stored cookie and login state. Other hosts
            // just return after the default handling.
            if(!iConfig.SPECIAL_WEBVIEW_FILTER.equalsIgnoreCase(Uri.parse(url).getHost())){
                super.onPageFinished(view, url);
                return;
            }

            String cookieString = CookieManager.getInstance().getCookie(url);
            // The stored value is overwritten even when no cookie exists, so it can become null.
            CSharedPreferencesHelper.setValue(MainActivity.this, iConfig.APP_PACKAGE_NAME, "Cookie", cookieString);

            if (cookieString != null) {
                // A session counts as logged in only while ESM_JSESSIONID is in the cookie string
                // for this host.
                if (cookieString.indexOf("ESM_JSESSIONID") != -1) {
                    // This block runs only when onPageStarted for this load did not already set
                    // bLoginStatus, i.e. when the session cookie appeared during the load.
                    if (!bLoginStatus) {
                        LogHelper.d(TAG, "===최초 로그인====");

                        boolean isPush = prefs.getBoolean(SettingPushActivity.PUSH_ALARM, false);
                        if(isPush){
                            initFcm();
                        }
                    }

                    bLoginStatus = true;

                    if (url.contains(iConfig.DETAIL_URL)) {
                        // msgId is read from the detail part of the URL. If it matches the last
                        // push message id, that notification is cleared.
                        String deId = Uri.parse(url.substring(url.indexOf(iConfig.DETAIL_URL))).getQueryParameter("msgId");
                        if (deId != null) {
                            GcmIntentService.PushNotification pushNotification = GcmIntentService.PushNotification.getInstance(MainActivity.this);
                            String gcmMessageId = pushNotification.getMessageId();
                            if (gcmMessageId != null && gcmMessageId.equals(deId)) {
                                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(iConfig.NOTIFICATION_NUM);
                            }
                        }
                    }
                } else if(cookieString.indexOf("ESM_JSESSIONID") == -1){
                    txt_push_count.setVisibility(View.GONE);
                    txt_push_count.setText("");
                    bLoginStatus = false;
                    // When the session is gone, the native flipper is put back on child 0.
                    viewFlipper.setDisplayedChild(0);
                }
            }else{
                txt_push_count.setVisibility(View.GONE);
                txt_push_count.setText("");
                bLoginStatus = false;
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            current_url = url;
            LogHelper.d(TAG, " onpagestart :" + url);

            if (url.startsWith("file://")) {
                return;
            }

            if (!iConfig.SPECIAL_WEBVIEW_FILTER.equalsIgnoreCase(Uri.parse(url).getHost())) {
                super.onPageStarted(view, url, favicon);
                return;
            }

            String cookieString = CookieManager.getInstance().getCookie(url);
            CSharedPreferencesHelper.setValue(MainActivity.this, iConfig.APP_PACKAGE_NAME, "Cookie", cookieString);

            LogHelper.d(TAG, "onPageStarted cookie 값  : " + (cookieString != null ? "present" : "null"));

            if (cookieString != null) {
                if (cookieString.indexOf("ESM_JSESSIONID") != -1) {
                    // The false-to-true transition of bLoginStatus is the only point where push
                    // registration runs. Later pages with the same cookie skip it.
                    if (!bLoginStatus) {
                        LogHelper.d(TAG, "===최초 로그인====");

                        if(prefs.getBoolean(SettingPushActivity.PUSH_ALARM, false) ) {
                            // A nonzero PUSH_AGREE starts FCM. Zero, or push turned off, reports
                            // an empty registration id instead.
                            long pushcheck = CSharedPreferencesHelper.getValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME, "PUSH_AGREE", 0L);

                            if (pushcheck != 0) {
                                initFcm();
                            } else {
                                sendRegistrationIdToBackend("");
                            }
                        }else{
                            sendRegistrationIdToBackend("");
                        }
                    }

                    bLoginStatus = true;
                } else {
                    LogHelper.d(TAG, "onPageStarted cookie null");
                    bLoginStatus = false;
                    txt_push_count.setVisibility(View.GONE);
                    txt_push_count.setText("");
                }
            } else {
                txt_push_count.setVisibility(View.GONE);
                txt_push_count.setText("");
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            elapsedTime = 0;
            LogHelper.d(TAG, "current_url : " + current_url);
            current_url = url;
            LogHelper.d(TAG, "shouldOverrideUrlLoading : " + url);

            // The order of checks matters. Schemes are matched first, then the substring test,
            // then any host other than the filter host. Only what falls through returns false and
            // loads in this WebView.
            if (url.startsWith("file://")) {
                return false;
            } else if (url.startsWith("tel:")) { // 전화
                Intent callintent = new Intent(Intent.ACTION_DIAL);
                callintent.setData(Uri.parse(url));
                startActivity(callintent);
                CSharedPreferencesHelper.setValue(MainActivity.this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
                return true;
            } else if (url.startsWith("nativebrowser:")) { // 브라우저로 연결
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                String findTag = "nativebrowser:", strUrl = url.replace(findTag,
                        "");
                String strBrowserUrl;
                if (strUrl.contains("https://") || strUrl.contains("http://")
                        || strUrl.contains("://")) {
                    strBrowserUrl = strUrl;
                } else {
                    strBrowserUrl = "http://" + strUrl;
                }
                try {
                    intent.setData(Uri.parse(strBrowserUrl));
                    startActivity(intent);
                } catch (ActivityNotFoundException ane) {
                    Toast.makeText(context, "접근 할 수 없는 형식의 URL입니다.", Toast.LENGTH_SHORT).show();
                }
                return true;
            } else if (url.startsWith("mailto:")) { // 이메일
                /**
                 * The extra fields for the "ACTION_SEND" Intent, which opens
                 * email clients.
                 */
                final Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SEND);

                emailIntent
                        .putExtra(
                                android.content.Intent.EXTRA_EMAIL,
                                new String[]{url.replace(
                                        "mailto:", "")});

                // Set the type to "message/rfc822".
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent,
                        "Choose Email Client"));
                CSharedPreferencesHelper.setValue(MainActivity.this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
                return true;
            } else if (url.startsWith("market://")) { // 마켓으로 연결
                CSharedPreferencesHelper.setValue(MainActivity.this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
                Intent intent;
                String packageStr = url.substring(url.indexOf("id=") + 3,
                        url.length());
                intent = getPackageManager().getLaunchIntentForPackage(
                        packageStr);

                if (intent == null) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse(url));
                    startActivity(marketIntent);
                }else{
                    intent = getPackageManager().getLaunchIntentForPackage(
                            packageStr);
                    startActivity(intent);
                }
                return true;
            }  else if (url.contains("www.campus.example")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
                return true;
            }else if (!iConfig.SPECIAL_WEBVIEW_FILTER.equalsIgnoreCase(Uri.parse(url).getHost())) {
                // App-link URLs on other hosts go to the system handler instead of the special web
                // view.
                if (url.contains("portal.campus.example/applink")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                Intent intent = new Intent(MainActivity.this, SpecialWevViewActivity.class);
                intent.putExtra("SPECIAL_WEBVIEW", url);
                CSharedPreferencesHelper.setValue(MainActivity.this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
                startActivity(intent);

                return true;
            }
            return false;
        }
    }

}
