package kr.ac.lanririo.m.prefrenceactivity.custom;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * The push settings' header row, whose title shows the user name and the agreement date.
 */
public class CustomPreferenceScreen extends Preference {

	public CustomPreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
