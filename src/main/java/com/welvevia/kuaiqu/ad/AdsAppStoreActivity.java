/*
 * Shows the activity_ad layout as a screen, logging a marker line before handing creation to the
 * MyCatchException base class.
 */
package com.welvevia.kuaiqu.ad;

import android.os.Bundle;

import com.dordenor.xiaodaomuyu.utils.MyCatchException;
import com.welvevia.kuaiqu.ui.R;
import com.welvevia.kuaiqu.utils.L;

public class AdsAppStoreActivity extends MyCatchException{

	@Override
	public void onCreate(Bundle save) {
		L.l("============AdsAppStoreActivity===activity");
		super.onCreate(save);
		setContentView(R.layout.activity_ad);
	}
}
