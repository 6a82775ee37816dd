/*
 * Serves as the base for the ad screens. onCreate only logs the launching intent's action,
 * categories, data, scheme and type, plus the instance, through L; it never sets a content view.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dordenor.xiaodaomuyu.utils.L;

public class AdsActivity extends Activity {

	@Override
	public void onCreate(Bundle save){
		super.onCreate(save);
		L.l("Action: "+getIntent().getAction()+"\n"
				+ "getCategories: "+getIntent().getCategories()+"\n"
				+ "getData: "+getIntent().getData()+"\n"
				+ "getScheme: "+getIntent().getScheme()+"\n"
				+ "getType: "+getIntent().getType());
		L.l("============smm:"+this);
	}
}
