/*
 * Shows the logged-in user's agent account and lets an agent request a withdrawal. Each network
 * call runs on a new Thread and reports back through mHandler as a begin/end message pair, so
 * views are changed only on the main thread. startGetAgentUserInfo fetches the Agent, and
 * updateAgentInfoView stores it in mUser. The click handlers then gate actions on mUser and its
 * group id 10. A withdrawal runs getPrePayAdjust, then showPayAgentDialog, then
 * startPostCustomerDrawData; a successful draw reloads the agent info.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.AgentManager;
import com.syvolin.manager.CoinManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.Agent;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.MyConstance;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.dordenor.xiaodaomuyu.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentActivity extends Activity {
	private Button mBackButton;
	/**
	 * Stays null until an END_AGENT_USER result arrives; every click path checks it before reading
	 * it.
	 */
	private Agent mUser = null;
	private TextView mAgentTime;
	private TextView mAgentMoney;
	private TextView mAgentTag;
	private TextView mAgentUserName;
	private Button mAgentDrawMoneyButton;
	private RelativeLayout mAgentMoneyDetail;
	private RelativeLayout mAgentDrawMoneyDetail;
	private RelativeLayout mAgentUserApp;
	private RelativeLayout mAgentUserUsers;
	private ProgressBar loadingProgressBar;
	private ProgressBar loadingPayCustomerProgressBar;
	private DialogPlus dialog;
	private Button mBuyAgent;
	private ImageView mUserImageView;
	private static final int UPDATE_TITLE_IMAGE = 5;
	/**
	 * These are the handler's message codes: each worker sends a begin code before its request and
	 * an end code with the result in obj. UPDATE_TITLE_IMAGE is 5, so all seven codes differ,
	 * which the if chain below relies on.
	 */
	private static int BEGIN_AGENT_USER = 1, END_AGENT_USER = 2,
			CAN_DRAW_BEGIN = 6, CAN_DRAW_END = 7, DRAW_BEGIN = 8,
			DRAW_END = 9;
	 /**
	  * The handler is created while the activity is constructed on the main thread, so
	  * handleMessage runs on the main looper. It is the one place where worker results touch
	  * views.
	  */
	 protected Handler mHandler = new Handler() {
	 @Override
	 public void handleMessage(Message aMessage) {
		 if (aMessage.what == BEGIN_AGENT_USER) {
			 loadingProgressBar.setVisibility(View.VISIBLE);
		 } else if (aMessage.what == END_AGENT_USER) {
			 loadingProgressBar.setVisibility(View.GONE);
			 Agent user = (Agent) aMessage.obj;
			 updateAgentInfoView(user);
		 } else if (aMessage.what == UPDATE_TITLE_IMAGE) {
			 mUserImageView.setImageBitmap((Bitmap) aMessage.obj);
		 }else if (aMessage.what == CAN_DRAW_BEGIN) {
			 loadingProgressBar.setVisibility(View.VISIBLE);
		 } else if (aMessage.what == CAN_DRAW_END) {
			 loadingProgressBar.setVisibility(View.GONE);
			 String result = (String) aMessage.obj;
			 if(result != ""){
				 // Only a return_code of 1 opens the withdrawal dialog; on any other code the
				 // parser has already shown the server's data text as a toast.
				 if(parserCanPreAdjustResult(result)){
					 showPayAgentDialog();
				 }	 
			 }
		 }else if (aMessage.what == DRAW_BEGIN) {
			 loadingPayCustomerProgressBar.setVisibility(View.VISIBLE);
		 } else if (aMessage.what == DRAW_END) {
			 loadingPayCustomerProgressBar.setVisibility(View.INVISIBLE);
			 // Re-enables the confirm button that the click handler disabled, so a failed draw can
			 // be retried. The dialog from the latest showPayAgentDialog call must exist at this
			 // point.
			 dialog.findViewById(R.id.dialog_confirm).setEnabled(true);
			 String result = (String) aMessage.obj;
			 if(result != ""){
				 // On success the dialog closes and the agent info is fetched again, so the
				 // balance shown follows the draw.
				 if(parserPayCustomer(result)){
					 if(dialog != null){
						 dialog.dismiss();
					 }
					 //发起请求刷新用户资料
					 startGetAgentUserInfo(LoginUserManager.getLogingUser().getUsername(), LoginUserManager.getLogingUser().getWebToken());
				 }	 
			 }
		}
	 }
	 };
	/**
	 * Parses the draw response and shows its data string as a toast in both outcomes. A
	 * return_code of 1 returns true and any other code returns false; for example
	 * {"return_code":0,"data":"x"} shows x and returns false. Malformed JSON or a missing key
	 * shows a generic error and returns false.
	 */
	private boolean parserPayCustomer(String result){
		try {
			boolean res = true;
			JSONObject re = new JSONObject(result);
			int code = re.getInt("return_code");
			if(code == 1){
				String message = re.getString("data");
				Toast toast =Toast.makeText(AgentActivity.this, message, Toast.LENGTH_SHORT);
				toast.show();
			}else{
				String message = re.getString("data");
				Toast toast =Toast.makeText(AgentActivity.this, message, Toast.LENGTH_SHORT);
				toast.show();
				res = false;
			}
			return res;
		} catch (JSONException e) {
			Toast toast =Toast.makeText(AgentActivity.this, "访问出现异常!", Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}
	}
	/**
	 * Builds a fresh centred DialogPlus from pre_draw_dialog on each call and replaces the field,
	 * so the findViewById lookups must come after it.
	 */
	private void createDialog(){
		dialog = DialogPlus.newDialog(this)
		.setContentHolder(new ViewHolder(R.layout.pre_draw_dialog))
		.setGravity(Gravity.CENTER)
        .create();
	}
	/**
	 * loadingPayCustomerProgressBar is taken from this dialog, so the DRAW_BEGIN and DRAW_END
	 * handling works only after this method has run.
	 */
	private void showPayAgentDialog(){
		createDialog();
		Button cancel = (Button)dialog.findViewById(R.id.dialog_back);
		Button sure = (Button)dialog.findViewById(R.id.dialog_confirm);
		loadingPayCustomerProgressBar =(ProgressBar)dialog.findViewById(R.id.loading_pay_customer_progress); 
		final EditText money = (EditText)dialog.findViewById(R.id.money);
		final EditText real_name = (EditText)dialog.findViewById(R.id.real_name);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String total_money = money.getText().toString();
				String name = real_name.getText().toString();
				// Checks run in this order: amount, real name, login, WeChat user, loaded agent.
				// The first failing check shows its toast and nothing is sent. Only when all pass
				// is the button disabled, which blocks a second submit until DRAW_END re-enables
				// it.
				if( total_money!= null && !total_money.isEmpty()){
					if(name != null && !name.isEmpty()){
						if (LoginUserManager.isLogin()) {
							if(LoginUserManager.getLogingUser() instanceof WeixinUser){
								if(mUser != null){
									v.setEnabled(false);
									startPostCustomerDrawData(total_money,name);
								} else {
									Toast toast = Toast.makeText(AgentActivity.this, "您不是代理用户，请先购买代理!", Toast.LENGTH_SHORT);
									toast.show();
								}
							} else {
								Toast toast = Toast.makeText(AgentActivity.this, "需要微信用户登录才能提款!", Toast.LENGTH_SHORT);
								toast.show();
							}
						} else {
							Toast toast = Toast.makeText(AgentActivity.this, "请先登录!", Toast.LENGTH_SHORT);
							toast.show();
						}
					}else{
						Toast toast = Toast.makeText(AgentActivity.this, "微信绑定的真名必须输入!", Toast.LENGTH_SHORT);
						toast.show();
					}
				}else{
					Toast toast = Toast.makeText(AgentActivity.this, "提款金额必须输入!", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		dialog.show();
	}
		
	/**
	 * If the user is no longer logged in when the thread runs, it sends neither DRAW_BEGIN nor
	 * DRAW_END.
	 */
	public void startPostCustomerDrawData(final String money,final String real_name){
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (LoginUserManager.isLogin()) {
					mHandler.sendEmptyMessage(DRAW_BEGIN);
					WeixinUser user = (WeixinUser) LoginUserManager.getLogingUser();
					// The cast relies on the WeixinUser check in the dialog's click handler, and
					// mUser supplies the agent tag, so it must still be set.
					String result = CoinManager.payAgentOderPre(user.getUsername(), user.getWebToken(),MyConstance.MT_ID,user.getOpenid(),MyConstance.PAY_METHOD,money,real_name,mUser.getSelfAgentTag());
					Message message = new Message();
					message.obj = result;
					message.what = DRAW_END;
					mHandler.sendMessage(message);
				}
			}
		}).start();
	}
	
	/**
	 * Unlike parserPayCustomer, a return_code of 1 is silent and returns true; only another code
	 * shows the server's data message. JSON errors show a generic toast and return false.
	 */
	private boolean parserCanPreAdjustResult(String result){
		try {
			boolean res = true;
			JSONObject re = new JSONObject(result);
			int code = re.getInt("return_code");
			if(code != 1){
				String message = re.getString("data");
				Toast toast =Toast.makeText(this, message, Toast.LENGTH_SHORT);
				toast.show();
				res = false;
			}
			return res;
		} catch (JSONException e) {
			Toast toast =Toast.makeText(this, "访问出现异常!", Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}
	}
	/**
	 * Receives the END_AGENT_USER result and stores it first, so getTime and the click handlers
	 * read the new value. Group ids 10 and 7 change the buy button text, and other ids keep the
	 * text it had. A null user leaves the other labels as they were, sets the buy button text and
	 * shows a warning.
	 */
	public void updateAgentInfoView(Agent user) {
		mUser = user;
		if (user != null) {
			if(user.getAgentGroupId() == 10){
				mBuyAgent.setText("已是合伙人代理，点我续费");
				mBuyAgent.setBackgroundResource(R.drawable.buyvip_button_selector);
			} else if (user.getAgentGroupId() == 7){
				mBuyAgent.setText("合伙人代理已过期，请续费");
			}
			mAgentMoney.setText(user.getAgentMoney());
			// getTime reads mUser, so this depends on the assignment at the top of the method.
			mAgentTime.setText(getTime());
			mAgentTag.setText(user.getSelfAgentTag());
			
			// Shows the WeChat nickname for a WeixinUser login and the account username otherwise.
			String username = (LoginUserManager.getLogingUser() instanceof WeixinUser)?((WeixinUser)LoginUserManager.getLogingUser()).getNickname():LoginUserManager.getLogingUser().getUsername();
			mAgentUserName.setText(username);
			//在另外一个线程里面处理这个同步reid.方法
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The avatar comes from the WeixinUser.Instance() singleton, not from the
					// agent record. A null bitmap sends nothing and leaves the current image in
					// place.
					Bitmap bitmap = WeixinUser.Instance().getHeadImgBitmap();
					if (bitmap != null) {
						Message aMessage = new Message();
						aMessage.obj = bitmap;
						aMessage.what = UPDATE_TITLE_IMAGE;
						mHandler.sendMessage(aMessage);
					}
				}
			}).start();
		} else {
			mBuyAgent.setText("成为合伙人代理");
			Toast toast = Toast.makeText(this, "您不是代理，无法获取信息!请先购买代理.",
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Joins the start and end times with "~". Any group id other than 10 also gets the expiry
	 * note, so id 7 yields from~end plus that note. With no agent loaded it returns the unknown
	 * placeholder.
	 */
	public String getTime() {
		if (mUser != null) {
			if(mUser.getAgentGroupId() == 10){
				return mUser.getFromTime() + "~" + mUser.getEndTime();
			} else {
				return mUser.getFromTime() + "~" + mUser.getEndTime() + "(已经过期请续费)";
			}
		} else {
			return "未知";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agent);
		mAgentDrawMoneyButton =(Button) findViewById(R.id.draw_agent_money);
		mAgentMoney = (TextView) findViewById(R.id.agent_user_money);
		mAgentTime = (TextView) findViewById(R.id.agent_user_time);
		mAgentTag = (TextView) findViewById(R.id.agent_user_tag);
		mAgentUserName = (TextView) findViewById(R.id.agent_user_name_here);
		mBuyAgent = (Button) findViewById(R.id.buy_agent);
		
		mUserImageView = (ImageView) findViewById(R.id.agent_user_image);
		loadingProgressBar = (ProgressBar) findViewById(R.id.loading_progress);
		
		mAgentUserApp = (RelativeLayout)findViewById(R.id.agent_user_app);
		mAgentUserUsers = (RelativeLayout)findViewById(R.id.agent_user_users);
		mAgentMoneyDetail = (RelativeLayout)findViewById(R.id.agent_user_money_detail);
		mAgentDrawMoneyDetail = (RelativeLayout)findViewById(R.id.agent_user_draw_detail);
		// Each view gets its own MyListener instance, but they all share one onClick that tells
		// views apart by identity.
		mAgentUserApp.setOnClickListener(new MyListener());
		mAgentUserUsers.setOnClickListener(new MyListener());
		mAgentMoneyDetail.setOnClickListener(new MyListener());
		mAgentDrawMoneyDetail.setOnClickListener(new MyListener());
		mAgentDrawMoneyButton.setOnClickListener(new MyListener());
		
		mBuyAgent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AgentActivity.this, BuyAgentActivity.class);
				startActivity(intent);
			}
		});
		mBackButton = (Button) findViewById(R.id.back_agent_user);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AgentActivity.this.finish();
			}
		});
		// The lookup starts only when someone is logged in. Otherwise the spinner is hidden and
		// mUser stays null, so every gated click is rejected.
		if (LoginUserManager.isLogin()) {
			startGetAgentUserInfo(LoginUserManager.getLogingUser()
					.getUsername(), LoginUserManager.getLogingUser()
					.getWebToken());
		} else {
			loadingProgressBar.setVisibility(View.GONE);
			Toast toast = Toast.makeText(this, "请先登录，才能判断是否是代理！",
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	/**
	 * Calls CoinManager.getPrepayAdjust on a worker thread with 1 as the last argument. The raw
	 * response is posted as CAN_DRAW_END, and a return_code of 1 there opens the withdrawal
	 * dialog. Nothing is sent when no one is logged in.
	 */
	public void getPrePayAdjust(){
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (LoginUserManager.isLogin()) {
					mHandler.sendEmptyMessage(CAN_DRAW_BEGIN);
					String result = CoinManager.getPrepayAdjust(LoginUserManager.getLogingUser().getUsername(), LoginUserManager.getLogingUser().getWebToken(),1);
					Message message = new Message();
					message.obj = result;
					message.what = CAN_DRAW_END;
					mHandler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * Sends END_AGENT_USER with whatever the lookup returns, null included, so updateAgentInfoView
	 * also handles non-agents.
	 */
	public void startGetAgentUserInfo(final String username,
			final String web_token) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message aMessage = new Message();
				aMessage.what = BEGIN_AGENT_USER;
				mHandler.sendMessage(aMessage);
				Agent user = AgentManager.getAgentUserInfo(username, web_token);
				Message message = new Message();
				message.obj = user;
				message.what = END_AGENT_USER;
				mHandler.sendMessage(message);
			}
		});
		thread.start();
	}
	/**
	 * Requires login, then a loaded mUser, then group id 10, checked in that order; each failure
	 * shows its own toast. Only then does it open the screen for the clicked row, passing
	 * self_agent_tag to AgentUserActivity, or start the withdrawal check for the draw button.
	 */
	class MyListener implements View.OnClickListener{
	@Override
	public void onClick(View v) {
		if (LoginUserManager.isLogin()){
			if(mUser != null){
				if(mUser.getAgentGroupId() == 10){
					if(v == mAgentUserApp){
						Intent intent = new Intent(AgentActivity.this,AgentAppActivity.class);
						startActivity(intent);
					} else if (v == mAgentUserUsers){
						Intent intent = new Intent(AgentActivity.this,AgentUserActivity.class);
						intent.putExtra("self_agent_tag", mUser.getSelfAgentTag());
						startActivity(intent);
					} else if (v == mAgentMoneyDetail){
						Intent intent = new Intent(AgentActivity.this,MoneyDetailAgentActivity.class);
						startActivity(intent);
					} else if (v == mAgentDrawMoneyDetail){
						Intent intent = new Intent(AgentActivity.this,DrawDetailAgentActivity.class);
						startActivity(intent);
					} else if (v == mAgentDrawMoneyButton){
						getPrePayAdjust();
					}
				} else {
					Toast toast = Toast.makeText(AgentActivity.this, "您的代理已经过期，请续费代理!", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(AgentActivity.this, "您不是代理，请先购买代理!", Toast.LENGTH_SHORT);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(AgentActivity.this, "您还没有登录，请先登录!", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
		
	}
}
