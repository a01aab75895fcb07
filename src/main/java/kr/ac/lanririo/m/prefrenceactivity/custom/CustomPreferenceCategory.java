package kr.ac.lanririo.m.prefrenceactivity.custom;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

/**
 * The settings screens' category headers, whose titles the code sets from Localization.
 */
public class CustomPreferenceCategory extends PreferenceCategory {

	/**
	 * Layout XML inflates the category through this constructor.
	 */
	public CustomPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
