/*
 * Shows template classes as swipeable tabs and hands a chosen template image path back to the
 * caller as this activity's result. A loader thread posts LOAD_CLASS_NAME and then LOAD_CLASS_END
 * to mHandler. The handler shows the spinner and then, on the UI thread, calls initPager to build
 * one fragment per class. A grid pick, a result from the detail or store screen, or a fragment's
 * onActivityBack each end with setResult(RESULT_OK, ...) and finish(). Picked bitmaps go to one
 * fixed file, template.png, so each pick overwrites the last.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.goods.GoodsClass;
import com.syvolin.goods.GoodsStaticTemplate;
import com.syvolin.goods.GoodsStick;
import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.TemplateManager;
import com.syvolin.moutianshuiyinwang.indicator.BaseFragment;
import com.syvolin.moutianshuiyinwang.indicator.StickViewPagerAdapter;
import com.syvolin.moutianshuiyinwang.indicator.TabPagerIndicator;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.template.TemplateStoreActivity;
import com.dordenor.xiaodaomuyu.ui.view.store.ActivityResultInterface;
import com.dordenor.xiaodaomuyu.ui.view.store.NavigatorTemplateFragment;
import com.dordenor.xiaodaomuyu.ui.view.store.OriginalTemplateFragment;
import com.dordenor.xiaodaomuyu.utils.L;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the grid-click and more-button listener for the class-52 page, and as the
 * ActivityResultInterface for every page.
 */
public class TemplateActivity extends com.syvolin.moutianshuiyinwang.indicator.BaseActivity implements BaseFragment.GridViewOnItemClickListener, BaseFragment.MoreButtonClickListener, ActivityResultInterface {
	private TabPagerIndicator mPagerIndicator;
	private ViewPager mViewPager;
	private StickViewPagerAdapter mPagerAdapter;
	/**
	 * Kept index-aligned with mTitles: fragment i is built for class i, and onPageSelected looks
	 * pages up by the same position.
	 */
	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private ArrayList<GoodsClass> mTitles;
	private RelativeLayout mNagRoot;
	private TextView mTvTitle;
	private Button mBackStick;
	private PopupWindow settingPopupWindow;
	private TextView addTextView;
	private ProgressBar loadingStaticManager;

	/**
	 * LOAD_CLASS_NAME, LOAD_CLASS_END and FINISH_ACTIVITY are mHandler message codes;
	 * FROM_TEMPLATE_MORE and LOAD_DEFINE_TEMPLATE are request codes checked in onActivityResult.
	 */
	private final int LOAD_CLASS_NAME = 0;
	private final int LOAD_CLASS_END = 1;
	/**
	 * The class with this id gets an OriginalTemplateFragment wired to this activity's click
	 * listeners; every other class gets a NavigatorTemplateFragment.
	 */
	private final int JIERI_CLASS_ID = 52;
	private final int FINISH_ACTIVITY = 16;
	private final int FROM_TEMPLATE_EDIT = 17;
	private final int FROM_TEMPLATE_MORE = 18;
	public int LOAD_DEFINE_TEMPLATE = 11;

