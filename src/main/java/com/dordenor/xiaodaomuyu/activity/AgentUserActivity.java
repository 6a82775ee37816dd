/*
 * Lists the users tied to the agent tag passed in the launching intent. onCreate reads the
 * "self_agent_tag" extra, and initAgentUsersList starts a worker thread that posts BEGIN_LOADING
 * to mHandler, fetches the list through AgentManager.getAgentUsersList, then posts END_LOADING
 * carrying it. mHandler runs on the main thread, shows or hides the progress bar and hands the
 * list to updateGridView, which builds a fresh AgentUserListAdapter. The adapter binds each
 * AgentUser to a recycled row and loads its avatar through CoverImageManager.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.syvolin.manager.AgentManager;
import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.AgentUser;
import com.dordenor.xiaodaomuyu.R;

import java.util.ArrayList;

public class AgentUserActivity extends Activity {
    private final int BEGIN_LOADING = 1;
    private final int END_LOADING = 2;

    private TextView titleTextView;
    private Button backButton;
    private ProgressBar loadingStickView;
    private ListView listView;
    private AgentUserListAdapter kindAdapter = null;

    /**
     * Replaced in onCreate; getStringExtra returns null when the extra is absent, so null can
     * reach getAgentUsersList.
     */
    private String self_agent_tag = "";

    /**
     * Created while the activity is constructed on the main thread, so messages from the worker
     * thread are handled there, where views may be touched.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == END_LOADING) {
                loadingStickView.setVisibility(View.GONE);
                // msg.obj holds whatever getAgentUsersList returned, possibly null.
                updateGridView((ArrayList<AgentUser>) msg.obj);
            } else if (msg.what == BEGIN_LOADING) {
                loadingStickView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agent_user);

        listView = (ListView)findViewById(R.id.vipUserListView);
        // A transparent selector means tapped rows show no highlight.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        titleTextView = (TextView) findViewById(R.id.detail_title);
        loadingStickView = (ProgressBar) findViewById(R.id.loading_stick_detail_progress);

        backButton = (Button) findViewById(R.id.back_stick);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        if (null != intent) {
            self_agent_tag = intent.getStringExtra("self_agent_tag");
        }

        // Started last, after loadingStickView and listView are assigned, because the handler uses
        // both.
        initAgentUsersList();
    }

    /**
     * 更新用户列表.
     */
    private void updateGridView(ArrayList<AgentUser> list) {
        // Only null triggers the toast; an empty list gets an adapter with zero rows and no
        // message.
        if (list == null ) {
            Toast.makeText(this, "没有用户，请努力推广", Toast.LENGTH_SHORT).show();
        } else {
            kindAdapter = new AgentUserListAdapter(this, list);
            listView.setAdapter(kindAdapter);
        }
    }

    /**
     * 在后台线程加载代理用户列表
     */
    private void initAgentUsersList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both messages go to the same handler in order, so the bar is shown before
                // END_LOADING hides it.
                Message loadingMsg = new Message();
                loadingMsg.what = BEGIN_LOADING;
                mHandler.sendMessage(loadingMsg);

                Message msg = new Message();
                msg.what = END_LOADING;
                // The worker thread calls getLogingUser directly, so a logged-in user must exist
                // here; unlike AgentAppUIActivity, there is no fallback to saved data.
                msg.obj =  AgentManager.getAgentUsersList(
                        LoginUserManager.getLogingUser().getUsername(), LoginUserManager.getLogingUser().getWebToken(), self_agent_tag);
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    public class AgentUserListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<AgentUser> bsList = new ArrayList<>();

        /**
         * Both stay 0 and are passed as the size to loadPromoteUserBitmap for every avatar.
         */
        private int default_width = 0;
        private int default_height = 0;

        protected final CoverImageManager mExecutor = new CoverImageManager();

        public AgentUserListAdapter(Context c, ArrayList<AgentUser> list) {
            mContext = c;
            mInflater = LayoutInflater.from(c);

            // The given list replaces the empty initial one and is held by reference.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            KindViewHolder viewHolder;

            // Inflate and find the subviews only for a new row; recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                viewHolder = new KindViewHolder();
                convertView = mInflater.inflate(R.layout.agent_user_list_item, null);
                //用户头像
                viewHolder.vip_img = (ImageView)convertView.findViewById(R.id.vip_img);
                //用户等级.
                viewHolder.group_id = (TextView)convertView.findViewById(R.id.group_id);
                //用户昵称.
                viewHolder.vip_name = (TextView)convertView.findViewById(R.id.vip_nickname);
                //用户更新时间.
                viewHolder.from_time = (TextView)convertView.findViewById(R.id.from_time);
                //用户登录名.
                viewHolder.vip_username = (TextView)convertView.findViewById(R.id.vip_username);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (KindViewHolder) convertView.getTag();
            }

            AgentUser agentUser = bsList.get(position);

            if (null != agentUser) {
                // Cleared first, because a recycled row still shows the previous user's texts when
                // a field is null.
                viewHolder.vip_username.setText("");
                viewHolder.vip_name.setText("");
                viewHolder.from_time.setText("");
                if (null != agentUser.getUsername()) {
                    viewHolder.vip_username.setText("" + agentUser.getUsername());
                }

                // An empty-string comparison is by reference, so it holds only for that same
                // string object.
                if (null != agentUser.getNickname() && agentUser.getNickname() != "") {
                    viewHolder.vip_name.setText("" + agentUser.getNickname());
                }

                if (null != agentUser.getUpdateTime()) {
                    viewHolder.from_time.setText("" + agentUser.getUpdateTime());
                }

                // 9 shows "VIP" and 7 shows "普通用户"; any other group id leaves whatever text the
                // recycled row had.
                if (agentUser.getGroupId() == 9){
                    viewHolder.group_id.setText("VIP");
                } else if (agentUser.getGroupId() == 7) {
                    viewHolder.group_id.setText("普通用户");
                }
            }

            if (null != agentUser.getSmallImgUrl()) {
                // The avatar URL is stored as the ImageView's tag before the load starts for this
                // row.
                viewHolder.vip_img.setTag(agentUser.getSmallImgUrl());
                loadThumb(mContext, bsList, position, viewHolder.vip_img);
            } else {
                // Users without an avatar URL get the default image as background instead.
                viewHolder.vip_img.setBackgroundResource(R.drawable.default_img);
            }
            return convertView;
        }


        public void loadThumb(Context mContext, ArrayList<AgentUser> bsList, int position, ImageView img) {
            // Loads the avatar from the AgentUser at this position into img, using the zero
            // default width and height.
            mExecutor.loadPromoteUserBitmap(mContext, bsList.get(position), img, default_width, default_height);
        }

        public class KindViewHolder {
            //用户头像
            public ImageView vip_img;
            //用户等级.
            public TextView group_id;
            //用户更新时间.
            public TextView from_time;
            //用户昵称.
            public TextView vip_name;
            //用户登录名.
            public TextView vip_username;
        }
    }
}
