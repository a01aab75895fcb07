package kr.ac.lanririo.m.util.helper;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class AppInitHelper {

	/**
	 * Keeps the screen's fixed layouts at their designed size whatever the system font scale.
	 */
	public static void fontSetting(Activity activity) {
		Resources resources = activity.getResources();
		Configuration configuration = resources.getConfiguration();
		// Nothing is done when the scale is already 1.0.
		if (configuration.fontScale != 1.0f) {
			configuration.fontScale = 1.0f;
			DisplayMetrics metrics = resources.getDisplayMetrics();
			// Making sp equal dp: at density 2.0 and font scale 1.3, scaledDensity goes from 2.6
			// to 2.0.
			metrics.scaledDensity = metrics.density;
			resources.updateConfiguration(configuration, metrics);
		}
	}
}