	private void initPager() {
		// Cleared first so that building again does not leave old fragments next to the new ones.
		mFragments.clear();
		mTitles = TemplateManager.Instance(TemplateActivity.this).getMainStaticTemplateClassList();
		for ( int i = 0; i < mTitles.size(); i++ ) {
			if ( mTitles.get(i).getId() == JIERI_CLASS_ID ) {
				OriginalTemplateFragment staticFragment = OriginalTemplateFragment.newInstance(TemplateActivity.this, i, JIERI_CLASS_ID);
				staticFragment.setGridViewOnItemClickListener(TemplateActivity.this);
				staticFragment.setMoreButtonClickListener(TemplateActivity.this);
				staticFragment.setActivityResultInterface(this);
				mFragments.add(staticFragment);
			} else {
				NavigatorTemplateFragment templateFragment = NavigatorTemplateFragment.newInstance(TemplateActivity.this, i, mTitles.get(i).getId());
				templateFragment.setActivityResultInterface(this);
				mFragments.add(templateFragment);
			}
		}
		// The adapter gets both lists, so the tab titles follow mTitles in the same order as the
		// fragments.
		mPagerAdapter = new StickViewPagerAdapter(getSupportFragmentManager(), mFragments, mTitles);
		mViewPager.setAdapter(mPagerAdapter);
		// setViewPager runs after setAdapter, so the indicator binds to a pager that already has
		// its pages.
		mPagerIndicator.setViewPager(mViewPager);
		mPagerIndicator.setIndicatorMode(TabPagerIndicator.IndicatorMode.MODE_WRAP_EXPAND_SAME, true);
		mPagerIndicator.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Only NavigatorTemplateFragment pages are updated here, wherever class 52 sits.
				// Such a page gets its click listener and grid refresh only when it is selected.
				if ( mFragments.get(position) instanceof NavigatorTemplateFragment ) {
					NavigatorTemplateFragment staticFragment = (NavigatorTemplateFragment) mFragments.get(position);
					staticFragment.setGridViewOnItemClickListener(TemplateActivity.this);
					staticFragment.updateGrid();
				} else {
					L.l("=======position:" + position);
				}
			}
		});
	}

	@Override
	protected int getContentViewLayoutID() {
		return R.layout.activity_template;
	}

	@Override
	protected void initView() {
		mPagerIndicator = (TabPagerIndicator) findViewById(R.id.pagerIndicator);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mNagRoot = (RelativeLayout) findViewById(R.id.nag_root);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		addTextView = (TextView) findViewById(R.id.add_button);
		loadingStaticManager = (ProgressBar) findViewById(R.id.loading_all_template);
		mBackStick = (Button) findViewById(R.id.back_template);
		// Finishes without setResult, so the caller receives Android's default RESULT_CANCELED.
		mBackStick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TemplateActivity.this.finish();
			}
		});
		addTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TemplateActivity.this, TemplateStoreActivity.class);
				// When the store screen returns RESULT_OK with data under this request code,
				// onActivityResult forwards that data as this activity's own result.
				startActivityForResult(intent, LOAD_DEFINE_TEMPLATE);
			}
		});
		initColor();
	}

	@Override
	protected void initListener() {

	}

	public void initColor() {
		// The indicator color is parsed from a hex string; tab text and title are set to white.
		int color = Color.parseColor("#fe7c09");
		mPagerIndicator.setIndicatorColor(color);
		mPagerIndicator.setTextColor(Color.WHITE);
		mTvTitle.setTextColor(Color.WHITE);
	}

	@Override
	protected void initData() {
		startLoadStick();
	}

	/**
	 * LOAD_CLASS_NAME is sent before TemplateManager.Instance is called, so the spinner shows
	 * while that call runs off the UI thread. LOAD_CLASS_END follows only if Instance returns
	 * non-null; a null manager leaves the spinner up and builds no pager.
	 */
	private void startLoadStick() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(LOAD_CLASS_NAME);
				if ( TemplateManager.Instance(TemplateActivity.this) != null ) {
					mHandler.sendEmptyMessage(LOAD_CLASS_END);
				}
			}
		}).start();
	}

	/**
	 * Created on the UI thread, so handleMessage runs there too, and the view changes and
	 * initPager are safe to make from messages sent by the loader thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if ( msg.what == LOAD_CLASS_NAME ) {
				loadingStaticManager.setVisibility(View.VISIBLE);
			} else if ( msg.what == LOAD_CLASS_END ) {
				loadingStaticManager.setVisibility(View.GONE);
				initPager();
			} else if ( msg.what == FINISH_ACTIVITY ) {
				// obj holds the saved path, or null if saveScreenshot failed; the activity
				// finishes with RESULT_OK in both cases.
				backToActivity((String) msg.obj);
			}
		};
	};

	@Override
	public void onClickGridView(GoodsStick stick) {

	}

	@Override
	public void onClickTemplateGridView(GoodsStaticTemplate template, Bitmap bitmap) {
		if ( bitmap != null ) {
			String path = saveScreenshot(bitmap);
			Message message = new Message();
			message.what = FINISH_ACTIVITY;
			message.obj = path;
			mHandler.sendMessage(message);
		} else {
			CoverImageManager imageManager = new CoverImageManager();
			imageManager.loadBitmapZone(mContext, template.getPreviewUrl(), new CoverImageManager.ImageCallback() {
				public void imageLoaded(Bitmap bitmap, String imageUrl) {
					String path = saveScreenshot(bitmap);
					Message message = new Message();
					message.what = FINISH_ACTIVITY;
					message.obj = path;
					mHandler.sendMessage(message);
				}
			}, 0, 0);
		}
	}

	private void backToActivity(String bitmapPath) {
		Intent intent = new Intent();
		intent.putExtra("bitmapPath", bitmapPath);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Writes the bitmap as PNG to AllConstanceData.TemplatePath plus "/template.png", replacing
	 * any earlier file, and returns that path. On FileNotFoundException or IOException it logs the
	 * error and returns null.
	 */
	public String saveScreenshot(Bitmap mJpegImageData) {
		File file = null;
		String filename = AllConstanceData.TemplatePath + "/template.png";
		file = new File(filename);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			mJpegImageData.compress(Bitmap.CompressFormat.PNG, 100, fos);

			fos.close();

			return filename;
		} catch (FileNotFoundException e) {
			Log.e("Panel", "FileNotFoundException", e);
		} catch (IOException e) {
			Log.e("Panel", "IOEception", e);
		}

		return null;
	}

	/**
	 * Returns true only for a logged-in VIP user. Login is checked before VIP, so a logged-out
	 * user sees only the login toast and gets false.
	 */
	private boolean adjustUserRules() {
		boolean isSuccess = false;
		if ( !LoginUserManager.isLogin() ) {
			Toast.makeText(TemplateActivity.this, R.string.need_to_login, Toast.LENGTH_SHORT).show();
		} else if ( !LoginUserManager.isVIP() ) {
			Toast.makeText(TemplateActivity.this, R.string.need_to_vip, Toast.LENGTH_SHORT).show();
		} else {
			isSuccess = true;
		}
		return isSuccess;
	}

	@Override
	public void onClickMoreButton(int class_id, String class_name) {
		// The CLASS_ID and CLASS_NAME extra keys match the ones
		// TemplateDetailActivity.getIntentValue reads.
		Intent intent = new Intent(mContext, TemplateDetailActivity.class);
		intent.putExtra("CLASS_ID", class_id);
		intent.putExtra("CLASS_NAME", class_name);
		startActivityForResult(intent, FROM_TEMPLATE_MORE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with null data is ignored, so a canceled child leaves this screen open.
		// RESULT_OK from the detail or store screen is passed on unchanged and this activity
		// finishes; request code 1 is matched but does nothing.
		if ( data != null ) {
			if ( resultCode == RESULT_OK && requestCode == FROM_TEMPLATE_MORE ) {
				setResult(RESULT_OK, data);
				finish();
			} else if ( resultCode == RESULT_OK && requestCode == 1 ) {

			} else if ( resultCode == RESULT_OK && requestCode == LOAD_DEFINE_TEMPLATE ) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	/**
	 * Any item click dismisses the popup and clears the reference; the clicked position is not
	 * used.
	 */
	private AdapterView.OnItemClickListener lvLis = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			if ( settingPopupWindow != null ) {
				settingPopupWindow.dismiss();
				settingPopupWindow = null;
			}
		}
	};

	/**
	 * Replaces any existing popup, then shows sizeList in a 300x200-pixel list below the add
	 * button. The ColorDrawable value 0x000000 has zero alpha, so the popup background is fully
	 * transparent.
	 */
	private void showAddPopupWindow(List<String> sizeList) {
		if ( settingPopupWindow != null ) {
			if ( settingPopupWindow.isShowing() ) {
				settingPopupWindow.dismiss();
			}
			settingPopupWindow = null;
		}
		View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_add_popupwindow, null);
		settingPopupWindow = new PopupWindow(contentView, 300, 200);
		settingPopupWindow.setContentView(contentView);
		ListView listView = (ListView) contentView.findViewById(R.id.picture_size_settings);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sizeList);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(lvLis);
		ColorDrawable cd = new ColorDrawable(0x000000);
		settingPopupWindow.setBackgroundDrawable(cd);
		settingPopupWindow.setFocusable(true);
		settingPopupWindow.showAsDropDown(addTextView);
	}

	@Override
	public void onActivityBack(String path) {
		Intent intent = new Intent();
		intent.putExtra("bitmapPath", path);
		setResult(RESULT_OK, intent);
		finish();
	}
}
