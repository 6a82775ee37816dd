/*
 * Lists agent/VIP goods fetched from the server and buys one through WeChat pay. onCreate starts a
 * worker thread that fetches and parses the goods into goodsVipsList, then posts END_GET_GOODS so
 * the main-thread handler builds one button per item. A button click posts a pre-order on another
 * thread, through the WeChat account or the own account. The handler passes the response to
 * parseOrderResponse, which builds a PayReq, records currentOrderId and sends the request to
 * WeChat. WXPayEntryActivity reports the outcome through sendCode: success refreshes the user's
 * group and rules, and cancellation cancels the recorded order. Network work stays on threads and
 * all UI changes go through mHandler.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.syvolin.goods.GoodsVip;
import com.syvolin.http.MyHttpHelper;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.PostUnpayOrderManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyAgentActivity extends Activity implements WXPayEntryActivity.PayFinishInterface{

	private LinearLayout vipGoodsLayout;
	private TextView infoTextView;
	private Button vipListButton;
	
	private Button returnBuyButton;
	private ArrayList<GoodsVip> goodsVipsList = new ArrayList<GoodsVip>();
	private IWXAPI api;
	private DialogPlus mdialog;
	private Context mContext;
	
	/**
	 * Message codes that worker threads send to mHandler; each one drives one step of the wait
	 * dialog or result toast on the main thread.
	 */
	private final int BEGIN_GET_GOODS = 1;
	private final int END_GET_GOODS = 2;
	private final int BEGIN_GET_ORDERS = 3;
	private final int END_GET_ORDERS = 4;
	private final int UPDATE_INFO_FAIL = 5;
	private final int UPDATE_INFO_SUCCESS = 6;
	/**
	 * -1 means no order yet. It is set from the server's order_id in parseOrderResponse, and
	 * cancelPayOrder does nothing while it is not positive.
	 */
	private  int currentOrderId = -1;
	/**
	 * Created during activity construction on the main thread, so it handles messages on the main
	 * looper.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == BEGIN_GET_GOODS){
				// The wait dialog is created only here. BEGIN_GET_ORDERS uses mdialog unchecked,
				// which relies on this message coming first: it is sent at the start of the fetch
				// that must finish before any goods button exists.
				createDialog();	
				((TextView) mdialog.findViewById(R.id.info)).setText("正在获取商品...");
				mdialog.show();
			}else if(msg.what == END_GET_GOODS){
				mdialog.dismiss();
				showVipGoods();
			}else if(msg.what == BEGIN_GET_ORDERS){
				((TextView) mdialog.findViewById(R.id.info)).setText("感谢购买,开始向服务器请求生成订单...");
				mdialog.show();	
			}else if(msg.what == END_GET_ORDERS){
				if(mdialog != null){
					((TextView) mdialog.findViewById(R.id.info)).setText("服务器返回订单成功,正在向微信请求支付...");
				}
				// msg.obj is the raw order response and may be null; parseOrderResponse catches the
				// resulting exception, closes the dialog and reports the failure.
				parseOrderResponse((String)msg.obj);
			}else if(msg.what == UPDATE_INFO_SUCCESS){
				if(mdialog != null){
					mdialog.dismiss();
				}
				Toast.makeText(BuyAgentActivity.this, "恭喜!升级VIP成功!", Toast.LENGTH_SHORT).show();
			}else if(msg.what == UPDATE_INFO_FAIL){
				if(mdialog != null){
					mdialog.dismiss();
				}
				Toast.makeText(BuyAgentActivity.this, "升级VIP失败!", Toast.LENGTH_SHORT).show();
			}
		};
	};
	private void createDialog() {
		mdialog = DialogPlus
				.newDialog(this)
				.setContentHolder(new ViewHolder(R.layout.logout_wait_layout))
				.setGravity(Gravity.CENTER)
				.create();
	}
	/**
	 * 0 means paid and triggers a user-info refresh; -2 means the user cancelled, and the server
	 * order is cancelled too. Any other code only shows an error toast and leaves the order as it
	 * is.
	 */
	@Override
	public void sendCode(int ResultCode) {
		if(ResultCode == 0){
			Toast.makeText(BuyAgentActivity.this, "恭喜!购买代理成功!我们正在帮您更新数据...", Toast.LENGTH_SHORT).show();	
			updateUserInfo();
		}else if(ResultCode == -2){
			Toast.makeText(BuyAgentActivity.this, "购买代理订单被取消。", Toast.LENGTH_SHORT).show();
			cancelPayOrder();
		}else{
			Toast.makeText(BuyAgentActivity.this, "签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等.", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Runs on a worker thread. A WeixinUser with a web token takes priority; otherwise the SYWUser
	 * singleton is used. After parsing, the user's string form is saved to preferences for
	 * whichever account was refreshed.
	 */
	private void updateUserInfo(){
		new Thread(new Runnable() {				
			@Override
			public void run() {
				if(WeixinUser.Instance().getWebToken() != null){					
					String res = LoginUserManager.updateUserInfo(WeixinUser.Instance().getUsername(), WeixinUser.Instance().getWebToken());
					updateInfoNow(WeixinUser.Instance(),res);
					MyPreferenceUtil.setWeixinUserLocal(BuyAgentActivity.this, WeixinUser.Instance().toString());
				}else if(SYWUser.Instance() != null){
					String res = LoginUserManager.updateUserInfo(SYWUser.Instance().getUsername(), SYWUser.Instance().getWebToken());
					updateInfoNow(SYWUser.Instance(),res);		
					MyPreferenceUtil.setSYWUserLocal(BuyAgentActivity.this, SYWUser.Instance().toString());
				}
			}
		}).start();
	}
	/**
	 * Success needs status 1, a positive group_id and rules, and then posts UPDATE_INFO_SUCCESS. A
	 * null response or any JSONException (including a missing key) posts UPDATE_INFO_FAIL. A
	 * parsed response with another status or a non-positive group_id posts no message.
	 */
	private void updateInfoNow(SYWUser currentUser,String res) {
		if(res != null){
			try {
				JSONObject json = new JSONObject(res);
				int status = json.getInt("status");
				if(status == 1){
					int group_id = json.getInt("group_id");
					String rules = json.getString("rules");
					if(group_id > 0 && rules != null){						
						currentUser.setGroupId(group_id);
						currentUser.setRules(rules);
						L.l("=====更新信息成功==!");
						mHandler.sendEmptyMessage(UPDATE_INFO_SUCCESS);
					}
				}
			} catch (JSONException e) {
				mHandler.sendEmptyMessage(UPDATE_INFO_FAIL);
			}
		}else{
			L.l("=====数据错误==!");
			mHandler.sendEmptyMessage(UPDATE_INFO_FAIL);
		}
	}
	/**
	 * Acts only after parseOrderResponse has stored an order id. The account and token are chosen
	 * in the same order as updateUserInfo, and the server call runs off the main thread.
	 */
	private void cancelPayOrder() {
		if(currentOrderId > 0){			
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(WeixinUser.Instance().getWebToken() != null){							
						PostUnpayOrderManager.cancelPayOrder(currentOrderId, WeixinUser.Instance().getWebToken());
					}else if(SYWUser.Instance() != null){
						PostUnpayOrderManager.cancelPayOrder(currentOrderId, SYWUser.Instance().getWebToken());
					}
				}
			}).start();	
			
		}
	}
	/**
	 * Each button's id is its list index, and MyOnClickListener reads v.getId() back as that
	 * index. For example, the third button gets id 2 and buys goodsVipsList.get(2). The help text
	 * is appended even when the list is empty.
	 */
	private void showVipGoods() {
		if(goodsVipsList.size()>0){
			for(int j=0; j<goodsVipsList.size(); j++){
				Button  goodButton = new Button(this);
				goodButton.setText(goodsVipsList.get(j).getName());
				goodButton.setId(j);
				goodButton.setOnClickListener(new MyOnClickListener());			
				vipGoodsLayout.addView(goodButton);
			}
		}
		addVipHelp();
	}
	private void addVipHelp() {
		TextView tv = new TextView(this);
		tv.setText(R.string.agent_help_info);
		tv.setBackgroundColor(Color.parseColor("#22ffffff"));
		tv.setTextColor(Color.WHITE);
		tv.setPadding(0, 5, 0, 0);
		vipGoodsLayout.addView(tv);
	}
	private void startPostPreOrdersBySYW(final Goods goods, final SYWUser user, final String paymethod,
			final int pay_tag) {	
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = BEGIN_GET_ORDERS;
				mHandler.sendMessage(msg);		
				String res = PostUnpayOrderManager.PostGoodsBySYW(goods,user, paymethod, pay_tag);
				Message msg_end = new Message();
				msg_end.what = END_GET_ORDERS;
				msg_end.obj = res;
				mHandler.sendMessage(msg_end);
			}
		}).start();
	}
	private void startPostPreOrderByWeixin(final Goods goods, final WeixinUser user, final String paymethod,
			final int pay_tag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = BEGIN_GET_ORDERS;
				mHandler.sendMessage(msg);		
				String res = PostUnpayOrderManager.PostGoodsByWeixin(goods,user, paymethod, pay_tag);
				Message msg_end = new Message();
				msg_end.what = END_GET_ORDERS;
				msg_end.obj = res;
				mHandler.sendMessage(msg_end);
			}
		}).start();
	}
	/**
	 * Runs on the fetch thread before END_GET_GOODS is posted, so the list is complete when the
	 * handler reads it. Each element needs all seven keys. A JSONException stops the loop at that
	 * element and keeps the earlier ones: if element 2 lacks "days", only elements 0 and 1 are
	 * added.
	 */
	private void parseResultToJson(String res) {
		try {
			JSONArray jsonArray = new JSONArray(res);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject  oneGood = jsonArray.getJSONObject(i);
				int id = oneGood.getInt("id");
				int class_id = oneGood.getInt("class_id");
				int detail_id = oneGood.getInt("detail_id");
				int price = oneGood.getInt("price");
				String name = oneGood.getString("name");
				int group_id = oneGood.getInt("group_id");
				int days = oneGood.getInt("days");
				GoodsVip goods = new GoodsVip(id,class_id, detail_id, name, price,group_id,days);
				goodsVipsList.add(goods);
			}
		} catch (JSONException e) {
			L.l("====e:"+e);
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_buy_agent);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		infoTextView = (TextView)findViewById(R.id.goods);
		vipListButton = (Button)findViewById(R.id.vip_list);
		infoTextView.setVisibility(View.INVISIBLE);
		returnBuyButton = (Button)findViewById(R.id.return_buy);
		vipGoodsLayout = (LinearLayout)findViewById(R.id.goods_layout);
		returnBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BuyAgentActivity.this.finish();
			}
		});
		vipListButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(BuyAgentActivity.this, VipUserActivity.class);
				BuyAgentActivity.this.startActivity(intent);
			}
		});
		// The pay callback is registered here, so sendCode reaches this instance once
		// WXPayEntryActivity gets a result.
		startGetClassGoods();
		WXPayEntryActivity.setPayFinishInterface(this);
	}
	
	public void startGetClassGoods() {		
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = BEGIN_GET_GOODS;
					mHandler.sendMessage(msg);
					String res = MyHttpHelper.sendGet(MyConstance.GET_CLASS_DETAIL_GOODS, "class_id=59");
					parseResultToJson(res);					
					Message msg_end = new Message();
					msg_end.obj = res;
					msg_end.what = END_GET_GOODS;
					mHandler.sendMessage(msg_end);
				}
			}).start();
		
	}
	class MyOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Pay is attempted only when the installed WeChat reports an API level of at least
			// this constant; otherwise the user only sees a toast.
			boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
			if (isPaySupported) {
				// A null WeChat access token means the user is signed in with the own account, so
				// the order is posted as SYWUser.
				if(WeixinUser.Instance().getAccess_token() == null){
					startPostPreOrdersBySYW(goodsVipsList.get(v.getId()),SYWUser.Instance(), MyConstance.PAY_METHOD, MyConstance.PAY_TAG_WEIXIN);
				}else{
					startPostPreOrderByWeixin(goodsVipsList.get(v.getId()),WeixinUser.Instance(), MyConstance.PAY_METHOD, MyConstance.PAY_TAG_WEIXIN);	
				}
				
			} else {
				Toast.makeText(BuyAgentActivity.this, "微信版本太低,不支持支付。", Toast.LENGTH_SHORT).show();
			}
		}		
	}
	
	/**
	 * Closes the wait dialog if it is showing and tells the user that the order request failed;
	 * every failure path in parseOrderResponse ends here.
	 */
	private void onOrderFail() {
		if(mdialog != null && mdialog.isShowing()){
			mdialog.dismiss();
		}
		Toast.makeText(BuyAgentActivity.this, "订单请求失败。", Toast.LENGTH_SHORT).show();
	}
	/**
	 * Expects status 1, an order_id, and a data object holding the WeChat pay fields. Any missing
	 * key or parse error is logged, the wait dialog is closed and the user is told.
	 */
	private void parseOrderResponse(String response) {
		try {
			JSONObject  jsonObject1 = new JSONObject(response);
			if(jsonObject1 != null){
				int status = jsonObject1.getInt("status");
				if( status == 1){
					JSONObject jsonObject = jsonObject1.getJSONObject("data");
					PayReq request = new PayReq();
					request.appId = jsonObject.getString("appid");
					request.partnerId = jsonObject.getString("partnerid");
					request.prepayId= jsonObject.getString("prepayid");
					request.nonceStr= jsonObject.getString("noncestr");
					request.timeStamp= jsonObject.getString("timestamp");
					request.packageValue = jsonObject.getString("package");
					request.sign = jsonObject.getString("sign");
					// The server's order id is embedded as a JSON number, so an order_id of "42"
					// gives {"order_id":42}.
					request.extData= "{\"order_id\":"+jsonObject1.getString("order_id")+"}";
					// Stored before sendReq so that a later -2 result from sendCode can cancel
					// this order; a non-numeric id throws here and ends in onOrderFail.
					currentOrderId = Integer.parseInt(jsonObject1.getString("order_id")); 
					if(mdialog != null && mdialog.isShowing()){
						mdialog.dismiss();
					}
					//支付接口
					boolean tag = api.sendReq(request);
					if(tag){
						Toast.makeText(BuyAgentActivity.this, "成功发起支付请求,等待您的支付!", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(BuyAgentActivity.this, "微信支付请求失败。", Toast.LENGTH_SHORT).show();
					}			
				}else{
					net.sourceforge.simcpux.L.l("========return "+status);	
					onOrderFail();
				}
			}else{
				net.sourceforge.simcpux.L.l("========return error!");	
				onOrderFail();
			}
		} catch(Exception e){
			net.sourceforge.simcpux.L.l("==========PAY_GET异常："+e.getMessage());
			onOrderFail();
		}
	}
}
