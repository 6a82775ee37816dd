/*
 * Sells coin goods through WeChat Pay. onCreate starts a background load of goods for class 6. The
 * goods are parsed into goddsCoinList, and showVipGoods adds one button per good. Tapping a button
 * posts a pre-order for that good, using the WeChat account when an access token exists and the
 * SYWUser account otherwise. parseOrderResponse turns the server reply into a PayReq and sends it,
 * and WXPayEntryActivity later reports the outcome through sendCode. Worker threads never touch
 * views; they post message codes to mHandler, which updates the dialog and layout on the thread
 * that created it.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.goods.Goods;
import com.syvolin.goods.GoodsCoin;
import com.syvolin.http.MyHttpHelper;
import com.syvolin.manager.PostUnpayOrderManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.constants.Build;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing PayFinishInterface lets this activity register itself in onCreate, so
 * WXPayEntryActivity can deliver the payment result to sendCode.
 */
public class BuyCoinActivity extends Activity implements WXPayEntryActivity.PayFinishInterface {
	private IWXAPI api;
	private Context mContext;
	private TextView infoTextView;
	private Button returnBuyButton;
	private DialogPlus mdialog;
	private LinearLayout coinGoodsLayout;
	/**
	 * Filled on a worker thread before END_GET_GOODS is posted. Each button's view id is an index
	 * into this list.
	 */
	private ArrayList<GoodsCoin> goddsCoinList = new ArrayList<GoodsCoin>();  
	/**
	 * Message codes read by mHandler. Each worker thread sends a BEGIN code before its blocking
	 * network call and an END code after it.
	 */
	private final int BEGIN_GET_GOODS = 1;
	private final int END_GET_GOODS = 2;
	private final int BEGIN_GET_ORDERS = 3;
	private final int END_GET_ORDERS = 4;
	private final int UPDATE_INFO_FAIL = 5;
	private final int UPDATE_INFO_SUCCESS = 6;
	/**
	 * Stays -1 until a successful order reply is parsed. cancelPayOrder sends nothing while it is
	 * not positive.
	 */
	private int currentOrderId = -1;

