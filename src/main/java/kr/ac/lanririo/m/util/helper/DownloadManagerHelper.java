/*
 * Queues a file download with the system DownloadManager and saves it to the public Downloads
 * folder under the given file name. The request carries the WebView cookies for the URL and the
 * caller's user agent. A long toast is shown right after the download is queued.
 */
package kr.ac.lanririo.m.util.helper;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.Toast;

import kr.ac.lanririo.m.localize.Localization;

public class DownloadManagerHelper {

	public static void download(final Context context, final String url, final String mimetype, String useragent, String filename) {
		
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(url));
		
		// The cookies come from the WebView's CookieManager for this URL, so the download request
		// carries the same session as the page that started it.
		String cookies = CookieManager.getInstance().getCookie(url);
		request.addRequestHeader("Cookie", cookies);

		DownloadManager downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);

		// With a null mimetype no type is set, and DownloadManager works out the type itself.
		if(mimetype != null){
			request.setMimeType(mimetype);
		}
		request.addRequestHeader("User-Agent", useragent);
		request.setDescription("Downloading File " + filename);
		request.setAllowedOverMetered(true);
		request.setAllowedOverRoaming(true);
		request.setTitle(filename);
		
		// From API 11, the notification shows while the download runs and stays after it
		// completes; older versions can only show it while the download runs.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		else
			request.setShowRunningNotification(true);

        request.allowScanningByMediaScanner();
        request.setAllowedOverMetered(true);
        request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, filename);

        downloadManager.enqueue(request);
		
		// The toast appears as soon as the download is queued, not when it finishes.
		Toast.makeText(context, Localization.get("downloadTitle"), Toast.LENGTH_LONG).show();

	}
	
}
