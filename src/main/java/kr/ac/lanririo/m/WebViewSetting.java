package kr.ac.lanririo.m;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import kr.ac.lanririo.m.config.iConfig;

/**
 * 웹뷰 설정. Sets a WebView up for the service's pages: JavaScript and DOM storage on, the user
 * agent led by "ESNativeAppRequest:" as every other request of the app, and a WebChromeClient that
 * moves the progress bar. The page viewer's file uploads are answered with a chooser whose result
 * SpecialWevViewActivity.onActivityResult hands back through uploadMessage (request code 1) or
 * mFilePathCallback (request code 2).
 */
public class WebViewSetting {

	private static final String USER_AGENT_PREFIX = "ESNativeAppRequest:";

	/**
	 * Each holds the callback of an open chooser until the activity result answers it.
	 */
	public ValueCallback<Uri> uploadMessage;
	public ValueCallback<Uri[]> mFilePathCallback;

	private final Activity activity;
	private final WebView webView;
	private final WebViewClient webViewClient;
	private final ProgressBar progressBar;

	public WebViewSetting(Activity activity, WebView webView, WebViewClient webViewClient, ProgressBar progressBar) {
		this.activity = activity;
		this.webView = webView;
		this.webViewClient = webViewClient;
		this.progressBar = progressBar;
	}

	public void setWebViewClient() {
		webView.setWebViewClient(webViewClient);
	}

	/**
	 * 메인 웹뷰 설정
	 */
	public void webSetting() {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		String userAgent = settings.getUserAgentString();
		// The prefix is added only once, so calling webSetting again leaves the agent as it is.
		// For example, "Mozilla/5.0 …" becomes "ESNativeAppRequest:Mozilla/5.0 …".
		if (userAgent == null || !userAgent.startsWith(USER_AGENT_PREFIX)) {
			settings.setUserAgentString(USER_AGENT_PREFIX + userAgent);
		}
		webView.setWebChromeClient(new ProgressChromeClient());
	}

	/**
	 * 특별 웹뷰 설정
	 */
	public void specialwebSetting() {
		// webSetting installs a plain ProgressChromeClient, and the one set below replaces it.
		webSetting();
		setWebViewClient();
		webView.setWebChromeClient(new ProgressChromeClient() {

			// Android 4.1 to 4.4 call this hidden method for <input type="file">.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				uploadMessage = uploadMsg;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				// With no accept type or an empty one, files of any type can be picked.
				intent.setType(acceptType == null || acceptType.isEmpty() ? "*/*" : acceptType);
				activity.startActivityForResult(Intent.createChooser(intent, null), 1);
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
				// A chooser still open from before is answered with null, so WebView is not left
				// waiting on it.
				if (mFilePathCallback != null) {
					mFilePathCallback.onReceiveValue(null);
				}
				mFilePathCallback = filePathCallback;
				activity.startActivityForResult(Intent.createChooser(params.createIntent(), null), 2);
				// Returning true tells WebView the app will call filePathCallback itself.
				return true;
			}
		});
	}

	/**
	 * 초기 화면 설정. The service alone tells "home" from "student home", so the chosen initial
	 * screen is handed to it as a cookie on its host, which the pages receive. It has an expiry date
	 * so that it outlives the session cookies MainActivity drops at each start.
	 */
	public void setUserHomeType(int which) {
		// The value of which is written as it is, under the service's host.
		CookieManager.getInstance().setCookie(iConfig.MAIN_URL,
				"ESM_HOME_TYPE=" + which + "; Expires=Fri, 31 Dec 2100 23:59:59 GMT");
	}

	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progressBar.setProgress(newProgress);
			// Progress runs from 0 to 100. Only 100 counts as loaded.
			if (newProgress < 100) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				// The main screen keeps its WebView hidden until the first page is done.
				progressBar.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
			}
		}
	}
}
