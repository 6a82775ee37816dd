/*
 * Relays a WeChat Pay outcome: handleIntent decodes the intent and calls onResp, which passes the
 * code to the single static listener and closes the activity. A later intent delivered to this
 * same instance goes through onNewIntent, which reuses the stored api. Register the listener
 * before starting payment, or the result is dropped.
 */
package com.dordenor.xiaodaomuyu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat Pay's callback screen (WeChat starts <applicationId>.wxapi.WXPayEntryActivity): hands the
 * pay result code (0 paid, -2 cancelled) to the screen that registered, then closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	public interface PayFinishInterface {
		void sendCode(int errCode);
	}

	/**
	 * This is static and keeps only the last listener registered. Null means results are ignored.
	 */
	private static PayFinishInterface mPayFinishInterface;

	public static void setPayFinishInterface(PayFinishInterface payFinishInterface) {
		mPayFinishInterface = payFinishInterface;
	}

	/**
	 * The api is kept so that onNewIntent can decode later intents without creating it again.
	 */
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// When the intent is not a WeChat message, the activity closes at once. Otherwise it stays
		// open until onResp finishes it.
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest answer rather than the one that first
		// created the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only pay responses reach the listener. Every other type still closes the activity, with
		// no callback.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && mPayFinishInterface != null) {
			mPayFinishInterface.sendCode(resp.errCode);
		}
		finish();
	}
}
