/*
 * Sticker store home: loads the sticker class list off the main thread, builds one pager tab per
 * listed class, and returns a saved sticker to the caller. A background thread posts progress
 * codes to mHandler, which builds the fragments on the main thread once LOAD_CLASS_END arrives. A
 * sticker tap here, or a pick in StickDetailActivity after "more", downloads the image and saves
 * it through CoverImageManager. The activity then finishes with RESULT_OK and a fixed temp path
 * under "bitmapPath". Stickers of class 51 also require a logged-in VIP user.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.goods.GoodsClass;
import com.syvolin.goods.GoodsStaticTemplate;
import com.syvolin.goods.GoodsStick;
import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.StickManager;
import com.syvolin.moutianshuiyinwang.indicator.BaseFragment;
import com.syvolin.moutianshuiyinwang.indicator.StickViewPagerAdapter;
import com.syvolin.moutianshuiyinwang.indicator.TabPagerIndicator;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.ui.view.store.NavigatorFragment;
import com.dordenor.xiaodaomuyu.ui.view.store.OriginalStickFragment;
import com.dordenor.xiaodaomuyu.utils.L;

import java.io.File;
import java.util.ArrayList;

/**
 * StORE首页
 */
public class StickActivity extends com.syvolin.moutianshuiyinwang.indicator.BaseActivity implements
		BaseFragment.GridViewOnItemClickListener, BaseFragment.MoreButtonClickListener {
	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private StickViewPagerAdapter mPagerAdapter;

	private TabPagerIndicator mPagerIndicator;
	private ViewPager mViewPager;
	private RelativeLayout mNagRoot;
	private ArrayList<GoodsClass> mTitles;
	
	private ProgressBar loadingStickManager;
	private TextView mTvTitle;
	private Button mBackStick;
    /**
     * LOAD_CLASS_NAME, LOAD_CLASS_END and FINISH_ACTIVITY are message codes for mHandler.
     * COMMON_CLASS_ID is a sticker class id and FROM_STICK is the request code for
     * StickDetailActivity.
     */
    private final int LOAD_CLASS_NAME = 0;
    private final int LOAD_CLASS_END = 1;
    private final int COMMON_CLASS_ID = 15;
    private final int FINISH_ACTIVITY = 16;
    private final int FROM_STICK = 17;
    
	/**
	 * Created during field initialization on the main thread, so it is bound to the main looper.
	 * Its handleMessage runs the UI work posted from the loader thread and the image callback.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        
            if (msg.what == LOAD_CLASS_NAME) {
                loadingStickManager.setVisibility(View.VISIBLE);
            } else if (msg.what == LOAD_CLASS_END) {
                loadingStickManager.setVisibility(View.GONE);
                initPager();
                
            }else if(msg.what == FINISH_ACTIVITY){
            	finishActivity();
            }
            
        }
    };
    private void initPager() {
    	// Cleared first so a repeated LOAD_CLASS_END rebuilds the tabs rather than appending to
    	// them.
    	mFragments.clear();
        mTitles = StickManager.Instance(this).getMainStickClassList();
        for (int i = 0; i < mTitles.size(); i++) {
        	
            int id = mTitles.get(i).getId();
            // The class with id 15 gets an OriginalStickFragment whose item and more-button
            // listeners are attached now; every other class gets a NavigatorFragment.
            if (id == COMMON_CLASS_ID) {
                OriginalStickFragment stFragment = OriginalStickFragment.newInstance(this, i, mTitles.get(i).getId());
                stFragment.setGridViewOnItemClickListener(this);
                stFragment.setMoreButtonClickListener(this);
                mFragments.add(stFragment);
            } else {
                NavigatorFragment stFragment = NavigatorFragment.newInstance(this, i, mTitles.get(i).getId());
                mFragments.add(stFragment);
            }

        }
        // Fragments are built in the same order as mTitles, so pager position i matches title
        // entry i.
        mPagerAdapter = new StickViewPagerAdapter(getSupportFragmentManager(), mFragments,mTitles);
        mViewPager.setAdapter(mPagerAdapter);
        mPagerIndicator.setViewPager(mViewPager);
        mPagerIndicator.setIndicatorMode(TabPagerIndicator.IndicatorMode.MODE_WRAP_EXPAND_SAME, true);
       
        mPagerIndicator.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// Only NavigatorFragment pages are updated here, wherever the special class sits.
				// Its click listener is attached here, on
				// selection, rather than at creation.
				if(mFragments.get(arg0) instanceof NavigatorFragment){
					NavigatorFragment fragment = (NavigatorFragment) mFragments.get(arg0);
					fragment.setGridViewOnItemClickListener(StickActivity.this);
					fragment.updateGrid();
				}else{
					L.l("=======position:"+arg0);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
    }

	@Override
	protected int getContentViewLayoutID() {
		return R.layout.activity_pager_indicator;
		
	}

	@Override
	protected void initView() {
		mPagerIndicator = (TabPagerIndicator) findViewById(R.id.pagerIndicator);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mNagRoot = (RelativeLayout) findViewById(R.id.nag_root);
		
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		loadingStickManager = (ProgressBar) findViewById(R.id.loading_all_stick);
		mBackStick = (Button) findViewById(R.id.back_stick);
		mBackStick.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StickActivity.this.finish();
			}
		});
		
		initColor();
	}

	@Override
	protected void initListener() {
		
	}

	public void initColor() {
		int selectColor = Color.parseColor("#fe7c09");
		// The selected-tab indicator is orange; tab text and title are white.
		mPagerIndicator.setIndicatorColor(selectColor);
		mPagerIndicator.setTextColor(Color.WHITE);
		mTvTitle.setTextColor(Color.WHITE);
		
	}

	@Override
	protected void initData() {
		 startLoadStick();
	}

	
	private void startLoadStick() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The progress bar is shown first. The end message is posted only when
				// StickManager.Instance returns non-null; otherwise the spinner stays and no tabs
				// are built.
				mHandler.sendEmptyMessage(LOAD_CLASS_NAME);
				if(StickManager.Instance(StickActivity.this) != null){
					mHandler.sendEmptyMessage(LOAD_CLASS_END);
				}
			}
		}).start();
	}
	@Override
	public void onClickGridView(GoodsStick stick) {
		if(stick!=null){
			// 该分类的贴纸需要登录的 VIP 用户
			if(stick.getClassId()==51){
				if(adjustUserRules()){
					setStickBitmap(stick.getImg_url());
				}
			}else{
				setStickBitmap(stick.getImg_url());
			}
		}

	}

	/**
	 * Returns true only for a logged-in VIP user. Otherwise it returns false and shows a toast
	 * naming the missing step, checking login before VIP.
	 */
	private boolean adjustUserRules() {
		boolean permit = false;
		if(!LoginUserManager.isLogin()){
			Toast.makeText(this, R.string.need_to_login, Toast.LENGTH_SHORT).show();
			
		}else{
			if(!LoginUserManager.isVIP()){
				Toast.makeText(this, R.string.need_to_vip, Toast.LENGTH_SHORT).show();
			}else{
				permit = true;
			}
		}
		return permit;
	}

	private void finishActivity(){
		Intent intent = new Intent();
		
		// The returned path is built from CoverImageManager constants, not from the chosen URL, so
		// every pick reports the same location.
		String pathName = CoverImageManager.ImageTempPath + File.separator + CoverImageManager.saveStickName;
		intent.putExtra("bitmapPath", pathName);
		setResult(RESULT_OK, intent);
		StickActivity.this.finish();
	}

	private void setStickBitmap(final String urlPath) {
		CoverImageManager mExecutor = new CoverImageManager();
		mExecutor.loadBitmapZone(mContext, urlPath, new CoverImageManager.ImageCallback() {

			@Override
			public void imageLoaded(final Bitmap bitmap, final String url) {
				// Callbacks for any other URL are ignored. Finishing goes through mHandler so it
				// runs on the main thread whatever thread delivers the callback.
				if(urlPath.equalsIgnoreCase(url)){
					CoverImageManager.saveStickEncrypt(bitmap);
					mHandler.sendEmptyMessage(FINISH_ACTIVITY);
				}
			}
		},200,200);
	}

	@Override
	public void onClickTemplateGridView(GoodsStaticTemplate template,
			Bitmap bitmap) {
		
	}
	@Override
	public void onClickMoreButton(int class_id, String name) {
		Intent intent = new Intent(mContext,StickDetailActivity.class);
		intent.putExtra("CLASS_ID", class_id);
		intent.putExtra("CLASS_NAME", name);
		// FROM_STICK lets onActivityResult tell this request apart from others.
		startActivityForResult(intent,FROM_STICK);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// StickDetailActivity returns RESULT_OK with an empty but non-null Intent after saving,
		// which passes this check. Its back button sets no result, so this activity then stays
		// open.
		if(data != null && resultCode == RESULT_OK && requestCode == FROM_STICK){
			finishActivity();
		}
	}
}
