/*
 * Tests the two home-screen mobile ID widgets through Robolectric's AppWidgetManager shadow. The
 * cookie saved under "Cookie" decides whether a provider asks /native/mobileIdWidget.json for a
 * card, with the 4x4 also asking /native/thumbnail.json for a photo. The result is a decodable QR
 * code, card text and photo, or a login message with a tap that opens MainActivity. Helpers place
 * a widget, fetch its current view, read its QR code with ZXing, and count requests per path,
 * since updates finish asynchronously and tests poll with waitFor.
 */
package kr.ac.lanririo.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;
import kr.ac.lanririo.m.widget.MobileIdWidget3x2;
import kr.ac.lanririo.m.widget.MobileIdWidget4x4;
import kr.ac.lanririo.m.widget.QRCodeMaker;

import org.junit.Test;

/** Job 15: the mobile ID widgets, 3x2 (QR code) and 4x4 (QR code, photo and card). */
public class MobileIdWidgetTest extends AppTestBase {
	/**
	 * Both widgets show this text when there is no usable session, and the withheld account shows
	 * it too.
	 */
	static final String LOGIN = "Login required. Please sign in in the app.";
	/**
	 * These layouts are handed to createWidget along with the provider class.
	 */
	static final int SMALL = R.layout.widget_mobile_id_3x2;
	static final int BIG = R.layout.widget_mobile_id_4x4;

	@Test
	public void sessionShowsQrAndCardAndTapsRefresh() {
		// The cookie is saved as MainActivity would save it, so the provider has a session without
		// the app having run.
		saveCookie("ESM_JSESSIONID=" + STUDENT);
		int small = place(MobileIdWidget3x2.class, SMALL);
		// The server hands out a new code for each fetch: 01, then 02 after the tap, 03 and 04 for
		// the 4x4. That is why 4 requests are counted at the end.
		waitFor("3x2 QR", () -> shown(small, "202112345601", R.id.widget_view_3x2_mobileid_loading));
		view(small).findViewById(R.id.widget_view_3x2_mobileid_main).performClick();
		waitFor("3x2 refreshed", () -> shown(small, "202112345602", R.id.widget_view_3x2_mobileid_loading));

		int big = place(MobileIdWidget4x4.class, BIG);
		// The 4x4 is only finished once its click listener is set as well, so the wait includes
		// tappable.
		waitFor("4x4 card", () -> shown(big, "202112345603", R.id.widget_view_4x4_mobileid_loading) && tappable(big));
		View card = view(big);
		assertEquals("김민준", text(card, R.id.widget_text_name));
		assertEquals("2021123456", text(card, R.id.widget_text_sno));
		assertEquals("컴퓨터공학과", text(card, R.id.widget_text_sosok));
		assertEquals("학부생", text(card, R.id.widget_text_hak));
		assertEquals("Mobile Student ID", text(card, R.id.widget_mobileid_title));
		Bitmap served = BitmapFactory.decodeFile("stubs/campus-server/student-photo.png");
		// The served photo's pixel at (60, 75) must show at (100, 115) of the widget's photo, so
		// both points depend on how the widget sizes the photo.
		assertEquals(served.getPixel(60, 75), photo(card).getPixel(100, 115));
		card.findViewById(R.id.widget_view_4x4_mobileid_view).performClick();
		waitFor("4x4 refreshed", () -> shown(big, "202112345604", R.id.widget_view_4x4_mobileid_loading));
		assertEquals(4, count("/native/mobileIdWidget.json"));
	}

