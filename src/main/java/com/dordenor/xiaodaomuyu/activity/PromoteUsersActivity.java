/*
 * Lists the users promoted by the logged-in user. When logged in, onCreate starts a worker that
 * sends BEGIN_LOADING, fetches the list through PromoteManager.getUserPromoteList, and sends
 * END_LOADING carrying the list. The handler then hides the progress bar and installs a fresh
 * adapter. Each row shows username, nickname, a time, a group label and a thumbnail loaded by
 * CoverImageManager. A button on each row opens PromoteUsersSecondActivity for that row's user.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.PromoteManager;
import com.syvolin.model.PromoteUser;
import com.dordenor.xiaodaomuyu.R;

import java.util.ArrayList;

public class PromoteUsersActivity extends Activity {
	private ListView listView;
	private TextView titleTextView;
	private ProgressBar loadingStickView;
	private Button backButton;
	/**
	 * Message codes shared by the worker in initVipList and mHandler.
	 */
	private final int BEGIN_LOADING = 1;
	private final int END_LOADING = 2;
	private PromoteUserListAdapter kindAdapter = null;
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == END_LOADING) {

				loadingStickView.setVisibility(View.GONE);
				// msg.obj is whatever getUserPromoteList returned, cast to the list type without a
				// check.
				updateGridView((ArrayList<PromoteUser>) (msg.obj));
			} else if (msg.what == BEGIN_LOADING) {
				loadingStickView.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promote_users);
		this.listView = (ListView) this.findViewById(R.id.vipUserListView);
		// Color 0 is fully transparent, so pressed rows show no selector highlight.
		listView.setSelector(new ColorDrawable(0));
		this.titleTextView = (TextView) this.findViewById(R.id.detail_title);
		this.loadingStickView = (ProgressBar) this
				.findViewById(R.id.loading_stick_detail_progress);
		this.backButton = (Button) this.findViewById(R.id.back_stick);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PromoteUsersActivity.this.finish();
			}
		});
		if (LoginUserManager.isLogin()) {
			initVipList();
		} else {
			// When logged out, the progress bar is hidden and no adapter is ever set, so the list
			// stays empty.
			loadingStickView.setVisibility(View.GONE);
		}
	}

	/**
	 * Each result builds a new adapter instead of updating the old one, so the earlier adapter and
	 * its CoverImageManager are dropped.
	 */
	private void updateGridView(ArrayList<PromoteUser> arrayList) {
		kindAdapter = new PromoteUserListAdapter(PromoteUsersActivity.this,
				arrayList);
		listView.setAdapter(kindAdapter);
	}

	/**
	 * Needs a logged-in user: the worker calls getLogingUser(), so onCreate calls this only after isLogin().
	 */
	private void initVipList() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				Message msg = new Message();
				msg.what = BEGIN_LOADING;
				mHandler.sendMessage(msg);
				Message msg2 = new Message();
				msg2.what = END_LOADING;
				msg2.obj = PromoteManager.getUserPromoteList(
						LoginUserManager.getLogingUser().getUsername(),
						LoginUserManager.getLogingUser().getWebToken(), "");
				mHandler.sendMessage(msg2);
			}
		}).start();

	}

	/**
	 * The constructor replaces the initial empty list with the given one, and getCount, getItem
	 * and getView all index into that list.
	 */
	public class PromoteUserListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		/**
		 * Both stay 0 and are passed unchanged to every thumbnail load.
		 */
		private int default_width = 0;
		private int default_height = 0;
		protected final CoverImageManager mExecutor = new CoverImageManager();
		private ArrayList<PromoteUser> bsList = new ArrayList<PromoteUser>();

		public PromoteUserListAdapter(Context c, ArrayList<PromoteUser> list) {

			this.mContext = c;
			this.mInflater = LayoutInflater.from(c);
			this.bsList = list;
		}

		@Override
		public int getCount() {
			return bsList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return bsList.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, since the list holds no separate key.
			return position;
		}

		public class KindViewHolder {
			public ImageView vip_img;
			public TextView vip_name;
			public TextView from_time;
			public TextView group_id;
			public TextView vip_username;
			public Button secondUser;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KindViewHolder holder;

			// Inflates and looks up the row views once, caching them in the view's tag so recycled
			// rows skip findViewById.
			if (convertView == null) {
				holder = new KindViewHolder();
				convertView = mInflater.inflate(
						R.layout.promote_user_list_item, null);
				holder.vip_img = (ImageView) convertView
						.findViewById(R.id.vip_img);
				holder.group_id = (TextView) convertView
						.findViewById(R.id.group_id);
				holder.vip_name = (TextView) convertView
						.findViewById(R.id.vip_nickname);
				holder.from_time = (TextView) convertView
						.findViewById(R.id.from_time);
				holder.vip_username = (TextView) convertView
						.findViewById(R.id.vip_username);
				holder.secondUser = (Button) convertView
						.findViewById(R.id.second_user);
				convertView.setTag(holder);

			} else {
				holder = (KindViewHolder) convertView.getTag();
			}

			final PromoteUser user = bsList.get(position);
			// A recycled row's old texts are cleared first, so a null field shows empty.
			if (user != null) {
				holder.vip_username.setText("");
				holder.vip_name.setText("");
				holder.from_time.setText("");
				if (user.getUsername() != null) {
					holder.vip_username.setText(user.getUsername() + "");
				}
				if (user.getNickname() != null && user.getNickname() != "") {
					holder.vip_name.setText(user.getNickname() + "");
				}
				if (user.getEndTime() != null) {
					holder.from_time.setText(user.getFromTime());
				}
				// Group id 9 shows VIP and 7 shows the other label. For any other id the label is
				// not set, so a recycled row keeps whatever label it last showed.
				if (user.getGroupId() == 9) {
					holder.group_id.setText("VIP");
				} else if (user.getGroupId() == 7) {
					holder.group_id.setText("普通用户");
				}
			}
			if (user.getSmallImgUrl() != null) {
				holder.vip_img.setTag(user.getSmallImgUrl());
				loadThumb(mContext, bsList, position, holder.vip_img);
			} else
				holder.vip_img.setBackgroundResource(R.drawable.default_img);
			// The listener is replaced on every bind, and it captures this position's final user,
			// so a recycled row's button opens the user now shown.
			holder.secondUser.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// 点击取得二级用户
					if (user != null) {
						Intent intent = new Intent(PromoteUsersActivity.this,
								PromoteUsersSecondActivity.class);
						// The key must match the one PromoteUsersSecondActivity reads in onCreate.
						intent.putExtra("second_username", user.getUsername());
						PromoteUsersActivity.this.startActivity(intent);
					}
				}
			});
			return convertView;
		}

		public void loadThumb(Context mContext,
				ArrayList<PromoteUser> bsList2, int position2,
				ImageView vip_img2) {
			// The whole user object at the position is handed to CoverImageManager, not just the
			// URL stored in the tag.
			mExecutor.loadPromoteUserBitmap(mContext,
					bsList2.get(position2), vip_img2, default_width,
					default_height);
		}

	}

}
