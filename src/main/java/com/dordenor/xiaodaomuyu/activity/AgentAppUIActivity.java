/*
 * Shows the logged-in user's agent promotion page in a WebView and lets the user share that page's
 * address. onCreate builds the address from MyConstance.GET_AGENT_PROMOTE_URL followed by
 * AgentManager.getApkName of the username. The user comes from LoginUserManager or, failing that,
 * is rebuilt from JSON saved in preferences by initLoginUserAgain. The address is kept in the url
 * field, which both share methods read as the link to share. initView has to run before any load,
 * because it finds the views and installs the WebView client. That client toggles the progress bar
 * and rescales the page's images after each page finishes.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.syvolin.manager.AgentManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;
import com.dordenor.xiaodaomuyu.R;
import com.welvevia.kuaiqu.utils.AndroidScreenUtil;
import com.dordenor.xiaodaomuyu.utils.L;
import com.dordenor.xiaodaomuyu.utils.MyCatchException;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import net.sourceforge.simcpux.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 小道木鱼的代理推广APP页面
 *
 */
public class AgentAppUIActivity extends MyCatchException implements View.OnClickListener {
    private Button returnBackButton;
    private Button shareButton;
    private ProgressBar loadingProgressBar;
    private WebView contentWebView;

    /**
     * Promotion page address set in onCreate and used as the shared link, title URL and site URL;
     * it stays null when neither the in-memory user nor the saved JSON yields a user.
     */
    private String url = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // setDefaultUncaughtExceptionHandler only accepts a Thread.UncaughtExceptionHandler, so
        // MyCatchException must be one; the default is process-wide, so it covers every thread,
        // not just this screen.
        Thread.setDefaultUncaughtExceptionHandler(this);
        setContentView(R.layout.activity_agent_app_ui);

        // Must come before the loadUrl calls below, since it assigns contentWebView and installs
        // the client that drives the progress bar.
        initView();
        // Initialised here so the OnekeyShare dialog opened by the share button can use ShareSDK
        // later.
        ShareSDK.initSDK(this);

        L.l("==========onCreate====1==");

