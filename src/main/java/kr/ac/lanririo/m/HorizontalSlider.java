package kr.ac.lanririo.m;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The horizontal page-load progress bar of the main screen and the page viewer.
 */
public class HorizontalSlider extends ProgressBar {

	/**
	 * Layout XML inflates the view through these attribute constructors.
	 */
	public HorizontalSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
