/*
 * Shows a QR code of the user's membership card, fetched from the server with the stored login
 * cookie. onReceive reacts to the system update broadcast and to WIDGETUPDATE, which tapping the
 * card also sends. widgetData checks the cookie and fetches on a background thread. widgetDataSet
 * shows the loading layout and parses the JSON reply. mobileIdInit then draws the code with
 * generateQRCode, and every other outcome goes through widgetViewControl as a text message that
 * opens MainActivity when tapped. Each view update is applied to every instance of this provider.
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
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import kr.ac.lanririo.m.MainActivity;
import kr.ac.lanririo.m.R;
import kr.ac.lanririo.m.app.gcm.CommonUtilities;
import kr.ac.lanririo.m.config.iConfig;
import kr.ac.lanririo.m.localize.Localization;
import kr.ac.lanririo.m.util.helper.DeviceInfoHelper;
import kr.ac.lanririo.m.util.helper.LogHelper;
import kr.ac.lanririo.m.util.helper.WidgetDataHelper;
import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileIdWidget3x2 extends AppWidgetProvider implements QRCodeMaker {

	private static final String TAG = "MobileIdWidget";

	/**
	 * Replaced on every broadcast by onReceive.
	 */
	public Context context;
	public static final String WIDGETUPDATE = "kr.ac.lanririo.m.mobileidwidget3x2.UPDATE";
	public static int update_delay;

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.i(TAG, "======================= onDeleted() =======================");
		//위젯삭제되면 자동 갱신 종료
		Intent intentUPDATE = new Intent(WIDGETUPDATE);
		// An alarm is cancelled only if its PendingIntent equals this one: same WIDGETUPDATE
		// action and request code 0, with extras ignored in the comparison.
		PendingIntent pendingUPDATE = PendingIntent.getBroadcast(context, 0, intentUPDATE, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingUPDATE);
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		Log.i(TAG, "======================= onDisabled() =======================");
		super.onDisabled(context);
	}


	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);
		this.context = context;

		final String action = intent.getAction();
		LogHelper.d(TAG, "onReceive() action = " + action  );

		// Actions are compared without case.
		if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			LogHelper.d(TAG, "초기 위젯 업데이트");
			
			// Any alarm that was set with a plain update broadcast at request code 0 is cancelled
			// before the refresh starts.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
			am.cancel(pendingIntent);		
			
			// widgetData returns at once. The fetch and the redraw finish later on its own thread.
			widgetData(context);
			
		} else if (intent.getAction().equalsIgnoreCase(WIDGETUPDATE)) {

			LogHelper.d(TAG, "WIDGETUPDATE : 위젯 업데이트");
			
			update_delay = 0;
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(WIDGETUPDATE), PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
			am.cancel(pendingIntent);

			
			widgetData(context);
			

		}

		// A deleted broadcast reaches onDeleted here only when the extra yields a valid id. All
		// other actions fall through to the base class.
		if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {

			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.INVALID_APPWIDGET_ID);

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else {
			// 다른 Ation은 부모 클래스로...
			super.onReceive(context, intent);
		}
	}

	/**
	 * Of the parsed fields, only success, message, user_gb and membershipCard are used. Because
	 * views is passed at the end, widgetViewControl just pushes it to every instance, and its
	 * message argument has no effect in that case.
	 */
	public void mobileIdInit(Context context, String gaein_no, String user_gb, String barcode_chasu, String success, String message, String membershipCard) {


		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mobile_id_3x2);
		
		try {
		    // The code is a square sized to 35% of the screen width in integer math. For example,
		    // 1080 * 35 / 100 = 378 px.
		    int widgetViewWidth = DeviceInfoHelper.getWidth(context) * 35 / 100;

		    
		    // success is compared as text. A JSON boolean read with getString also gives "true".
		    if (success.equals("true")) {
                Bitmap bitmap = generateQRCode(membershipCard, widgetViewWidth, widgetViewWidth, Color.BLACK);
                views.setImageViewBitmap(R.id.widget_mobileid_barcode, bitmap);
		    } else {
		        // Shows the server's message key, translated, instead of the card.
		        widgetViewControl(context, null, null, Localization.get(message));
		        return; // the message stays in place of the card
		    }

		} catch (WriterException e) {
			e.printStackTrace();
		}

    	// A user_gb that starts with "01" gets the student top image. Any other value gets the
    	// faculty one.
    	if(user_gb.startsWith("01")){
			views.setInt(R.id.mobileid_widget_barcode_top, "setBackgroundResource", R.drawable.mobileid_widget3x2_barcode_top_student);
    	}else{
			views.setInt(R.id.mobileid_widget_barcode_top, "setBackgroundResource", R.drawable.mobileid_widget3x2_barcode_top_faculty);
    	}

		Intent mobileid = new Intent(WIDGETUPDATE);
		// This is the same action and request code that onDeleted cancels, so both refer to one
		// PendingIntent.
		PendingIntent clickIntent = PendingIntent.getBroadcast(context, 0, mobileid, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_view_3x2_mobileid_main, clickIntent); 		

		//로딩창 지우기
		views.setViewVisibility(R.id.widget_mobileid_text, View.GONE);
		views.setViewVisibility(R.id.widget_mobileid_barcode, View.VISIBLE);	
		views.setViewVisibility(R.id.widget_view_3x2_mobileid, View.VISIBLE);
		views.setViewVisibility(R.id.widget_view_3x2_mobileid_loading, View.GONE);
		widgetViewControl(context, null, views ,Localization.get("requiredLoginMsg"));
	}

    private void widgetData(final Context context){
		
		String cookie = CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "Cookie", "");
        Localization.setLocalization(context, cookie);

		if(cookie.contains("ESM_JSESSIONID")){
			
		    Thread thread=new Thread(){
					@Override
					public void run(){
						// widgetDataSet reads data[0] as the response body and data[1] as the
						// status code text.
						String[] data = WidgetDataHelper.getData(context, iConfig.MAIN_URL + "/native/mobileIdWidget.json", cookie);
						widgetDataSet(context, data);
					}
			    } ;
			       
			thread.start();

		} else{
			LogHelper.d(TAG, "=========위젯 쿠키 없음===========");
			widgetViewControl(context, null, null, Localization.get("requiredLoginMsg"));
		}
		
    }

	/**
	 * Runs on the fetch thread. It first shows the loading layout on every instance, then settles
	 * on one outcome. A bad response, a duplicate-login or session-ended exception, or a reply
	 * without "data" shows the login message. Any other exception name, or a non-empty
	 * error_message, is shown as it is. "data" leads to mobileIdInit.
	 */
	private void widgetDataSet(Context context, String[] data){
		
		//리모트 뷰 정의후 로딩창 보여주기
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mobile_id_3x2);		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MobileIdWidget3x2.class));
	    int N = appWidgetIds.length;
	    for (int i = 0; i < N; i++) {
	    	
	    	int appWidgetId = appWidgetIds[i];
	    	views.setViewVisibility(R.id.widget_view_3x2_mobileid, View.GONE);
	    	views.setViewVisibility(R.id.widget_view_3x2_mobileid_loading, View.VISIBLE);
	    	appWidgetManager.updateAppWidget(appWidgetId, views);		
		}		
	
		try {
		
			// For example, status "401" or an empty body falls back to the login message.
			if(data==null || data[0] == null || data[1] == null || !data[1].equals("200") || data[0].equals("")){
				widgetViewControl(context, null, null, Localization.get("requiredLoginMsg"));
			}else{
			
				LogHelper.d(TAG, "###12 data0: " + Arrays.toString(data));
				LogHelper.d(TAG, "url connection 연결 성공");

				JSONObject jsonObject = new JSONObject(data[0]);
			
				if(!jsonObject.isNull("exception") ) {
					String exception = jsonObject.getString("exception");
					LogHelper.d(TAG, "exception : " + exception);

					if ("DuplicatedLoginException".equals(exception) || "MobileSessionTerminatedBySystemException".equals(exception)) {
    					widgetViewControl(context, null, null, Localization.get("requiredLoginMsg"));
    				} else {
						widgetViewControl(context, null, null, exception);
					}
				} else if ( !jsonObject.isNull("error_message") && !jsonObject.getString("error_message").equals("") ) {
					String error_message = jsonObject.getString("error_message");
					LogHelper.d(TAG, "error_message : " + error_message);
					widgetViewControl(context, null, null, error_message);

				} else if(!jsonObject.isNull("data")){

					//학생정보
					JSONObject jSonObjectData = new JSONObject(jsonObject.getString("data"));
					LogHelper.d(TAG, "jSonObjectData : " + jSonObjectData);
					
					//다시 parsing
					String gaein_no = jSonObjectData.getString("gaein_no");
					String user_gb = jSonObjectData.getString("user_gb");
					String barcode_chasu = jSonObjectData.getString("barcode_chasu");
					String success = jSonObjectData.getString("success");
					String message = jSonObjectData.getString("message");
					String membershipCard = jSonObjectData.getString("membershipCard");

					// All six getString calls must succeed first. A missing key throws
					// JSONException, which the catch below turns into the login message.
					mobileIdInit(context, gaein_no, user_gb, barcode_chasu, success, message, membershipCard);
				
				} else {
					widgetViewControl(context, null, null, Localization.get("requiredLoginMsg"));
				}
			}

		} catch (JSONException e) {
			widgetViewControl(context, null, null, Localization.get("requiredLoginMsg"));
		}

	}
	
	/**
	 * A null clickIntent becomes a tap that opens MainActivity with the mobile-id category. A null
	 * views becomes the text layout showing message, or empty text when message is null. A views
	 * that is passed in is pushed unchanged, and clickIntent and message go unused. Either way the
	 * same views goes to every instance of this provider.
	 */
	private void widgetViewControl(Context context, PendingIntent clickIntent, RemoteViews views, String message){
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MobileIdWidget3x2.class));

	    //intent going to the MainActivity
		Intent intent = new Intent(context, MainActivity.class);
		
		if(clickIntent==null){
			intent.putExtra(CommonUtilities.EXTRA_MESSAGE_CATEGORY, CommonUtilities.EXTRA_WIDGET_MOBILE_ID);
			clickIntent = PendingIntent.getActivity(context, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		
		if(views==null){
			views = new RemoteViews(context.getPackageName(), R.layout.widget_mobile_id_3x2);	  
			views.setViewVisibility(R.id.widget_mobileid_text, View.VISIBLE);
			views.setViewVisibility(R.id.widget_mobileid_barcode, View.GONE);
				
			views.setViewVisibility(R.id.widget_view_3x2_mobileid, View.VISIBLE);
			views.setViewVisibility(R.id.widget_view_3x2_mobileid_loading, View.GONE);
			if(message != null){
				views.setTextViewText(R.id.widget_mobileid_text, message);
			}else{
				views.setTextViewText(R.id.widget_mobileid_text, "");
			}
	    	views.setOnClickPendingIntent(R.id.widget_view_3x2_mobileid_main, clickIntent);
		}
	    
	    for (int i = 0; i < appWidgetIds.length; ++i) {
	        appWidgetManager.updateAppWidget(appWidgetIds[i], views);		
		}		
	}

	/**
	 * Encodes the text to ISO-8859-1 bytes, and text outside that set becomes a WriterException.
	 * It rebuilds a String from those bytes and has zxing build a QR matrix with a 2-module
	 * margin. Each cell is then copied to one pixel: set cells get color and the rest get white. A
	 * 378×378 code takes 142,884 setPixel calls.
	 */
	@Override
    public Bitmap generateQRCode(String urlValue, int width, int height, int color) throws WriterException {

        //ISO-8859-1 인코딩값으로변환
        Charset charset = Charset.forName("ISO-8859-1");
        CharsetEncoder encoder = charset.newEncoder();

        // Characters outside ISO-8859-1 can't be encoded: that is reported as a WriterException.
        byte[] b = null;
        try {
            ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(urlValue));
            b = bbuf.array();
        } catch (CharacterCodingException e) {
            System.out.println(e.getMessage());
            throw new WriterException(e);
        }
        String data = new String(b, charset);

        //QR Code Encoding
        Writer writer = new MultiFormatWriter();
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // The hint makes zxing write the characters as ISO-8859-1 bytes, which matches the
        // encoding check above.
        hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
        hints.put(EncodeHintType.MARGIN, 2); /* default = 4 */

        // zxing fits the code into the requested width and height, so the loops below read one
        // matrix cell per bitmap pixel.
        BitMatrix byteMatrix = writer.encode(data, BarcodeFormat.QR_CODE, width, height, hints);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int bit_x = 0; bit_x < width; bit_x++) {
            for (int bit_y = 0; bit_y < height; bit_y++) {
                if (byteMatrix.get(bit_x, bit_y)) {
                    bitmap.setPixel(bit_x, bit_y, color);
                } else {
                    bitmap.setPixel(bit_x, bit_y, Color.WHITE);
                }
            }
        }

        return bitmap;
    }


}
