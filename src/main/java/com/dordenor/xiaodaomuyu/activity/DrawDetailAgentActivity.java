/*
 * Loads the agent's withdrawal list once, when the screen opens. initDrawList starts a thread that
 * first posts BEGIN_LOADING to show the progress bar, then fetches the list with the logged-in
 * user's name and web token and posts it as END_LOADING. mHandler, on the main thread, hides the
 * bar and binds a new DrawDetailListAdapter to the list. Each row shows a 1-based number, name,
 * amount, time and the server's return message.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvolin.manager.AgentManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.AgentDrawDetail;
import com.dordenor.xiaodaomuyu.R;

import java.util.ArrayList;

/**
 * Lists the logged-in agent's withdrawal records with each payout's server message, fetched on a
 * worker thread. The agent twin of DrawDetailActivity.
 */
public class DrawDetailAgentActivity extends Activity {

	private ProgressBar loadingStickView;
	/**
	 * These are the what codes for mHandler: BEGIN_LOADING carries nothing and END_LOADING carries
	 * the fetched list.
	 */
	private final int BEGIN_LOADING = 1;
	private final int END_LOADING = 2;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draw_detail);
		listView = (ListView) findViewById(R.id.vipUserListView);
		// A fully transparent selector means a tapped row gets no highlight.
		listView.setSelector(new ColorDrawable(0));
		loadingStickView = (ProgressBar) findViewById(R.id.loading_stick_detail_progress);
		((Button) findViewById(R.id.back_stick)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initDrawList();
	}

	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == END_LOADING) {
				loadingStickView.setVisibility(View.GONE);
				listView.setAdapter(new DrawDetailListAdapter(DrawDetailAgentActivity.this,
						(ArrayList<AgentDrawDetail>) msg.obj));
			} else if (msg.what == BEGIN_LOADING) {
				loadingStickView.setVisibility(View.VISIBLE);
			}
		}
	};

	private void initDrawList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Showing the bar is posted rather than done directly because this runs on the
				// worker thread; it is queued before the result, so it is handled first.
				mHandler.sendEmptyMessage(BEGIN_LOADING);
				Message message = new Message();
				message.what = END_LOADING;
				message.obj = AgentManager.getAgentDrawMoneyList(
						LoginUserManager.getLogingUser().getUsername(),
						LoginUserManager.getLogingUser().getWebToken());
				mHandler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * The adapter indexes the list it was given directly, and getCount calls size on it, so the
	 * list passed in must be non-null.
	 */
	public class DrawDetailListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<AgentDrawDetail> bsList;

		public DrawDetailListAdapter(Context context, ArrayList<AgentDrawDetail> list) {
			mInflater = LayoutInflater.from(context);
			bsList = list;
		}

		@Override
		public int getCount() {
			return bsList.size();
		}

		@Override
		public Object getItem(int position) {
			return bsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			// Recycled rows are reused as they are; every field is set again below, so no text
			// from an earlier position stays.
			if (rowView == null) {
				rowView = mInflater.inflate(R.layout.draw_detail_list_item, null);
			}
			AgentDrawDetail kind = bsList.get(position);
			((TextView) rowView.findViewById(R.id.draw_money_number)).setText(position + 1 + "");
			((TextView) rowView.findViewById(R.id.draw_name)).setText(kind.getName());
			((TextView) rowView.findViewById(R.id.total_draw_money)).setText(kind.getMoney());
			((TextView) rowView.findViewById(R.id.draw_money_time)).setText(kind.getTime());
			((TextView) rowView.findViewById(R.id.draw_status)).setText(kind.getReturnMessage());
			return rowView;
		}
	}
}
