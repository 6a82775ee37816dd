/*
 * Lists the second-level users: those promoted by the user whose name arrives in the
 * "second_username" extra. It follows PromoteUsersActivity's flow: a worker sends BEGIN_LOADING,
 * fetches the list with the logged-in user's credentials plus that name, and sends END_LOADING.
 * The handler then hides the progress bar and installs a new adapter. Rows reuse the first level's
 * fields but use a layout with no drill-down button.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.PromoteManager;
import com.syvolin.model.PromoteUser;
import com.dordenor.xiaodaomuyu.R;

import java.util.ArrayList;

public class PromoteUsersSecondActivity extends Activity {
	private ListView listView;
	private TextView titleTextView;
	private ProgressBar loadingStickView;
	private Button backButton;
	private final int BEGIN_LOADING = 1;
	private final int END_LOADING = 2;
	private PromoteUserListAdapter kindAdapter = null;
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == END_LOADING) {

				loadingStickView.setVisibility(View.GONE);
				updateGridView((ArrayList<PromoteUser>) (msg.obj));
			} else if (msg.what == BEGIN_LOADING) {
				loadingStickView.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is shared with PromoteUsersActivity, so the title is set in code below to
		// tell the screens apart.
		setContentView(R.layout.activity_promote_users);
		this.listView = (ListView) this.findViewById(R.id.vipUserListView);
		listView.setSelector(new ColorDrawable(0));
		this.titleTextView = (TextView) this.findViewById(R.id.detail_title);
		this.titleTextView.setText("我的二级用户");
		this.loadingStickView = (ProgressBar) this
				.findViewById(R.id.loading_stick_detail_progress);
		this.backButton = (Button) this.findViewById(R.id.back_stick);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PromoteUsersSecondActivity.this.finish();
			}
		});
		// Loading starts only when the extra is present. If it is missing, nothing is fetched and
		// the progress bar keeps its layout visibility, with no toast.
		if (getIntent() != null) {
			String second_username = getIntent().getStringExtra(
					"second_username");
			if (second_username != null) {
				initVipList(second_username);
			}
		} else {
			Toast.makeText(this, "访问出错!", Toast.LENGTH_SHORT).show();
		}

	}

	private void updateGridView(ArrayList<PromoteUser> arrayList) {
		kindAdapter = new PromoteUserListAdapter(
				PromoteUsersSecondActivity.this, arrayList);
		listView.setAdapter(kindAdapter);
	}

	/**
	 * Requires a logged-in user, since getLogingUser() is read with no isLogin() check.
	 */
	private void initVipList(final String parentUserName) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				Message msg = new Message();
				msg.what = BEGIN_LOADING;
				mHandler.sendMessage(msg);
				Message msg2 = new Message();
				msg2.what = END_LOADING;
				// The request carries the current user's name and token, with parentUserName as
				// the third argument selecting whose promoted users to list.
				msg2.obj = PromoteManager.getUserPromoteList(
						LoginUserManager.getLogingUser().getUsername(),
						LoginUserManager.getLogingUser().getWebToken(),
						parentUserName);
				mHandler.sendMessage(msg2);
			}
		}).start();

	}

	/**
	 * Matches the adapter in PromoteUsersActivity, except it inflates
	 * promote_user_list_item_second and binds no button, so navigation stops at this level.
	 */
	public class PromoteUserListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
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
			return position;
		}

		public class KindViewHolder {
			public ImageView vip_img;
			public TextView vip_name;
			public TextView from_time;
			public TextView group_id;
			public TextView vip_username;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KindViewHolder holder;

			// Inflates and caches the row views once; recycled rows fetch the holder from the tag.
			if (convertView == null) {
				holder = new KindViewHolder();
				convertView = mInflater.inflate(
						R.layout.promote_user_list_item_second, null);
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

				convertView.setTag(holder);

			} else {
				holder = (KindViewHolder) convertView.getTag();
			}

			PromoteUser user = bsList.get(position);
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
				// Only ids 9 and 7 set a label; other ids leave whatever text the row had before.
				if (user.getGroupId() == 9) {
					holder.group_id.setText("VIP");
				} else if (user.getGroupId() == 7) {
					holder.group_id.setText("普通用户");
				}
			}
			// With no URL, the default image is set as the background instead of starting a load.
			if (user.getSmallImgUrl() != null) {
				holder.vip_img.setTag(user.getSmallImgUrl());
				loadThumb(mContext, bsList, position, holder.vip_img);
			} else
				holder.vip_img.setBackgroundResource(R.drawable.default_img);
			return convertView;
		}

		public void loadThumb(Context mContext,
				ArrayList<PromoteUser> bsList2, int position2,
				ImageView vip_img2) {
			mExecutor.loadPromoteUserBitmap(mContext,
					bsList2.get(position2), vip_img2, default_width,
					default_height);
		}

	}

}
