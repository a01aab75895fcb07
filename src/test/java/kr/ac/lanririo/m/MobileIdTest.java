/*
 * Tests the mobile ID card that MainActivity shows when a page sends toNative command 0 with
 * view_index 0. It checks the card's flipper position, its text fields and title by user_gb, and
 * the photo fetched for the session. It also checks the QR code drawn on a timer tick, read back
 * with ZXing, and the 30-second countdown that reloads mobileId.page. The timer state is read
 * through the activity's elapsedTime and time fields. Tests cancel or destroy so that ticks don't
 * run on into later tests.
 */
package kr.ac.lanririo.m;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

import org.junit.Test;

/** Job 4: the mobile ID card a page opens with Android.toNative command 0, view_index 0. */
public class MobileIdTest extends AppTestBase {

	/**
	 * This builds the JSON a page passes to toNative, with jikwi_gb_nm fixed. Values are pasted in
	 * without escaping, so arguments must not contain quotes or backslashes.
	 */
	static String card(String name, String sosok, String no, String userGb, String success, String message, String code) {
		return "{\"status\":200,\"command\":0,\"data\":{\"view_index\":0,\"kor_name\":\"" + name + "\",\"sosok_name\":\""
				+ sosok + "\",\"jikwi_gb_nm\":\"학부생\",\"gaein_no\":\"" + no + "\",\"user_gb\":\"" + userGb
				+ "\",\"success\":\"" + success + "\",\"message\":\"" + message + "\",\"membershipCard\":\"" + code + "\"}}";
	}

	static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void studentCardShowsPhotoQrCodeAndCountdown() throws Exception {
		MainActivity a = startMain();
		login(a, STUDENT);
		toNative(a, card("김민준", "컴퓨터공학과", "2021123456", "01", "true", "", "202112345601"));

		// The card sits at index 3 of the main ViewFlipper.
		assertEquals(3, ((ViewFlipper) a.findViewById(R.id.viewflipper)).getDisplayedChild());
		assertEquals("김민준", text(a, R.id.text_name));
		assertEquals("컴퓨터공학과", text(a, R.id.text_sosok));
		assertEquals("2021123456", text(a, R.id.text_sno));
		assertEquals("Mobile Student ID", text(a, R.id.mobileid_title));

		// The photo the stand-in serves for the student's session (ESMCookie) replaces the placeholder.
		ImageView photo = a.findViewById(R.id.ImagePhoto);
		int served = BitmapFactory.decodeFile("stubs/campus-server/student-photo.png").getPixel(0, 0);
		// The photo is done when the centre of its 200 by 230 bitmap has the served file's first
		// pixel colour, so the check relies on the served image being that colour at both points.
		waitFor("the photo", () -> bitmap(photo).getPixel(100, 115) == served);
		assertEquals(200, bitmap(photo).getWidth());
		assertEquals(230, bitmap(photo).getHeight());

		// Once laid out, the timer's tick draws the QR code of membershipCard.
		ImageView qr = a.findViewById(R.id.mobileid_barcode);
		waitFor("the QR code", () -> qr.getDrawable() != null && qr.getVisibility() == View.VISIBLE);
		Bitmap b = bitmap(qr);
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)));
		// PURE_BARCODE has the reader treat the whole bitmap as one upright code, without
		// searching for it.
		assertEquals("202112345601", new QRCodeReader().decode(image, Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
		// The label shows 30 minus the ticks so far; after 3 ticks it reads "27초 남았습니다.".
		assertEquals((30 - a.elapsedTime) + "초 남았습니다.", text(a, R.id.txt_elapsed_time));

		// At 30 seconds the mobile ID page is reloaded for a fresh code.
		a.elapsedTime = 29;
		waitFor("the reload", () -> (SERVICE + "/native/mobileId.page").equals(lastUrl(a)));
		a.time.cancel();
	}

	@Test
	public void shownAgainTheCardCountsDownOnceAndStopsWithTheScreen() {
		MainActivity a = startMain();
		String card = card("김민준", "컴퓨터공학과", "2021123456", "01", "true", "", "202112345601");
		// The card is opened twice on purpose. A second timer would advance elapsedTime twice per
		// second and break the count below.
		toNative(a, card);
		toNative(a, card);
		// From a moment after the first ticks to the middle of the third second: two ticks of one timer.
		long start = System.currentTimeMillis();
		waitFor("the first ticks", () -> System.currentTimeMillis() - start > 300);
		int first = a.elapsedTime;
		waitFor("two more seconds", () -> System.currentTimeMillis() - start > 2500);
		// About 2.2 seconds after first was read, exactly two more ticks must have run. If first
		// was 1, the label reads "27초 남았습니다.".
		assertEquals((30 - first - 2) + "초 남았습니다.", text(a, R.id.txt_elapsed_time));

		// onDestroy must stop the timer, so elapsedTime stays the same over the next 1.2 seconds.
		a.onDestroy();
		int left = a.elapsedTime;
		long stop = System.currentTimeMillis();
		waitFor("another second", () -> System.currentTimeMillis() - stop > 1200);
		assertEquals(left, a.elapsedTime);
	}

	@Test
	public void staffCardWithoutSuccessShowsTheMessage() {
		MainActivity a = startMain();
		// user_gb "02" gives the staff title. With success "false" and an empty code, the server's
		// message replaces the QR image.
		toNative(a, card("이서연", "학사지원팀", "1998004217", "02", "false", "발급 대상이 아닙니다", ""));

		assertEquals("Mobile Staff ID", text(a, R.id.mobileid_title));
		TextView message = a.findViewById(R.id.mobileid_barcode_text);
		waitFor("the message", () -> message.getVisibility() == View.VISIBLE);
		assertEquals("발급 대상이 아닙니다", message.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.mobileid_barcode).getVisibility());
		a.time.cancel();
	}
}
