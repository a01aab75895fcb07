/*
 * Places FoodListWidget through Robolectric's widget host and configures it with
 * SettingWidgetActivity by tapping its preference rows. It then reads the three slots and taps
 * them to see which MainActivity intent the provider starts. The screen and the widget share the
 * default SharedPreferences, where each ticked restaurant is a boolean under its key. The second
 * test also broadcasts straight to the widget's exported actions to check which URLs they accept.
 */
package kr.ac.lanririo.m;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kr.ac.lanririo.m.localize.Localization;
import kr.ac.lanririo.m.widget.FoodListWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 14: the food widget and its configuration screen SettingWidgetActivity. */
public class FoodWidgetTest extends AppTestBase {
	/**
	 * The menu page of one restaurant is this prefix plus its dietCd.
	 */
	static final String MENU = SERVICE + "/native/menuWidget.page?dietCd=";
	/**
	 * SLOT, TOP and BOTTOM are read in parallel: slot i's container, its campus label and its
	 * restaurant label.
	 */
	static final int[] SLOT = {R.id.foodlist_01, R.id.foodlist_02, R.id.foodlist_03};
	static final int[] TOP = {R.id.foodlist_txt_top_01, R.id.foodlist_txt_top_02, R.id.foodlist_txt_top_03};
	static final int[] BOTTOM = {R.id.foodlist_txt_bottom_01, R.id.foodlist_txt_bottom_02, R.id.foodlist_txt_bottom_03};

	ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app));
	}

	/** The user places the widget: the host hands the provider APPWIDGET_UPDATE with the new id. */
	int place() {
		return widgets().createWidget(FoodListWidget.class, R.layout.widget_foodlist);
	}

	@Test
	public void chosenRestaurantsShowByCampusAndTapsOpenTheirPages() {
		// With nothing ticked yet, all three slots stay INVISIBLE.
		int id = place();
		for (int slot : SLOT) {
			assertEquals(View.INVISIBLE, widgets().getViewFor(id).findViewById(slot).getVisibility());
		}
		// The host opens the widget's configuration screen, maybe in a fresh process that has no
		// language data yet; the user ticks four restaurants.
		ReflectionHelpers.setStaticField(Localization.class, "LOCALIZE_DATA", null);
		ActivityController<SettingWidgetActivity> screen = Robolectric.buildActivity(SettingWidgetActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
						.setClassName(app, SettingWidgetActivity.class.getName()).putExtra(EXTRA_APPWIDGET_ID, id)).setup();
		assertEquals("Student Cafeteria", screen.get().findPreference("e_student_cafeteria").getTitle());
		// The fourth tick is refused with a toast; getBoolean defaults to true here, so reading
		// false shows that false was stored for it.
		for (String key : new String[] {"e_student_cafeteria", "s_staff_cafeteria", "s_love_room", "e_food_court"}) {
			tick(screen.get(), key);
		}
		assertEquals("You can select up to 3 restaurants.", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("e_food_court", true));
		// RESULT_OK together with the widget id is what lets the host keep the placed widget.
		assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
		assertEquals(id, shadowOf(screen.get()).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, -1));
		// The slots are read only after the screen stops and the looper runs, which is when the
		// widget is expected to show the new choice.
		screen.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();

		// Slot order follows the preference map, so each slot is checked against its own label.
		Map<String, String> diet = Map.of("ERICA|Student Cafeteria", "22", "Seoul|Staff Cafeteria", "13",
				"Seoul|Guest Room Restaurant", "14");
		Set<String> shown = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			View widget = widgets().getViewFor(id);
			assertEquals(View.VISIBLE, widget.findViewById(SLOT[i]).getVisibility());
			// The restaurant label starts with spaces (as in "  Chinese Restaurant"), so it is
			// trimmed before the lookup.
			String label = text(widget, TOP[i]) + "|" + text(widget, BOTTOM[i]).trim();
			shown.add(label);
			Intent open = tap(widget, SLOT[i]);
			assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(MENU + diet.get(label), open.getStringExtra("foodlisturl"));
			// Only the first slot's intent is also run through startMain, to check that
			// MainActivity loads foodlisturl; doing it once keeps the waits down.
			if (i == 0) {
				assertEquals(MENU + diet.get(label), lastUrl(startMain(open)));
			}
		}
		// Set equality shows that the three chosen restaurants each filled exactly one slot.
		assertEquals(diet.keySet(), shown);

		View widget = widgets().getViewFor(id);
		// The fourth slot is always Settings and opens appConfig.page.
		assertEquals("  Settings", text(widget, R.id.foodlist_txt_bottom_04));
		assertEquals(SERVICE + "/native/appConfig.page", tap(widget, R.id.foodlist_04).getStringExtra("foodlisturl"));
	}

	@Test
	public void onlyTickedRestaurantsFillSlotsAndOnlyMenuUrlsOpen() {
		// Seeded before the widget is placed, so the provider's first update finds exactly one
		// ticked restaurant and fills only slot 0.
		prefs().edit().putBoolean("push_alarm_setting_info", true).putBoolean("e_food_court", false)
				.putBoolean("s_chinese_cafeteria", true).commit();
		View widget = widgets().getViewFor(place());
		assertEquals("Seoul|  Chinese Restaurant", text(widget, TOP[0]) + "|" + text(widget, BOTTOM[0]));
		assertEquals(View.VISIBLE, widget.findViewById(SLOT[0]).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(SLOT[1]).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(SLOT[2]).getVisibility());

		// The receiver is exported: a slot action carrying anything but a menu page opens nothing.
		String[][] sent = {{"FOOD_LIST01", "https://evil.example/native/menuWidget.page?dietCd=11"},
				{"FOOD_LIST02", SERVICE + "/native/menuWidget.page"}, {"FOOD_LIST03", SERVICE + "/native/appConfig.page"}};
		// The rejected cases are another host, a menu page without dietCd and a service page that
		// is not a menu; none of them may start an activity.
		for (String[] s : sent) {
			app.sendBroadcast(new Intent("kr.ac.lanririo.m.widget." + s[0]).putExtra("foodlisturl", s[1]));
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(s[1], shadowOf(app).getNextStartedActivity());
		}
		// The settings action always opens the settings page, whatever URL it carries.
		app.sendBroadcast(new Intent("kr.ac.lanririo.m.widget.FOOD_LIST_SET").putExtra("foodlisturl", sent[0][1]));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SERVICE + "/native/appConfig.page", shadowOf(app).getNextStartedActivity().getStringExtra("foodlisturl"));
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps a widget view: its PendingIntent broadcast reaches the provider, which starts an activity. */
	Intent tap(View widget, int viewId) {
		// The click fires the slot's PendingIntent, and idling delivers the broadcast; the result
		// is null if the provider started nothing.
		widget.findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Taps the preference row with this key in the screen's list. */
	@SuppressWarnings("deprecation")
	static void tick(SettingWidgetActivity screen, String key) {
		// Looks for the row by key in the adapter and clicks a freshly built view of it, as a tap
		// would.
		ListView list = screen.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (key.equals(((Preference) rows.getItem(i)).getKey())) {
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no row has the key, so a misspelt key fails loudly instead of ticking
		// nothing.
		throw new AssertionError("no row " + key);
	}
}
