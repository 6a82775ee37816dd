/*
 * Shows the privacy page in a WebView. onCreate styles the title bar through L, inflates the
 * layout and wires a visible back button that finishes the activity. It then calls
 * readHtmlFormAssets, which configures the WebView and loads a remote page from the host in the
 * system property privacy.host, or the default host when that property is unset.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.utils.L;

public class AboutPrivacyActivity extends Activity {
	WebView mInfo;
	Button mBackButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_white(this);
		setContentView(R.layout.activity_privacy);
		
		mInfo = (WebView) findViewById(R.id.web_info);
		mBackButton = (Button) findViewById(R.id.returnback);
		mBackButton.setVisibility(View.VISIBLE);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AboutPrivacyActivity.this.finish();
			}
		});
		// Must run after mInfo is bound above, since readHtmlFormAssets dereferences it straight
		// away.
		readHtmlFormAssets();
	}
	private void readHtmlFormAssets(){
		WebSettings webSettings = mInfo.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSupportZoom(true);
		// File access is off in all three forms, so only network URLs such as the one below can be
		// shown.
		webSettings.setAllowFileAccess(false);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setBuiltInZoomControls(true);
		mInfo.loadUrl(System.getProperty("privacy.host", "https://vendor.example") + "/xiaodaomuyu_secret.html");
	}

}
