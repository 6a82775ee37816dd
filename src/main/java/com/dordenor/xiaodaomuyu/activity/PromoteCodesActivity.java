/*
 * Shows the logged-in user's own invitation and comment codes and lets them submit someone else's
 * invitation code. Codes are read from preferences keyed by username. If either is missing,
 * startPromoteCode fetches both through PromoteManager, stores them, and sends End so the handler
 * reloads the fields from preferences. Submitting runs in two steps: startCodeMatchUser looks up
 * the code's owner, the handler asks for confirmation in a DialogPlus, and startPostData sends the
 * code, with the server's reply shown as a toast. Worker threads report back only through mHandler
 * messages, and only the handler touches views.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.PromoteManager;
import com.syvolin.model.PromoteCode;
import com.syvolin.model.PromoteUserInfo;
import com.syvolin.utils.MyPreferenceUtil;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.dordenor.xiaodaomuyu.R;

public class PromoteCodesActivity extends Activity {
	private Button backPromoteButton;
	private EditText inputInvitedCodeEditText;
	private EditText promoteCodeEditText;
	private EditText commentCodeEditText;
	private TextView noteTextView;
	private TextView howToInviteTextView;
	private TextView howToCommentTextView;
	private ProgressBar downloadingProgressBar;
	private DialogPlus dialog;
	/**
	 * Message codes for mHandler. Only their distinct values matter; BEGIN shows the progress bar
	 * and each of the others hides it.
	 */
	private static int BEGIN = 0;
	private static int End = 1;
	private static int GET_USER_INFO_END = 3;
	private static int POST_DATA_END = 4;

	/**
	 * The no-argument Handler binds to the looper of the thread creating the activity (the main
	 * thread), so handleMessage can update views for the worker threads below.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == BEGIN) {
				downloadingProgressBar.setVisibility(View.VISIBLE);
			} else if (msg.what == End) {
				downloadingProgressBar.setVisibility(View.GONE);
				// Rereads preferences rather than using message data, so a failed fetch leaves the
				// code fields as they were.
				updateCodeEditText();
			} else if (msg.what == GET_USER_INFO_END) {
				downloadingProgressBar.setVisibility(View.GONE);
				// A new dialog is built for each lookup result and replaces the field, so the
				// listeners below attach to the dialog that is shown. msg.obj holds the owner text
				// built in startCodeMatchUser.
				createDialog();
				TextView tv = (TextView) (dialog.findViewById(R.id.info));
				tv.setText((String) (msg.obj));
				Button cancel = (Button) dialog
						.findViewById(R.id.cancel_promote);
				Button sure = (Button) dialog.findViewById(R.id.sure_promote);
				cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				sure.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						// The code is read from the input field again at confirmation time, not
						// carried over from the lookup.
						startPostData(inputInvitedCodeEditText.getText()
								.toString());
					}
				});
				dialog.show();
			} else if (msg.what == POST_DATA_END) {
				downloadingProgressBar.setVisibility(View.GONE);
				Toast.makeText(PromoteCodesActivity.this, (String) (msg.obj),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * The handler finds info, cancel_promote and sure_promote inside this promote_user_dialog
	 * layout, so those ids must exist there.
	 */
	private void createDialog() {
		dialog = DialogPlus.newDialog(this)
				.setContentHolder(new ViewHolder(R.layout.promote_user_dialog))
				.setGravity(Gravity.CENTER).create();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promote_codes);
		this.backPromoteButton = (Button) this.findViewById(R.id.back_promote);
		this.downloadingProgressBar = (ProgressBar) this
				.findViewById(R.id.loading_progress);
		this.inputInvitedCodeEditText = (EditText) this
				.findViewById(R.id.input_code);
		this.promoteCodeEditText = (EditText) this
				.findViewById(R.id.invited_code);
		this.commentCodeEditText = (EditText) this
				.findViewById(R.id.comment_code);
		this.noteTextView = (TextView) this.findViewById(R.id.tishi);
		this.howToInviteTextView = (TextView) this
				.findViewById(R.id.how_to_invited);
		this.howToCommentTextView = (TextView) this
				.findViewById(R.id.how_to_comment);
		backPromoteButton.setOnClickListener(new MyClickListener());
		howToInviteTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		howToInviteTextView.getPaint().setAntiAlias(true);
		howToInviteTextView.setOnClickListener(new MyClickListener());
		howToCommentTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		howToCommentTextView.getPaint().setAntiAlias(true);
		howToCommentTextView.setOnClickListener(new MyClickListener());
		// The dialog layout reuses this id for its confirm button. That button gets its own
		// listener in the handler instead of MyClickListener.
		findViewById(R.id.sure_promote).setOnClickListener(new MyClickListener());
		findViewById(R.id.promote_users).setOnClickListener(new MyClickListener());
		initData();
	}

	/**
	 * If both codes are cached for this username, the fields are filled with no network call. If
	 * either is null, both are fetched again. When not logged in, only a toast is shown.
	 */
	private void initData() {
		if (LoginUserManager.isLogin()) {
			if (MyPreferenceUtil.getUserInvitedCode(this,
					LoginUserManager.getLogingUser().getUsername()) != null
					&& MyPreferenceUtil.getUserCommentCode(this,
							LoginUserManager.getLogingUser().getUsername()) != null) {
				promoteCodeEditText.setText(MyPreferenceUtil.getUserInvitedCode(
						this, LoginUserManager.getLogingUser().getUsername()));
				commentCodeEditText.setText(MyPreferenceUtil.getUserCommentCode(
						this, LoginUserManager.getLogingUser().getUsername()));
			} else {
				startPromoteCode();
			}

		} else {
			Toast.makeText(PromoteCodesActivity.this, "没有登录，不显示邀请码。",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Calls getLogingUser() with no login check. Each End message is sent from inside an isLogin()
	 * branch, so a user exists when this runs.
	 */
	private void updateCodeEditText() {

		if (MyPreferenceUtil.getUserInvitedCode(this, LoginUserManager
				.getLogingUser().getUsername()) != null
				&& MyPreferenceUtil.getUserCommentCode(this, LoginUserManager
						.getLogingUser().getUsername()) != null) {
			promoteCodeEditText.setText(MyPreferenceUtil.getUserInvitedCode(
					this, LoginUserManager.getLogingUser().getUsername()));
			commentCodeEditText.setText(MyPreferenceUtil.getUserCommentCode(
					this, LoginUserManager.getLogingUser().getUsername()));

		}
	}

	/**
	 * Runs on a worker thread, and nothing is sent when logged out. If the lookup returns null,
	 * End is sent: it hides the progress bar and refreshes the user's own codes, but no message
	 * tells the user. A hit yields two lines, system user name then WeChat user name.
	 */
	public void startCodeMatchUser(final String mycode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (LoginUserManager.isLogin()) {
					mHandler.sendEmptyMessage(BEGIN);
					PromoteUserInfo info = PromoteManager.getPromoteUserInfo(
							LoginUserManager.getLogingUser().getUsername(),
							LoginUserManager.getLogingUser().getWebToken(),
							mycode);
					if (info != null) {
						Message msg = new Message();
						msg.obj = "系统用户名:" + info.systemUserName + " \n微信用户名:"
								+ info.weixinUserName;
						msg.what = GET_USER_INFO_END;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(End);
					}
				}
			}
		}).start();
	}

	/**
	 * Sends the confirmed code with the user's name and web token. Whatever string
	 * postDataToServer returns is shown as a long toast.
	 */
	public void startPostData(final String invite_code) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (LoginUserManager.isLogin()) {
					mHandler.sendEmptyMessage(BEGIN);
					String result = PromoteManager.postDataToServer(
							PromoteCodesActivity.this, LoginUserManager
									.getLogingUser().getUsername(),
							LoginUserManager.getLogingUser().getWebToken(),
							invite_code);
					Message msg = new Message();
					msg.obj = result;
					msg.what = POST_DATA_END;
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Both codes are stored only when the fetch returns an object, but End is sent either way so
	 * the progress bar always hides. A null stored code keeps updateCodeEditText from filling the
	 * fields.
	 */
	public void startPromoteCode() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (LoginUserManager.isLogin()) {
					mHandler.sendEmptyMessage(BEGIN);
					PromoteCode info = PromoteManager.getPromoteCode(
							LoginUserManager.getLogingUser().getUsername(),
							LoginUserManager.getLogingUser().getWebToken());
					if (info != null) {
						MyPreferenceUtil.setUserInvitedCodeLocal(
								PromoteCodesActivity.this, LoginUserManager
										.getLogingUser().getUsername(),
								info.invited_code);
						MyPreferenceUtil.setUserCommentCodeLocal(
								PromoteCodesActivity.this, LoginUserManager
										.getLogingUser().getUsername(),
								info.comment_code);
					}
					mHandler.sendEmptyMessage(End);
				}
			}
		}).start();
	}

	/**
	 * Shared by the back button, the submit button, both help links and the promoted users button. The
	 * action is picked by view id.
	 */
	class MyClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.back_promote) {
				PromoteCodesActivity.this.finish();
			} else if (v.getId() == R.id.sure_promote) {
				// 隐藏输入法
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				String promoteCode = inputInvitedCodeEditText.getText()
						.toString();
				// Only an empty field is rejected; a code of just spaces, for example " ", still
				// goes to the lookup.
				if (!promoteCode.isEmpty()) {
					PromoteCodesActivity.this.startCodeMatchUser(promoteCode);

				} else {
					Toast.makeText(PromoteCodesActivity.this,
							"邀请码非空，请输入正确的邀请码.", Toast.LENGTH_SHORT).show();
				}
			} else if (v.getId() == R.id.how_to_comment) {
				// Both help links write into the same note view, so the last one clicked replaces
				// the other's text.
				noteTextView.setText(getResources().getString(
						R.string.how_comment));
			} else if (v.getId() == R.id.how_to_invited) {
				noteTextView.setText(getResources().getString(
						R.string.how_invited));
			} else if (v.getId() == R.id.promote_users) {
				startActivity(new Intent(PromoteCodesActivity.this,
						PromoteUsersActivity.class));
			}
		}

	}

}
