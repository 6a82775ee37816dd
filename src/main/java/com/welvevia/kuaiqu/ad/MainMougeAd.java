/*
 * Shows the spot_activity_ad layout, logging only after MyCatchException has created the screen,
 * unlike the sibling ad screens, then calls initUI.
 */
package com.welvevia.kuaiqu.ad;

import android.os.Bundle;

import com.dordenor.xiaodaomuyu.utils.MyCatchException;
import com.welvevia.kuaiqu.ui.R;
import com.welvevia.kuaiqu.utils.L;

public class MainMougeAd extends MyCatchException{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.l("===================MainMouge========");
		setContentView(R.layout.spot_activity_ad);
		initUI();
	}

	private void initUI() {
		
	}
}
