/*
 * Lets the user page through a list of image paths, delete some, and hand back what remains.
 * onCreate reads the paths from the launching intent, attaches a ShowPicturePager adapter over
 * them and starts at page 0, and pageChangeListener keeps count on the current page. Each change
 * sends message 1 to mHandler. The handler updates the "n/size" counter, or ends the activity
 * through finishActivity once the list is empty; finishActivity returns the list with RESULT_OK.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.welvevia.kuaiqu.view.ShowPicturePager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MultiImagePreviewActivity extends Activity {

	public ArrayList<String> bmpStr = new ArrayList<String>();

	private int count;// 记录当前图片ID

	private ShowPicturePager.ViewPagerAdapter adapter;
	TextView tvImageNum;
	Button btnConfirm;
	Button mDeleteButton;
	private ShowPicturePager pager;

	// Handler:刷新图片ID号
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				int size = bmpStr.size();
				if (size == 0) {
					finishActivity();
				} else {
					// With three images and the second page showing (count 1), this displays
					// "2/3".
					tvImageNum.setText((count + 1) + "/" + size);
				}

			}
		}
	};

	/**
	 * 返回一些数据
	 */
	private void finishActivity() {
		Intent result = new Intent();
		Bundle outBundle = new Bundle();
		// The caller reads the remaining paths from the bundle "All" under the key "Left_Select".
		outBundle.putStringArrayList("Left_Select", bmpStr);
		result.putExtra("All", outBundle);
		this.setResult(RESULT_OK, result);
		this.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 用来改变ID号
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			count = position;
			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};


	/**
	 * 初始化图片到预览选择界面
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		tvImageNum = (TextView) findViewById(R.id.tv_num_of_images);

		btnConfirm = (Button) findViewById(R.id.btn_to_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishActivity();

			}
		});
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra("All_Select");
			if (bundle != null) {
				// If the intent lacks this bundle, bmpStr stays the empty list, and the first
				// refresh message ends the activity at once.
				bmpStr = bundle.getStringArrayList("AllSelected");
			}
		}

		mDeleteButton = (Button) this.findViewById(R.id.photo_bt_del);
		// Uses pager and adapter, which are assigned below; this works because clicks arrive only
		// after onCreate returns.
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bmpStr.remove(count);//一定要先把图片卸载
				pager.removeAllViews();
				adapter.notifyDataSetChanged();
				// Refreshes after the removal; deleting the only image empties the list and closes
				// the screen.
				mHandler.sendEmptyMessage(1);
			}
		});
		pager = (ShowPicturePager) findViewById(R.id.viewpager);
		pager.setOnPageChangeListener(pageChangeListener);
		// Built after bmpStr is read from the intent, so the adapter gets the received list.
		adapter = pager.new ViewPagerAdapter(this, bmpStr);
		pager.setAdapter(adapter);
		count = 0;
		pager.setCurrentItem(count);
		mHandler.sendEmptyMessage(1);

	}

}
