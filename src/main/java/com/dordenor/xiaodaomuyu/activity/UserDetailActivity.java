/*
 * Shows the logged-in user's profile details. onCreate binds the layout's text views and then
 * calls initData, which fills them from the WeixinUser singleton when LoginUserManager reports a
 * logged-in user of that type, and hides the info block when nobody is logged in.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.WeixinUser;
import com.dordenor.xiaodaomuyu.R;

public class UserDetailActivity
extends Activity
{
	
    private LinearLayout  userInfoLayout;
    private TextView nameTextView;
    private TextView sexTextView;
    private TextView countyTextView;
    private TextView provinceTextView;
    private TextView cityTextView;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        
        this.userInfoLayout = (LinearLayout)this.findViewById(R.id.info_layout);
        this.nameTextView = (TextView)this.findViewById(R.id.name);
        this.sexTextView = (TextView)this.findViewById(R.id.sex);
        this.countyTextView = (TextView)this.findViewById(R.id.county);
        this.provinceTextView = (TextView)this.findViewById(R.id.province);
        this.cityTextView = (TextView)this.findViewById(R.id.city);
        // Must come after the findViewById calls, since initData writes to the fields they set.
        initData();
    }

    private void initData() {
    	
        if (LoginUserManager.isLogin()) {
        	// If a user of any other type is logged in, the info layout's visibility and texts
        	// stay as the layout file defines them.
        	if (LoginUserManager.getLogingUser() instanceof WeixinUser) {
        		this.userInfoLayout.setVisibility(View.VISIBLE);
        		// The values come from WeixinUser.Instance(), not from the object that
        		// getLogingUser returned.
        		this.nameTextView.setText(WeixinUser.Instance().getNickname());
        		this.sexTextView.setText(WeixinUser.Instance().getSex(false));
        		this.countyTextView.setText(WeixinUser.Instance().getCountry());
        		this.provinceTextView.setText(WeixinUser.Instance().getProvince());
        		this.cityTextView.setText(WeixinUser.Instance().getCity());
        	} 
        } else {
        	this.userInfoLayout.setVisibility(View.GONE);
        }
        
              
    }
    
}
