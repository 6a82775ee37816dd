/*
 * Loads the VIP products from the server as buttons and, when a logged-in user taps one, posts an
 * unpaid order and hands the server's order data to the Alipay or WeChat pay SDK, chosen by the
 * pay tag the server returns. Each network call runs on a new thread and reports back to the main
 * thread through mHandler by message code. The Alipay result arrives through mPayHandler, and the
 * WeChat result arrives through sendCode once this activity is registered with WXPayEntryActivity.
 * A successful payment refreshes the user's VIP fields from the server, saves them to preferences
 * and finishes the activity with RESULT_OK. A failed Alipay payment or a cancelled WeChat payment
 * cancels the order held in currentOrderId on the server.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.syvolin.goods.Goods;
import com.syvolin.goods.GoodsVip;
import com.syvolin.http.MyHttpHelper;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.PostUnpayOrderManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.alipay.PayResult;
import com.dordenor.xiaodaomuyu.camera.view.AppQuitDialog;
import com.dordenor.xiaodaomuyu.utils.L;
import com.dordenor.xiaodaomuyu.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyVipActivity extends Activity implements WXPayEntryActivity.PayFinishInterface {

	private TextView infoTextView;
	private Button vipListButton;
	private Button returnBuyButton;
	/**
	 * Filled by parseResultToJson on the fetch thread before END_GET_GOODS is posted. Each product
	 * button's id is its index here, so the list order must match the button order.
	 */
	private ArrayList<GoodsVip> goodsVipsList = new ArrayList<GoodsVip>();

	/**
	 * Message codes for mHandler, which dispatches on message.what, so each value must be
	 * distinct. BEGIN_GET_GOODS has no handling.
	 */
	private final int BEGIN_GET_GOODS = 1;
	private final int END_GET_GOODS = 2;

	private final int BEGIN_GET_ORDERS = 3;
	private final int END_GET_ORDERS = 4;
	
	private final int UPDATE_INFO_FAIL = 5;
	private final int UPDATE_INFO_SUCCESS = 6;

	private IWXAPI api;
	private Context mContext;

	private LinearLayout vipGoodsLayout;

	private DialogPlus mdialog;

	/**
	 * Stays -1 until parseOrderResponse stores a server order id. cancelPayOrder acts only on
	 * positive ids, so a failure before any order exists cancels nothing.
	 */
	private int currentOrderId = -1;
	private int current_pay_tag = 0;

	private Dialog pay_method_dialog = null;

	/**
	 * Static, so the listener outlives any one activity instance and is called by whichever
	 * instance completes a purchase.
	 */
	private static BuySuccessListener mBuyListener;
	public static void setBuySuccessListener(BuySuccessListener listener){
		mBuyListener = listener;
	}
	public interface BuySuccessListener {void successBuy();}
	
	/**
	 * Notifies the listener first, then returns RESULT_OK with the extra "from" set to tag. This
	 * is the only path in this activity that sets a result.
	 */
	private void finishLoginUserActivity(String tag) {
		if(mBuyListener != null){
			mBuyListener.successBuy();
		}
		Intent intent = new Intent();
		intent.putExtra("from", tag);
		setResult(RESULT_OK, intent);
		this.finish();
	}

	// 支付宝支付
	private static final int SDK_PAY_FLAG = 1;

	@SuppressLint("HandlerLeak")
	private Handler mPayHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// Only status "9000" counts as paid. Every other status, including a user cancel,
				// cancels the order.
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(BuyVipActivity.this, "支付成功,正在更新VIP数据.", Toast.LENGTH_SHORT).show();
					updateUserInfo();								
				} else {
					Toast.makeText(BuyVipActivity.this, "支付失败，取消订单.", Toast.LENGTH_SHORT).show();
					cancelPayOrder();
				}
				break;
			}
			default:
				break;
			}
		};
	};

	
	private void createDialog() {

		mdialog = DialogPlus.newDialog(BuyVipActivity.this).setContentHolder(new ViewHolder(R.layout.logout_wait_layout))
				.setGravity(Gravity.CENTER).create();
	}
	
	@Override
	public void sendCode(int code) {
		if (code == 0) {
			Toast.makeText(BuyVipActivity.this, "恭喜!支付成功!我们正在帮您更新数据...", Toast.LENGTH_SHORT).show();
			updateUserInfo();
		} else if (code == -2) {
			Toast.makeText(BuyVipActivity.this, "订单被取消。", Toast.LENGTH_SHORT).show();
			cancelPayOrder();
		} else {
			Toast.makeText(BuyVipActivity.this,
					"签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * On a worker thread, uses the WeChat user when it has a web token, otherwise the SYW user.
	 * updateInfoNow mutates that singleton in place, and its toString form is then written to
	 * preferences.
	 */
	private void updateUserInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				if(WeixinUser.Instance().getWebToken()!=null){
					result = LoginUserManager.updateUserInfo(WeixinUser.Instance().getUsername(),WeixinUser.Instance().getWebToken());					
					updateInfoNow(WeixinUser.Instance(),result);
					MyPreferenceUtil.setWeixinUserLocal(BuyVipActivity.this, WeixinUser.Instance().toString());
				}else if(SYWUser.Instance()!=null){
					result = LoginUserManager.updateUserInfo(SYWUser.Instance().getUsername(),SYWUser.Instance().getWebToken());
					updateInfoNow(SYWUser.Instance(),result);
					MyPreferenceUtil.setSYWUserLocal(BuyVipActivity.this, SYWUser.Instance().toString());
				}
			}}).start();
	}
	
	/**
	 * Runs on the updateUserInfo thread, so it only posts messages and never touches views.
	 * WeixinUser is passed here, so it is a subtype of SYWUser. Success needs status 1, group_id
	 * above 0 and a non-null rules string. For example, {"status":1,"group_id":2,...} updates the
	 * user and posts UPDATE_INFO_SUCCESS.
	 */
	private void updateInfoNow(SYWUser user , String result){
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				if(json.getInt("status") == 1){
					int group_id = json.getInt("group_id");
					String rules = json.getString("rules");
					int from_time = json.getInt("from_time");
					int end_time = json.getInt("end_time");
					if(group_id>0 && rules!=null){
						user.setGroupId(group_id);
						user.setRules(rules);
						user.setFromTime(from_time);
						user.setEndTime(end_time);
						mHandler.sendEmptyMessage(UPDATE_INFO_SUCCESS);
					}
				}
			} catch (JSONException e) {
				// A malformed body or any missing key makes a getter throw, and that is reported
				// as a failed update.
				mHandler.sendEmptyMessage(UPDATE_INFO_FAIL);
			}
		}else{
			L.l("=====数据错误==!");
			mHandler.sendEmptyMessage(UPDATE_INFO_FAIL);
		}
	}
		
	// 取消订单
	private void cancelPayOrder() {
		// Guards against cancelling before the server has returned an order id.
		if (currentOrderId > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Picks the token the same way updateUserInfo does, so the WeChat token wins
					// whenever it exists.
					if (WeixinUser.Instance().getWebToken() != null) {
						PostUnpayOrderManager.cancelPayOrder(currentOrderId,WeixinUser.Instance().getWebToken());
					} else if (SYWUser.Instance() != null) {
						PostUnpayOrderManager.cancelPayOrder(currentOrderId,SYWUser.Instance().getWebToken());
					}
				}
			}).start();

		}
	}

	// 显示商品列表
	private void showVipGoods() {
		// Runs on the main thread from END_GET_GOODS, after the list has been filled. Buttons are
		// appended to whatever vipGoodsLayout already holds.
		if (goodsVipsList.size() > 0) {
			for (int j = 0; j < goodsVipsList.size(); j++) {
				Button goodButton = new Button(BuyVipActivity.this);
				goodButton.setText(goodsVipsList.get(j).getName());
				
				
				// The id is the list index, so the third button has id 2 and its click buys
				// goodsVipsList.get(2).
				goodButton.setId(j);
				goodButton.setTextSize(12f);
				goodButton.setOnClickListener(new MyOnClickListener());
				goodButton.setTextColor(Color.WHITE);
				goodButton.setBackgroundResource(R.drawable.pink_button_selector);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(15, 10, 15, 10);

				vipGoodsLayout.addView(goodButton, params);

			}

		}

	}


	/**
	 * Shared by every product button. It opens the pay dialog only for a logged-in user, otherwise
	 * it asks the user to log in from the home page.
	 */
	class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			if (LoginUserManager.isLogin()) {
				showBuyMethodDialog(v);
			} else {
				Toast.makeText(BuyVipActivity.this, "请到首页【我的】进行登录再来购买VIP哟~！", Toast.LENGTH_SHORT).show();
			}

		}
	}

	// vip介绍
	private void addVipHelp() {
		TextView helpTextView = new TextView(this);
		helpTextView.setText(R.string.vip_help_info);
		helpTextView.setBackgroundColor(Color.parseColor("#22ffffff"));
		helpTextView.setTextColor(Color.GRAY);
		helpTextView.setTextSize(12f);
		helpTextView.setPadding(5, 15, 5, 5);
		vipGoodsLayout.addView(helpTextView);
	}

	/**
	 * Dismisses and drops any earlier pay dialog so only one is shown. v is kept so the callback
	 * can map its id back to the product.
	 */
	protected void showBuyMethodDialog(final View v) {
		if (pay_method_dialog != null) {
			if (pay_method_dialog.isShowing()) {
				pay_method_dialog.dismiss();
			}
			pay_method_dialog = null;
		}

		AppQuitDialog.Builder myBuilder = new AppQuitDialog.Builder(this);
		// This builder callback starts the WeChat payment: it closes the dialog, checks WeChat
		// support and posts the order.
		myBuilder.setBackButton("", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (pay_method_dialog != null && pay_method_dialog.isShowing()) {
					pay_method_dialog.dismiss();
					pay_method_dialog = null;
				}
				// Compares the installed WeChat app's supported API level with the SDK's minimum
				// level for payment.
				boolean isPaySupported = api.getWXAppSupportAPI() >= com.tencent.mm.sdk.constants.Build.PAY_SUPPORTED_SDK_INT;
				if (isPaySupported) {
					// Without a WeChat access token the order is posted with the SYW user,
					// otherwise with the WeChat user. Both paths request the WeChat pay tag.
					if (WeixinUser.Instance().getAccess_token() == null) {
						startPostPreOrdersBySYW(
								goodsVipsList.get(v.getId()),SYWUser.Instance(),
								MyConstance.PAY_METHOD,MyConstance.PAY_TAG_WEIXIN);
					} else {
						startPostPreOrderByWeixin(
								goodsVipsList.get(v.getId()),WeixinUser.Instance(),
								MyConstance.PAY_METHOD,MyConstance.PAY_TAG_WEIXIN);
					}
				} else {
					Toast.makeText(BuyVipActivity.this,"微信版本太低,不支持支付。", Toast.LENGTH_SHORT).show();
				}
			}
		});
		pay_method_dialog = myBuilder.create_buy_method();
		pay_method_dialog.show();
	}

	// 提交订单信息
	private void startPostPreOrdersBySYW(final Goods goods,	final SYWUser user, final String paymethod,final int pay_tag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = BEGIN_GET_ORDERS;
				mHandler.sendMessage(message);
				L.l("=====user web_token:"+user.getWebToken());
				String result = PostUnpayOrderManager.PostGoodsBySYW(goods,user, paymethod, pay_tag);
				Message message2 = new Message();
				message2.what = END_GET_ORDERS;
				message2.obj = result;
				mHandler.sendMessage(message2);
			}
		}).start();
	}

	/**
	 * Same message sequence as startPostPreOrdersBySYW, but the order is posted with the WeChat
	 * user.
	 */
	private void startPostPreOrderByWeixin(final Goods goods,final WeixinUser user, final String paymethod,final int pay_tag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = BEGIN_GET_ORDERS;
				mHandler.sendMessage(message);
				
				String result =	PostUnpayOrderManager.PostGoodsByWeixin(goods,user, paymethod, pay_tag);
				
				Message message2 = new Message();
				message2.what = END_GET_ORDERS;
				message2.obj = result; // 设置消息
				mHandler.sendMessage(message2);
			}
		}).start();
	}
	
	/**
	 * Receives every worker-thread result so view updates, Toasts and finishing the activity
	 * happen on the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message message) {
			if (message.what == BEGIN_GET_GOODS) {

			} else if (message.what == END_GET_GOODS) {
				showVipGoods();
			} else if (message.what == BEGIN_GET_ORDERS) {
				if(mdialog != null){
					TextView ti = (TextView) mdialog.findViewById(R.id.info);
					ti.setText("感谢购买,开始向服务器请求生成订单...");
					mdialog.show();
				}		
			} else if (message.what == END_GET_ORDERS) {
				if(mdialog != null){
					TextView ti = (TextView) mdialog.findViewById(R.id.info);
					ti.setText("服务器返回订单成功,正在请求支付...");
				}
				// The server's raw order response, which may be null or malformed.
				// parseOrderResponse catches both.
				parseOrderResponse((String) message.obj);
				
			} else if(message.what == UPDATE_INFO_SUCCESS){
				if(mdialog != null){
					mdialog.dismiss();
				}			
				Toast.makeText(BuyVipActivity.this, "升级VIP成功!可以重新登录下更新会员数据。", Toast.LENGTH_LONG).show();
				finishLoginUserActivity("buy_vip");
			} else if(message.what == UPDATE_INFO_FAIL){
				if(mdialog != null){
					mdialog.dismiss();
				}
				Toast.makeText(BuyVipActivity.this, "升级VIP失败!", Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * Expects a JSON array of objects, each with integer keys id, class_id, detail_id, price,
	 * group_id and days plus a string name. If an element fails, the items parsed before it stay
	 * in the list and the rest are skipped.
	 */
	private void parseResultToJson(String str) {
		try {
			JSONArray array = new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				JSONObject oneGood = (JSONObject) array.getJSONObject(i);
				int id = oneGood.getInt("id");
				int class_id = oneGood.getInt("class_id");
				int detail_id = oneGood.getInt("detail_id");
				int price = oneGood.getInt("price");
				String name = oneGood.getString("name");
				int group_id = oneGood.getInt("group_id");
				int days = oneGood.getInt("days");
				GoodsVip vip = new GoodsVip(id, class_id, detail_id, name,price, group_id, days);
				goodsVipsList.add(vip);
			}
		} catch (JSONException e) {
			L.l("====e:"+e);
		}
	}

	/**
	 * Wires the views, creates the WeChat API handle, starts the product fetch, then registers
	 * this activity as the WeChat pay callback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		L.title_white(this);
		setContentView(R.layout.activity_buy_vip);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");

		infoTextView = (TextView) findViewById(R.id.goods);
		vipListButton = (Button) findViewById(R.id.vip_list);
		// The goods text view is hidden; products are shown as buttons in vipGoodsLayout instead.
		infoTextView.setVisibility(View.INVISIBLE);
		returnBuyButton = (Button) findViewById(R.id.return_buy);
		vipGoodsLayout = (LinearLayout) findViewById(R.id.goods_layout);

		returnBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BuyVipActivity.this.finish();
			}
		});
		
		vipListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BuyVipActivity.this,VipUserActivity.class);
				startActivity(intent);
			}
		});

		startGetClassGoods();
		WXPayEntryActivity.setPayFinishInterface(this);
	}

	// 获取商品信息
	public void startGetClassGoods() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = BEGIN_GET_GOODS;
				mHandler.sendMessage(message);
				String result = MyHttpHelper.sendGet(MyConstance.GET_CLASS_DETAIL_GOODS,"class_id=1");
				parseResultToJson(result);

				Message message2 = new Message();
				message2.obj = result; // 设置消息
				message2.what = END_GET_GOODS;
				mHandler.sendMessage(message2);
			}
		}).start();
	}

	// 解析提交订单那里传回的数据
	private void parseOrderResponse(String content) {
		try {
			JSONObject json = new JSONObject(content);
			if (json != null) {
				// Status 1 means the order was created; any other status closes the dialog and
				// reports the failure.
				int status = json.getInt("status");
				if (status == 1) {
					// order_id and pay_tag are read as strings and parsed, so "57" and 57 both
					// give 57. The order id is stored before paying so a later failure can cancel
					// it.
					currentOrderId = Integer.parseInt(json.getString("order_id"));
					current_pay_tag = Integer.parseInt(json.getString("pay_tag"));
					if(mdialog != null && mdialog.isShowing()){
						mdialog.dismiss();
					}

					// For Alipay, "data" is the signed order string. payV2 blocks, so it runs on
					// its own thread and posts its result map to mPayHandler.
					if (current_pay_tag== MyConstance.PAY_TAG_ALIPAY) {
							String order_content = json.getString("data");
						if (content != "" && content != null) {
							final String order_content2 = order_content;
							Runnable payRunnable = new Runnable() {
								@Override
								public void run() {
									PayTask alipay = new PayTask(BuyVipActivity.this);
									Map<String, String> result = alipay.payV2(order_content2,true);
									Log.i("msp", result.toString());
									Message msg = new Message();
									msg.what = SDK_PAY_FLAG;
									msg.obj = result;
									mPayHandler.sendMessage(msg);
								}
							};

							Thread payThread = new Thread(payRunnable);
							payThread.start();
						}

					} else if (current_pay_tag == MyConstance.PAY_TAG_WEIXIN) {
						// For WeChat, the server's "data" object supplies every PayReq field. The
						// outcome arrives later through sendCode.
						JSONObject jsonObject = json.getJSONObject("data");

						PayReq req = new PayReq();
						req.appId = jsonObject.getString("appid");
						req.partnerId = jsonObject.getString("partnerid");
						req.prepayId = jsonObject.getString("prepayid");
						req.nonceStr = jsonObject.getString("noncestr");
						req.timeStamp = jsonObject.getString("timestamp");
						req.packageValue = jsonObject.getString("package");
						req.sign = jsonObject.getString("sign");
						// Carries the order id as JSON, so order_id 57 becomes {"order_id":57}.
						req.extData = "{\"order_id\":"+ json.getString("order_id") + "}";

						// The return value only tells whether the request was handed to WeChat,
						// not whether payment succeeded.
						boolean tag = api.sendReq(req);
						if (tag) {
							Toast.makeText(BuyVipActivity.this,"成功发起支付请求,等待您的支付!",Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(BuyVipActivity.this, "微信支付请求失败。", Toast.LENGTH_SHORT).show();
						}

					}

				} else {
					net.sourceforge.simcpux.L.l("========return " + status);
					onOrderFail();
				}
			} else {
				net.sourceforge.simcpux.L.l("========return error!");
				onOrderFail();
			}
		} catch (Exception e) {
			net.sourceforge.simcpux.L.l("==========PAY_GET异常："+ e.getMessage());
			onOrderFail();
		}
	}

	/**
	 * Only closes the wait dialog and shows a toast. No order is cancelled, and currentOrderId
	 * keeps its last value.
	 */
	private void onOrderFail() {
		if(mdialog != null && mdialog.isShowing()){
			mdialog.dismiss();
		}
		Toast.makeText(BuyVipActivity.this, "订单请求失败。", Toast.LENGTH_SHORT).show();
	}
}
