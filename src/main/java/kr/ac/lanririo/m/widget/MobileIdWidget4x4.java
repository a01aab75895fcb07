/*
 * Drives a home-screen widget that shows a mobile ID card. The system update broadcast and the
 * custom WIDGETUPDATE action both run widgetData, which checks the stored session cookie and, when
 * it contains ESM_JSESSIONID, fetches card data on a new thread. setWidgetData shows a loading
 * state, parses the JSON and hands the fields to mobileIdInit, which downloads the photo, draws
 * the QR code and pushes the finished card. Failure paths call widgetViewControl with null views,
 * which builds a message layout that opens MainActivity on tap. The "Cookie" preference is shared
 * state: mobileIdImage may clear it, so later refreshes show the login prompt.
 */
package kr.ac.lanririo.m.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.EnumMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

import kr.ac.lanririo.m.MainActivity;
import kr.ac.lanririo.m.R;
import kr.ac.lanririo.m.config.iConfig;
import kr.ac.lanririo.m.localize.Localization;
import kr.ac.lanririo.m.util.helper.DeviceInfoHelper;
import kr.ac.lanririo.m.util.helper.LogHelper;
import kr.ac.lanririo.m.util.helper.WidgetDataHelper;
import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileIdWidget4x4 extends AppWidgetProvider implements QRCodeMaker {
	private static final String TAG = MobileIdWidget4x4.class.toString();

	/**
	 * Action used both as the card's tap target in mobileIdInit and as the alarm cancelled in
	 * onDeleted; onReceive treats it as a refresh request.
	 */
	public static final String WIDGETUPDATE = "kr.ac.lanririo.m.mobileIdwidget4x4.UPDATE";
	/**
	 * Static, so shared across provider instances; reset to zero whenever a WIDGETUPDATE broadcast
	 * arrives.
	 */
	public static  int update_delay = 0;
	/**
	 * Overwritten on every onReceive; the methods below take the context as a parameter instead of
	 * reading this field.
	 */
	public Context context;

	@Override
	public void onEnabled(Context context) {
		LogHelper.d(TAG,"======================= onEnabled() =======================");
		super.onEnabled(context);

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		LogHelper.d(TAG,"======================= onUpdate() =======================");
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		LogHelper.d(TAG,"======================= onDeleted() =======================");

		// Rebuilt with the same action and request code 0, so it matches the PendingIntent
		// registered with AlarmManager and cancel removes that alarm; FLAG_UPDATE_CURRENT creates
		// one if none exists.
		Intent intent = new Intent(WIDGETUPDATE);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);

		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		LogHelper.d(TAG,"======================= onDisabled() =======================");
		super.onDisabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		this.context = context;
		String action = intent.getAction();

		LogHelper.d(TAG,"onReceive() action = " + action);
		// The system update and WIDGETUPDATE both lead to widgetData, which does the real work,
		// because onUpdate only logs; the action comparison ignores case.
		if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			LogHelper.d(TAG,"초기 위젯 업데이트");
			widgetData(context);
		} else if (intent.getAction().equalsIgnoreCase(WIDGETUPDATE)) {
			LogHelper.d(TAG,"WIDGETUPDATE : 위젯 업데이트");
			update_delay = 0;
			widgetData(context);
		}

		// For a deletion broadcast the id is read from the extras and onDeleted runs for it,
		// unless it equals INVALID_APPWIDGET_ID; every other action is also passed to
		// super.onReceive here.
		if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)){
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.INVALID_APPWIDGET_ID);
			if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[]{appWidgetId});
			}
		}
		else {
			super.onReceive(context, intent);
		}
	}

	// Barcode 정보 매칭
	public void mobileIdInit(Context context,String kor_name,String sosok_name,String jikwi_gb_nm,String gaein_no,String user_gb,String barcode_chasu,String success,String message,String membershipCard) {
		// Builds a fresh card layout, fills the photo, QR code and text fields, then hands the
		// views to widgetViewControl, which pushes them to every widget instance.
		RemoteViews update_appWidgets = new RemoteViews(context.getPackageName(), R.layout.widget_mobile_id_4x4);
		LogHelper.d(TAG,"views contenxt : "+context.getPackageName());

		Bitmap bitmap = null;

		try {
			// A blocking network call; this method is reached from the thread started in
			// widgetData. If it throws, the error is logged and the placeholder below is used.
			bitmap = mobileIdImage(context, iConfig.MAIN_URL + "/native/thumbnail.json");
		} catch (Exception e) {
			LogHelper.d(TAG,"getThumbnail error : "+e.getMessage());
		}

		LogHelper.d(TAG,"tmobileIdImage2 ");
        // The placeholder drawable, scaled to 150x180, replaces a null download or a bitmap with
        // no height.
        if(bitmap == null){
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mobile_id_empty);
            bitmap = Bitmap.createScaledBitmap(bitmap, 150, 180, true);
        }
        else if (bitmap.getHeight() <= 0) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mobile_id_empty);
            bitmap = Bitmap.createScaledBitmap(bitmap, 150, 180, true);
        }
        if (bitmap == null || bitmap.getHeight() <=0) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mobile_id_empty);
            bitmap = Bitmap.createScaledBitmap(bitmap, 150, 180, true);
        }

		// Whatever its source, the photo ends at 200x230, so the placeholder is scaled up again.
		bitmap = Bitmap.createScaledBitmap(bitmap, 200, 230, true);
		update_appWidgets.setImageViewBitmap(R.id.widget_ImagePhoto, bitmap);
		update_appWidgets.setViewVisibility(R.id.widget_ImagePhoto, View.VISIBLE);

		// Qrcode setting
		try {
			// The QR side is 35% of the device width in integer arithmetic; for example, a width
			// of 1080 gives 1080*35 = 37800, divided by 100 gives 378 px square.
			int widthAndHeight = (DeviceInfoHelper.getWidth(context) * 35) / 100;
			// success is compared as the text "true"; any other value sends the localized message
			// instead of the card.
			if(success.equals("true")){
				Bitmap tempBitmap = generateQRCode(membershipCard,widthAndHeight,widthAndHeight,Color.BLACK);
				update_appWidgets.setImageViewBitmap(R.id.widget_mobileid_barcode,tempBitmap);
			}
			else{
				// Passing null views pushes a separate message-only layout, which stays in place
				// of the card.
				widgetViewControl(context,null,null,Localization.get(message));
				return;
			}
		} catch (WriterException e) {
			// A WriterException, such as a card string that ISO-8859-1 can't encode, is only
			// printed, and the card is still filled in without a new QR image.
			e.printStackTrace();
		}

		//mobileid data setting
		update_appWidgets.setTextViewText(R.id.widget_text_hak, jikwi_gb_nm);
		update_appWidgets.setTextViewText(R.id.widget_text_name, kor_name);
		update_appWidgets.setTextViewText(R.id.widget_text_sno, gaein_no);
		update_appWidgets.setTextViewText(R.id.widget_text_sosok, sosok_name);
		// A user_gb beginning with "01" selects the student title and background; every other
		// value, including an empty one, gets the employee version.
		if(user_gb.startsWith("01")) {
			update_appWidgets.setTextViewText(R.id.widget_mobileid_title, Localization.get("studentId"));  //"학생증"
			update_appWidgets.setInt(R.id.widget_mobileid_barcode_top,
                    "setBackgroundResource", R.drawable.mobileid_barcode_top_student);
		}
		else {
			update_appWidgets.setTextViewText(R.id.widget_mobileid_title, Localization.get("employeeId")); //사원증
			update_appWidgets.setInt(R.id.widget_mobileid_barcode_top,
                    "setBackgroundResource", R.drawable.mobileid_barcode_top_faculty);
		}

		// Tapping the card rebroadcasts WIDGETUPDATE, so a tap refreshes the widget rather than
		// opening the app.
		PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(WIDGETUPDATE), PendingIntent.FLAG_UPDATE_CURRENT);
		// Shows the card and hides the message text and loading view, undoing the loading state
		// that setWidgetData pushed first.
		update_appWidgets.setViewVisibility(R.id.widget_view_4x4_mobileid_main, View.VISIBLE);
		update_appWidgets.setViewVisibility(R.id.widget_mobileid_text, View.GONE);
		update_appWidgets.setViewVisibility(R.id.widget_mobileid_barcode, View.VISIBLE);
		update_appWidgets.setViewVisibility(R.id.widget_mobileid_user_text, View.VISIBLE);
		update_appWidgets.setViewVisibility(R.id.widget_view_4x4_mobileid_loading, View.GONE);

		update_appWidgets.setOnClickPendingIntent(R.id.widget_view_4x4_mobileid_view, intent);
		// Because views is not null, widgetViewControl pushes them unchanged and ignores both the
		// intent and the message argument.
		widgetViewControl(context,intent,update_appWidgets,Localization.get("requiredUpdateMsg"));
	}



	// Downloads the ID photo using the stored session cookie
	public Bitmap mobileIdImage(Context context, String url) {
		// Stays null unless the response code is 200 and the body decodes as an image.
		Bitmap returnData = null;
		HttpURLConnection httpUrl = null;
		boolean error = false;
		String cookie = CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "Cookie", null);

		try {
			URL extUrl = new URL(url);
			String protocol = extUrl.getProtocol();
			// The https connection is cast to HttpsURLConnection, but both kinds are used only
			// through the HttpURLConnection API.
			if (protocol.toLowerCase().equals("https")) {
				httpUrl = (HttpsURLConnection) new URL(url).openConnection();
			} else
				httpUrl = (HttpURLConnection) new URL(url).openConnection();

			if (cookie != null) {
				try {
					// Each ';'-separated entry containing ESM_JSESSIONID sends the text after its
					// first '=' as the ESMCookie header; for example, "a=1; ESM_JSESSIONID=abc"
					// yields "abc". A later match replaces the header.
					StringTokenizer tokens = new StringTokenizer(cookie, ";");
					while (tokens.hasMoreElements()) {
						String entry = tokens.nextToken();
						int idx = entry.indexOf("ESM_JSESSIONID");
						if (idx != -1) {
							cookie = entry.substring(entry.indexOf("=") + 1,entry.length());
							httpUrl.setRequestProperty("ESMCookie", cookie);
							LogHelper.d(TAG," cookie : "+cookie);
						}
					}
				} catch (Exception e) {
					LogHelper.d(TAG,e.getMessage());
				}
			}

			String oldUserAgent = httpUrl.getRequestProperty("User-Agent");
			String newUserAgent = "ESNativeAppRequest:" + oldUserAgent;
			httpUrl.setRequestProperty("User-Agent", newUserAgent);
			httpUrl.connect();

			if (httpUrl.getResponseCode() == 200) {
				InputStream inputStream = httpUrl.getInputStream();
				BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

				// decodeStream returns null when the body is not a decodable image, which
				// mobileIdInit then treats as a missing photo.
				returnData = BitmapFactory.decodeStream(bufferedInputStream);
				bufferedInputStream.close();
				inputStream.close();
			}
			else {
				JSONObject json = null;
				// 서버에서 전달한 에러 사항이 존재하면
				if (httpUrl != null && httpUrl.getErrorStream() != null) {
					InputStreamReader isr = new InputStreamReader(httpUrl.getErrorStream());
					String line = new BufferedReader(isr).readLine();
					json = line != null ? new JSONObject(line) : null;
				}

				// Setting error makes the finally block clear the stored cookie.
				// API_THUMBNAIL_ERROR resets it, so the session is kept and the placeholder photo
				// is used. An empty message leaves error set, and other messages are also shown in
				// the widget's message layout.
				if (json != null && !json.isNull("error_message")) {
					error = true;
					String errorMessage = json.getString("error_message");
					if (!"".equals(errorMessage)) {
						if("API_THUMBNAIL_ERROR".equals(errorMessage)){
							error = false;
						}
						else{
							LogHelper.d(TAG,"get Thumbnail error : "+errorMessage);
							widgetViewControl(context,null,null,errorMessage);
						}
					}
				}
			}
		} 
		catch (Exception e) {
			// Network, stream and JSON failures all end here and are logged; the method then
			// returns null.
			LogHelper.d(TAG,e.getMessage());
        } 
		finally {
            if (httpUrl != null) {
            	try {
                    // Clear the stored cookie when the server reported an error
                    if (httpUrl.getResponseCode() != HttpURLConnection.HTTP_OK) { 
                        // Clearing the cookie to "" makes the next widgetData call find no
                        // ESM_JSESSIONID and show the login prompt.
                        if(error){
                        	CSharedPreferencesHelper.setValue(context, iConfig.APP_PACKAGE_NAME, "Cookie", "");
                        }
                    } 

					httpUrl.disconnect();
				} 
				catch (IOException e) {
					LogHelper.d(TAG,e.getMessage());
				}
            }
        }
		return returnData;
	}
	
	private void widgetData(Context context) {
		// The "" default lets contains run without a null check; the locale is set from the same
		// cookie before any message text is looked up.
		String cookie = CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "Cookie", "");
		Localization.setLocalization(context, cookie);
		if (cookie.contains("ESM_JSESSIONID")) {
			// The fetch runs on a new thread because Android forbids network calls on the main
			// thread, where broadcasts are delivered.
			Thread th = new Thread() {
				public void run() {
					LogHelper.d(TAG,"=========위젯 쿠키 있음===========");
					// setWidgetData reads index 0 as the JSON body and index 1 as the status code
					// in text form.
					String[] CheckData = WidgetDataHelper.getData(context,iConfig.MAIN_URL + "/native/mobileIdWidget.json", cookie);
					setWidgetData(context, CheckData);
				}
			};
			th.start();
		} else {
			LogHelper.d(TAG,"=========위젯 쿠키 없음===========");
			widgetViewControl(context,null,null,Localization.get("requiredLoginMsg"));
		}
	}

	@SuppressWarnings("deprecation")
	private void setWidgetData(Context context, String[] CheckData) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews update_appWidgets = new RemoteViews(context.getPackageName(), R.layout.widget_mobile_id_4x4);

		// One RemoteViews object in the loading state is pushed to every instance of this provider
		// before the response is checked.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MobileIdWidget4x4.class));
		for (int appWidgetId : appWidgetIds) {
			update_appWidgets.setViewVisibility(R.id.widget_mobileid_text, View.GONE);
			update_appWidgets.setViewVisibility(R.id.widget_view_4x4_mobileid_main, View.GONE);
			update_appWidgets.setViewVisibility(R.id.widget_view_4x4_mobileid_loading, View.VISIBLE);
			appWidgetManager.updateAppWidget(appWidgetId, update_appWidgets);
		}
		
		try {
			// The null checks come first so the equals calls can't run on null; a missing array, a
			// status other than "200" or an empty body all show the login prompt.
			if (CheckData == null || CheckData[0] == null || CheckData[1] == null || (!CheckData[1].equals("200")) || (CheckData[0].equals(""))) {
				widgetViewControl(context,null,null,Localization.get("requiredLoginMsg"));
			} 
			else {
				JSONObject json = new JSONObject(CheckData[0]);
				// The checks run in order: exception, then a non-empty error_message, then data,
				// and otherwise the login prompt. Two exception names map to the login prompt; any
				// other name is shown as it stands.
				if (!json.isNull("exception")) {
					String exceptionMessage = json.getString("exception");
					LogHelper.d(TAG,"exception : "+exceptionMessage);
					if("DuplicatedLoginException".equals(exceptionMessage) || "MobileSessionTerminatedBySystemException".equals(exceptionMessage))
						widgetViewControl(context,null,null,Localization.get("requiredLoginMsg"));
					else
						widgetViewControl(context,null,null,exceptionMessage);
				} 
				else if (!json.isNull("error_message") && (!json.getString("error_message").equals(""))) {
					String errmessage = json.getString("error_message");
					LogHelper.d(TAG,"error_message : "+errmessage);
					widgetViewControl(context,null,null,errmessage);
				}
				else if (!json.isNull("data")) {
					// data is read as text and parsed again. getString throws when any of the nine
					// fields is missing, and the catch below turns that into the login prompt.
					String data = json.getString("data");

					JSONObject list = new JSONObject(data);

					String kor_name = list.getString("kor_name"); //Name
					String sosok_name = list.getString("sosok_name"); //Department
					String jikwi_gb_nm = list.getString("jikwi_gb_nm"); //Position
					String gaein_no = list.getString("gaein_no"); //Personal No
					String user_gb = list.getString("user_gb");  //user type
					String barcode_chasu = list.getString("barcode_chasu");
					
					String success = list.getString("success");
					String message = list.getString("message");
					String membershipCard = list.getString("membershipCard");
					mobileIdInit(context,kor_name,sosok_name,jikwi_gb_nm,gaein_no,user_gb,barcode_chasu,success,message,membershipCard);
				} 
				else 
					widgetViewControl(context,null,null,Localization.get("requiredLoginMsg"));
			}

		}
		catch (JSONException e) {
			// Any JSON failure here, including a malformed body or a missing card field, shows the
			// login prompt.
			widgetViewControl(context,null,null,Localization.get("requiredLoginMsg"));
		}
	}

	@SuppressWarnings("deprecation")
	private void widgetViewControl(Context context,PendingIntent intent,RemoteViews views, String errorMessage) {
		// Pushes one RemoteViews object to every instance. With null views it builds the message
		// layout, and with null intent a tap opens MainActivity.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MobileIdWidget4x4.class));
		Intent mainIntent = new Intent(context, MainActivity.class);
		if(intent == null) 
			intent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if(views == null) {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_mobile_id_4x4);
			views.setViewVisibility(R.id.widget_view_4x4_mobileid_main, View.VISIBLE);
			views.setViewVisibility(R.id.widget_view_4x4_mobileid_loading, View.GONE);
			// INVISIBLE keeps the space of the user text and photo in the layout, while the QR
			// view is set to GONE and the message takes its place.
			views.setViewVisibility(R.id.widget_mobileid_user_text, View.INVISIBLE);
			views.setViewVisibility(R.id.widget_ImagePhoto, View.INVISIBLE);
			views.setTextViewText(R.id.widget_mobileid_title,Localization.get("univName"));
			
			views.setViewVisibility(R.id.widget_mobileid_barcode, View.GONE);
			views.setViewVisibility(R.id.widget_mobileid_text, View.VISIBLE);
			// A null message shows empty text rather than leaving whatever text the layout held
			// before.
			if(errorMessage != null)
				views.setTextViewText(R.id.widget_mobileid_text, errorMessage);
			else
				views.setTextViewText(R.id.widget_mobileid_text, "");
			views.setOnClickPendingIntent(R.id.widget_view_4x4_mobileid_view, intent);
		}
		
		for (int appWidgetId : appWidgetIds) {
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
	
	@Override
	public Bitmap generateQRCode(String str, int desiredWidth, int desiredHeight, int color) throws WriterException {
		Charset charset = Charset.forName("ISO-8859-1");
		CharsetEncoder encoder = charset.newEncoder();
		byte[] b = null;
	    try {		        
	        // Convert a string to ISO-LATIN-1 bytes in a ByteBuffer
	        // The new ByteBuffer is ready to be read.
	        ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(str));
	        // array() returns the whole backing buffer, which can be longer than the encoded
	        // bytes. A string that can't be encoded is reported as a WriterException.
	        b = bbuf.array();
	    } catch (CharacterCodingException e) {
	        System.out.println(e.getMessage());
	        throw new WriterException(e);
	    }		      

	    // The encoded bytes are turned back into a String with the same charset, so each byte
	    // becomes one character; the CHARACTER_SET hint makes zxing encode them as ISO-8859-1.
	    String data = new String(b, charset);
	    Writer writer = new MultiFormatWriter();
	    
	    Map<EncodeHintType,Object> hintMap = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
	    hintMap.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
	    // The quiet zone around the code is two modules wide.
	    hintMap.put(EncodeHintType.MARGIN, 2);	//margin value!
	    BitMatrix bitMatrix = writer.encode(data, BarcodeFormat.QR_CODE, desiredWidth,desiredHeight,hintMap);

	    // Pixels are set one at a time, with dark modules in the given color and all others white;
	    // a 378x378 code takes 142,884 setPixel calls.
	    Bitmap image = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
	    for (int x = 0; x < desiredWidth; x++) {
	        for (int y = 0; y < desiredHeight; y++) {
	        	image.setPixel(x, y, bitMatrix.get(x, y) == true ? color : Color.WHITE);
	        }
	    }
	    
	    return image;
	}
}
