/*
 * A static screen that inflates the about layout and does nothing else, so everything it shows
 * comes from that layout's resources.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dordenor.xiaodaomuyu.R;

/**
 * About the app: its name and version.
 */
public class AboutAppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_app);
	}
}
