/*
 * A full-screen WebView screen that loads the page named in its launch intent, either by GET or as
 * a form POST, and keeps the app's password lock from firing when the user only stepped out to a
 * dialer, mail client, store or this screen's own close. Leaving actions set PASSWORD_LOCK_FLAG in
 * shared preferences, and onResume reads that flag with the lock password and PASSWORD_LOCK_STATE
 * to decide whether to open PasswordCheckActivity. MyClient handles tel, mailto and market links,
 * errors and SSL failures; the download listener routes videos to a player and other files to
 * DownloadManagerHelper. onActivityResult delivers picked files back through the callbacks held in
 * webViewSetting.
 */
package kr.ac.lanririo.m;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;

import kr.ac.lanririo.m.app.gcm.CommonUtilities;
import kr.ac.lanririo.m.config.iConfig;
import kr.ac.lanririo.m.util.helper.DeviceInfoHelper;
import kr.ac.lanririo.m.util.helper.DownloadManagerHelper;
import kr.ac.lanririo.m.util.helper.LogHelper;
import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class SpecialWevViewActivity extends Activity {
	WebView specialWebView;
	WebChromeClient mWebChromeClient;
	WebViewSetting webViewSetting;
	PackageInfo info;
	String url;
	Intent intent;
	ProgressBar progressBar;
	LinearLayout specialLayout,tab_bg;
	FrameLayout webview_bg;
	int PIC_WIDTH;

	Handler webviewHandler;
	JSONObject jObject = null;
	int fileLength = 0;
	String fileName = "temp";
	String strJson = null;
	String session = null;
	String nexturl = null;
	Boolean customTitleSupported;
	Animation activityDown;
	Animation activityUp;
	Boolean flag = true;
	
	String oauth_secret;
	String oauth_token;
	/**
	 * Kept so the anonymous download listener and the inner MyClient can reach the activity, where
	 * a bare this would mean the inner object.
	 */
	final Activity activity = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.specialwebview);
		progressBar = (HorizontalSlider) findViewById(R.id.progress_horizontal);

		intent = getIntent();
		url = intent.getExtras().getString("SPECIAL_WEBVIEW");
		
		tab_bg=(LinearLayout)findViewById(R.id.tab_bg);
		specialLayout = (LinearLayout) findViewById(R.id.speceillayout);
		webview_bg = (FrameLayout) findViewById(R.id.webview_bg);

		specialWebView = (WebView) findViewById(R.id.specialweb);
		// WebViewSetting receives the view, a MyClient and the progress bar; it also holds the
		// pending file-chooser callbacks that onActivityResult answers later.
		webViewSetting = new WebViewSetting(SpecialWevViewActivity.this, specialWebView, new MyClient(), progressBar);
		webViewSetting.specialwebSetting();
		// The theme index comes from the SETTING_THEME preference, defaulting to 0, which
		// setAppTheme treats the same as 1.
		setAppTheme(CSharedPreferencesHelper.getValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME, "SETTING_THEME", 0));

		specialWebView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, 
				String mimetype, long contentLength) {
				// On API 23 and later the storage permission is only requested here; the rest of
				// this call carries on at once without waiting for the user's answer.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int permissionCheck= checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (permissionCheck!= PackageManager.PERMISSION_GRANTED){
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
					}
				}
				try {
					// Pulls the quoted or unquoted value after filename= out of
					// Content-Disposition, then drops an RFC 5987 "UTF-8''" prefix and stray
					// quotes before URL-decoding. For attachment; filename*=UTF-8''%ED%95%9C.pdf
					// the result is the decoded name. Without the header the name is left empty.
					String filename = contentDisposition == null ? "" : contentDisposition.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");
					filename = filename.replaceAll(".+UTF-8''", "");
					filename = filename.replaceAll("\"", "");
					filename = URLDecoder.decode(filename, "UTF-8");
					// An empty name after the regex steps falls back to URLUtil.guessFileName,
					// which derives one from the URL, the header and the MIME type.
					if (TextUtils.isEmpty(filename)) {
						filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
					}
					if(url.endsWith(".mp4")|url.endsWith(".avi")) {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(url), "video/*");
						activity.startActivity(intent);

					} else {
						// The download is skipped when even the guessed name is empty, since the
						// helper needs a file name.
						if (!TextUtils.isEmpty(filename)) {
							DownloadManagerHelper.download(activity, url, mimetype, userAgent, filename);
						}
					}
				} catch (Exception e) {}
			}

		});



		Intent i = getIntent();
		// When requestPost is set, the target comes from the "url" extra rather than
		// SPECIAL_WEBVIEW, and the four values are sent URL-encoded as a form body with postUrl
		// instead of a GET.
		if(i.getBooleanExtra("requestPost", false)) {
			String url = i.getExtras().getString("url");
			String keyNm = i.getExtras().getString("keyNm");
			String userId = i.getExtras().getString("userId");
			String userGb = i.getExtras().getString("userGb");
			String gaeinNo = i.getExtras().getString("gaeinNo");

			String postData = "keyNm=" + Uri.encode(keyNm) + "&";
			postData += "userId=" + Uri.encode(userId) + "&";
			postData += "userGb=" + Uri.encode(userGb) + "&";
			postData += "gaeinNo=" + Uri.encode(gaeinNo);
			specialWebView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
		} else {
			// The GET path loads the SPECIAL_WEBVIEW extra read at the start of onCreate.
			specialWebView.loadUrl(url);
		}
	}

	// 버튼 이벤트
	public void onClickHandler(View v) {
		// Buttons 01 to 03 drive WebView history and reload; button 04 closes the screen after
		// setting PASSWORD_LOCK_FLAG, so the next onResume elsewhere clears the flag instead of
		// asking for the password.
		switch (v.getId()) {
			case R.id.webbutton01:
				specialWebView.goBack();
				break;
			case R.id.webbutton02:
				specialWebView.goForward();
				break;
			case R.id.webbutton03:
				specialWebView.reload();
				break;
			case R.id.webbutton04:
				CSharedPreferencesHelper.setValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
				finish();
				break;
			default:
				break;
		}
	}

	// 백 버튼 이벤트
	public void onBackPressed() {
		// Back walks the page history first and only leaves the screen when there is nothing left
		// to go back to.
		if (specialWebView.canGoBack()) {
			specialWebView.goBack();
		} else {
			// As with the close button, leaving this screen marks the flag so returning to the
			// previous screen does not trigger the lock.
			CSharedPreferencesHelper.setValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no stored password the lock state is forced off and no check happens.
		if(CSharedPreferencesHelper.getValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_PASSWORD", "").equals("")) {
			CSharedPreferencesHelper.setValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_STATE", false);
		} else if(!DeviceInfoHelper.isAppScreenOnOff(getApplicationContext())
				&& CSharedPreferencesHelper.getValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_STATE", false) == true) {
			Intent intent = new Intent(this, PasswordCheckActivity.class);
			startActivity(intent);
		} else if(CSharedPreferencesHelper.getValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", false) == true) {
			// The flag suppresses exactly one check: it is cleared here, so the next resume with
			// the lock active falls through to the final branch.
			CSharedPreferencesHelper.setValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", false);
		} else if(CSharedPreferencesHelper.getValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_STATE", false) == true) {
			Intent intent = new Intent(this, PasswordCheckActivity.class);
			startActivity(intent);
		}

		// The WebView's pause and resume are mirrored with the activity lifecycle by looking the
		// methods up by name at run time.
		callHiddenWebViewMethod("onResume");
	}

	protected void onDestroy() {
		super.onDestroy();
		specialWebView.loadData("", "text/html", "utf-8");
	}

	@Override
	public void onPause() {
		super.onPause();
		callHiddenWebViewMethod("onPause");
	}
	
	public void finish() {
		super.finish();
		// Applies the hold and top_bottom transition to every path that finishes this activity
		// through this method, including the close button.
		overridePendingTransition(R.anim.hold, R.anim.top_bottom);
	}

	/**
	 * Values 1 to 4 choose the spring, summer, fall and winter backgrounds for the layout,
	 * WebView, frame and tab bar; any other value falls back to the spring set.
	 */
	private void setAppTheme(int position) {
		switch(position) {
			case 1:
				specialLayout.setBackgroundResource(R.xml.bg_spring);
				specialWebView.setBackgroundResource(R.xml.bg_spring);
				webview_bg.setBackgroundResource(R.xml.bg_spring);
				tab_bg.setBackgroundResource(R.drawable.special_webview_bg_01);
				break;
			case 2:
				specialLayout.setBackgroundResource(R.xml.bg_summer);
				specialWebView.setBackgroundResource(R.xml.bg_summer);
				webview_bg.setBackgroundResource(R.xml.bg_summer);
				tab_bg.setBackgroundResource(R.drawable.special_webview_bg_02);
				break;
			case 3:
				specialLayout.setBackgroundResource(R.xml.bg_fall);
				specialWebView.setBackgroundResource(R.xml.bg_fall);
				webview_bg.setBackgroundResource(R.xml.bg_fall);
				tab_bg.setBackgroundResource(R.drawable.special_webview_bg_03);
				break;
			case 4:
				specialLayout.setBackgroundResource(R.xml.bg_winter);
				specialWebView.setBackgroundResource(R.xml.bg_winter);
				webview_bg.setBackgroundResource(R.xml.bg_winter);
				tab_bg.setBackgroundResource(R.drawable.special_webview_bg_04);
				break;
			default:
				specialLayout.setBackgroundResource(R.xml.bg_spring);
				specialWebView.setBackgroundResource(R.xml.bg_spring);
				webview_bg.setBackgroundResource(R.xml.bg_spring);
				tab_bg.setBackgroundResource(R.drawable.special_webview_bg_01);
				break;
		}
	}

	// WebView #onResume & #onPause 정상화
	private void callHiddenWebViewMethod(String name) {
		// Nothing happens before the WebView is assigned in onCreate.
		if (specialWebView != null) {
			try {
				// getMethod finds only public methods with no parameters; any lookup or invocation
				// failure is printed and swallowed, so lifecycle calls never crash the activity.
				Method method = WebView.class.getMethod(name);
				method.invoke(specialWebView);
			} catch (NoSuchMethodException e) {
				System.out.println(e.getMessage());
			} catch (IllegalArgumentException e) {
				System.out.println(e.getMessage());
			} catch (IllegalAccessException e) {
				System.out.println(e.getMessage());
			} catch (InvocationTargetException e) {
				System.out.println(e.getMessage());
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}

		}

	}
	
	public class MyClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogHelper.d("cc", "test shouldOverrideUrlLoading : " + url);
			if(url.startsWith("tel:")) {
				Intent tel = new Intent(Intent.ACTION_DIAL);
				tel.setData(Uri.parse(url));
				startActivity(tel);
				// Set after leaving for the dialer so coming back does not prompt for the
				// password; the mailto and market branches do the same.
				CSharedPreferencesHelper.setValue(SpecialWevViewActivity.this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
				return true;
			} else if(url.startsWith("mailto:")){
				Intent mailTo = new Intent(Intent.ACTION_SEND);
				// The address is everything after mailto: and is offered to a chooser of clients
				// that accept message/rfc822.
				mailTo.putExtra(Intent.EXTRA_EMAIL, new String[] {url.replace("mailto:", "")});
				mailTo.setType("message/rfc822");
				startActivity(Intent.createChooser(mailTo, "Choose Email Client"));
				CSharedPreferencesHelper.setValue(SpecialWevViewActivity.this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
				return true;
			} else if (url.startsWith("market://")) {
				CSharedPreferencesHelper.setValue(SpecialWevViewActivity.this, iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
				String packageID = url.substring(url.indexOf("id=") + 3, url.length());
				PackageManager pm = getPackageManager();
				Intent appCheck = pm.getLaunchIntentForPackage(packageID);
				// If the package is not installed the market URL itself is opened; otherwise the
				// app's launch intent starts the installed app directly.
				if (appCheck == null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} else {
					Intent intent = getPackageManager().getLaunchIntentForPackage(packageID);
					startActivity(intent);
				}
				return true;
			}
			return false;
		}
		// 폼재전송, 새로고침 알림창 제거
		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) { 
		    // Resending at once answers the WebView's resubmit question with yes, so reloading a
		    // POSTed page never shows a confirmation prompt.
		    resend.sendToTarget();
		}  
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Each listed code shows the description followed by the code's name in brackets, e.g.
            // a timeout gives the description plus [ERROR_TIMEOUT]; codes not listed show nothing.
            switch(errorCode) {
                case ERROR_AUTHENTICATION:
                    CommonUtilities.displayErrorMessage(activity, description + "[ERROR_AUTHENTICATION]");
                    break;
                case ERROR_BAD_URL:
                    CommonUtilities.displayErrorMessage(activity, description + "[ERROR_BAD_URL]");
                    break;
                case ERROR_CONNECT:
                    CommonUtilities.displayErrorMessage(activity, description + "[ERROR_CONNECT]");
                    break;
				case ERROR_FAILED_SSL_HANDSHAKE:
					CommonUtilities.displayErrorMessage(activity, description + "[ERROR_FAILED_SSL_HANDSHAKE]");
					break;
                case ERROR_FILE:
                    CommonUtilities.displayErrorMessage(activity, description + "[ERROR_FILE]");
                    break;
                case ERROR_FILE_NOT_FOUND:
                    CommonUtilities.displayErrorMessage(activity, description + "[ERROR_FILE_NOT_FOUND]");
                    break;
                case ERROR_HOST_LOOKUP:
                    CommonUtilities.displayErrorMessage(activity, description + "[ERROR_HOST_LOOKUP]");
                    break;
                case ERROR_IO:
                    CommonUtilities.displayErrorMessage(activity, description + "[ERROR_IO]");
                    break;
				case ERROR_PROXY_AUTHENTICATION:
					CommonUtilities.displayErrorMessage(activity, description + "[ERROR_PROXY_AUTHENTICATION]");
					break;
				case ERROR_REDIRECT_LOOP:
					CommonUtilities.displayErrorMessage(activity, description + "[ERROR_REDIRECT_LOOP]");
					break;
                case ERROR_TIMEOUT:
                    CommonUtilities.displayErrorMessage(activity, description + "[ERROR_TIMEOUT]");
                    break;
				case ERROR_TOO_MANY_REQUESTS:
					CommonUtilities.displayErrorMessage(activity, description + "[ERROR_TOO_MANY_REQUESTS]");
					break;
                case ERROR_UNKNOWN:
                    CommonUtilities.displayErrorMessage(activity, description + "[ERROR_UNKNOWN]");
                    break;
                case ERROR_UNSUPPORTED_AUTH_SCHEME:
                    CommonUtilities.displayErrorMessage(activity, description + "[ERROR_UNSUPPORTED_AUTH_SCHEME]");
                    break;
				case ERROR_UNSUPPORTED_SCHEME:
					CommonUtilities.displayErrorMessage(activity, description + "[ERROR_UNSUPPORTED_SCHEME]");
					break;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			// The page load is cancelled before the dialog appears, so the OK button only
			// dismisses the notice and never continues to the page.
			handler.cancel();
			final AlertDialog.Builder builder = new AlertDialog.Builder(SpecialWevViewActivity.this);
			builder.setMessage(R.string.notification_error_ssl_cert_invalid);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 1 answers the single-Uri upload callback and request code 2 answers the
		// multi-file callback; each is cleared after use so it is answered only once.
		if (requestCode == 1) {
			if (webViewSetting.uploadMessage == null) return;
			// A cancelled pick or missing result intent delivers null, which tells the page that
			// no file was chosen.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			webViewSetting.uploadMessage.onReceiveValue(result);
			webViewSetting.uploadMessage = null;
		} else if (requestCode == 2) {
			if (webViewSetting.mFilePathCallback == null) return;
			// FileChooserParams.parseResult turns the result code and intent into the Uri array
			// the callback expects, or null when nothing was chosen.
			webViewSetting.mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
			webViewSetting.mFilePathCallback = null;
		}
	}
}
