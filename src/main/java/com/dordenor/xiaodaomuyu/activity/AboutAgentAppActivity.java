/*
 * Shows two values from the application's manifest meta-data, AGENT_TAG and UMENG_CHANNEL, in text
 * views, with a back button that closes the screen.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;

public class AboutAgentAppActivity extends Activity {
     TextView agentUserNameTextView;
     TextView agentTagTextView;
     TextView agentUserChanelTextView;
	 @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_agent_app);
        agentTagTextView = (TextView)findViewById(R.id.agent_tag);
        agentUserNameTextView = (TextView) findViewById(R.id.agent_user_name);
        agentUserChanelTextView = (TextView) findViewById(R.id.agent_user_chanel);
        agentTagTextView.setText(getAgentTag(this));
        agentUserChanelTextView.setText(getUmengChanel(this));
        ((Button) findViewById(R.id.back_agentapp)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutAgentAppActivity.this.finish();

			}
		});
	 }
	 
	 /**
	  * Looks up this activity's own package with meta-data; any exception, including a missing
	  * meta-data bundle, gives an empty string, while a missing key leaves getString returning
	  * null.
	  */
	 public String getAgentTag(Context mContext){
		 
		 try {
			ApplicationInfo aInfo = mContext.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);  
			return aInfo.metaData.getString("AGENT_TAG");  
		} catch (Exception e) {
			return "";
		}
	 }
     
	 /**
	  * Same lookup as getAgentTag but for the UMENG_CHANNEL key, with the same empty-string
	  * fallback.
	  */
	 public String getUmengChanel(Context mContext){
		 try {
				ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);  
				return appInfo.metaData.getString("UMENG_CHANNEL");  
			} catch (Exception e) {
				return "";
			}
	 }
}
