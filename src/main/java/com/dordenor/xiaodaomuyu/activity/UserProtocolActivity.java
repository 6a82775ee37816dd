package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.utils.L;

/**
 * Shows the user agreement in a WebView, from the privacy page's host, with a back button that
 * closes the screen.
 */
public class UserProtocolActivity extends Activity {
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
				UserProtocolActivity.this.finish();
			}
		});
		mInfo.getSettings().setAllowFileAccess(false);
		mInfo.loadUrl(System.getProperty("privacy.host", "https://vendor.example") + "/xiaodaomuyu_protocol.html");
	}
}
