package kr.ac.lanririo.m.prefrenceactivity.custom;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * The push settings' header row, whose title shows the user name and the agreement date.
 */
public class CustomPreferenceScreen extends Preference {

	public CustomPreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This runs on every bind, so recycled rows also get the multi-line title again.
	 */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The title is a whole sentence, so it wraps instead of being cut at one line.
		((TextView) view.findViewById(android.R.id.title)).setSingleLine(false);
	}
}
