package kr.ac.lanririo.m;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import kr.ac.lanririo.m.localize.Localization;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 16: labels by device language or the ESM_LANG cookie, and the language file refreshed from the server. */
public class LocalizationTest extends AppTestBase {
	static final String FILE = "/resources/app/multilingualData.js";

	@Test
	public void labelsFollowDeviceLanguageUnlessTheLangCookieSaysOtherwise() {
		// The device language is English by default here, where "config" reads "Settings".
		assertEquals("Settings", label(null));
		assertEquals("설정", label("ESM_JSESSIONID=" + STUDENT + "; ESM_LANG=ko"));
		// An unsupported device language falls back to English; a cookie without ESM_LANG doesn't
		// change that.
		RuntimeEnvironment.setQualifiers("ja");
		assertEquals("Settings", label("ESM_JSESSIONID=" + STUDENT));
		RuntimeEnvironment.setQualifiers("ko");
		assertEquals("설정", label(null));
		// With ESM_LANG twice the later one wins, even over a Korean device.
		assertEquals("Settings", label("ESM_LANG=ko; ESM_LANG=en"));
		// Each call also asked for the language file; let those requests land in this test.
		waitFor("the downloads", () -> requests() >= 5);
	}

	@Test
	public void languageFileIsSavedThenRevalidatedAndA304KeepsIt() throws IOException {
		SharedPreferences prefs = app.getSharedPreferences("kr.ac.lanririo.m", 0);
		File saved = new File(LOCALIZE_DIR, "multilingualData.js");
		// The server serves the same bytes as this asset, so the saved copy must match byte for
		// byte.
		byte[] served = Files.readAllBytes(Paths.get("src/main/assets/multilingualData.js"));
		// A one-element array so the lambdas can count callbacks.
		int[] callbacks = {0};
		Localization.setLocalization(app, null, () -> callbacks[0]++);
		waitFor("the first download", () -> callbacks[0] == 1);
		// Later request numbers are counted from here.
		long before = requests();
		assertFalse(prefs.getString("ETag", "").isEmpty());
		assertFalse(prefs.getString("Last-Modified", "").isEmpty());
		assertArrayEquals(served, Files.readAllBytes(saved.toPath()));

		// Labels come from the saved copy from now on; both variants send its validators.
		String changed = new String(served, UTF_8).replace("\"Settings\"", "\"Saved\"");
		Files.write(saved.toPath(), changed.getBytes(UTF_8));
		// The variant without a callback must send the validators too.
		Localization.setLocalization(app, null);
		assertEquals("Saved", Localization.get("config"));
		validatorsSent(before + 1, prefs);
		Localization.setLocalization(app, null, () -> callbacks[0]++);
		validatorsSent(before + 2, prefs);
		// The stand-in answers 304; give the answers time to come back, then nothing may have changed.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
		// A 304 must neither call back nor overwrite the saved file.
		assertEquals(1, callbacks[0]);
		assertEquals(changed, new String(Files.readAllBytes(saved.toPath()), UTF_8));

		// Leave the shared labels as the app's own file has them.
		saved.delete();
		Localization.changeCountryCode(app, "en");
	}

	@Test
	public void laterStartAnswered304StillLabelsInTheDeviceLanguage() {
		startMain();
		waitFor("the saved language file", () -> new File(LOCALIZE_DIR, "multilingualData.js").isFile());
		// A new process: no language data in memory, the saved file still matches the server's.
		ReflectionHelpers.setStaticField(Localization.class, "LOCALIZE_DATA", null);
		MainActivity a = startMain();
		// Two requests: the first start's download and the second start's revalidation.
		waitFor("the second start's language call", () -> requests() == 2);
		// After a 304 the labels still come from the saved file, not from empty memory.
		assertEquals("Settings", ((TextView) a.findViewById(R.id.txt_setting_title)).getText().toString());
	}

	@Test
	public void downloadThatCouldNotBeSavedKeepsNoValidators() throws IOException {
		SharedPreferences prefs = app.getSharedPreferences("kr.ac.lanririo.m", 0);
		// A file stands where the folder should be, so the download can't be saved.
		LOCALIZE_DIR.getParentFile().mkdirs();
		Files.write(LOCALIZE_DIR.toPath(), "x".getBytes(UTF_8));
		int[] callbacks = {0};
		Localization.setLocalization(app, null);
		Localization.setLocalization(app, null, () -> callbacks[0]++);
		waitFor("both downloads", () -> requests() == 2);
		settle();
		// Kept validators would let the next request be answered 304 with nothing saved; the retry
		// below needs a full answer.
		assertEquals("", prefs.getString("ETag", "") + prefs.getString("Last-Modified", ""));
		assertEquals(0, callbacks[0]);

		// With the blocking file gone, the next download can be saved.
		LOCALIZE_DIR.delete();
		Localization.setLocalization(app, null, () -> callbacks[0]++);
		waitFor("the saved download", () -> callbacks[0] == 1);
		assertTrue(new File(LOCALIZE_DIR, "multilingualData.js").isFile());
	}

	/** Counted from the first download on: a request a previous test left in flight may land earlier. */
	static void validatorsSent(long request, SharedPreferences prefs) {
		waitFor("request " + request, () -> requests() == request);
		// Each conditional header must carry exactly the stored validator, or empty when none is
		// stored.
		assertEquals(prefs.getString("ETag", ""), server.lastHeader(FILE, "If-None-Match"));
		assertEquals(prefs.getString("Last-Modified", ""), server.lastHeader(FILE, "If-Modified-Since"));
	}

	static long requests() {
		// Only requests for the language file count; other calls to the server are ignored.
		return server.requests().stream().filter(FILE::equals).count();
	}

	String label(String cookie) {
		Localization.setLocalization(app, cookie);
		return Localization.get("config");
	}

}
