package kr.ac.lanririo.m;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 5: a page asks for a barcode scan with Android.toNative command 1. */
public class BarcodeTest extends AppTestBase {
	static final String SCAN = "com.google.zxing.client.android.SCAN";
	/**
	 * Strict JSON with quoted keys. BridgeTest sends the looser single-quoted form.
	 */
	static final String SCAN_COMMAND = "{\"status\":200,\"command\":1}";
	static final String[] CAMERA = {Manifest.permission.CAMERA};

	/** The page asks to scan; the app asks for the camera (request code 1001). */
	ShadowActivity.PermissionsRequest askScan(MainActivity a) {
		toNative(a, SCAN_COMMAND);
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertEquals(1001, request.requestCode);
		assertArrayEquals(CAMERA, request.requestedPermissions);
		// Only the request is open: nothing answered it yet, so no scanner started.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).peekNextStartedActivityForResult().intent.getAction());
		return request;
	}

	@Test
	public void scanResultReachesThePage() {
		// The Barcode Scanner app is installed.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		// Lets the SCAN intent with the default category resolve to the scanner's package, which
		// the test expects the app to target.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(SCAN).addCategory(Intent.CATEGORY_DEFAULT), scanner);
		MainActivity a = startMain();

		ShadowActivity.PermissionsRequest request = askScan(a);
		answerPermissions(a, PackageManager.PERMISSION_GRANTED);

		Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(SCAN, scan.getAction());
		assertEquals("com.google.zxing.client.android", scan.getPackage());
		// The grant started exactly one scanner.
		assertNull(shadowOf(a).peekNextStartedActivityForResult()); // the grant started the only scanner
		// The scanner answers with what it read.
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "LIB-7\"42").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
		// In plain text, the expected URL is javascript:toWeb("barcode", "LIB-7\"42").
		assertEquals("javascript:toWeb(\"barcode\", \"LIB-7\\\"42\")", lastUrl(a));
		// A cancelled scan hands the page an empty value.
		toNative(a, SCAN_COMMAND);
		// No permission request comes before this one, because the camera is already allowed.
		scan = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(scan, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:toWeb(\"barcode\", \"\")", lastUrl(a));

		// With the camera allowed, the next scan went to the scanner straight away.
		assertEquals(request, shadowOf(a).getLastRequestedPermission());
		assertEquals(SCAN, scan.getAction());
	}

	@Test
	public void deniedCameraOpensTheAppSettings() {
		MainActivity a = startMain();
		askScan(a);
		answerPermissions(a, PackageManager.PERMISSION_DENIED);

		assertEquals("카메라 권한이 필요합니다.", ShadowToast.getTextOfLatestToast());
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings screen is for this app's own package.
		assertEquals("package:kr.ac.lanririo.m", settings.getDataString());
		// No scanner was started, before or after the answer.
		for (Intent started; (started = shadowOf(a).getNextStartedActivity()) != null;) {
			assertNotEquals(SCAN, started.getAction());
		}
	}
}
