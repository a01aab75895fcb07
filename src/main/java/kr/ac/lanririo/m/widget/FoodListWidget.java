/*
 * Runs a home-screen widget with up to three restaurant menu buttons, picked in a settings screen,
 * and one button that opens the app's settings page. onUpdate first shows the loading layout on
 * every instance. It then sets the language from the stored cookie and calls makeInitBtn, which
 * reads the picks from the default SharedPreferences through initWidgetListData. Each button fires
 * a broadcast back to this provider. onReceive checks the URL extra with menuWidgetUrl and then
 * opens MainActivity with that URL.
 */
package kr.ac.lanririo.m.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import java.util.Map;
import java.util.StringTokenizer;

import kr.ac.lanririo.m.BaseActivity;
import kr.ac.lanririo.m.MainActivity;
import kr.ac.lanririo.m.R;
import kr.ac.lanririo.m.SettingWidgetActivity;
import kr.ac.lanririo.m.app.gcm.CommonUtilities;
import kr.ac.lanririo.m.config.iConfig;
import kr.ac.lanririo.m.localize.Localization;
import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;

public class FoodListWidget extends AppWidgetProvider {

    /**
     * Stored in onUpdate and read by searchBtn. It is null until an update has arrived, because
     * the system may build a new provider instance for each broadcast.
     */
    private Context context;

    private static final String TAG = "FoodlistWidget";

    //ACTION
    private static final String[] FOOD_LIST_ACTION = new String[]{
            "kr.ac.lanririo.m.widget.FOOD_LIST01",
            "kr.ac.lanririo.m.widget.FOOD_LIST02",
            "kr.ac.lanririo.m.widget.FOOD_LIST03",
            "kr.ac.lanririo.m.widget.FOOD_LIST_SET"
    };

    //widget의 Resource ID
    private static final int[] FOOD_LIST_R_ID = new int[]{
            R.id.foodlist_01, R.id.foodlist_02, R.id.foodlist_03
    };

    //widget의 text Resource ID
    private static final int[] FOOD_LIST_TEXT_TOP_R_ID = new int[]{
            R.id.foodlist_txt_top_01, R.id.foodlist_txt_top_02, R.id.foodlist_txt_top_03
    };
    /**
     * The three view-id arrays are parallel: slot k uses FOOD_LIST_R_ID[k],
     * FOOD_LIST_TEXT_TOP_R_ID[k] and FOOD_LIST_TEXT_BOTTOM_R_ID[k], and fires FOOD_LIST_ACTION[k].
     * FOOD_LIST_URL, the title list in makeInitBtn and SettingWidgetActivity.strWidgetArray are
     * all read with one shared index j, so their orders must stay aligned.
     */
    private static final int[] FOOD_LIST_TEXT_BOTTOM_R_ID = new int[]{
            R.id.foodlist_txt_bottom_01, R.id.foodlist_txt_bottom_02, R.id.foodlist_txt_bottom_03
    };

    //url_code
    //0~4: 에리카, 5~12:서울
    private static final int[] FOOD_LIST_URL = new int[]{
            22, 21, 25, 24, 23, 11, 13, 18, 15, 16, 17, 12, 14
    };

    //식당 메뉴 페이지 URL
    private static final String FOOD_LIST_MENU_URL = iConfig.MAIN_URL + "/native/menuWidget.page";

    //위젯이 갱신될때 호출 됩니다.
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
        Log.i(TAG, "======================= onUpdate() =======================");

        // Kept for searchBtn, which builds Buttons from this context.
        this.context = context;