	/**
	 * Builds a new wait dialog and overwrites the field. It is called only for BEGIN_GET_GOODS, so
	 * the order steps reuse that same dialog.
	 */
	private void createDialog(){
		mdialog = DialogPlus.newDialog(this)
				.setContentHolder(new ViewHolder(R.layout.logout_wait_layout))
				.setGravity(Gravity.CENTER)
				.create();
	}
	/**
	 * A code of 0 means success and returns to the caller. A user cancel asks the server to cancel
	 * the current order. Any other code only shows a toast.
	 */
	@Override
	public void sendCode(int code) {
		if(code == 0){
			Toast.makeText(this, "恭喜!支付成功!我们正在帮您更新数据...", Toast.LENGTH_SHORT).show();
			updateUserInfo();
		}else if(code == BaseResp.ErrCode.ERR_USER_CANCEL){
			Toast.makeText(this, "订单被取消。", Toast.LENGTH_SHORT).show();
			cancelPayOrder();
		}else{
			Toast.makeText(this, "签名错误、未注册APPID、项目设置APPID不正确、" +
					"注册的APPID与设置的不匹配、其他异常等.", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Sets RESULT_OK with an empty Intent and closes the activity.
	 */
	private void updateUserInfo(){
		Intent data = new Intent();
		setResult(Activity.RESULT_OK, data);  
		finish();
	}
	/**
	 * The cancel request runs on its own thread because it is a network call. It uses the WeChat
	 * web token when that is non-null, falls back to the SYWUser token, and sends nothing if
	 * neither user is available.
	 */
	private void cancelPayOrder(){
		if(currentOrderId > 0){
			new Thread(new Runnable() {   
				@Override
				public void run() {
					if(WeixinUser.Instance().getWebToken() != null){
						PostUnpayOrderManager.cancelPayOrder(currentOrderId,
								WeixinUser.Instance().getWebToken());
					}else{
						if(SYWUser.Instance() != null){
							PostUnpayOrderManager.cancelPayOrder(currentOrderId,
									SYWUser.Instance().getWebToken());
						}
					}
				}
			}).start();
		}
	}
	/**
	 * Adds the buttons in list order with id j. For example, the third good gets id 2, and
	 * MyOnClickListener uses that id to fetch the same good.
	 */
	private void showVipGoods(){
		if(goddsCoinList.size() > 0){
			for (int j = 0; j < goddsCoinList.size(); j++) {
				Button goodButton = new Button(this);
				goodButton.setText(goddsCoinList.get(j).getName());
				goodButton.setId(j);
				goodButton.setOnClickListener(new MyOnClickListener());
				coinGoodsLayout.addView(goodButton);
			}
		}
	}
	/**
	 * Follows the same pattern as startPostPreOrderByWeixin: BEGIN_GET_ORDERS first, then the
	 * blocking post, then END_GET_ORDERS with the raw reply string in obj.
	 */
	private void startPostPreOrdersBySYW(final Goods goods, final SYWUser user, 
			final String paymethod, final int pay_tag) {
		new Thread(new Runnable() {   
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = BEGIN_GET_ORDERS;
				mHandler.sendMessage(msg);
				String orders = PostUnpayOrderManager.PostGoodsBySYW(goods, user, paymethod, pay_tag);
				Message msg2 = new Message();
				msg2.what = END_GET_ORDERS;
				msg2.obj = orders;
				mHandler.sendMessage(msg2);
			}
		}).start();
	}
	private void startPostPreOrderByWeixin(final Goods goods, final WeixinUser user, 
			final String paymethod, final int pay_tag) {
		new Thread(new Runnable() {   
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = BEGIN_GET_ORDERS;
				mHandler.sendMessage(msg);
				String orders = PostUnpayOrderManager.PostGoodsByWeixin(goods, user, paymethod, pay_tag);
				Message msg2 = new Message();
				msg2.what = END_GET_ORDERS;
				msg2.obj = orders;
				mHandler.sendMessage(msg2);
			}
		}).start();
	}
	/**
	 * Expects a JSON array of objects with integer id, class_id, detail_id, price and score, plus
	 * a string name. If any element is malformed, the exception is only logged, and goods parsed
	 * before it stay in the list.
	 */
	private void parseResultToJson(String vipString){
		try {
			JSONArray result = new JSONArray(vipString);
			for (int i = 0; i < result.length(); i++) {
				JSONObject oneGood = result.getJSONObject(i);
				int id = oneGood.getInt("id");
				int class_id = oneGood.getInt("class_id");
				int detail_id = oneGood.getInt("detail_id"); 
				int price = oneGood.getInt("price");
				String name = oneGood.getString("name");
				int score = oneGood.getInt("score");
				GoodsCoin manGoodsCoin = new GoodsCoin(id, class_id, detail_id,
						name, price, score);
				goddsCoinList.add(manGoodsCoin);
			}
		} catch (JSONException e) {
			L.l("====e:" + e);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_buy_coin);
		// This API object is used both for the pay-support check in MyOnClickListener and for
		// sendReq.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		infoTextView = (TextView)findViewById(R.id.goods);
		infoTextView.setVisibility(View.INVISIBLE);
		returnBuyButton = (Button)findViewById(R.id.return_buy);
		coinGoodsLayout = (LinearLayout)findViewById(R.id.goods_layout);
		returnBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		startGetClassGoods();
		// Registers this activity to receive the result that WXPayEntryActivity reports through
		// sendCode.
		WXPayEntryActivity.setPayFinishInterface(this);
	}
	public void startGetClassGoods() {
		new Thread(new Runnable() {  
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = BEGIN_GET_GOODS;
				mHandler.sendMessage(msg);
				// The response is parsed before END_GET_GOODS is posted, so the list is complete
				// when showVipGoods runs on the handler's thread.
				String manString = MyHttpHelper.sendGet(
						MyConstance.GET_CLASS_DETAIL_GOODS, "class_id=6");
				parseResultToJson(manString);
				Message msg2 = new Message();
				msg2.obj = manString;
				msg2.what = END_GET_GOODS;
				mHandler.sendMessage(msg2);
			}            
		}).start();
	}
	/**
	 * Status 1 copies the "data" fields into a PayReq. The top-level order_id goes into both
	 * extData and currentOrderId; for example, "57" gives extData {"order_id":57} and
	 * currentOrderId 57. Any other status, or any exception (including a non-numeric order_id),
	 * calls onOrderFail.
	 */
	private void parseOrderResponse(String content){
		try {
			JSONObject json = new JSONObject(content);
			if(json!=null){
				int status = json.getInt("status");
				if(status == 1){
					JSONObject jsonObject = json.getJSONObject("data");
					PayReq req = new PayReq();
					req.appId			= jsonObject.getString("appid");
					req.partnerId		= jsonObject.getString("partnerid");
					req.prepayId		= jsonObject.getString("prepayid");
					req.nonceStr		= jsonObject.getString("noncestr");
					req.timeStamp		= jsonObject.getString("timestamp");
					req.packageValue	= jsonObject.getString("package");
					req.sign			= jsonObject.getString("sign");	
					req.extData			= "{\"order_id\":" + json.getString("order_id") + "}";
					currentOrderId = Integer.parseInt(json.getString("order_id"));
					if(mdialog!=null && mdialog.isShowing())
						mdialog.dismiss();
					// sendReq only reports whether the request was handed off. The payment outcome
					// arrives later through sendCode.
					boolean tag = api.sendReq(req);
					if(tag){
						Toast.makeText(BuyCoinActivity.this, "成功发起支付请求,等待您的支付!", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(BuyCoinActivity.this, "微信支付请求失败。", Toast.LENGTH_SHORT).show();
					}
				}else{
					net.sourceforge.simcpux.L.l("========return "+status);
					onOrderFail();
				}
			}else{
				net.sourceforge.simcpux.L.l("========return error!");
				onOrderFail();
			}
		} catch (Exception e) {
			net.sourceforge.simcpux.L.l("==========PAY_GET异常："+e.getMessage());
			onOrderFail();
		}
	}
	private void onOrderFail(){
		if(mdialog!=null && mdialog.isShowing())
			mdialog.dismiss();
		Toast.makeText(BuyCoinActivity.this, "订单请求失败。", Toast.LENGTH_SHORT).show();
	}
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that builds
	 * the activity. Every view and dialog change happens here rather than on the worker threads.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == BEGIN_GET_GOODS){
				createDialog();
				TextView infoView = (TextView)mdialog.findViewById(R.id.info);
				infoView.setText("正在获取商品...");
				mdialog.show();
			}else if(msg.what == END_GET_GOODS){
				// Dismisses the dialog before adding the buttons, which need goddsCoinList already
				// filled by the worker thread.
				mdialog.dismiss();
				showVipGoods();
			}else if(msg.what == BEGIN_GET_ORDERS){
				TextView infoView = (TextView)mdialog.findViewById(R.id.info);
				infoView.setText("感谢购买,开始向服务器请求生成订单...");
				mdialog.show();
			}else if(msg.what == END_GET_ORDERS){
				if(mdialog != null){
					TextView infoView = (TextView)mdialog.findViewById(R.id.info);
					infoView.setText("服务器返回订单成功,正在向微信请求支付...");
				}
				// Runs on the handler's thread because parsing ends in dialog dismissal, toasts
				// and sendReq.
				parseOrderResponse((String)msg.obj);
			}else if(msg.what == UPDATE_INFO_SUCCESS){
				if(mdialog != null)
					mdialog.dismiss();
				Toast.makeText(BuyCoinActivity.this, "恭喜!升级VIP成功!", Toast.LENGTH_SHORT).show();
			}else if(msg.what == UPDATE_INFO_FAIL){
				if(mdialog != null)
					mdialog.dismiss();
				Toast.makeText(BuyCoinActivity.this, "升级VIP失败!", Toast.LENGTH_SHORT).show();
			}
		};
	};  
	class MyOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Compares the installed WeChat app's supported API level with the minimum the SDK
			// requires for payment.
			boolean isPaySupported = api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
			if (isPaySupported) {
				// With no WeChat access token, the order is placed through the SYWUser account
				// instead of the WeChat one. Both paths use the same pay method and tag.
				if(WeixinUser.Instance().getAccess_token() == null){
					startPostPreOrdersBySYW(goddsCoinList.get(v.getId()), SYWUser.Instance(), MyConstance.PAY_METHOD,
							MyConstance.PAY_TAG_WEIXIN);
				}else{
					startPostPreOrderByWeixin(goddsCoinList.get(v.getId()), WeixinUser.Instance(), MyConstance.PAY_METHOD,
							MyConstance.PAY_TAG_WEIXIN);
				}
			}else{
				Toast.makeText(BuyCoinActivity.this, "微信版本太低,不支持支付。", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
