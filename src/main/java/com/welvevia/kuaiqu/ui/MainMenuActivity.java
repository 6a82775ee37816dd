/*
 * Shows the app's main menu. onCreate inflates the menu layout, looks up the clickable views and
 * gives all of them one shared click listener. It then sets up the screen size config and the
 * image-folder singleton. The listener tells views apart by id, or for the last two buttons by
 * comparing the view with a stored field, and starts the matching activity; the logo shows a
 * version toast instead. Clicks are handled only after onCreate returns, so the fields the
 * listener reads are already set.
 */
package com.welvevia.kuaiqu.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordenor.xiaodaomuyu.activity.AboutMeActivity;
import com.syvolin.yinquan.DocumentDetailActivity;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.utils.KuaiquConfig;

public class MainMenuActivity extends Activity {
	
	
	// WIDGETS
	private Button mCoverCropButton;
	private Button mFindOriginButton;
	private Button mHighLevelButton;
	private Button mFinishButton;
	
	private ImageView mLogoButton;
	
	private Button mTechButton;
	private Button mAboutMeButton;
	
	private Button mInpaintVideoButton;
	private Button mRecomentSoftButton;
	private Button mRegongButton;
	/** The tutorial document the "rengong" button opens. */
	private static final String DOCUMENT_ID = "1";
	
	 @Override
	public void onCreate(Bundle savedInstanceState) {
	    	
			super.onCreate(savedInstanceState);
	        setContentView(R.layout.menu_main_activity);

			mCoverCropButton = (Button)findViewById(R.id.cover_crop);
			mFindOriginButton = (Button)findViewById(R.id.find_original);
			mHighLevelButton = (Button)findViewById(R.id.high_level);
			mFinishButton = (Button)findViewById(R.id.finish);
			
			mAboutMeButton = (Button)findViewById(R.id.me);
			
			mLogoButton = (ImageView)findViewById(R.id.logo_button);
			
			mInpaintVideoButton = (Button)findViewById(R.id.inpaint_video);
			// Kept as a field because the listener compares the clicked view with it and uses its
			// label as the document title.
			mRegongButton = (Button)findViewById(R.id.rengong);
			mRecomentSoftButton = (Button)findViewById(R.id.recomment_soft);
			mTechButton = (Button)findViewById(R.id.tech);
			
			mCoverCropButton.setOnClickListener(listener);
			mFindOriginButton.setOnClickListener(listener);
			mHighLevelButton.setOnClickListener(listener);
			mFinishButton.setOnClickListener(listener);
			mTechButton.setOnClickListener(listener);
			mAboutMeButton.setOnClickListener(listener);
			mLogoButton.setOnClickListener(listener);
			
			mInpaintVideoButton.setOnClickListener(listener);
			mRecomentSoftButton.setOnClickListener(listener);
			mRegongButton.setOnClickListener(listener);
			
			// This activity is passed for both parameters. It runs once each time the activity is
			// created, before any click can be handled, so what it sets up is ready before a menu
			// screen opens.
			KuaiquConfig.initScreenWidthHeight(this, this);
			
			// The singleton accessor is called only for its side effect, and the returned instance
			// is discarded. MultiImagePreviewActivity later uses the same accessor and calls
			// flashInit on it after a save.
			GetImageFolderSingleInstance.Instance(this);
	 }
	    
	    
	 /**
	  * One listener serves every menu view. The first matching branch wins, and a view that
	  * matches no branch does nothing. Each navigating branch starts a new activity on top of the
	  * menu without finishing it, so pressing back returns here.
	  */
	 View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(view.getId() == R.id.cover_crop){
					Intent intent = new Intent(MainMenuActivity.this, CoverCropActivity.class);
					startActivity(intent);
					
				}else if(view.getId() == R.id.find_original){
					Intent intent = new Intent(MainMenuActivity.this, FindOriginalActivity.class);
					startActivity(intent);
					
				}else if(view.getId() == R.id.high_level){
					Intent intent = new Intent(MainMenuActivity.this, InpaintActivity.class);
					startActivity(intent);
					
				}else if(view.getId() == R.id.finish){
					Intent intent = new Intent(MainMenuActivity.this, FinishDealActivity.class);
					startActivity(intent);

				}else if(view.getId() == R.id.tech){
					Intent intent = new Intent(MainMenuActivity.this, TechActivity.class);
					startActivity(intent);

				}else if(view.getId() == R.id.me){
					Intent intent = new Intent(MainMenuActivity.this, AboutMeActivity.class);
					startActivity(intent);

				}else if(view.getId() == R.id.logo_button){
					// Shows the version string from resources after a fixed prefix, briefly; no
					// activity is started.
					Toast.makeText(MainMenuActivity.this, "当前版本:"
						+ getResources().getString(R.string.app_version),
						Toast.LENGTH_SHORT).show();
				}
				else if(view.getId() == R.id.inpaint_video){
					// no action for this button
				}
				else if(view == mRecomentSoftButton){
					// Matched by object identity rather than by id, so the field assigned in
					// onCreate must be the same view that was clicked.
					Intent intent = new Intent(MainMenuActivity.this, AppRecommendActivity.class);
					startActivity(intent);
				}
				
				else if(view == mRegongButton){
					Intent intent = new Intent(MainMenuActivity.this, DocumentDetailActivity.class);
					// The detail screen gets the fixed id under "ID" and the button's visible
					// label under "DOCUMENT_TITLE". Changing the button text in the layout
					// therefore changes the title passed on too.
					intent.putExtra("ID", DOCUMENT_ID);
					intent.putExtra("DOCUMENT_TITLE", mRegongButton.getText().toString());
					startActivity(intent);
				}
				

			}
		};
		

		
}
