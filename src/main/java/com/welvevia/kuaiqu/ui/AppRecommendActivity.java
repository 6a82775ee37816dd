package com.welvevia.kuaiqu.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The menu's app-recommend page: a title and a note that nothing is recommended yet; back closes it.
 */
public class AppRecommendActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_recommend);
		findViewById(R.id.back_app_recommend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
