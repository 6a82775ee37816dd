/*
 * Shows the logged-in user's money records in a list. onCreate wires the views and then starts
 * initVipList, whose background thread posts a begin message, fetches the records from CoinManager
 * with the login user's name and web token, and posts the list in an end message. mHandler
 * receives both messages on the thread that created the activity. It toggles the progress bar and
 * passes the list to updateGridView, which builds a fresh MoneyDetailListAdapter. The adapter
 * inflates one row per record and caches the row's four text views in a KindViewHolder tag.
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

import com.syvolin.manager.CoinManager;
import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.MoneyDetail;
import com.dordenor.xiaodaomuyu.R;

import java.util.ArrayList;

public class MoneyDetailActivity extends Activity {

	private ListView listView;
	private ProgressBar loadingStickView;
	private Button backButton;

	private TextView titleTextView;

	/**
	 * Message codes shared by the loader thread and mHandler; they must stay distinct, or a begin
	 * message would be handled as an end message.
	 */
	private final int BEGIN_LOADING = 1;
	private final int END_LOADING = 2;

	private MoneyDetailListAdapter kindAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_money_detail);

		listView = (ListView) this.findViewById(R.id.vipUserListView);
		// A color of 0 is fully transparent, so tapped rows get no highlight.
		listView.setSelector(new ColorDrawable(0));
		titleTextView = (TextView) this.findViewById(R.id.detail_title);

		loadingStickView = (ProgressBar) findViewById(R.id.loading_stick_detail_progress);
		backButton = (Button) this.findViewById(R.id.back_stick);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MoneyDetailActivity.this.finish();
			}
		});
		// Loading starts last, so every view the handler touches has already been found.
		initVipList();
	}

	/**
	 * Created while the activity object is constructed on the main thread, so it binds to the main
	 * looper and handleMessage can change views that the worker thread must not touch.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == END_LOADING) {
				// 执行耗时的方法之后发送消给handler
				loadingStickView.setVisibility(View.GONE);
				// msg.obj is the list that the loader thread set; the unchecked cast relies on
				// that.
				updateGridView((ArrayList<MoneyDetail>) msg.obj);
			} else if (msg.what == BEGIN_LOADING) {
				loadingStickView.setVisibility(View.VISIBLE);

			}
		}
	};

	private void updateGridView(ArrayList<MoneyDetail> bsList) {
		// Each load replaces the adapter instead of updating the old one.
		kindAdapter = new MoneyDetailListAdapter(this, bsList);
		listView.setAdapter(kindAdapter);
	}

	private void initVipList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The begin message is queued before the blocking fetch, so the progress bar shows
				// while the fetch runs.
				Message msgBegin = new Message();
				msgBegin.what = BEGIN_LOADING;
				mHandler.sendMessage(msgBegin);
				// 执行耗时的方法
				Message msg = new Message();
				msg.what = END_LOADING;
				msg.obj = CoinManager.getUserMakeMoneyList(
						LoginUserManager.getLogingUser().getUsername(),
						LoginUserManager.getLogingUser().getWebToken());
				mHandler.sendMessage(msg);

			}
		}).start();
	}

	/**
	 * Rows index straight into bsList, which the adapter keeps as the reference it was given.
	 */
	public class MoneyDetailListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		private int default_width = 0;
		private int default_height = 0;
		protected final CoverImageManager mExecutor = new CoverImageManager();

		private ArrayList<MoneyDetail> bsList = new ArrayList<MoneyDetail>();

		public MoneyDetailListAdapter(Context context,
				ArrayList<MoneyDetail> bsList) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);

			this.bsList = bsList;

		}

		public int getCount() {
			return this.bsList.size();
		}

		public Object getItem(int position) {
			return bsList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			KindViewHolder holder;

			// A null convertView means there is no recycled row to reuse; otherwise the holder
			// stored by setTag is reused, skipping the findViewById calls.
			if (convertView == null) {
				holder = new KindViewHolder();
				convertView = mInflater.inflate(
						R.layout.money_detail_list_item, null);
				holder.number = (TextView) convertView
						.findViewById(R.id.make_money_number);

				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.total_money = (TextView) convertView
						.findViewById(R.id.total_make_money);
				holder.update_time = (TextView) convertView
						.findViewById(R.id.make_money_time);

				convertView.setTag(holder);
			} else {
				holder = (KindViewHolder) convertView.getTag();
			}

			MoneyDetail bs = bsList.get(position);

			// Rank is 1-based: position 0 shows "1".
			holder.number.setText("" + (position + 1));
			holder.name.setText(bs.getName());
			holder.total_money.setText(bs.getMoney());
			holder.update_time.setText(bs.getTime());

			return convertView;
		}

		public class KindViewHolder {
			public TextView number;
			public TextView name;
			public TextView total_money;
			public TextView update_time;
		}

	}

}
