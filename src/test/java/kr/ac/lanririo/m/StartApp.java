package kr.ac.lanririo.m;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does, under Robolectric with the campus stand-in server: launches
 * MainActivity, allows what it asks, prints the URL the WebView was given and writes a screenshot
 * of the window to target/start.png. Not a test: run it with
 * mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws IOException {
		MainActivity activity = startMain();
		System.out.println("WebView URL: " + lastUrl(activity));

		View window = activity.getWindow().getDecorView();
		// createBitmap throws if the window has not been laid out yet and its width or height is
		// 0.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// The NATIVE graphics mode on the class is what makes this draw real pixels; in the legacy
		// mode the PNG would come out blank.
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so this fails if no target folder exists
		// there.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
