package kr.ac.lanririo.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import campus.CampusServer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs the app under Robolectric against the campus stand-in server (stubs/campus-server), and
 * does the parts a person or a page would: granting permissions, the login cookie, page loads and
 * the page's Android.toNative calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String SERVICE = "https://m.campus.example";
	static final String STUDENT = "stu-5f2c8a91d3e04b67";
	static final String STAFF = "stf-9b1e47c02a6d3f58";
	/** A student whose card the server withholds and whose push token it refuses. */
	static final String WITHHELD = "stu-0d4e6b27c9a18f35";
	/**
	 * This is the app's language download directory. Tests delete it so each one starts without a
	 * downloaded file.
	 */
	static final File LOCALIZE_DIR = new File("/data/data/kr.ac.lanririo.m/localize");

	static CampusServer server;
	Application app;

	@BeforeClass
	public static void startServer() {
		// One server serves the whole class. resetState clears it before each test.
		server = CampusServer.start();
	}

	@Before
	public void resetState() {
		app = RuntimeEnvironment.getApplication();
		server.reset();
		// The cleanup runs both before and after each test, so a test starts clean even if an
		// earlier one stopped early.
		removeLanguageDownload();
		// PushNotification keeps the context of the test that first used it: start it afresh.
		ReflectionHelpers.setStaticField(GcmIntentService.PushNotification.class, "instance", null);
	}

	@After
	public void removeLanguageDownload() {
		// Answers still on their way from the stand-in are handled here, not in the next test.
		settle();
		// listFiles returns null when the directory is missing. The files go first because a
		// directory that is not empty is not deleted.
		File[] files = LOCALIZE_DIR.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		LOCALIZE_DIR.delete();
		// This static flag would otherwise carry over to the next test in the same JVM.
		BaseActivity.ACTIVITY_EXECUTE = false;
	}

	/** Runs the main looper until the condition holds, while background work finishes. */
	static void waitFor(String what, BooleanSupplier condition) {
		// The wait is limited to 15 seconds. Idling every 20 ms lets background threads post their
		// results to the main looper.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	/** Runs the main looper for a while, so answers on their way arrive. */
	static void settle() {
		// This runs 15 rounds of about 20 ms, roughly 300 ms besides the idling.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts MainActivity as the launcher does and allows what it asks, as a person tapping Allow. */
	MainActivity startMain(Intent intent) {
		// Counting first means the wait below needs a request made by this start, even when a test
		// starts the activity twice.
		long starts = server.requests().stream().filter("/native/appInitialData.json"::equals).count();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		// There is no request when nothing needs asking, for example when it was granted already.
		if (shadowOf(activity).getLastRequestedPermission() != null) {
			answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
			shadowOf(activity).clearNextStartedActivities(); // the permission request
		}
		// The start's own calls (the language file, the app data) are answered before the test goes on.
		waitFor("the start's calls", () -> server.requests().stream().filter("/native/appInitialData.json"::equals).count() > starts);
		settle();
		return activity;
	}

	/**
	 * The person answers the activity's open permission request the same for every permission, and
	 * Android hands the answer back as it does: through Activity.dispatchRequestPermissionsResult,
	 * which also closes the request.
	 */
	void answerPermissions(Activity activity, int result) {
		// Taking the request off the list means later reads see what the activity started after
		// it.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
		String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		Arrays.fill(results, result);
		if (result == PackageManager.PERMISSION_GRANTED) {
			// Permissions are granted or denied before the result is dispatched, so checks inside
			// the callback see the new state.
			shadowOf(app).grantPermissions(names);
		} else {
			shadowOf(app).denyPermissions(names);
		}
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		// dispatchRequestPermissionsResult is hidden, so it is called through reflection.
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
				ClassParameter.from(int.class, request.requestCode),
				ClassParameter.from(Intent.class, answer));
	}

	MainActivity startMain() {
		return startMain(new Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity.class.getName()));
	}

	static WebView webView(MainActivity activity) {
		return activity.findViewById(R.id.webView);
	}

	static String lastUrl(MainActivity activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	/** The page finishes loading: the client's page-start and page-finish callbacks run. */
	static void pageLoaded(MainActivity activity, String url) {
		shadowOf(webView(activity)).performSuccessfulPageLoadClientCallbacks();
		// The shadow records this URL as the one lastUrl reports.
		webView(activity).loadUrl(url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The login page sets the service's session cookie, then a page of the service loads. */
	static void login(MainActivity activity, String session) {
		// The cookie is set before the load, so code running on page finish can read the session.
		CookieManager.getInstance().setCookie(SERVICE, "ESM_JSESSIONID=" + session);
		pageLoaded(activity, SERVICE + "/native/main.page");
	}

	/** A page calls Android.toNative(json). */
	static void toNative(MainActivity activity, String json) {
		Object bridge = shadowOf(webView(activity)).getJavascriptInterface("Android");
		try {
			Method method = bridge.getClass().getMethod("toNative", String.class);
			// getMethod finds only public methods. setAccessible lets invoke reach one whose class
			// is not public.
			method.setAccessible(true);
			method.invoke(bridge, json);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Work the command posted to the main thread runs before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
