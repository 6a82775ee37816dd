/*
 * Sells VIP memberships: it loads the goods list on a worker thread, shows one button per good,
 * and posts a pre-order for the chosen good under either the WeChat account or the registered
 * account. The order response starts either Alipay or WeChat payment. Results arrive through
 * mPayHandler for Alipay or sendCode for WeChat, and then the user info is refreshed or the order
 * is cancelled. Worker threads report to the UI only through mHandler messages, and goodsVipsList,
 * mdialog and currentOrderId are shared across these steps.
 */
package com.welvevia.kuaiqu.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dordenor.xiaodaomuyu.alipay.PayResult;
import com.syvolin.goods.Goods;
import com.syvolin.goods.GoodsVip;
import com.syvolin.http.MyHttpHelper;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.PostUnpayOrderManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;
import com.dordenor.xiaodaomuyu.camera.view.AppQuitDialog;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.dordenor.xiaodaomuyu.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Map;

import net.sourceforge.simcpux.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyVipActivity extends FragmentActivity implements WXPayEntryActivity.PayFinishInterface {

	/**
	 * Message code for mPayHandler only, so its value 1 does not clash with BEGIN_GET_GOODS, which
	 * mHandler handles.
	 */
	private static final int SDK_PAY_FLAG = 1;

	/**
	 * Used both to check the installed WeChat client's support level and to send the pay request.
	 */
	private IWXAPI api;
	private TextView infoTextView;
	private Button returnBuyButton;
	private Button showVideoButton;
	private LinearLayout vipGoodsLayout;

	/**
	 * Filled by parseResultToJson; a good's index here is the id of its button, and
	 * MyOnClickListener looks the good up by that id.
	 */
	private ArrayList<GoodsVip> goodsVipsList = new ArrayList<GoodsVip>();

	/**
	 * Message codes that the worker threads post to mHandler so that dialogs, views and toasts are
	 * changed on the main thread.
	 */
	private final int BEGIN_GET_GOODS = 1;
	private final int END_GET_GOODS = 2;
	private final int BEGIN_GET_ORDERS = 3;
	private final int END_GET_ORDERS = 4;
	private final int UPDATE_INFO_FAIL = 5;
	private final int UPDATE_INFO_SUCCESS = 6;

	/**
	 * Stays -1 until an order response with status 1 arrives, and cancelPayOrder does nothing
	 * while it is not positive.
	 */
	private int currentOrderId = -1;

	private DialogPlus mdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_vip);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
		infoTextView = (TextView) findViewById(R.id.goods);
		infoTextView.setVisibility(View.INVISIBLE);
		returnBuyButton = (Button) findViewById(R.id.return_buy);
		showVideoButton = (Button) findViewById(R.id.video_show);
		vipGoodsLayout = (LinearLayout) findViewById(R.id.goods_layout);

		returnBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		showVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BuyVipActivity.this, VipUserActivity.class);
				startActivity(intent);
			}
		});

		// The fetch runs on its own thread, so the help dialog below opens while the goods are
		// still loading.
		startGetClassGoods();
		// Registers this activity to receive WeChat pay result codes through sendCode.
		WXPayEntryActivity.setPayFinishInterface(this);

		showLogoutDialog();
	}



	/**
	 * Shows the purchase note on every create; its button dismisses the dialog and clears the
	 * dialog field.
	 */
	protected void showLogoutDialog() {
		AppQuitDialog.Builder myBuilder = new AppQuitDialog.Builder(this);
		myBuilder.setTitle(getResources().getString(R.string.buy_vip_note));
		myBuilder.setMessage(getResources().getString(R.string.buy_vip_help_info));
		myBuilder.setBackButton("我知道了", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			}
		});

		dialog = myBuilder.create();
		dialog.show();
	}
	private Dialog dialog = null;


	/**
	 * Posts BEGIN_GET_GOODS, fetches goods for class_id=1, fills goodsVipsList and then posts
	 * END_GET_GOODS. Parsing happens before the end message, so the list is complete when
	 * showVipGoods runs.
	 */
	public void startGetClassGoods() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = BEGIN_GET_GOODS;
				mHandler.sendMessage(message);

				String result = MyHttpHelper.sendGet(MyConstance.GET_CLASS_DETAIL_GOODS, "class_id" + "=" + 1);

				// Goods are appended and the list is never cleared here, so each call adds to what
				// earlier calls loaded.
				parseResultToJson(result);

				Message message1 = new Message();
				message1.obj = result;
				message1.what = END_GET_GOODS;
				mHandler.sendMessage(message1);
			}
		}).start();

	}

	/**
	 * Expects a JSON array of goods objects. A JSONException stops the loop, so goods parsed
	 * before the bad entry stay in the list and later ones are skipped.
	 */
	private void parseResultToJson(String result) {
		try {
			JSONArray array = new JSONArray(result);
			for (int i = 0; i < array.length(); i++) {
				JSONObject oneGood = array.getJSONObject(i);
				int id = oneGood.getInt("id");
				int class_id = oneGood.getInt("class_id");
				int detail_id = oneGood.getInt("detail_id");
				int price = oneGood.getInt("price");
				String name = oneGood.getString("name");
				int group_id = oneGood.getInt("group_id");
				int days = oneGood.getInt("days");

				GoodsVip vip = new GoodsVip(id, class_id, detail_id, name, price, group_id, days);
				goodsVipsList.add(vip);
			}

		} catch (JSONException e) {

		}
	}

	/**
	 * Builds a new wait dialog on each call; callers set its message through the R.id.info text
	 * view.
	 */
	private DialogPlus createDialog() {
		DialogPlus dialog = DialogPlus.newDialog(BuyVipActivity.this).setContentHolder(new ViewHolder(R.layout.logout_wait_layout))
				.setGravity(Gravity.CENTER).create();
		return dialog;
	}

	/**
	 * Runs on the main thread. BEGIN_GET_GOODS creates mdialog, and the order messages reuse that
	 * same dialog, so the goods fetch must start before any order is posted.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what == BEGIN_GET_GOODS) {
				mdialog = createDialog();
				TextView textView = (TextView) mdialog.findViewById(R.id.info);
				textView.setText("正在获取商品...");
				mdialog.show();
			} else if (message.what == END_GET_GOODS) {
				mdialog.dismiss();
				showVipGoods();
			} else if (message.what == BEGIN_GET_ORDERS) {
				TextView textView = (TextView) mdialog.findViewById(R.id.info);
				textView.setText("感谢购买,开始向服务器请求生成订单...");
				mdialog.show();
			} else if (message.what == END_GET_ORDERS) {
				if (mdialog != null) {
					mdialog.dismiss();
				}
				String result = (String) message.obj;
				parseOrderResponse(result);
			} else if (message.what == UPDATE_INFO_SUCCESS) {
				if (mdialog != null) {
					mdialog.dismiss();
				}
				Toast.makeText(BuyVipActivity.this, "恭喜!升级VIP成功!", Toast.LENGTH_SHORT).show();
			} else if (message.what == UPDATE_INFO_FAIL) {
				if (mdialog != null) {
					mdialog.dismiss();
				}
				Toast.makeText(BuyVipActivity.this, "升级VIP失败!", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Adds one button per good with the button id set to the list index, for example the third
	 * good gets id 2. The help text is added even when the list is empty.
	 */
	private void showVipGoods() {
		if (goodsVipsList.size() > 0) {
			for (int j = 0; j < goodsVipsList.size(); j++) {
				Button goodButton = new Button(this);
				goodButton.setText(goodsVipsList.get(j).getName());
				goodButton.setId(j);
				goodButton.setOnClickListener(new MyOnClickListener());
				vipGoodsLayout.addView(goodButton);
			}
		}

		addVipHelp();
	}

	private void addVipHelp() {
		TextView helpTextView = new TextView(this);
		helpTextView.setText(R.string.vip_help_info);
		// Translucent white background so the help text stands apart from the goods buttons.
		helpTextView.setBackgroundColor(Color.parseColor("#22ffffff"));
		helpTextView.setTextColor(Color.WHITE);
		helpTextView.setPadding(0, 5, 0, 0);
		vipGoodsLayout.addView(helpTextView);
	}

	class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Works because showVipGoods set each button's id to its good's index.
			Goods good = goodsVipsList.get(v.getId());

			// Payment is only offered when the client's reported support level reaches this
			// threshold; otherwise a toast is shown and no order is posted.
			boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
			if (isPaySupported) {
				// No WeChat web token means the user is on the registered account, so the order is
				// posted with SYWUser.
				if (WeixinUser.Instance().getWebToken() == null) {
					startPostPreOrdersBySYW(good, SYWUser.Instance(), MyConstance.PAY_METHOD);
				} else {
					startPostPreOrderByWeixin(good, WeixinUser.Instance(), MyConstance.PAY_METHOD);
				}
			} else {
				Toast.makeText(BuyVipActivity.this, "微信版本太低,不支持支付。", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Same BEGIN/END_GET_ORDERS message pattern as the goods fetch; the raw server reply is passed
	 * to parseOrderResponse on the main thread.
	 */
	private void startPostPreOrdersBySYW(final Goods goods, final SYWUser user, final String paymethod) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = BEGIN_GET_ORDERS;
				mHandler.sendMessage(message);
				String result = PostUnpayOrderManager.PostGoodsBySYW(goods, user, paymethod, 1);
				Message message1 = new Message();
				message1.what = END_GET_ORDERS;
				message1.obj = result;
				mHandler.sendMessage(message1);
			}
		}).start();
	}

	private void startPostPreOrderByWeixin(final Goods goods, final WeixinUser user, final String paymethod) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = BEGIN_GET_ORDERS;
				mHandler.sendMessage(message);
				String result = PostUnpayOrderManager.PostGoodsByWeixin(goods, user, paymethod, 1);
				Message message1 = new Message();
				message1.what = END_GET_ORDERS;
				message1.obj = result;
				mHandler.sendMessage(message1);
			}
		}).start();
	}

	/**
	 * On status 1 the reply holds the payment payload in "data" and the order id in "order_id".
	 * MyConstance.PAY_TAG decides whether the payload goes to Alipay or to WeChat.
	 */
	private void parseOrderResponse(String content) {
		try {
			JSONObject json = new JSONObject(content);
			if (json != null) {
				int status = json.getInt("status");
				if (status == 1) {
					final String order_content = json.getString("data");
					// The order id arrives as a string. A value that is not a number throws here
					// and ends up in the general catch below.
					currentOrderId = Integer.parseInt(json.getString("order_id"));
					if (mdialog != null) {
						if (mdialog.isShowing()) {
							mdialog.dismiss();
						}
					}
					if (MyConstance.PAY_TAG == MyConstance.PAY_TAG_ALIPAY) {
						if (content != "" && content != null) {
							// payV2 blocks until the user finishes paying, so it runs on its own
							// thread and hands the result map to mPayHandler.
							Runnable payRunnable = new Runnable() {
								@Override
								public void run() {
									PayTask alipay = new PayTask(BuyVipActivity.this);
									Map<String, String> result = alipay.payV2(order_content, true);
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
					} else {
						// WeChat pay (MyConstance.PAY_TAG's default): the pre-order goes to the WeChat client
						JSONObject pay = new JSONObject(order_content);
						PayReq req = new PayReq();
						req.appId = pay.getString("appid");
						req.partnerId = pay.getString("partnerid");
						req.prepayId = pay.getString("prepayid");
						req.nonceStr = pay.getString("noncestr");
						req.timeStamp = pay.getString("timestamp");
						req.packageValue = pay.getString("package");
						req.sign = pay.getString("sign");
						// Passes the order id through WeChat; for example, order 42 becomes
						// {"order_id":42}.
						req.extData = "{\"order_id\":" + currentOrderId + "}";
						api.sendReq(req);
					}
				} else {
					// Any status other than 1 is only logged; no toast is shown and no order id is
					// stored.
					L.l("========return " + status);
				}
			} else {
				L.l("========return error!");
			}
		} catch (Exception e) {
			L.l("==========PAY_GET异常：" + e.getMessage());
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mPayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 支付成功，更新用户信息
					Toast.makeText(BuyVipActivity.this, "支付成功,我们正在帮您更新数据.", 0).show();
					
					updateUserInfo();
				} else {
					// 判断resultStatus 为非"9000"则代表可能支付失败
					Toast.makeText(BuyVipActivity.this, "支付失败，取消订单.", 0).show();
					
					cancelPayOrder();
				}
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * Prefers the WeChat account when it has a web token, otherwise uses the registered account.
	 * It fetches the account's info, applies it with updateInfoNow, then saves the account's
	 * toString to preferences. WeixinUser can be passed to updateInfoNow because it is a subtype
	 * of SYWUser.
	 */
	private void updateUserInfo() {
		new Thread(new Runnable() {
			public void run() {
				String result;
				if (WeixinUser.Instance() != null && WeixinUser.Instance().getWebToken() != null) {
					// 微信账户
					result = LoginUserManager.updateUserInfo(WeixinUser.Instance().getUsername(), WeixinUser.Instance().getWebToken());
					updateInfoNow(WeixinUser.Instance(), result);
					// Saving runs after updateInfoNow whatever that call's outcome was.
					MyPreferenceUtil.setWeixinUserLocal(BuyVipActivity.this, WeixinUser.Instance().toString());
				} else {
					if (SYWUser.Instance() != null) {
						// 注册账户
						result = LoginUserManager.updateUserInfo(SYWUser.Instance().getUsername(), SYWUser.Instance().getWebToken());
						updateInfoNow(SYWUser.Instance(), result);
						MyPreferenceUtil.setSYWUserLocal(BuyVipActivity.this, SYWUser.Instance().toString());
					}
				}
			}
		}).start();
	}

	/**
	 * Applies group_id and rules only when status is 1, group_id is positive and rules is present,
	 * then posts UPDATE_INFO_SUCCESS. A null reply or a JSON error posts UPDATE_INFO_FAIL. Any
	 * other status, or a group_id of 0 or less, posts nothing.
	 */
	private void updateInfoNow(SYWUser user, String result) {
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				int status = json.getInt("status");
				if (status == 1) {
					int group_id = json.getInt("group_id");
					String rules = json.getString("rules");
					if (group_id > 0 && rules != null) {
						user.setGroupId(group_id);
						user.setRules(rules);
						mHandler.sendEmptyMessage(UPDATE_INFO_SUCCESS);
					}
				}
			} catch (JSONException e) {
				mHandler.sendEmptyMessage(UPDATE_INFO_FAIL);
			}
		} else {
			mHandler.sendEmptyMessage(UPDATE_INFO_FAIL);
		}
	}

	/**
	 * WeChat result codes: 0 refreshes the user info, -2 cancels the pending order, and any other
	 * code only shows an error toast, leaving the order in place.
	 */
	@Override
	public void sendCode(int code) {
		if (code == 0) {
			Toast.makeText(this, "恭喜!支付成功!我们正在帮您更新数据...", Toast.LENGTH_SHORT).show();
			updateUserInfo();
		} else if (code == -2) {
			Toast.makeText(this, "订单被取消。", Toast.LENGTH_SHORT).show();
			cancelPayOrder();
		} else {
			Toast.makeText(this, "签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs only after a pre-order succeeded. It uses the WeChat token when one exists, otherwise
	 * the registered account's token.
	 */
	private void cancelPayOrder() {
		if (currentOrderId > 0) {
			new Thread(new Runnable() {
				public void run() {
					if (WeixinUser.Instance().getWebToken() != null) {
						PostUnpayOrderManager.cancelPayOrder(currentOrderId, WeixinUser.Instance().getWebToken());
					} else {
						if (SYWUser.Instance() != null) {
							PostUnpayOrderManager.cancelPayOrder(currentOrderId, SYWUser.Instance().getWebToken());
						}
					}
				}
			}).start();
		}
	}

}