	@Test
	public void noOrEndedSessionShowsLoginMessageAndTapOpensApp() {
		// With no cookie saved, the 3x2 shows the login text without any request, which the count
		// of 0 below confirms.
		int small = place(MobileIdWidget3x2.class, SMALL);
		waitFor("3x2 message", () -> LOGIN.equals(text(view(small), R.id.widget_mobileid_text)));
		assertEquals(View.GONE, view(small).findViewById(R.id.widget_mobileid_barcode).getVisibility());
		Intent open = tap(view(small).findViewById(R.id.widget_view_3x2_mobileid_main));
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("extrawidgetmobileid", open.getStringExtra("extramessagecategory"));
		assertEquals(0, count("/native/mobileIdWidget.json"));

		// The server answers MobileSessionTerminatedBySystemException for a session it does not know.
		saveCookie("ESM_JSESSIONID=ended-session");
		int big = place(MobileIdWidget4x4.class, BIG);
		waitFor("4x4 message", () -> LOGIN.equals(text(view(big), R.id.widget_mobileid_text)) && tappable(big));
		// Exactly one card request reached the server for the ended session.
		assertEquals(1, count("/native/mobileIdWidget.json"));
		assertEquals("Campus University", text(view(big), R.id.widget_mobileid_title));
		assertEquals(View.GONE, view(big).findViewById(R.id.widget_mobileid_barcode).getVisibility());
		open = tap(view(big).findViewById(R.id.widget_view_4x4_mobileid_view));
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void staffWithoutPhotoGetsPlaceholderAndKeepsSession() {
		saveCookie("ESM_JSESSIONID=" + STAFF);
		int big = place(MobileIdWidget4x4.class, BIG);
		waitFor("4x4 card", () -> shown(big, "199800421707", R.id.widget_view_4x4_mobileid_loading) && tappable(big));
		assertEquals("이서연", text(view(big), R.id.widget_text_name));
		assertEquals("Mobile Staff ID", text(view(big), R.id.widget_mobileid_title));
		// The staff member has no photo, so after thumbnail.json the widget falls back to
		// mobile_id_empty. Its pixel at (75, 90) must appear at (100, 115).
		Bitmap empty = BitmapFactory.decodeResource(app.getResources(), R.drawable.mobile_id_empty);
		assertEquals(empty.getPixel(75, 90), photo(view(big)).getPixel(100, 115));
		assertTrue(server.requests().contains("/native/thumbnail.json"));
		// The saved cookie is unchanged, so a missing photo does not end the session.
		assertEquals("ESM_JSESSIONID=" + STAFF, CSharedPreferencesHelper.getValue(app, "kr.ac.lanririo.m", "Cookie", ""));
	}

	@Test
	public void withheldCardShowsTheServersMessageInBothWidgets() {
		saveCookie("ESM_JSESSIONID=" + WITHHELD);
		int small = place(MobileIdWidget3x2.class, SMALL);
		int big = place(MobileIdWidget4x4.class, BIG);
		// This waits for both widgets' card requests and the 4x4's one thumbnail request. settle
		// then lets the answers reach the views.
		waitFor("both answers", () -> count("/native/mobileIdWidget.json") == 2 && count("/native/thumbnail.json") == 1);
		settle();
		for (int id : new int[] {small, big}) {
			assertEquals(View.VISIBLE, view(id).findViewById(R.id.widget_mobileid_text).getVisibility());
			assertEquals(LOGIN, text(view(id), R.id.widget_mobileid_text));
			assertEquals(View.GONE, view(id).findViewById(R.id.widget_mobileid_barcode).getVisibility());
		}
		// A card value outside ISO-8859-1 can't be a QR code: that is reported, not a crash.
		for (QRCodeMaker maker : new QRCodeMaker[] {new MobileIdWidget3x2(), new MobileIdWidget4x4()}) {
			assertThrows(WriterException.class, () -> maker.generateQRCode("학번2022654321", 100, 100, Color.BLACK));
		}
	}

	/** The cookie string MainActivity saves from the service's pages after login. */
	void saveCookie(String cookie) {
		CSharedPreferencesHelper.setValue(app, "kr.ac.lanririo.m", "Cookie", cookie);
	}

	/** The user places a widget: the host hands its provider APPWIDGET_UPDATE with the new id. */
	int place(Class<? extends AppWidgetProvider> provider, int layout) {
		// Returns the widget id that view, shown and tappable later use to find this widget.
		return shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
	}

	View view(int id) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	Intent tap(View v) {
		v.performClick();
		// Idling runs what the click queued on the main looper, so the started activity can be
		// read right after.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	boolean tappable(int id) {
		// Only the 4x4's view id is looked up, and callers use this for the 4x4 widget alone.
		return view(id).findViewById(R.id.widget_view_4x4_mobileid_view).hasOnClickListeners();
	}

	/** The widget's QR code reads as this text and its loading panel is gone (the last step of an update). */
	boolean shown(int id, String qr, int loading) {
		View v = view(id);
		return qr.equals(qr(v.findViewById(R.id.widget_mobileid_barcode))) && v.findViewById(loading).getVisibility() == View.GONE;
	}

	static String qr(ImageView image) {
		Drawable d = image.getDrawable();
		// Null while no bitmap has been set, so a polling caller keeps waiting instead of failing.
		if (!(d instanceof BitmapDrawable)) {
			return null;
		}
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		try {
			// Without the PURE_BARCODE hint the reader searches the bitmap. An image with no
			// readable code throws ReaderException, which becomes null.
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	static Bitmap photo(View card) {
		return ((BitmapDrawable) ((ImageView) card.findViewById(R.id.widget_ImagePhoto)).getDrawable()).getBitmap();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static int count(String path) {
		// Counts only requests whose path equals the given one exactly, over the whole test so
		// far.
		return (int) server.requests().stream().filter(path::equals).count();
	}
}
