/*
 * Shows the activity_teach_use layout as a plain activity with no further logic.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dordenor.xiaodaomuyu.R;

public class TeachUseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_teach_use);
	}

}
