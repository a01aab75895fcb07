/*
 * Tests SpecialWevViewActivity, the in-app page viewer. It loads the SPECIAL_WEBVIEW address or,
 * in post mode, posts four fields. Its buttons go back, forward, reload and close. Downloads are
 * queued to DownloadManager under a name from Content-Disposition or the address, and videos go to
 * a player. External schemes leave the app, certificate errors are refused with a dialog, and file
 * chooser results go back to the page. Two reflection helpers fill gaps in Robolectric's WebView:
 * a proxied engine statics for FileChooserParams.parseResult, and a proxied provider that records
 * postUrl. The @After method removes the engine again.
 */
package kr.ac.lanririo.m;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Job 13: the page viewer, SpecialWevViewActivity. */
public class PageViewerTest extends AppTestBase {

	static final String PAGE = "https://lib.univs.example/notice";

	@Test
	public void pageLoadsButtonsWorkAndDownloadGoesToDownloadManager() {
		Activity a = open(new Intent(app, SpecialWevViewActivity.class).putExtra("SPECIAL_WEBVIEW", PAGE));
		ShadowWebView web = shadowOf(web(a));
		assertEquals(PAGE, web.getLastLoadedUrl());
		// Two history entries give back and forward somewhere to go: back lands on PAGE, forward
		// on PAGE/2.
		web.pushEntryToHistory(PAGE);
		web.pushEntryToHistory(PAGE + "/2"); // the person followed a link
		a.findViewById(R.id.webbutton01).performClick();
		assertEquals(PAGE, web(a).getOriginalUrl());
		a.findViewById(R.id.webbutton02).performClick();
		assertEquals(PAGE + "/2", web(a).getOriginalUrl());
		a.findViewById(R.id.webbutton03).performClick();
		assertEquals(1, web.getReloadInvocations());

		// The quoted filename is used as the name, and the queued request keeps the original
		// address.
		assertEquals("guide.pdf", download(a, PAGE + "/file?id=7", "attachment; filename=\"guide.pdf\""));
		assertEquals(Uri.parse(PAGE + "/file?id=7"), shadowOf(lastDownload()).getUri());

		// The fourth button closes the viewer.
		a.findViewById(R.id.webbutton04).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void postSendsTheFourFields() {
		List<Object[]> posts = new ArrayList<>();
		ActivityController<SpecialWevViewActivity> c = Robolectric.buildActivity(SpecialWevViewActivity.class,
				new Intent(app, SpecialWevViewActivity.class).putExtra("requestPost", true).putExtra("url", PAGE)
						.putExtra("keyNm", "cert").putExtra("userId", "mj").putExtra("userGb", "01")
						.putExtra("gaeinNo", "2021123456"));
		// This must run before setup, because the factory only acts on views inflated after it is
		// installed.
		recordPosts(c.get(), posts);
		c.setup();
		assertEquals(1, posts.size());
		assertEquals(PAGE, posts.get(0)[0]);
		// The body holds the four extras as form fields in this order: keyNm, userId, userGb,
		// gaeinNo. The values here contain nothing URL escaping would change.
		assertArrayEquals("keyNm=cert&userId=mj&userGb=01&gaeinNo=2021123456".getBytes(), (byte[]) posts.get(0)[1]);
		// In post mode the page is only posted, so no plain load is recorded.
		assertNull(shadowOf(web(c.get())).getLastLoadedUrl());
	}

	@Test
	public void downloadNameComesFromContentDispositionAndVideosGoToPlayer() {
		Activity a = open(new Intent(app, SpecialWevViewActivity.class).putExtra("SPECIAL_WEBVIEW", PAGE));
		// filename*= with UTF-8'' is percent-decoded. A bare filename= is used as it stands. An
		// empty or null header falls back to the last path segment of the address.
		assertEquals("학사일정.pdf", download(a, PAGE + "/b", "attachment; filename*=UTF-8''%ED%95%99%EC%82%AC%EC%9D%BC%EC%A0%95.pdf"));
		assertEquals("plain.hwp", download(a, PAGE + "/c", "attachment; filename=plain.hwp"));
		assertEquals("notice.pdf", download(a, PAGE + "/notice.pdf", ""));
		assertEquals("timetable.pdf", download(a, PAGE + "/timetable.pdf", null));

		int before = shadowOf(downloads()).getRequestCount();
		shadowOf(web(a)).getDownloadListener().onDownloadStart(PAGE + "/intro.mp4", "UA", "", "video/mp4", 10);
		Intent player = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/*", player.getType());
		assertEquals(before, shadowOf(downloads()).getRequestCount());
	}

	@Test
	public void telMailtoMarketLeaveTheApp() {
		Activity a = open(new Intent(app, SpecialWevViewActivity.class).putExtra("SPECIAL_WEBVIEW", PAGE));
		WebViewClient client = shadowOf(web(a)).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web(a), "tel:0311234567"));
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0311234567", dial.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web(a), "mailto:help@univs.example"));
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"help@univs.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(client.shouldOverrideUrlLoading(web(a), "market://details?id=com.example.viewer"));
		assertEquals("market://details?id=com.example.viewer", shadowOf(a).getNextStartedActivity().getDataString());
		// Ordinary https links return false, so they load inside the viewer.
		assertFalse(client.shouldOverrideUrlLoading(web(a), PAGE + "/next"));
	}

	@Test
	public void certificateErrorIsRefusedWithNotice() {
		Activity a = open(new Intent(app, SpecialWevViewActivity.class).putExtra("SPECIAL_WEBVIEW", PAGE));
		boolean[] cancelled = {false};
		// Only cancel is overridden, which records whether the viewer refused the page.
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		};
		shadowOf(web(a)).getWebViewClient().onReceivedSslError(web(a), handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, PAGE));
		assertTrue(cancelled[0]);
		// The dialog must show the invalid-certificate string from the app's resources, not a
		// generic message.
		assertEquals(app.getString(R.string.notification_error_ssl_cert_invalid),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void uploadChooserResultReachesPage() throws Exception {
		// The engine must be in place before the chooser result is parsed.
		withWebViewEngine();
		Activity a = open(new Intent(app, SpecialWevViewActivity.class).putExtra("SPECIAL_WEBVIEW", PAGE));
		WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
		Uri photo = Uri.parse("content://media/external/images/1");
		List<Object> received = new ArrayList<>();
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public Intent createIntent() {
				return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
			}
			public int getMode() {
				return MODE_OPEN;
			}
			public String[] getAcceptTypes() {
				return new String[] {"image/*"};
			}
			public boolean isCaptureEnabled() {
				return false;
			}
			public CharSequence getTitle() {
				return null;
			}
			public String getFilenameHint() {
				return null;
			}
		};
		// A true return tells the WebView that the viewer holds the callback and will answer it.
		assertTrue(chrome.onShowFileChooser(web(a), (ValueCallback<Uri[]>) received::add, params));
		// onShowFileChooser's chooser is answered under request code 2.
		chooserAnswers(a, 2, photo);
		assertArrayEquals(new Uri[] {photo}, (Uri[]) received.get(0));
		// Once answered, the viewer's stored callback is cleared.
		assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(a, "webViewSetting"), "mFilePathCallback"));

		// older WebViews call openFileChooser, answered under request code 1
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class)
				.invoke(chrome, (ValueCallback<Uri>) received::add, "image/*", "");
		chooserAnswers(a, 1, photo);
		assertEquals(photo, received.get(1));
	}

	private static Activity open(Intent intent) {
		// setup runs the activity through create, start and resume, so the first load has happened
		// when this returns.
		return Robolectric.buildActivity(SpecialWevViewActivity.class, intent).setup().get();
	}

	private static WebView web(Activity a) {
		return a.findViewById(R.id.specialweb);
	}

	private DownloadManager downloads() {
		return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/** The page starts a download; returns the file name it was queued under. */
	private String download(Activity a, String url, String contentDisposition) {
		shadowOf(web(a)).getDownloadListener().onDownloadStart(url, "UA", contentDisposition, "application/pdf", 100);
		// The title read back is the file name the viewer gave the request.
		return shadowOf(lastDownload()).getTitle().toString();
	}

	private DownloadManager.Request lastDownload() {
		// This is the most recent request, at index count minus one.
		return shadowOf(downloads()).getRequest(shadowOf(downloads()).getRequestCount() - 1);
	}

	/** The person picks the file in the chooser the page viewer opened. */
	private static void chooserAnswers(Activity a, int requestCode, Uri file) {
		ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(requestCode, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// receiveResult delivers the pick through the activity's onActivityResult for the chooser
		// it started.
		shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
	}

	/**
	 * Robolectric has no WebView engine, which FileChooserParams.parseResult asks; this one answers as Chromium's
	 * does: the picked file for RESULT_OK, else null.
	 */
	private static void withWebViewEngine() {
		ClassLoader cl = WebViewFactoryProvider.class.getClassLoader();
		// Only parseFileChooserResult answers, with the picked file for RESULT_OK; every other
		// Statics call returns null.
		Object statics = Proxy.newProxyInstance(cl, new Class<?>[] {WebViewFactoryProvider.Statics.class},
				(p, m, args) -> m.getName().equals("parseFileChooserResult") && (int) args[0] == Activity.RESULT_OK
						? new Uri[] {((Intent) args[1]).getData()} : null);
		// The provider only answers getStatics, which is all that parseResult needs; every other
		// call returns null.
		ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(cl,
				new Class<?>[] {WebViewFactoryProvider.class}, (p, m, args) -> m.getName().equals("getStatics") ? statics : null));
	}

	@After
	public void noWebViewEngine() {
		// Clearing the field keeps the fake engine from reaching later tests in the same process.
		ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
	}

	/** Robolectric's WebView keeps no record of postUrl; this records what reaches the WebView's engine. */
	private static void recordPosts(Activity a, List<Object[]> posts) {
		a.getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
			@Override
			public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
				// Only WebView tags are replaced; returning null lets the inflater build every
				// other view itself.
				if (!name.equals("WebView")) {
					return null;
				}
				WebView web = new WebView(context, attrs);
				// The real provider is kept. Every call is forwarded to it, and postUrl's
				// arguments (address and body) are recorded on the way.
				Object engine = ReflectionHelpers.getField(web, "mProvider");
				ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
						new Class<?>[] {WebViewProvider.class}, (proxy, method, args) -> {
							if (method.getName().equals("postUrl")) {
								posts.add(args);
							}
							return method.invoke(engine, args);
						}));
				return web;
			}

			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				// On a Factory2 the inflater calls the four-argument form, so this one only
				// completes the interface.
				return null;
			}
		});
	}
}
