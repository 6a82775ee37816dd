/*
 * Reuses the privacy screen's layout and web view. After the parent's setup, it loads the
 * agreement page from the host in the privacy.host system property, or from a built-in default.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.os.Bundle;

/**
 * The user agreement: the privacy page's screen, showing the agreement page of the same host.
 */
public class UserProtocolActivity extends AboutPrivacyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInfo.loadUrl(System.getProperty("privacy.host", "https://vendor.example") + "/xiaodaomuyu_protocol.html");
	}
}
