/*
 * Holds the filter tables that subclasses read by one shared index: the filter rule string for the
 * CGE engine, the drawable for its button and the string resource for its title.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;

import com.dordenor.xiaodaomuyu.R;

/**
 * Base of the filter screens: the filters offered, each as a CGE filter rule with its button
 * picture and title (same index in the three arrays; the first is no filter).
 */
public class BaseCGEActivity extends Activity {
	/**
	 * Adding a filter means adding an entry at the same position in all three arrays.
	 */
	protected String[] effectConfigs = { "", "@adjust saturation 0", "@adjust brightness 0.25",
			"@adjust contrast 1.5", "@adjust hue 90" };
	protected int[] effectBackground = { R.drawable.filter_original, R.drawable.filter_gray,
			R.drawable.filter_bright, R.drawable.filter_contrast, R.drawable.filter_hue };
	protected int[] effectTitle = { R.string.filter_original, R.string.filter_gray, R.string.filter_bright,
			R.string.filter_contrast, R.string.filter_hue };
}