        // 初始化登录用户
        if (null != LoginUserManager.getLogingUser()) {
            L.l("==========onCreate====2==");
            // Example: if getApkName returns some name N for the username, the page loaded is the
            // fixed promotion prefix with N appended.
            url = MyConstance.GET_AGENT_PROMOTE_URL + AgentManager.getApkName(LoginUserManager.getLogingUser().getUsername());
            contentWebView.loadUrl(url);
        } else {
            // No user in memory, so fall back to the saved records; if that also returns null,
            // nothing is loaded and only the toast appears.
            SYWUser su = initLoginUserAgain();
            if (null != su) {
                L.l("==========onCreate====3==");
                url = MyConstance.GET_AGENT_PROMOTE_URL + AgentManager.getApkName(su.getUsername());
                contentWebView.loadUrl(url);
            } else {
                L.l("==========onCreate====4==");
                Toast.makeText(AgentAppUIActivity.this, "用户退出登录了，请重新登录!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 从本地保存的数据重新得到登录用户.
     */
    public SYWUser initLoginUserAgain() {
        // The WeChat record wins: the system-user record is read only when no WeChat JSON is
        // saved, so a saved but unparsable WeChat record gives null without trying the other one.
        SYWUser syuser = null;
        String weixinUserStrings =MyPreferenceUtil.getWeixinUserLocal(this);
        if (null != weixinUserStrings) {
            try {
                JSONObject weixinUserJsonObject = new JSONObject(weixinUserStrings);
                // Only the token fields are set here; fillWeixinUserData parses the same saved
                // string again for the profile fields, and any missing key in either parse ends
                // this path.
                WeixinUser loginUser = WeixinUser.Instance();
                loginUser.setOpenId(weixinUserJsonObject.getString("openid"));
                loginUser.setAccess_token(weixinUserJsonObject.getString("access_token"));
                loginUser.setRefresh_token(weixinUserJsonObject.getString("refresh_token"));
                loginUser.setExpires_in(weixinUserJsonObject.getLong("expires_in"));
                // WeixinUser is assignable to SYWUser here; fillWeixinUserData returns null when
                // its own parse fails, so syuser can still be null on return.
                syuser = fillWeixinUserData();
            } catch (JSONException e) {
                Toast.makeText(this, "微信登录失败", Toast.LENGTH_SHORT).show();
                return null;
            }
        } else {
            String sywUserStrings =  MyPreferenceUtil.getSYWUserLocal(this);
            if (null != sywUserStrings) {
                try {
                    JSONObject sywUserJsonObject = new JSONObject(sywUserStrings);
                    // A missing key, or a non-integer group_id, from_time or end_time, throws
                    // JSONException before syuser is assigned, so the catch returns null.
                    SYWUser syUser = SYWUser.Instance();
                    syUser.setUserName(sywUserJsonObject.getString("username"));
                    syUser.setWebToken(sywUserJsonObject.getString("web_token"));
                    syUser.setRules(sywUserJsonObject.getString("rules"));
                    syUser.setGroupId(sywUserJsonObject.getInt("group_id"));
                    syUser.setFromTime(sywUserJsonObject.getInt("from_time"));
                    syUser.setEndTime(sywUserJsonObject.getInt("end_time"));
                    syUser.setMtId(sywUserJsonObject.getString("mt_id"));
                    syUser.setAgentTag(sywUserJsonObject.getString("agent_tag"));
                    // Reached only after every field above has parsed, so a half-filled user from
                    // this path never gets here.
                    LoginUserManager.updateUserRules(this);
                    syuser = syUser;
                } catch (JSONException e) {
                    Toast.makeText(this, "系统用户登录失败", Toast.LENGTH_SHORT).show();
                    return syuser;
                }
            }
        }
        return syuser;
    }

    /**
     * 用本地保存的数据填充微信用户.
     */
    private WeixinUser fillWeixinUserData() {
        // Reads the saved WeChat JSON again rather than taking it from the caller; its only caller
        // calls it after finding that string non-null.
        WeixinUser loginUser = null;
        String weixinUserStrings =MyPreferenceUtil.getWeixinUserLocal(this);
        try {
            JSONObject weixinUserJsonObject = new JSONObject(weixinUserStrings);
            loginUser= WeixinUser.Instance();
            loginUser.setNickName(weixinUserJsonObject.getString("nickname"));
            loginUser.setSex(weixinUserJsonObject.getString("sex"));
            loginUser.setLanguage(weixinUserJsonObject.getString("language"));
            loginUser.setCity(weixinUserJsonObject.getString("city"));
            loginUser.setProvince(weixinUserJsonObject.getString("province"));
            loginUser.setCountry(weixinUserJsonObject.getString("county"));
            loginUser.setHeadimgurl(weixinUserJsonObject.getString("headimgurl"));
            loginUser.setUnionid(weixinUserJsonObject.getString("unionid"));
            loginUser.setWebToken(weixinUserJsonObject.getString("web_token"));
            loginUser.setUserName(weixinUserJsonObject.getString("username"));
            loginUser.setGroupId(weixinUserJsonObject.getInt("group_id"));
            loginUser.setFromTime(weixinUserJsonObject.getInt("from_time"));
            loginUser.setEndTime(weixinUserJsonObject.getInt("end_time"));
            loginUser.setRules(weixinUserJsonObject.getString("rules"));
            LoginUserManager.updateUserRules(this);
        } catch (JSONException e) {
            Toast.makeText(this, "微信用户从本地获取数据登录失败.", Toast.LENGTH_SHORT).show();
            // Setters that already ran stay on the instance, but the caller receives null.
            loginUser = null;
        }
        return loginUser;
    }

    /**
     * JavaScript must stay enabled, because onPageFinished injects a script through a javascript:
     * URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
	private void initView() {
    	returnBackButton = (Button)findViewById(R.id.return_document_detail);
    	shareButton = (Button)findViewById(R.id.share_agent_app);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loading_progress);
    	contentWebView = (WebView)findViewById(R.id.document_content);

        contentWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // SINGLE_COLUMN lays the page content out in one column that fits the view width.
        contentWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        contentWebView.getSettings().setDisplayZoomControls(false);
        contentWebView.getSettings().setSavePassword(false);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        // 禁止WebView访问本地文件
        contentWebView.getSettings().setAllowFileAccess(false);
        // 禁止file协议下的javascript访问其他file资源
        contentWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        // 禁止file协议下的javascript访问任意来源的资源
        contentWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

		contentWebView.setWebViewClient(new WebViewClient() {
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		view.loadUrl(url);
            	return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            	L.l("=====onPage Finish====");	
            	// Pairs with onPageStarted, which shows the bar again for each new page load.
            	loadingProgressBar.setVisibility(View.GONE);
            	// 页面中的图片宽度按屏幕宽度(dp)缩放，高度自适应
            	float settingWidth = ((float) AndroidScreenUtil.getDisplaySize(AgentAppUIActivity.this).width / AndroidScreenUtil.getDensity(AgentAppUIActivity.this)) - 20;
            	String jsString = "javascript:(function(){" +
                  				"var objs = document.getElementsByTagName(\"img\"); "+
                  				"for(var i=0;i<objs.length;i++)  " +
                  				"{objs[i].width ="+(int)settingWidth+";objs[i].style.height=\"auto\";}" +
                  				"})()";
            	// Loading a javascript: URL runs the script against the page already shown,
            	// without navigating away.
            	view.loadUrl(jsString); 
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                L.l("====onLoadRerouces===");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                L.l("============shouldOverrideUrlLoading=====");
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                L.l("============onPageStarted=====");
                loadingProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                L.l("=====onPage comitVisible====");
            }
        });

        // Downloads the page starts are not saved by the WebView but passed to
        // MyWebViewDownLoadListener.
        contentWebView.setDownloadListener(new MyWebViewDownLoadListener());
                
        returnBackButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
	}

    @Override
    public void onClick(View v) {
    	if (v.getId() == R.id.return_document_detail) {
            finish();
        } else if (v == shareButton) {
            // A null platform shows the platform grid, and true shows the edit box before sending.
            shareSdkShowLink(this, null, true);
		}
    }
    
    
    /**
     * Sends each download URL to whatever app handles ACTION_VIEW for it; user agent, disposition,
     * MIME type and length are ignored.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {

        	Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        	startActivity(intent);
        	
        }
    }

    /**
     * 分享链接到微信.
     * @param isgroudfriends true分享到朋友圈，反之到朋友.
     */
    private void shareLinkAndPicture(final Context context, boolean isgroudfriends) {
        // If the logo cannot be decoded, nothing is sent at all.
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
        if (null != bmp) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "小道木鱼--水印短视频、动图、多图，赚钱营销好助手";

            msg.description ="软件很好用!";
            // Scaled to 150x150 px and encoded into thumbData, so the message carries a small
            // preview image.
            Bitmap thumb = Bitmap.createScaledBitmap(bmp, 150, 150, true);
            msg.thumbData = Util.bmpToByteArray(thumb, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Prefixing the current time in milliseconds makes each request's transaction value
            // differ from earlier ones.
            req.transaction = "img" + String.valueOf(System.currentTimeMillis());
            req.message = msg;

            // true sends to WXSceneTimeline, false to WXSceneSession, and each records its own
            // analytics event before the request is sent.
            if (isgroudfriends) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                MobclickAgent.onEvent(context, "WX_group_friends_share");
            } else {
                req.scene = SendMessageToWX.Req.WXSceneSession;
                MobclickAgent.onEvent(context, "WX_friends_share");
            }

            IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
            api.sendReq(req);
            // 释放Bitmap
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            if (thumb != null && !thumb.isRecycled()) {
                thumb.recycle();
            }
        }
    }


    /**
     * 集成分享sdk.
     * platform = “WechatFavorite”;微信收藏
     *     “WechatMoments”;微信朋友圈
     *     “Wechat”;微信朋友.
     * @param platform 指定分享平台，为null时显示平台列表.
     * @param showContentEdit 为true时显示编辑框;为false时不显示编辑框直接分享.
     */
    private void shareSdkShowLink(Context context, final String platform, final boolean showContentEdit) {
        final OnekeyShare oks = new OnekeyShare();
        
        // Silent mode is the inverse of showContentEdit: with no edit box, the content is shared
        // directly.
        oks.setSilent(!showContentEdit);
        // Left unset when null, so the user picks a platform from the grid.
        if (platform != null) {
            oks.setPlatform(platform);
        }
        oks.setTheme(OnekeyShareTheme.CLASSIC);
        oks.setDialogMode();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setTitle("小道木鱼【最棒的水印短视频、多图、动图软件】");//分享标题， 微信，微信朋友圈，人人，qq空间使用.
        // url is used as the title link, the page link and the site link; all three are null if
        // onCreate found no user.
        oks.setTitleUrl(url);
        oks.setText("小道木鱼能水印短视频、多图、动图等，玩图玩短视频营销必备，推荐！");// 分享内容，所有平台使用.
        oks.setImageUrl("http://p17.qhimg.com/t012d3ed38968c860ef.png");// 分享图片地址，人人，微信，微信朋友圈，豆瓣，QZone以及Facebook使用.
        oks.setUrl(url);// 分享连接.
        oks.setComment(context.getString(R.string.app_share_comment));// 分享的评论
        oks.setSite("小道木鱼");
        oks.setSiteUrl(url);
        oks.setVenueName("小道木鱼");
        oks.setVenueDescription("小道木鱼是最好的水印短视频、多图、动图的水印软件，一键添加文字图片水印，营销必备，推荐！");
        oks.setLatitude(23.169f);
        oks.setLongitude(112.908f);
        // 显示九宫格.
        oks.show(context);
    }
}
