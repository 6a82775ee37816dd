/*
 * Shows a screen with two buttons. The back image button finishes the activity. The buy button
 * starts BuyVipActivity on top of this one, so leaving the purchase screen returns here.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.dordenor.xiaodaomuyu.R;

public class AboutVipActivity extends Activity{
	private Button mBuyVipImageButton;
	private ImageButton mBackImageButton;
	@Override
	public void onCreate(Bundle saveBundle){
		super.onCreate(saveBundle);
		setContentView(R.layout.activity_about_vip);
	    mBackImageButton = (ImageButton)findViewById(R.id.back_vip_activity);
		// The cast must match the widget type declared in the layout, or onCreate throws
		// ClassCastException.
		mBuyVipImageButton = (Button)findViewById(R.id.buy_vip_button);
		mBackImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AboutVipActivity.this.finish();

			}
		});
		mBuyVipImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutVipActivity.this,BuyVipActivity.class);
				startActivity(intent);
			}
		});
	}

}
