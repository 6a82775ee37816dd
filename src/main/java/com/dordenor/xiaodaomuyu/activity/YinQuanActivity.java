/*
 * Displays the activity_yin_quan layout. Its only behavior is the return button, which finishes
 * the activity without setting a result.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dordenor.xiaodaomuyu.R;

public class YinQuanActivity extends Activity{

	private Button yinQuanButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yin_quan);
		yinQuanButton = (Button) findViewById(R.id.return_yinquan);
		yinQuanButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
