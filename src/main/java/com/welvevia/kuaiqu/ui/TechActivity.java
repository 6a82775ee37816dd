/*
 * Shows one article in a WebView with a loading bar, blocks navigation away from it, and resizes
 * its images to the screen width once the page has loaded. A button opens the same address in an
 * external browser. onCreate reads the optional ID and title extras, configures the views and
 * client, and then loads the URL. The address is built once from a system property with a fallback
 * host.
 */
package com.welvevia.kuaiqu.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvevia.kuaiqu.utils.AndroidScreenUtil;
import com.welvevia.kuaiqu.utils.L;

public class TechActivity extends Activity implements View.OnClickListener{
	/**
	 * Static, so the property is read once when the class loads; later changes to it have no
	 * effect here.
	 */
	private static String url= System.getProperty("kuaiqu.tech.host", "https://docs.example") + "/tech-article";
	private String documentId = null;
	private String documentTitle = null;
	private WebView contentWebView;
	private TextView documentTitleTextView;
	private Button returnBackButton;
	private Button openUrlButton;
	private ProgressBar loadingProgressBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tech);
		
		initData();
		// Must run before loadUrl, because it assigns contentWebView and installs the client that
		// drives the progress bar.
		initView();
		contentWebView.loadUrl(url);

	}

	public void openUrlByWeb(){
		Intent intent= new Intent();
		// The system chooses an app to handle ACTION_VIEW; startActivity throws
		// ActivityNotFoundException if no app can.
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		startActivity(intent);
	}

	private void initView() {
		returnBackButton = (Button) findViewById(R.id.return_document_detail);
		openUrlButton = (Button) findViewById(R.id.openUrl);
		documentTitleTextView = (TextView) findViewById(R.id.document_title);
		loadingProgressBar = (ProgressBar) findViewById(R.id.loading_progress);
		contentWebView = (WebView) findViewById(R.id.document_content);
		contentWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		contentWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		contentWebView.getSettings().setDisplayZoomControls(false);
		contentWebView.getSettings().setLoadWithOverviewMode(true);
		contentWebView.getSettings().setSavePassword(false);
		contentWebView.getSettings().setAllowFileAccess(false);
		contentWebView.getSettings().setJavaScriptEnabled(true);


		openUrlButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openUrlByWeb();
			}
		});
		// Both shouldOverrideUrlLoading overloads return true: the String form for older API
		// levels and the WebResourceRequest form for newer ones. Taps on links are therefore
		// consumed on every level and the loaded article stays in view.
		contentWebView.setWebViewClient(new WebViewClient() {
			// Links inside the page are not followed
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loadingProgressBar.setVisibility(View.GONE);
				view.getSettings().setJavaScriptEnabled(true);

				// Fit page images to the screen width
				float settingWidth = (float) AndroidScreenUtil.getDisplaySize(TechActivity.this).width/AndroidScreenUtil.getDensity(TechActivity.this) - 20;
				String jsString2 = "javascript:(function(){var objs = document.getElementsByTagName(\"img\"); for(var i=0;i<objs.length;i++)  {objs[i].width ="+(int)settingWidth+";objs[i].style.height=\"auto\";}})()";
				view.loadUrl(jsString2);

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				L.l("============onPageStarted=====");
				loadingProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				L.l("============shouldOverrideUrlLoading=====");
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				L.l("====onLoadRerouces===");
			}

			@Override
			public void onPageCommitVisible(WebView view, String url) {
				L.l("=====onPage comitVisible====");
			}
		});

		// Page scripts can reach this object as "image_listener". On API 17 and later, only
		// methods marked @JavascriptInterface are callable from the page.
		contentWebView.addJavascriptInterface(new JavaScript(TechActivity.this), "image_listener"); 
		
		//Listener
		returnBackButton.setOnClickListener(this);
		
	}
	
	class JavaScript {
		private Context context;
		public JavaScript(Context context) {
			this.context = context;
		}
		
		@JavascriptInterface
		public void imgSize(int width, int height, int index){
			L.l("========image width:" + width + "===height:" + height + "===index:"+ index);
		}
		
	    @JavascriptInterface 
	    public void openImage(String img) {
	        L.l("=======jva script:" + img);  
	        
	        Intent intent = new Intent();
	        intent.putExtra("image", img);
	        
	    }
		
	}
	
	@Override
	public void onClick(View v) {
		// Only the back button uses this listener; openUrlButton has its own anonymous listener.
		switch (v.getId()) {
		case R.id.return_document_detail:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * The ID and title are stored and logged only. A missing extra leaves its field null.
	 */
	private void initData() {
		Intent intent = getIntent();
		L.l("=======intent:" + intent);
		if(intent != null){
			documentId = intent.getStringExtra("ID");
			documentTitle = intent.getStringExtra("DOCUMENT_TITLE");
			L.l("====id:" + documentId + "===document title:" + documentTitle);
		}
	}
}