        try {
            // This first pass reuses one RemoteViews to put every instance into the loading state.
            // A failure here is only printed, so the full build below still runs.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_foodlist);

            int N = appWidgetIds.length;
            for (int i = 0; i < N; i++) {
                int appWidgetId = appWidgetIds[i];
                views.setViewVisibility(R.id.widget_view_4x1_foodlist, View.GONE);
                views.setViewVisibility(R.id.widget_view_4x1_foodlist_loading, View.VISIBLE);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        //쿠키값 가져와서 언어 설정
        String cookie = CSharedPreferencesHelper.getValue(context, iConfig.APP_PACKAGE_NAME, "Cookie", "");
        // The language must be set before makeInitBtn and the labels below call Localization.get.
        // Text is resolved when the views are built, so a later language change shows only after
        // the next update.
        Localization.setLocalization(context, cookie);

        final int N = appWidgetIds.length;
        for(int i=0; i<N;i++){

            int appWidgetId = appWidgetIds[i];

            //레이아웃으로부터 RemoteView 를 로드한다.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_foodlist);

            // makeInitBtn fills the restaurant slots on this same views object and pushes the
            // partial state itself each time a slot matches.
            makeInitBtn(context, views, appWidgetManager, appWidgetId);

            //메뉴 설정
            Intent intent4 = new Intent(FOOD_LIST_ACTION[3]);

            // The settings button carries a fixed settings-page URL. Its branch in onReceive
            // rebuilds that URL and doesn't read this extra.
            String foodurl=iConfig.MAIN_URL+ BaseActivity.TAB_URL[BaseActivity.TAB_SETTING];
            intent4.putExtra(CommonUtilities.EXTRA_FOODLIST_URL, foodurl);
            intent4.putExtra(CommonUtilities.EXTRA_MESSAGE_CATEGORY, CommonUtilities.EXTRA_FOODLIST_URL);

            // Request code 0 with FLAG_UPDATE_CURRENT means the latest call for this action
            // replaces the extras of any earlier PendingIntent for it.
            views.setOnClickPendingIntent(R.id.foodlist_04, PendingIntent.getBroadcast(context, 0, intent4, PendingIntent.FLAG_UPDATE_CURRENT));
            views.setTextViewText(R.id.foodlist_txt_bottom_04, "  "+Localization.get("config"));

            // Swapping these two visibilities ends the loading state set in the first loop.
            views.setViewVisibility(R.id.widget_view_4x1_foodlist, View.VISIBLE);
            views.setViewVisibility(R.id.widget_view_4x1_foodlist_loading, View.GONE);
            views.setTextViewText(R.id.foodlist_txt_title, "  " + Localization.get("alertMenuTitle"));

            // 위젯 관리자를 통해 위젯을 업데이트 한다.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // AppWidgetProvider.onReceive routes the standard widget broadcasts, such as the update
        // broadcast, to onUpdate and the other callbacks. The custom FOOD_LIST actions are handled
        // only by the branches below.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        Log.d(TAG, "onReceive() action = " + action );

        //식당 선택시 웹뷰 페이지 이동
        if(intent.getAction().equals(FOOD_LIST_ACTION[0])){
            String foodurl = menuWidgetUrl(intent);
            if (foodurl == null) {
                return;
            }
            Intent intentWithData = new Intent(context, MainActivity.class);

            //웹뷰 페이지 이동을 위한 URL
            intentWithData.putExtra(CommonUtilities.EXTRA_FOODLIST_URL, foodurl);

            intentWithData.putExtra(CommonUtilities.EXTRA_MESSAGE_CATEGORY, CommonUtilities.EXTRA_FOODLIST_URL);

            // Wrapping the explicit MainActivity intent in a PendingIntent and sending it starts
            // the activity from this receiver. A send failure is swallowed, so the tap does
            // nothing.
            PendingIntent pi = PendingIntent.getActivity(context, 0, intentWithData, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pi.send();
            } catch (Exception e) { }
        }else if(intent.getAction().equals(FOOD_LIST_ACTION[1])){
            String foodurl = menuWidgetUrl(intent);
            if (foodurl == null) {
                return;
            }
            Intent intentWithData = new Intent(context, MainActivity.class);

            //웹뷰 페이지 이동을 위한 URL
            intentWithData.putExtra(CommonUtilities.EXTRA_FOODLIST_URL, foodurl);
            intentWithData.putExtra(CommonUtilities.EXTRA_MESSAGE_CATEGORY, CommonUtilities.EXTRA_FOODLIST_URL);

            PendingIntent pi = PendingIntent.getActivity(context, 0, intentWithData, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pi.send();
            } catch (Exception e) { }
        }else if(intent.getAction().equals(FOOD_LIST_ACTION[2])){

            String foodurl = menuWidgetUrl(intent);
            if (foodurl == null) {
                return;
            }
            Intent intentWithData = new Intent(context, MainActivity.class);

            //웹뷰 페이지 이동을 위한 URL
            intentWithData.putExtra(CommonUtilities.EXTRA_FOODLIST_URL, foodurl);
            intentWithData.putExtra(CommonUtilities.EXTRA_MESSAGE_CATEGORY, CommonUtilities.EXTRA_FOODLIST_URL);

            PendingIntent pi = PendingIntent.getActivity(context, 0, intentWithData, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pi.send();
            } catch (Exception e) { }

        }else if(intent.getAction().equals(FOOD_LIST_ACTION[3])){

            // The settings branch builds its URL from constants, so it needs no check through
            // menuWidgetUrl.
            Intent intentWithData = new Intent(context, MainActivity.class);
            String foodurl=iConfig.MAIN_URL+BaseActivity.TAB_URL[BaseActivity.TAB_SETTING];

            //웹뷰 페이지 이동을 위한 URL
            intentWithData.putExtra(CommonUtilities.EXTRA_FOODLIST_URL, foodurl);
            intentWithData.putExtra(CommonUtilities.EXTRA_MESSAGE_CATEGORY, CommonUtilities.EXTRA_FOODLIST_URL);

            PendingIntent pi = PendingIntent.getActivity(context, 0, intentWithData, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pi.send();
            } catch (Exception e) { }
        }

        if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {

            // A deleted broadcast is expected to carry one id. When the extra is absent, the
            // INVALID default keeps onDeleted from being called.
            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        } else {
            // 다른 Ation은 부모 클래스로...
            super.onReceive(context, intent);
        }
    }

    /**
     * Fills the restaurant slots from the saved picks. Take picks ["A", "B", null], where "A"
     * equals strWidgetArray[2]. Slot 0 then fires FOOD_LIST_ACTION[0] with URL FOOD_LIST_MENU_URL
     * + "?dietCd=25" (FOOD_LIST_URL[2]) and shows foodlist_title[2]. Slot 2 is hidden.
     */
    private void makeInitBtn(Context context, RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId){
        // Each title is "campus;restaurant". The split at the first ';' puts the campus on the top
        // text and the restaurant on the bottom text.
        String[] foodlist_title = {
                Localization.get("erica")+";"+Localization.get("studentRestaurant"),
                Localization.get("erica") + ";" + Localization.get("employeeRestaurant"),
                Localization.get("erica")+";"+Localization.get("foundationEducationCenter"),
                Localization.get("erica")+";"+Localization.get("foodCourt"),
                Localization.get("erica")+";"+Localization.get("ideaTalentedRestaurant"),
                Localization.get("seoul")+";"+Localization.get("studentRestaurant"),
                Localization.get("seoul")+";"+Localization.get("employeeRestaurant"),
                Localization.get("seoul")+";"+Localization.get("haengwonPark"),
                Localization.get("seoul")+";"+Localization.get("newEmployeeRestaurant"),
                Localization.get("seoul") + ";" + Localization.get("newStudentRestaurant"),
                Localization.get("seoul") + ";" + Localization.get("secLivinghallRestaurant"),
                Localization.get("seoul")+";"+Localization.get("chineseRestaurant"),
                Localization.get("seoul")+ ";" + Localization.get("guestRoomRestaurant")
            };

        //설정창에서 선택 된 식당 버튼 셋팅
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> getpre = sharedPreferences.getAll();
        // Parses the map's toString form, such as "{e_x=true, s_y=false}", not the map entries, so
        // the result depends on that text format.
        String[] str = initWidgetListData(getpre.toString());
        // temp counts matched picks and picks the text and click views. The visibility calls use
        // the slot index i.
        int temp = 0;
        for(int i=0; i<str.length;i++){

            if(str[i]==null){
                // INVISIBLE keeps the slot's space, so the other buttons don't shift.
                views.setViewVisibility(FOOD_LIST_R_ID[i], View.INVISIBLE);
            }else {
                for(int j=0; j<SettingWidgetActivity.strWidgetArray.length; j++){
                    if(str[i].equals(SettingWidgetActivity.strWidgetArray[j])) {
                        Intent intent = new Intent(FOOD_LIST_ACTION[i]);
                        intent.putExtra(CommonUtilities.EXTRA_FOODLIST_URL, FOOD_LIST_MENU_URL + "?dietCd=" + FOOD_LIST_URL[j]);
                        intent.putExtra(CommonUtilities.EXTRA_MESSAGE_CATEGORY, CommonUtilities.EXTRA_FOODLIST_URL);
                        // Each slot has its own action, so the three broadcasts stay distinct
                        // PendingIntents even though all use request code 0.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        views.setViewVisibility(FOOD_LIST_R_ID[i], View.VISIBLE);
                        views.setTextViewText(FOOD_LIST_TEXT_TOP_R_ID[temp], foodlist_title[j].substring(0, foodlist_title[j].indexOf(";")));
                        // The text after the first ';' is the restaurant name, indented with two
                        // spaces like the other bottom labels.
                        views.setTextViewText(FOOD_LIST_TEXT_BOTTOM_R_ID[temp], "  "+foodlist_title[j].substring(foodlist_title[j].indexOf(";") + 1, foodlist_title[j].length()));
                        views.setOnClickPendingIntent(FOOD_LIST_R_ID[temp], pendingIntent);
                        // 위젯 관리자를 통해 위젯을 업데이트 한다.
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                        temp++;

                    }
                }
            }
        }

    }

    /**
     * Accepts only URLs that begin with the menu page address followed by '?'. For example,
     * FOOD_LIST_MENU_URL + "?dietCd=22" passes, while a null extra or any other address gives null
     * and the caller drops the broadcast.
     */
    private static String menuWidgetUrl(Intent intent) {
        String url = intent.getStringExtra(CommonUtilities.EXTRA_FOODLIST_URL);
        if (url != null && url.startsWith(FOOD_LIST_MENU_URL + "?")) {
            return url;
        }
        return null;
    }

    /**
     * Needs the context that onUpdate stores. On an instance that hasn't received an update, that
     * field is null. The argument is returned as given.
     */
    public String searchBtn(String foodlist_title){

        for(int i=0; i<SettingWidgetActivity.strWidgetArray.length; i++){
            if(foodlist_title.equals(SettingWidgetActivity.strWidgetArray[i])){


                Button btnDown[]= new Button[3];
                for (int j = 0; j < btnDown.length; j++) {

                    //버튼 생성
                    btnDown[j] = new Button(context);
                    // Weight 1 on every button with wrap_content splits the leftover row width
                    // equally among the three.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT ,1);
                    btnDown[j].setLayoutParams(params);
                    btnDown[j].setGravity(Gravity.CENTER);

                }
            }
        }

        return foodlist_title;
    }

    /**
     * Turns the preferences text into up to three picked keys, in the map's iteration order. For
     * "{e_x=true, s_y=false, s_z=true}" the tokens are "e_x=true", "s_y=false" and "s_z=true", and
     * the result is ["e_x", "s_z", null]. The array holds three entries, so at most three keys may
     * be set to true. Unused slots stay null, and makeInitBtn hides them.
     */
    private String[] initWidgetListData(String str){

        StringTokenizer st = new StringTokenizer(str, ",");
        String temp_str="";
        int count=0;
        String[] foodlist_str = new String[3];

        while(st.hasMoreElements()){
            // trim drops the space that Map.toString puts after each comma.
            temp_str = st.nextToken().trim();
            temp_str = temp_str.replace("{","");
            temp_str = temp_str.replace("}","");
            // This matches "true" anywhere in the token. The prefix test below then limits the
            // picks to keys starting with e_ or s_.
            if((temp_str.indexOf("true"))!=-1) {
                if (temp_str.startsWith("e_") || temp_str.startsWith("s_")) {
                    // Removing "=true" leaves the bare key, which makeInitBtn compares with
                    // strWidgetArray.
                    foodlist_str[count] = temp_str.replace("=true", "");
                    count+=1;
                }
            }
        }
        return foodlist_str;
    }

}
