/*
 * Lists what CoinManager.getUserDrawMoneyList returns for the logged-in user, fetching it on a
 * worker thread and handing it to the UI through mHandler. initVipList posts BEGIN_LOADING,
 * fetches the list with the user's name and web token, then posts END_LOADING carrying the list.
 * The handler shows the progress bar on the first message, then hides it and installs a new
 * DrawDetailListAdapter on the second. The adapter renders each DrawDetail as a numbered row with
 * name, money and time.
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
import com.syvolin.model.DrawDetail;
import com.dordenor.xiaodaomuyu.R;

import java.util.ArrayList;

public class DrawDetailActivity extends Activity {

	private TextView titleTextView;
	private Button backButton;
	private ProgressBar loadingStickView;
	
	/**
	 * Message codes that tell the two posts from initVipList apart in handleMessage.
	 */
	private final int BEGIN_LOADING = 1;
	private final int END_LOADING = 2;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draw_detail);

		listView = (ListView) findViewById(R.id.vipUserListView);
		listView.setSelector(new ColorDrawable(0)); // transparent list selector
		titleTextView = (TextView) findViewById(R.id.detail_title);

		loadingStickView = (ProgressBar) findViewById(R.id.loading_stick_detail_progress);

		backButton = (Button) findViewById(R.id.back_stick);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DrawDetailActivity.this.finish();
			}
		});

		initVipList();

	}

	/**
	 * Built during activity construction with the no-argument constructor, so handleMessage runs
	 * on the main thread, where the views may be changed.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == END_LOADING) {
				loadingStickView.setVisibility(View.GONE);
				// This cast relies on END_LOADING messages carrying the list built in initVipList.
				updateGridView((ArrayList<DrawDetail>) msg.obj);
			} else if (msg.what == BEGIN_LOADING) {
				loadingStickView.setVisibility(View.VISIBLE);
			}
		}

	};

	/**
	 * Each call replaces the adapter. The list must not be null, because getCount calls size on
	 * it.
	 */
	private void updateGridView( ArrayList<DrawDetail> list) {
		kindAdapter = new DrawDetailListAdapter(DrawDetailActivity.this,
				list);
		listView.setAdapter(kindAdapter);
	}

	private void initVipList() {
		// Both messages go from one thread to one handler, so BEGIN_LOADING is handled first and
		// the bar is shown before it is hidden. A fresh Message is made for the second post
		// because the first may still be queued.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = BEGIN_LOADING;
				mHandler.sendMessage(message);
				
				 message = new Message();
				message.what = END_LOADING;
				// Assumes a user is logged in, since the result of getLogingUser is dereferenced
				// without a check.
				message.obj = CoinManager.getUserDrawMoneyList(
						LoginUserManager.getLogingUser().getUsername(),
						LoginUserManager.getLogingUser().getWebToken());
				mHandler.sendMessage(message);
			}
		}).start();
	}

	private DrawDetailListAdapter kindAdapter = null;

	public class DrawDetailListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		private int default_width = 0;
		private int default_height = 0;
		protected final CoverImageManager mExecutor;

		private ArrayList<DrawDetail> bsList = new ArrayList<DrawDetail>();

		public DrawDetailListAdapter(Context context,
				 ArrayList<DrawDetail> list) {
			mExecutor = new CoverImageManager();
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			// Keeps the given list itself, so later changes to it appear only when the list view
			// next asks for rows.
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
			KindViewHolder holder;
			// A row is inflated only when no recycled view is offered. The holder stored in the
			// tag avoids repeating the findViewById calls.
			if (rowView == null) {
				holder = new KindViewHolder();
				rowView = mInflater.inflate(R.layout.draw_detail_list_item,
						null);
				holder.number = (TextView) rowView.findViewById(R.id.draw_money_number);
				holder.name = (TextView) rowView
						.findViewById(R.id.draw_name);
				 
				holder.total_money = (TextView) rowView.findViewById(R.id.total_draw_money);
				holder.update_time = (TextView) rowView.findViewById(R.id.draw_money_time);
				rowView.setTag(holder);
			} else {
				holder = (KindViewHolder) rowView.getTag();
			}

			DrawDetail kind = bsList.get(position);
			
			// Evaluated left to right, so position 0 gives 0 + 1 = 1 and then "1", a one-based row
			// number.
			holder.number.setText(position + 1 + "");
			holder.name.setText(kind.getName());
			holder.total_money.setText(kind.getMoney());
			holder.update_time.setText(kind.getTime());
			
			return rowView;
		}

		public class KindViewHolder {
			public TextView name;
			public TextView number;
			public TextView total_money;
			public TextView update_time;
		}
	}

}
