/*
 * Fetches a ranked list of VIP users on a background thread and shows it in a ListView, with the
 * first entry marked by a crown. The worker in initVipList posts BEGIN_LOADING, fetches the list,
 * then posts END_LOADING carrying the result. mHandler, created on the main thread, toggles the
 * progress bar and builds a new adapter for the list. The nested adapter reuses row views through
 * a holder and hands thumbnail loading to a CoverImageManager.
 */
package com.welvevia.kuaiqu.ui;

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

import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.VipUser;
import com.syvolin.utils.L;

import java.util.ArrayList;

public class VipUserActivity extends Activity {

	private TextView titleTextView;
	private Button backButton;
	private ListView listView;
	private ProgressBar loadingStickView;

	/**
	 * The what codes that mHandler switches on; any other code is ignored.
	 */
	private final int BEGIN_LOADING = 1;
	private final int END_LOADING = 2;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vip_user);

		listView = (ListView) findViewById(R.id.vipUserListView);
		// A transparent selector drawable removes the highlight when a row is tapped.
		listView.setSelector(new ColorDrawable(0));

		titleTextView = (TextView) findViewById(R.id.detail_title);
		loadingStickView = (ProgressBar) findViewById(R.id.loading_stick_detail_progress);
		backButton = (Button) findViewById(R.id.back_stick);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		initVipList();

	}



	private VipUserListAdapter kindAdapter = null;
	/**
	 * Each call replaces the adapter outright, so a new list is not merged with what was shown
	 * before.
	 */
	private void updateGridView(ArrayList<VipUser> bsList) {
		kindAdapter = new VipUserListAdapter(this, bsList);
		listView.setAdapter(kindAdapter);
	}


	private void initVipList(){
		new Thread(new Runnable() {

			@Override
			public void run() {

				Message beginLoadingMessage = new Message();
				beginLoadingMessage.what = BEGIN_LOADING;
				// The main looper handles messages in the order they are sent, so the bar appears
				// before the fetched list replaces it.
				mHandler.sendMessage(beginLoadingMessage);

				Message message = new Message();
				message.what = END_LOADING;
				// getBefore100VIP runs on this worker thread, which keeps the fetch off the UI
				// thread.
				message.obj = LoginUserManager.getBefore100VIP();
				mHandler.sendMessage(message);
			}

		}).start();

	}



	/**
	 * Created during field initialisation on the main thread, so it is bound to the main looper
	 * and is the only place views are touched. The cast in END_LOADING assumes obj holds an
	 * ArrayList<VipUser>.
	 */
	protected android.os.Handler mHandler = new android.os.Handler() {

		@Override
		public void handleMessage(android.os.Message message) {
			if(message.what == END_LOADING){
				loadingStickView.setVisibility(View.GONE);
				updateGridView((ArrayList<VipUser>) message.obj);
			}else if(message.what == BEGIN_LOADING){
				loadingStickView.setVisibility(View.VISIBLE);
			}
		}
	};
	/*******************ListView*********************************/
	public class VipUserListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private int default_width = 0, default_height = 0;

		/**
		 * Each adapter owns its own image manager. default_width and default_height stay 0 and are
		 * passed to loadBitmap unchanged.
		 */
		protected final CoverImageManager mExecutor = new CoverImageManager();
		public VipUserListAdapter(Context context,  ArrayList<VipUser> data){
			this.mContext = context;
			this.mInflater = LayoutInflater.from(this.mContext);
			this.bsList = data;
		}

		

		private ArrayList<VipUser> bsList = new ArrayList<VipUser>();

		@Override
		public int getCount() {
			return this.bsList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.bsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KindViewHolder holder;
			// A row is inflated only when no recycled view is supplied; its child views are cached
			// in a holder stored as the tag, so reused rows skip findViewById.
			if (convertView == null) {
				holder = new KindViewHolder();
				convertView = this.mInflater.inflate(R.layout.vip_user_list_item, null);
				holder.vip_img = (ImageView) convertView.findViewById(R.id.vip_img);
				holder.vip_title = (TextView) convertView.findViewById(R.id.vip_title);
				holder.vip_name = (TextView) convertView.findViewById(R.id.vip_nickname);
				holder.vip_end_time = (TextView) convertView.findViewById(R.id.vip_end_time);
				holder.vip_username = (TextView) convertView.findViewById(R.id.vip_username);
				convertView.setTag(holder);
			} else {
				holder = (KindViewHolder) convertView.getTag();
			}

			VipUser user = this.bsList.get(position);

			// The first place gets a crown instead of its rank number
			if(position == 0){
				holder.vip_title.setText("");
				holder.vip_title.setBackgroundResource(R.drawable.huangguan);
			}else{
				holder.vip_title.setBackgroundColor(0);
				holder.vip_title.setText("" + (position + 1)) ;
			}
			L.l("=============user name:" + position + "=====name:" + user.getUsername());
			if(user != null){
				// Cleared first so that a recycled row does not keep the previous user's values
				// when this user's fields are null.
				holder.vip_username.setText("");
				holder.vip_name.setText("");
				holder.vip_end_time.setText("");
				if(user.getUsername() != null){
					L.l("=====set=====");
					holder.vip_username.setText("" + user.getUsername());
				}
				if(user.getNickname() != null && user.getNickname()!= ""){
					L.l("=====set==1===");
					holder.vip_name.setText("" + user.getNickname());
				}
				if(user.getEndTime() != null){
					holder.vip_end_time.setText(user.getEndTime());
				}
			}

			// The URL is stored as the ImageView's tag before loadBitmap receives this user and
			// the view. A user without a URL gets the slogan drawable as the background instead.
			if(user.getSmallImgUrl() != null){
				holder.vip_img.setTag(user.getSmallImgUrl());
				loadThumb(mContext, bsList, position, holder.vip_img);
			}else{
				holder.vip_img.setBackgroundResource(R.drawable.slogan_120);
			}

			return convertView;
		}

		public void loadThumb(Context mContext,
				ArrayList<VipUser> bsList, int position,
				ImageView img) {
			mExecutor.loadBitmap(mContext, bsList.get(position), img,
					this.default_width, this.default_height);
		}

		/**
		 * Holds the looked-up child views of one row so that recycled rows can reuse them.
		 */
		public class KindViewHolder {
			public ImageView vip_img;
			public TextView vip_username;
			public TextView vip_name;
			public TextView vip_end_time;
			public TextView vip_title;
		}
	}
}
