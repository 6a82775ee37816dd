/*
 * Lists VIP users in a ListView and fetches them off the main thread. onCreate binds the views,
 * makes the back button finish the activity and calls initVipList. Its worker thread posts a
 * BEGIN_LOADING message, then an END_LOADING message carrying the result of
 * LoginUserManager.getBefore100VIP. mHandler runs on the main thread: it shows the progress bar
 * for the first message, and for the second hides it and hands the list to updateGridView, which
 * builds a fresh VipUserListAdapter. The adapter binds each VipUser row through a view holder and
 * loads its thumbnail through CoverImageManager.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.utils.L;

import java.util.ArrayList;

public class VipUserActivity extends Activity {
	
	private ListView listView;
	
	private Button backButton;
	
	private TextView titleTextView;
	
 	/**
 	 * Message codes shared by the worker thread in initVipList and mHandler; mHandler acts only on
 	 * these two values.
 	 */
 	private final int BEGIN_LOADING = 1;
 	private final int END_LOADING = 2;
 	
    private ProgressBar loadingStickView;
    
    private VipUserListAdapter kindAdapter = null;
     
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_user);
        
        this.listView = (ListView)this.findViewById(R.id.vipUserListView);
        // With a transparent selector, tapped rows show no highlight.
        this.listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        
        this.titleTextView = (TextView)this.findViewById(R.id.detail_title);
        this.loadingStickView = (ProgressBar)this.findViewById(R.id.loading_stick_detail_progress);
        this.backButton = (Button)this.findViewById(R.id.back_stick);
        this.backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				VipUserActivity.this.finish();
			}
		});
        
        initVipList();
        
	}
    
    /**
     * Each call wraps bslist in a new adapter and sets it, replacing any previous adapter and its
     * image loader.
     */
    private void updateGridView(ArrayList<VipUser> bslist) {

        this.kindAdapter = new VipUserListAdapter(this, bslist);
        
        this.listView.setAdapter(this.kindAdapter);

    }

    /**
     * Created while the activity is constructed on the main thread, so it handles messages there
     * and may touch views; the worker thread reaches the UI only through it.
     */
    protected Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

		    if (msg.what == VipUserActivity.this.END_LOADING) {
		    	
		        VipUserActivity.this.loadingStickView.setVisibility(View.GONE);
		        // The cast is unchecked; msg.obj holds whatever getBefore100VIP returned.
		        VipUserActivity.this.updateGridView((ArrayList<VipUser>)msg.obj);
		        
		    } else if (msg.what == VipUserActivity.this.BEGIN_LOADING) {   	
		        VipUserActivity.this.loadingStickView.setVisibility(View.VISIBLE);
		    }
		}
	};

    private void initVipList() {

        // A new thread is started on each call so the work in getBefore100VIP stays off the UI
        // thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
            	
                Message msg = new Message();
                msg.what = VipUserActivity.this.BEGIN_LOADING;
                VipUserActivity.this.mHandler.sendMessage(msg);
                
                // A new Message is needed because the first one now belongs to the handler's
                // queue; reusing it would overwrite the queued BEGIN_LOADING.
                msg = new Message();
                msg.what = VipUserActivity.this.END_LOADING;
                
                // This blocks the worker thread until the list is returned, so END_LOADING is
                // always posted after BEGIN_LOADING.
                msg.obj = LoginUserManager.getBefore100VIP();
                VipUserActivity.this.mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Adapter over a list of VipUser; a row's position serves as its item id and is the basis of
     * the displayed rank.
     */
    public class VipUserListAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        private int default_width = 0;
        private int default_height = 0;

        /**
         * One image loader per adapter, so a new one is created each time updateGridView runs.
         */
        protected final CoverImageManager mExecutor = new CoverImageManager();
        private ArrayList<VipUser> bsList = new ArrayList<VipUser>();;
        
        public VipUserListAdapter(Context context, ArrayList<VipUser> babySeriesList) {
            this.mContext = context;
            mInflater = LayoutInflater.from(context);
            // The list must be non-null, since getCount calls size() on it.
            this.bsList = babySeriesList;
        }

        public int getCount() {
            return this.bsList.size();
        }

        public Object getItem(int position) {
            return this.bsList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            KindViewHolder holder;

            // A row is inflated only when the ListView offers no recycled view; otherwise the
            // holder stored in the tag is reused, which avoids repeated findViewById lookups.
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

            // The top rank gets the crown drawable and no text; every other row shows a 1-based
            // rank, so position 4 shows 5.
            if (position == 0) {
            	
            	holder.vip_title.setText("");
                holder.vip_title.setBackgroundResource(R.drawable.huangguan);
            	
            } else {
            	
            	// Clears any crown background that a recycled row from position 0 may still carry;
            	// the value 0 is fully transparent.
            	holder.vip_title.setBackgroundColor(0x0000000);
            	holder.vip_title.setText("" + (position + 1));
            }
            
            L.l("=============user name:"+ position + "=====name:" + user.getUsername());
            if (user != null) {
                // Null fields are set to empty text so that a recycled row never shows the
                // previous user's values.
                if (user.getUsername() != null) {
                    L.l("=====set=====");
                     holder.vip_username.setText("" + user.getUsername());
                } else {
                    holder.vip_username.setText("");
                }

                if (user.getNickname() != null  &&  user.getNickname() != "") {
                    L.l("=====set==1===");
                     holder.vip_name.setText("" + user.getNickname());
                } else {
                    holder.vip_name.setText("");
                }
                
                if (user.getEndTime() != null) {
                    holder.vip_end_time.setText(user.getEndTime());
                } else {
                    holder.vip_end_time.setText("");
                }
            }
            
            // The URL is stored as the image view's tag before loading starts; a row without a URL
            // gets the default image as its background.
            if (user.getSmallImgUrl() != null) {
            	
                holder.vip_img.setTag(user.getSmallImgUrl());
                loadThumb(this.mContext, this.bsList, position, holder.vip_img);

            } else {
            	
            	holder.vip_img.setBackgroundResource(R.drawable.default_img);
            }
            
            return convertView;
        }

        /**
         * Passes the list and position so that the loader receives the VipUser itself;
         * default_width and default_height stay 0.
         */
        public void loadThumb(Context context, ArrayList<VipUser> bsList, int position, ImageView imageView) {

            mExecutor.loadBitmap(context, bsList.get(position), imageView, default_width, default_height);
        }

        /**
         * Caches a row's child views; getView stores it as the row view's tag.
         */
        public class KindViewHolder {      
       
            public ImageView vip_img;
            public TextView vip_title;
            public TextView vip_name;
            public TextView vip_end_time;
            public TextView vip_username;
        }
    }
}
