/*
 * Shows one document in a WebView. onCreate reads the document id and title from the launching
 * Intent, sets up the views and WebView, and then loads the document's content page by id. The
 * WebViewClient shows the loading view while a page loads and hides it when the page finishes. It
 * then injects a script that scales every image to the screen width. A second path fetches a
 * DocumentDetail on a worker thread, stores it in a shared field and posts END to mHandler, which
 * loads that HTML into the same WebView on the main thread.
 */
package com.syvolin.yinquan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.mingle.widget.LoadingView;
import com.syvolin.http.L;
import com.syvolin.model.DocumentDetail;
import com.syvolin.model.DocumentFactory;
import com.welvevia.kuaiqu.utils.AndroidScreenUtil;

public class DocumentDetailActivity extends Activity implements View.OnClickListener {
    private WebView contentWebView;//webview内容域
    private TextView documentTitleTextView;//文章标题
    private Button returnBackButton;//返回按钮
    private LoadingView loadingView;//加载loading

    /**
     * Message codes the worker thread posts to mHandler; BEGIN changes nothing on screen and END
     * displays the fetched content.
     */
    public static final int BEGIN = 1;
    public static final int END = 2;
    /**
     * Stays null when the Intent lacks the "ID" extra; string concatenation then turns the request
     * URL's query into "id=null".
     */
    private String documentId = null;//教程ID
    private String documentTitle = null;//教程标题

    //文档内容
    private DocumentDetail documentDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);

        setContentView(R.layout.activity_document_detail);
        // initData must run first because initView copies documentTitle into the title view, and
        // loadUrl needs contentWebView, which initView assigns.
        initData();
        initView();
        // The host comes from the "appdocs.host" system property, with a built-in default, and the
        // id is appended to the query without URL encoding.
        contentWebView.loadUrl(System.getProperty("appdocs.host", "https://www.appdocs.example") + "/index.php/v1/document_factory/get_document_content/?id=" + documentId);
    }


    private void initView() {
        returnBackButton = (Button)findViewById(R.id.return_document_detail);
        documentTitleTextView = (TextView)findViewById(R.id.document_title);
        contentWebView = (WebView)findViewById(R.id.document_content);
        loadingView = (LoadingView) findViewById(R.id.loadView);

        contentWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        contentWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        contentWebView.getSettings().setDisplayZoomControls(false);
        contentWebView.getSettings().setLoadWithOverviewMode(true);
        contentWebView.getSettings().setSavePassword(false);
        // JavaScript must be on for the image-resizing script injected in onPageFinished and for
        // the image_listener bridge added below.
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true stops the WebView from following any link, so the page never
                // navigates away; the WebResourceRequest overload below does the same on newer API
                // levels.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingView.setVisibility(View.GONE);
                view.getSettings().setJavaScriptEnabled(true);
                // Image width is the screen width divided by the density, less 20. For
                // example, 1080 / 3.0 - 20 = 340. The int cast below drops any fraction.
                float settingWidth = (float) AndroidScreenUtil.getDisplaySize(DocumentDetailActivity.this).width / AndroidScreenUtil.getDensity(DocumentDetailActivity.this) - 20;
                // A javascript: URL runs inside the loaded page; setting the height to auto keeps
                // each image's aspect ratio once its width is fixed.
                String jsString2 = "javascript:(function(){" + "var objs = document.getElementsByTagName(\"img\"); " +
                        "for(var i=0;i<objs.length;i++)  {objs[i].width =" + (int) settingWidth + ";objs[i].style.height=\"auto\";" +
                        "}})()";
                 view.loadUrl(jsString2);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                L.l("====onLoadRerouces===");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                L.l("============shouldOverrideUrlLoading=====");
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                L.l("============onPageStarted=====");
                loadingView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                L.l("=====onPage comitVisible====");
            }
        });

        // Exposes a JavaScript instance to page scripts as the global image_listener; only its
        // @JavascriptInterface methods can be called from the page.
        contentWebView.addJavascriptInterface(new JavaScript(this), "image_listener");
        //对控件做处理
        documentTitleTextView.setText(documentTitle);//设置标题
        returnBackButton.setOnClickListener(this);
    }
    /**
     * Bridge object whose annotated methods page scripts call; WebView runs these calls on its own
     * background thread, not the UI thread, and here they only log.
     */
    class JavaScript {
        private Context context;

        public JavaScript(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void imgSize(int width, int height, int index) {
            L.l("========image width:"+ width+"===height:"+height+"===index:"+index);
        }

        @JavascriptInterface
        public void openImage(String url) {
            L.l("=======jva script:"+url);
            Intent intent = new Intent();
            intent.putExtra("image", url);
        }
    }

    private void sendMessage(int tag){
		Message message = new Message();
		message.what = tag;
		mHandler.sendMessage(message);
	}
	
	/**
	 * 异步获取具体内容
	 */
	private void startLoadDocumentDetail(){
		// Runs DocumentFactory's fetch off the main thread; END is sent even when the fetch
		// returns null, and the handler then leaves the WebView as it is.
		new Thread(new Runnable() {
			@Override
			public void run() {
                //发送开始消息
				sendMessage(BEGIN);

				//获取文章内容
				documentDetail = DocumentFactory.getDocumentDetailById(documentId);
                if(documentDetail != null){
                    L.l("======result content:"+documentDetail.getContent());
                }

                //文章获取完毕，通知显示内容
                sendMessage(END);
			}
		}).start();
	}

	/**
	 * A Handler made with no Looper binds to the Looper of the thread that creates it, the main
	 * thread during activity construction, so WebView calls here run on the UI thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BEGIN:
				break;
			case END:
					if(documentDetail != null) {
						// Replaces whatever page loadUrl showed with the fetched HTML string.
						contentWebView.loadData(documentDetail.getContent(), "text/html", "UTF-8");
					}
				break;
			default:
				break;
			}

		}

	};

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.return_document_detail){
            finish();
        }
    }
    private void initData(){
        Intent intent = getIntent();
        L.l("=======intent:"+intent);
        // If the Intent is null, or an extra is missing, the matching field keeps its null value.
        if(intent != null) {
            documentId = intent.getStringExtra("ID");//教程ID
            documentTitle = intent.getStringExtra("DOCUMENT_TITLE");//标题
            L.l("====id:" + documentId+"===document title:"+documentTitle);
        }
    }
}
