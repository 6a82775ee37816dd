/*
 * Shows the logged-in agent's own app build and rebuilds it. onCreate reads the agent tag from
 * AgentManager, shows the download address and starts loadInfo; generate asks the server for a
 * build with the logged-in user's name and web token. Both make the network call on a new thread
 * and post the result to mHandler, whose END_INFO and END_GENERATE branches update the views on
 * the main thread. A successful build reloads the info, and the promote button is made visible
 * only once info has arrived.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.AgentManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.AgentAppInfo;
import com.dordenor.xiaodaomuyu.R;

/**
 * The agent's own app: shows the build the server holds for the agent's tag and its download
 * address, and asks the server to build it. Reached from AgentActivity, which has loaded the agent.
 * Once the app exists, it opens the app's promotion page (AgentAppUIActivity).
 */
public class AgentAppActivity extends Activity {
	/**
	 * These are message codes: END_INFO carries an AgentAppInfo or null, and END_GENERATE carries
	 * a Boolean.
	 */
	private final int END_INFO = 1;
	private final int END_GENERATE = 2;
	private TextView infoTextView;
	private TextView urlTextView;
	private Button promoteButton;
	private ProgressBar loadingProgressBar;
	private String agentTag;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message ends a load that was started with the bar shown, so the bar is hidden
			// whichever message arrives.
			loadingProgressBar.setVisibility(View.GONE);
			if (msg.what == END_INFO) {
				AgentAppInfo info = (AgentAppInfo) msg.obj;
				if (info == null) {
					infoTextView.setText(R.string.agent_app_none);
				} else {
					infoTextView.setText(getString(R.string.agent_app_info, info.appName, info.packageName,
							info.versionName, info.versionCode, info.minSdk, info.fileSize, info.AGENT_TAG,
							info.UMENG_CHANEL));
					promoteButton.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == END_GENERATE) {
				// This unboxes the success flag that generate's worker thread posted.
				if ((Boolean) msg.obj) {
					Toast.makeText(AgentAppActivity.this, R.string.agent_app_generated, Toast.LENGTH_SHORT).show();
					// After a successful build the info is fetched again, so the new build's
					// details and the promote button appear.
					loadInfo();
				} else {
					Toast.makeText(AgentAppActivity.this, R.string.agent_app_generate_fail, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agent_app);
		infoTextView = (TextView) findViewById(R.id.agent_app_info);
		urlTextView = (TextView) findViewById(R.id.agent_app_url);
		loadingProgressBar = (ProgressBar) findViewById(R.id.loading_progress);
		// With no agent loaded the tag is null, and that null is what the download address lookup
		// and the later server calls receive.
		agentTag = AgentManager.agent == null ? null : AgentManager.agent.getSelfAgentTag();
		urlTextView.setText(AgentManager.getAgentDownloadUrl(agentTag));
		((Button) findViewById(R.id.back_agent_app)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.generate_agent_app)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generate();
			}
		});
		promoteButton = (Button) findViewById(R.id.promote_agent_app);
		promoteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AgentAppActivity.this, AgentAppUIActivity.class));
			}
		});
		loadInfo();
	}

	private void loadInfo() {
		loadingProgressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The server call runs off the main thread and only the Handler touches views; a
				// null result means no build exists and shows the none text.
				mHandler.sendMessage(mHandler.obtainMessage(END_INFO, AgentManager.getAgentAppInfo(agentTag)));
			}
		}).start();
	}

	private void generate() {
		loadingProgressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The logged-in user is read here, on the worker thread, once for the name and
				// once for the token.
				boolean ok = AgentManager.generateAgentApp(LoginUserManager.getLogingUser().getUsername(),
						LoginUserManager.getLogingUser().getWebToken(), agentTag);
				mHandler.sendMessage(mHandler.obtainMessage(END_GENERATE, ok));
			}
		}).start();
	}
}
