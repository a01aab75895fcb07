/*
 * Configuration screen for FoodListWidget that lets the user pick which of thirteen restaurants,
 * grouped under two campus categories, the widget lists. Each position in strWidgetArray is tied
 * to the checkbox and the label at the same index in chkPrefArray and strPreferenceMenuArray. The
 * change listener allows at most three checked restaurants by unchecking any check beyond three.
 * onStop sends an update broadcast to every placed widget so it redraws with the new selection.
 * onResume and onBackPressed share the PASSWORD_LOCK_* values in the app's shared preferences to
 * decide whether PasswordCheckActivity opens.
 */
package kr.ac.lanririo.m;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.StringTokenizer;

import kr.ac.lanririo.m.config.iConfig;
import kr.ac.lanririo.m.localize.Localization;
import kr.ac.lanririo.m.prefrenceactivity.custom.CustomPreferenceCategory;
import kr.ac.lanririo.m.util.helper.DeviceInfoHelper;
import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;
import kr.ac.lanririo.m.widget.FoodListWidget;

public class SettingWidgetActivity extends PreferenceActivity implements
        OnSharedPreferenceChangeListener {
    /**
     * Every restaurant key starts with "e_" or "s_", one prefix per campus. prefCount uses that
     * prefix to tell restaurant entries apart from the rest of the default shared preferences.
     */
    private static final String E_INJAE_CAFETERIA = "e_injae_cafeteria";
    private static final String S_2DORMITORY_CAFETERIA = "s_2dormitory_cafeteria";
    static final String TAG = SettingWidgetActivity.class.toString();
    private static final String E_STUDENT_CAFETERIA = "e_student_cafeteria";
    private static final String E_STAFF_CAFETERIA = "e_staff_cafeteria";
    private static final String S_STUDENT_CAFETERIA = "s_student_cafeteria";
    private static final String S_STAFF_CAFETERIA = "s_staff_cafeteria";
    private static final String S_NEW_STUDENT_CAFETERIA = "s_new_student_cafeteria";
    private static final String S_NEW_STAFF_CAFETERIA = "s_new_staff_cafeteria";
    private static final String S_CHINESE_CAFETERIA = "s_chinese_cafeteria";
    private static final String E_BIZ_INCUBATOR = "e_biz_incubator";
    private static final String S_HAENGWON_PARK = "s_haengwon_park";
    private static final String S_LOVE_ROOM = "s_love_room";
    private static final String E_FOOD_COURT = "e_food_court";



    /**
     * Apart from e_student_cafeteria, these fields are not assigned in this class; the code works
     * with the objects through chkPrefArray.
     */
    CheckBoxPreference e_student_cafeteria, e_staff_cafeteria, e_biz_incubator,
            e_food_court, e_injae_cafeteria,

            s_student_cafeteria, s_staff_cafeteria, s_haengwon_park,
            s_new_staff_cafeteria, s_new_student_cafeteria,
            s_2dormitory_cafeteria, s_chinese_cafeteria, s_love_room;

    /**
     * The initializer copies these fields while they are still null, so the slots hold real
     * preferences only after the loop in onCreate fills them.
     */
    CheckBoxPreference[] chkPrefArray = { e_student_cafeteria,
            e_staff_cafeteria, e_biz_incubator, e_food_court,
            e_injae_cafeteria,

            s_student_cafeteria, s_staff_cafeteria, s_haengwon_park,
            s_new_staff_cafeteria, s_new_student_cafeteria,
            s_2dormitory_cafeteria, s_chinese_cafeteria, s_love_room };
    /**
     * The order must stay the same as in chkPrefArray and in strPreferenceMenuArray in onCreate,
     * because all three are read with the same index.
     */
    public static final String[] strWidgetArray = { E_STUDENT_CAFETERIA,
            E_STAFF_CAFETERIA, E_BIZ_INCUBATOR, E_FOOD_COURT, E_INJAE_CAFETERIA,

            S_STUDENT_CAFETERIA, S_STAFF_CAFETERIA, S_HAENGWON_PARK,
            S_NEW_STAFF_CAFETERIA, S_NEW_STUDENT_CAFETERIA,
            S_2DORMITORY_CAFETERIA, S_CHINESE_CAFETERIA, S_LOVE_ROOM };
    CustomPreferenceCategory e_campus, s_campus;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started by the home screen as the widget's configuration screen, it may be the first
        // screen of the process: its labels need the language data, as the widget's own do.
        Localization.setLocalization(this, CSharedPreferencesHelper.getValue(this, iConfig.APP_PACKAGE_NAME, "Cookie", ""));
        addPreferencesFromResource(R.xml.preference_widget_setting);

        ViewGroup root = (ViewGroup) ((ListView) this
                .findViewById(android.R.id.list)).getParent();
        root.setPadding(0, 0, 0, 0);

        // Labels are matched by position to strWidgetArray: the first five belong to the e_ campus
        // and the last eight to the s_ campus, and both campuses reuse the student and employee
        // restaurant labels.
        String strPreferenceMenuArray[] = {
                Localization.get("studentRestaurant"),
                Localization.get("employeeRestaurant"),
                Localization.get("foundationEducationCenter"),
                Localization.get("foodCourt"),
                Localization.get("ideaTalentedRestaurant"),

                Localization.get("studentRestaurant"),
                Localization.get("employeeRestaurant"),
                Localization.get("haengwonPark"),
                Localization.get("newEmployeeRestaurant"),
                Localization.get("newStudentRestaurant"),
                Localization.get("secLivinghallRestaurant"),
                Localization.get("chineseRestaurant"),
                Localization.get("guestRoomRestaurant") };

        e_student_cafeteria = (CheckBoxPreference) findPreference(E_STUDENT_CAFETERIA);

        // Fills slot i with the preference keyed by strWidgetArray[i] and titles it with label i;
        // a key missing from the XML leaves null here, and setTitle then throws.
        for (int position = 0; position < chkPrefArray.length; position++) {
            chkPrefArray[position] = (CheckBoxPreference) findPreference(strWidgetArray[position]);
            chkPrefArray[position]
                    .setTitle(strPreferenceMenuArray[position]);
        }

        s_campus = (CustomPreferenceCategory) findPreference("s_campus");
        s_campus.setTitle(Localization.get("seoulCampus"));

        e_campus = (CustomPreferenceCategory) findPreference("e_campus");
        e_campus.setTitle(Localization.get("ericaCampus"));

        // Registered here and unregistered in onDestroy.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // As the widget's configuration screen: the host keeps a newly placed widget only on
        // RESULT_OK with its id.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)));

    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {

        // more than three checked restaurants: undo the latest check
        for (int position = 0; position < strWidgetArray.length; position++) {
            // A key triggers the reset only when it is a restaurant key, more than three
            // restaurant entries are true, and this key itself is now true. For example, with
            // three checked, checking a fourth gives a count of 4, so that fourth is unchecked.
            // setChecked(false) saves false and calls this listener again, but the getBoolean test
            // then fails, so the loop stops.
            if (key.equals(strWidgetArray[position])
                    && prefCount(sharedPreferences.getAll().toString()) > 3
                    && sharedPreferences.getBoolean(
                    strWidgetArray[position], false)) {
                // Tells the user why the checkbox just cleared itself.
                Toast.makeText(getApplicationContext(),
                        Localization.get("widgetRestaurantAlert"),
                        Toast.LENGTH_SHORT).show();

                chkPrefArray[position].setChecked(false);

            }
        }
    }

    /**
     * Counts checked restaurants by parsing the map's "{key=value, key=value}" text. For example,
     * "{e_food_court=true, s_love_room=false, push_alarm_sound=true}" gives the tokens
     * "e_food_court=true", "s_love_room=false" and "push_alarm_sound=true" once trimmed and
     * stripped of braces, so the count is 1.
     */
    private int prefCount(String allPrefString) {
        StringTokenizer tokens = new StringTokenizer(allPrefString, ",");
        int intWidgetCount = 0;
        String strPref = "";
        while (tokens.hasMoreElements()) {
            strPref = tokens.nextToken().trim();
            strPref = strPref.replace("{", "").replace("}", "");
            // A token counts when "true" appears anywhere in it and the key has a campus prefix;
            // the push keys start with "push_" and are never counted.
            if (strPref.indexOf("true") != -1
                    && (strPref.startsWith("e_") || strPref.startsWith("s_"))) {
                intWidgetCount++;
            }
        }
        return intWidgetCount;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets the flag that onResume reads: a resume that finds it true clears it and skips the
        // password check that one time.
        CSharedPreferencesHelper.setValue(getApplicationContext(),
                iConfig.APP_PACKAGE_NAME,
                "PASSWORD_LOCK_FLAG", true);
    }

    @Override
    protected void onStop() {
        // The update is sent once, when the screen stops, not on every checkbox change, so the
        // widgets redraw with the final selection.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        ComponentName thisAppWidgetComponentName = new ComponentName(this,
                FoodListWidget.class);
        int[] ids = appWidgetManager
                .getAppWidgetIds(thisAppWidgetComponentName);
        // With no widget placed, nothing is broadcast.
        if (ids.length != 0) {
            Intent intent = new Intent(
                    AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.setClass(this, FoodListWidget.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    appWidgetManager.getAppWidgetIds(new ComponentName(this,
                            FoodListWidget.class)));
            sendBroadcast(intent);
        }

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no password saved, the lock state is forced off. If the screen check fails while
        // the lock is on, the password screen opens. Otherwise the back-press flag, cleared after
        // one use, or the lock state decides.
        String pwdValue = CSharedPreferencesHelper.getValue(
                getApplicationContext(), iConfig.APP_PACKAGE_NAME,
                "PASSWORD_LOCK_PASSWORD", "");
        if (pwdValue.equals("")) {
            CSharedPreferencesHelper.setValue(getApplicationContext(),
                    iConfig.APP_PACKAGE_NAME,
                    "PASSWORD_LOCK_STATE", false);
        } else if (!DeviceInfoHelper.isAppScreenOnOff(getApplicationContext())
                && CSharedPreferencesHelper.getValue(
                        getApplicationContext(),
                        iConfig.APP_PACKAGE_NAME,
                        "PASSWORD_LOCK_STATE", false)) {
            Intent passwordIntent = new Intent(this,
                    PasswordCheckActivity.class);
            startActivity(passwordIntent);
        } else {
            boolean flag = CSharedPreferencesHelper.getValue(
                    getApplicationContext(),
                    iConfig.APP_PACKAGE_NAME,
                    "PASSWORD_LOCK_FLAG", false);
            if (flag) {
                CSharedPreferencesHelper.setValue(
                        getApplicationContext(),
                        iConfig.APP_PACKAGE_NAME,
                        "PASSWORD_LOCK_FLAG",
                        false);

            } else {
                boolean pwdState = CSharedPreferencesHelper.getValue(
                        getApplicationContext(),
                        iConfig.APP_PACKAGE_NAME,
                        "PASSWORD_LOCK_STATE",
                        false);
                if (pwdState) {
                    Intent passwordIntent = new Intent(this,
                            PasswordCheckActivity.class);
                    startActivity(passwordIntent);
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so setChecked calls cannot reach a destroyed
        // activity.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
