/*
 * Static wrappers over Android SharedPreferences that read and write typed values in a named
 * private preferences file, or a string list in the default preferences file. Every write goes
 * through its own Editor and commit(), so it is saved synchronously and its success is returned as
 * a boolean. Byte values are kept as decimal strings, and string lists are kept as a single JSON
 * array string. No state is held between calls: each call opens the preferences again by name.
 */
package kr.ac.lanririo.m.util.sharedPrefrence;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CSharedPreferencesHelper {

	private final static String ClassName = "[" + CSharedPreferencesHelper.class.getSimpleName() + "]";

	public static String getValue(Context context, String prefName, String key, String defaultValue) {
		return context.getSharedPreferences(prefName, Activity.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static int getValue(Context context, String prefName, String key, int defaultValue) {
		return context.getSharedPreferences(prefName, Activity.MODE_PRIVATE).getInt(key, defaultValue);
	}

	public static long getValue(Context context, String prefName, String key, long defaultValue) {
		return context.getSharedPreferences(prefName, Activity.MODE_PRIVATE).getLong(key, defaultValue);
	}

	public static boolean getValue(Context context, String prefName, String key, boolean defaultValue) {
		return context.getSharedPreferences(prefName, Activity.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	/**
	 * A byte is stored as a string, so an empty or missing entry returns defaultValue, while text
	 * such as "-5" is parsed to -5. Text that is not a number in the range -128..127 makes
	 * Byte.parseByte throw NumberFormatException.
	 */
	public static byte getValue(Context context, String prefName, String key, byte defaultValue) {
		String byteString = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE).getString(key, "");
		if ("".equals(byteString)) {
			return defaultValue;
		} else {
			return Byte.parseByte(byteString);
		}
	}

	/**
	 * Reads the default preferences file, not a named one. The result is never null: it is an
	 * empty list when the key is missing or when the stored text is not a valid JSON array, in
	 * which case the parse error is only printed.
	 */
	public static ArrayList<String> getValue(Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String json = prefs.getString(key, null);
		ArrayList<String> filterList = new ArrayList<String>();
		if (json != null) {
			try {
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
					filterList.add(jsonArray.optString(i));
				}
			} catch (JSONException e) {
				System.out.println(e.getMessage());
			}
		}
		return filterList;
	}

	public static boolean setValue(Context context, String prefName, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit() writes to disk before returning, which blocks the calling thread, and its
		// result tells the caller whether the write succeeded.
		return editor.commit();
	}

	public static boolean setValue(Context context, String prefName, String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		return editor.commit();
	}

	public static boolean setValue(Context context, String prefName, String key, long value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE).edit();
		editor.putLong(key, value);
		return editor.commit();
	}

	public static boolean setValue(Context context, String prefName, String key, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	public static boolean setValue(Context context, String prefName, String key, byte value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE).edit();
		editor.putString(key, Byte.toString(value));
		return editor.commit();
	}

	/**
	 * A list such as ["a","b"] is saved as the JSON text ["a","b"] in the default preferences. An
	 * empty list puts null, which SharedPreferences treats as removing the key, so a later
	 * getValue returns an empty list.
	 */
	public static boolean setValue(Context context, String key, ArrayList<String> objects) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < objects.size(); i++) {
			jsonArray.put(objects.get(i));
		}
		if (!objects.isEmpty()) {
			editor.putString(key, jsonArray.toString());
		} else {
			editor.putString(key, null);
		}
		return editor.commit();
	}

	public static boolean removeValue(Context context, String prefName, String key) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE).edit();
		editor.remove(key);
		return editor.commit();
	}
}
