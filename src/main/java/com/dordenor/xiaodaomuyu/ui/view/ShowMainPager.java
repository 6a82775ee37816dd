/*
 * Shows a three-page main screen (home tools, a document list and a personal page) as a ViewPager
 * whose own swipe handling is switched off, so pages change only through setCurrentItem. The inner
 * ViewPagerAdapter inflates each page when asked, binds its widgets to fields of the outer class
 * and routes most clicks to the MainListener given through setMainListener. Background threads
 * fetch documents and the user's avatar and hand the results to main-thread Handlers, which update
 * the list and image views. Login, logout and purchase callbacks call initLoginHomeView, which
 * refreshes user details only for the page recorded in CurrentIndex.
 */
package com.dordenor.xiaodaomuyu.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.mingle.widget.LoadingView;
import com.syvolin.adapter.MyAdapter;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.Document;
import com.syvolin.model.DocumentFactory;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.yinquan.DocumentDetailActivity;
import com.welvevia.kuaiqu.view.MyVideoView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.activity.AboutPrivacyActivity;
import com.dordenor.xiaodaomuyu.activity.BuyVipActivity;
import com.dordenor.xiaodaomuyu.activity.FontManagerActivity;
import com.dordenor.xiaodaomuyu.activity.LoginUserActivity;
import com.dordenor.xiaodaomuyu.activity.MainTabActivity;
import com.dordenor.xiaodaomuyu.activity.UserProtocolActivity;
import com.dordenor.xiaodaomuyu.model.ADInfo;
import com.dordenor.xiaodaomuyu.utils.L;
import com.dordenor.xiaodaomuyu.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click target for document rows and as the callback for logout and purchase
 * screens, so those screens can refresh the user details shown here.
 */
public class ShowMainPager extends ViewPager implements MyAdapter.MyItemClickListener,
        MyAdapter.MyItemLongClickListener, FontManagerActivity.LogoutSuccessListener,
        BuyVipActivity.BuySuccessListener {
    /**
     * Context passed to the XML constructor; used to start activities, read preferences and build
     * the ad images.
     */
    private Context mMainContext;
    /**
     * Container for the ad carousel's indicator dots, looked up again each time the home page is
     * built.
     */
    private ViewGroup group;

    /**
     * Page indexes used by instantiateItem, initLoginHomeView and initLoginMeView.
     */
    public static final int IS_HOME = 0;

    public static final int IS_CAMERA = 1;

    public static final int IS_ME = 2;
    /**
     * Fixed page count returned by ViewPagerAdapter.getCount.
     */
    public static final int VIEW_COUNT = 3;
    private static final int LIST_ROWS = 5;
    private XRecyclerView mRecyclerView;
    private LoadingView loadingView;
    /**
     * Last page built by instantiateItem or chosen through the one-argument setCurrentItem; it
     * decides whether the initLogin* methods touch the home or the personal widgets.
     */
    private int CurrentIndex = 0;
    /**
     * Rows of the document list. loadFirstDocuments replaces this list object, while LOAD_MORE and
     * FRESH_END change it in place so the current adapter keeps seeing it.
     */
    private ArrayList<Document> listData = new ArrayList<Document>();
    /**
     * Rebuilt by updateRecyclerView each time listData may have been replaced.
     */
    private MyAdapter mAdapter;
    /**
     * Message codes for the document Handler in ViewPagerAdapter.
     */
    private static final int FIRST_GET_DOCUMENT_BEGIN = 0;
    private static final int FIRST_GET_DOCUMENT_END = 1;
    private static final int LOAD_MORE = 2;
    private static final int FRESH_END = 3;
    /**
     * Counts load-more calls since the last pull-to-refresh; from the third call on, the list is
     * marked as having no more rows.
     */
    private int times = 0;

    private RelativeLayout remove_watermark_button;

    private RelativeLayout add_watermark_button;

    private RelativeLayout crop_video_button;

    private RelativeLayout filter_video_button;

    private RelativeLayout combine_video_button;

    private RelativeLayout crop_audio_button;

    private ImageButton removeWatermarkImageView;

    private CircleImageView homeUserImageView;

    private TextView homeUserNameTextView;

    private TextView homeVipTimeTextView;

    private ImageView homeUserLevelImageView;

    private RelativeLayout loginLayout;


    private Button settingButton;

    private ImageButton allWorkImageButton;

    private ImageButton buyVipImageButton;

    private TextView userNickNameTextView;

    private TextView userNameTextView;
    /**
     * Avatar on the personal page; null until that page is built, which the avatar Handler checks
     * for.
     */
    CircleImageView userCircleImageView;
    private ImageView appLogoImageView;
    private ImageView selectedReadImageButton;
    private TextView userProtocolButton;
    private TextView userSecretButton;
    /**
     * Stored when setMainListener runs and only read while the home page is built, so it has to be
     * set before that page is instantiated for the home buttons to respond.
     */
    private MainTabActivity.MainListener mainListener;
    /**
     * Static, so the carousel position is shared by every instance and survives rebuilds of the
     * home page; it cycles 0, 1, 2.
     */
    static int mVipPageIndex = 0;

    public void setMainListener(MainTabActivity.MainListener mainListener) {
        this.mainListener = mainListener;
    }

    public ShowMainPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mMainContext = context;
    }

    /**
     * Ad carousel inside the home page and the image views it pages through.
     */
    private ViewPager vipAdsViewPager;
    private List<ImageView> vipAdsViews = new ArrayList<ImageView>();
    /**
     * Message codes for mHandlerTitleImage.
     */
    private static int UPDATE_TITLE_IMG = 1;
    private static int UPDATE_TITLE_IMAGE_DEFAULT = 2;
    private static int UPDATE_WEIXIN_USER = 3;
    /**
     * Indicator dots, one per ad image, kept in step with the carousel by GuidePageChangeListener.
     */
    private ImageView[] imageViews;


    /**
     * Called after a logout so the home page drops the user's name, badge and avatar.
     */
    @Override
    public void successLogout() {
        initLoginHomeView();
    }

    /**
     * Called after a purchase so the home page shows the new badge and validity range.
     */
    @Override
    public void successBuy() {
        initLoginHomeView();
    }

    /**
     * Callback for playing a video in a MyVideoView together with its thumbnail and start button.
     */
    public static interface OnPlayVideoListener {
        public void onClickPlay();

        public void initPlayView(MyVideoView mySurfaceView, String path,
                                 ImageView thumbImage, ImageButton startButton);
    }

    /**
     * A single listener class for the four clickable views of the personal page; it tells them
     * apart by comparing the clicked view with the stored fields.
     */
    class MyMeListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == loginLayout) {
                // Login opens only when the agreement flag in preferences is set; otherwise a
                // short toast asks the user to tick the agreement first.
                if (SharedPreferencesUtils.getSelectedReadTag(mMainContext)) {
                    Intent loginIntent = new Intent(mMainContext, LoginUserActivity.class);
                    mMainContext.startActivity(loginIntent);
                } else {
                    Toast.makeText(mMainContext, "先勾选同意下面的协议！", Toast.LENGTH_SHORT).show();
                }

            } else if (v == selectedReadImageButton) {
                L.l("=====click===come===");
                // Toggles the agreement flag: the stored value flips between 1 and 0 and the
                // checkbox background switches to match, so both stay in sync.
                if (SharedPreferencesUtils.getSelectedReadTag(mMainContext)) {
                    selectedReadImageButton.setBackgroundResource(R.drawable.secret_unselected);
                    SharedPreferencesUtils.setSelectedReadTag(mMainContext, 0);
                } else {
                    selectedReadImageButton.setBackgroundResource(R.drawable.secret_selected);
                    SharedPreferencesUtils.setSelectedReadTag(mMainContext, 1);
                }
            } else if (v == userSecretButton) {
                // The privacy and protocol texts each open their own activity with no extras.
                Intent intentChatUser = new Intent(mMainContext, AboutPrivacyActivity.class);
                mMainContext.startActivity(intentChatUser);
            } else if (v == userProtocolButton) {
                Intent intentChatUser = new Intent(mMainContext, UserProtocolActivity.class);
                mMainContext.startActivity(intentChatUser);
            }
        }
    }

    /**
     * Refreshes the user section of the home page from LoginUserManager and then reloads the
     * avatar.
     */
    public void initLoginHomeView() {
        // Home widgets are only touched when CurrentIndex is the home page, since they are null
        // until that page has been built; updateTitleImage still runs in every case.
        if (CurrentIndex == 0) {
            if (LoginUserManager.isLogin()) {
                // A WeixinUser shows its nickname and an SYWUser its username; any other user type
                // leaves the name text as it was.
                if (LoginUserManager.getLogingUser() instanceof WeixinUser) {
                    homeUserNameTextView.setText(((WeixinUser) LoginUserManager.getLogingUser()).getNickname());
                } else if (LoginUserManager.getLogingUser() instanceof SYWUser) {
                    homeUserNameTextView.setText(LoginUserManager.getLogingUser().getUsername());
                }

                // A group id of 9 gets the vip_logo badge and a visible "from~end" time text;
                // every other group gets normal_logo with the time hidden.
                if (LoginUserManager.getLogingUser().getGroupId() == 9) {
                    homeUserLevelImageView.setBackgroundResource(R.drawable.vip_logo);
                    homeVipTimeTextView.setVisibility(View.VISIBLE);
                    homeVipTimeTextView.setText(LoginUserManager.getLogingUser().getFromTime() + "~" + LoginUserManager.getLogingUser().getEndTime());
                } else {
                    homeUserLevelImageView.setBackgroundResource(R.drawable.normal_logo);
                    homeVipTimeTextView.setVisibility(View.INVISIBLE);
                }
            } else {
                // Logged out: normal badge, hidden VIP time and the home_no_login string as the
                // name.
                homeVipTimeTextView.setVisibility(View.INVISIBLE);
                homeUserLevelImageView.setBackgroundResource(R.drawable.normal_logo);
                homeUserNameTextView.setText(getResources().getString(R.string.home_no_login));
            }
        }
        // Runs even when CurrentIndex is not the home page, so the avatar is refreshed on
        // whichever page views exist.
        updateTitleImage();
    }

    /**
     * Last avatar bitmap received, set by the UPDATE_TITLE_IMG branch.
     */
    private Bitmap userTitleImage = null;

    /**
     * Created while the view is constructed, so it runs on that thread's looper, and the view
     * updates done here happen there rather than on the worker that fetched the bitmap.
     */
    private Handler
            mHandlerTitleImage = new Handler() {
        // Each view is null-checked because either page may not have been built when the message
        // arrives.
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_TITLE_IMG) {
                userTitleImage = (Bitmap) msg.obj;
                if (homeUserImageView != null) {
                    homeUserImageView.setImageBitmap(userTitleImage);
                }
                if (userCircleImageView != null) {
                    userCircleImageView.setImageBitmap(userTitleImage);
                }
            } else if (msg.what == UPDATE_TITLE_IMAGE_DEFAULT) {
                // Logged out: the home avatar gets the normal_user_logo resource, while the
                // personal page avatar is cleared to no bitmap.
                if (homeUserImageView != null) {
                    homeUserImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.normal_user_logo));
                }
                if (userCircleImageView != null) {
                    userCircleImageView.setImageBitmap(null);
                }
            }
        }
    };

    /**
     * Chooses the avatar to show: a logged-in WeixinUser has its head image fetched on a worker
     * thread, logging out sends the default message, and a logged-in SYWUser sends nothing, so its
     * avatar stays unchanged.
     */
    private void updateTitleImage() {
        if (LoginUserManager.isLogin()) {
            if (LoginUserManager.getLogingUser() instanceof WeixinUser) {
                // The bitmap is read on a new thread and handed over through the Handler, because
                // only the Handler's thread touches the views.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = WeixinUser.Instance().getHeadImgBitmap();
                        // A null bitmap sends no message, leaving the previous avatar in place.
                        if (bitmap != null) {
                            Message message = new Message();
                            message.obj = bitmap;
                            message.what = UPDATE_TITLE_IMG;
                            mHandlerTitleImage.sendMessage(message);
                        }
                    }
                }).start();
            }
        } else {
            // The default message goes through the Handler as well, so views are always changed
            // inside handleMessage.
            Message message = new Message();
            message.what = UPDATE_TITLE_IMAGE_DEFAULT;
            mHandlerTitleImage.sendMessage(message);
        }
    }

    /**
     * Refreshes the personal page from the login state; it does nothing unless CurrentIndex is
     * IS_ME, since those widgets exist only after that page is built.
     */
    public void initLoginMeView() {
        // Logged in: the login area and app logo are hidden, the "系统账号:" line shows the username,
        // and the nickname line shows the WeixinUser nickname or, for an SYWUser, the username
        // again.
        if (CurrentIndex == IS_ME) {
            if (LoginUserManager.isLogin()) {
                L.l("==========yes===current:" + CurrentIndex);
                userNameTextView.setVisibility(View.VISIBLE);
                loginLayout.setVisibility(View.INVISIBLE);
                appLogoImageView.setVisibility(View.INVISIBLE);
                userNickNameTextView.setVisibility(View.VISIBLE);
                if (LoginUserManager.getLogingUser() instanceof WeixinUser) {
                    userNickNameTextView.setText(((WeixinUser) LoginUserManager.getLogingUser()).getNickname());
                    userNameTextView.setText("系统账号:" + LoginUserManager.getLogingUser().getUsername());
                } else if (LoginUserManager.getLogingUser() instanceof SYWUser) {
                    userNameTextView.setText("系统账号:" + LoginUserManager.getLogingUser().getUsername());
                    userNickNameTextView.setText(LoginUserManager.getLogingUser().getUsername());
                }
            } else {
                // Logged out: login area and logo come back, the account line is hidden and the
                // nickname line falls back to the app_name string.
                loginLayout.setVisibility(View.VISIBLE);
                appLogoImageView.setVisibility(View.VISIBLE);
                userNameTextView.setVisibility(INVISIBLE);
                userNickNameTextView.setText(getResources().getString(R.string.app_name));
            }
            // Unlike initLoginHomeView, the avatar reload happens only inside the IS_ME check.
            updateTitleImage();
        }
    }

    /**
     * Builds the three pages of the outer pager and owns the workers and Handlers that fill the
     * document list and rotate the home page ad carousel.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        private Context mContext;
        /**
         * Message code for the carousel timer in mVipHandler.
         */
        private final int MSG_UPDATE_VIEWPAGER = 101;//更新viewPager消息类型
        /**
         * Adapter for the inner ad carousel: each page is the prebuilt ImageView at that index of
         * vipAdsViews, added to the container when instantiated and removed when destroyed.
         */
        PagerAdapter mPagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                // The page count follows vipAdsViews, so it is 3 with the three ad URLs below.
                return vipAdsViews.size();
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(vipAdsViews.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(vipAdsViews.get(position));
                return vipAdsViews.get(position);
            }
        };

        public ViewPagerAdapter(Context mContext, List<String> directorys) {
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            // Always three pages, so instantiateItem only sees indexes 0 to 2.
            return VIEW_COUNT;
        }

        /**
         * Created with the adapter on the thread that makes it, and it applies the document
         * workers' results there.
         */
        private Handler mHandler = new Handler() {

            public void handleMessage(Message msg) {
                // BEGIN shows the loading view and attaches an adapter without finishing the
                // refresh; END hides it, attaches a new adapter over the reloaded listData and
                // ends the refresh animation.
                if (msg.what == FIRST_GET_DOCUMENT_BEGIN) {
                    loadingView.setVisibility(View.VISIBLE);
                    updateRecyclerView(false);
                } else if (msg.what == FIRST_GET_DOCUMENT_END) {
                    loadingView.setVisibility(View.GONE);
                    updateRecyclerView(true);
                } else if (msg.what == LOAD_MORE) {
                    // Appends the next batch; loadMoreComplete ends the footer's loading state
                    // before the list is redrawn.
                    listData.addAll((ArrayList<Document>) msg.obj);
                    mRecyclerView.loadMoreComplete();
                    mAdapter.notifyDataSetChanged();
                } else if (msg.what == FRESH_END) {
                    // A pull-to-refresh swaps the list contents in place, ends the header
                    // animation and clears the no-more flag set by onLoadMore, so paging can start
                    // again.
                    listData.clear();
                    listData.addAll((ArrayList<Document>) msg.obj);
                    mRecyclerView.refreshComplete();
                    mAdapter.notifyDataSetChanged();
                    mRecyclerView.setIsnomore(false);
                }
            }
        };

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int index) {

            L.l("=========index=====" + index);
            View previewLayout = null;
            // Each index inflates its own layout, adds it to the pager and returns the root view,
            // which isViewFromObject compares with the page views.
            if (index == IS_HOME) {
                // ViewPager also builds neighbouring pages, so CurrentIndex ends up as whichever
                // page was built last. The initLogin* methods depend on that value.
                CurrentIndex = index;
                previewLayout = getLayoutFromHome(viewGroup, index);
            } else if (index == IS_CAMERA) {
                CurrentIndex = index;
                previewLayout = getLayoutFromDojo(viewGroup, index);
            } else if (index == IS_ME) {
                CurrentIndex = IS_ME;
                previewLayout = getLayoutFromMe(viewGroup, index);
            }

            return previewLayout;

        }

        /**
         * Builds the home page: binds its buttons and user views to outer fields, sends most of
         * its clicks to mainListener, then sets up image loading, the ad carousel and the user
         * details.
         */
        private View getLayoutFromHome(ViewGroup viewGroup, int index) {
            View mainLayout = View.inflate(mContext, R.layout.tab_home, null);
            // The page is added to the container here because instantiateItem returns the view
            // itself as the page key.
            viewGroup.addView(mainLayout);
            assert mainLayout != null;

            remove_watermark_button = (RelativeLayout) mainLayout.findViewById(R.id.remove_watermark_button);
            add_watermark_button = (RelativeLayout) mainLayout.findViewById(R.id.add_watermark_button);
            crop_video_button = (RelativeLayout) mainLayout.findViewById(R.id.cut_watermark_button);
            filter_video_button = (RelativeLayout) mainLayout.findViewById(R.id.filter_video_button);
            combine_video_button = (RelativeLayout) mainLayout.findViewById(R.id.combine_video_button);
            crop_audio_button = (RelativeLayout) mainLayout.findViewById(R.id.crop_audio_button);

            homeUserImageView = (CircleImageView) mainLayout.findViewById(R.id.home_user_img);
            removeWatermarkImageView = (ImageButton) mainLayout.findViewById(R.id.douyin_yuanshipin);
            settingButton = (Button) mainLayout.findViewById(R.id.me_setting);
            // Takes the listener at build time; a later setMainListener call does not reach
            // buttons already built.
            settingButton.setOnClickListener(mainListener);

            homeUserNameTextView = (TextView) mainLayout.findViewById(R.id.home_user_name);
            homeVipTimeTextView = (TextView) mainLayout.findViewById(R.id.home_vip_time);
            homeUserLevelImageView = (ImageView) mainLayout.findViewById(R.id.home_user_level_img);
            allWorkImageButton = (ImageButton) mainLayout.findViewById(R.id.all_work);
            buyVipImageButton = (ImageButton) mainLayout.findViewById(R.id.buy_vip);

            remove_watermark_button.setOnClickListener(mainListener);
            add_watermark_button.setOnClickListener(mainListener);
            crop_video_button.setOnClickListener(mainListener);
            filter_video_button.setOnClickListener(mainListener);
            removeWatermarkImageView.setOnClickListener(mainListener);
            combine_video_button.setOnClickListener(mainListener);
            crop_audio_button.setOnClickListener(mainListener);
            allWorkImageButton.setOnClickListener(mainListener);
            buyVipImageButton.setOnClickListener(mainListener);

            // The order is needed: the loader is configured before the carousel's images are
            // created, and initLoginHomeView runs last, once every home field it writes is bound
            // and CurrentIndex is already IS_HOME.
            configImageLoader(mMainContext);
            initialize(mainLayout);
            initLoginHomeView();
            return mainLayout;

        }

        /**
         * Ad entries rebuilt from imageUrls each time the home page is built.
         */
        private List<ADInfo> infos = new ArrayList<ADInfo>();
        // The CDN host is a setting (system property "cdn.host"), the literal its default.
        private final String cdnHost = System.getProperty("cdn.host", "https://cdn.example");
        /**
         * Three URLs give three ad images and three indicator dots, which matches the wrap at 2 in
         * mVipHandler.
         */
        private String[] imageUrls = {
                cdnHost + "/uploads/vip_ads/ads1.jpg",
                cdnHost + "/uploads/vip_ads/ads2.jpg",
                cdnHost + "/uploads/vip_ads/ads3.jpg"
        };

        /**
         * Sets up the ad carousel of a freshly built home page: ad records, one clickable image
         * per ad, one indicator dot per image, the adapter, the page listener and a first timer
         * tick after 3000 ms.
         */
        private void initialize(View viewLayout) {

            vipAdsViewPager = (ViewPager) viewLayout.findViewById(R.id.vipAdsViewPager);
            // Both lists are cleared first because getItemPosition returns POSITION_NONE, so the
            // home page can be built again, and without clearing the ads and dots would pile up.
            infos.clear();
            for (int i = 0; i < imageUrls.length; i++) {
                ADInfo info = new ADInfo();
                info.setUrl(imageUrls[i]);
                info.setContent("图片-->" + i);
                infos.add(info);
            }

            vipAdsViews.clear();
            for (int i = 0; i < infos.size(); i++) {
                // Every ad image opens BuyVipActivity when tapped.
                final ImageView imageView = ViewFactory.getImageView(mMainContext, infos.get(i).getUrl());
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mMainContext, BuyVipActivity.class);
                        mMainContext.startActivity(intent);
                    }
                });
                vipAdsViews.add(imageView);
            }
            // The dots are removed and created again to match the number of ad images, the first
            // one focused.
            group = (ViewGroup)viewLayout.findViewById(R.id.viewGroup);
            group.removeAllViews();
            imageViews = new ImageView[vipAdsViews.size()];
            for (int i = 0; i < vipAdsViews.size(); i++) {
                ImageView imageView = new ImageView(mContext);
                // Each dot is laid out at 10 by 10 pixels with 50 pixels of side padding.
                imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
                imageView.setPadding(50, 0, 50, 10);
                imageViews[i] = imageView;
                if (i == 0) {
                    imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
                } else {
                    imageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
                }

                group.addView(imageViews[i]);
            }
            // The carousel adapter reads vipAdsViews, so it is set only after that list is filled.
            vipAdsViewPager.setAdapter(mPagerAdapter);
            vipAdsViewPager.setOnPageChangeListener(new GuidePageChangeListener());
            // A new timer Handler is made each build, then the first rotation is queued 3 seconds
            // later.
            initHandler();
            mVipHandler.sendEmptyMessageDelayed(MSG_UPDATE_VIEWPAGER, 3000);
        }

        /**
         * Keeps the indicator dots in step with the carousel page.
         */
        class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            /**
             * The selected index gets the focused dot and every other index the unfocused one; for
             * index 1 of 3, dots 0 and 2 are unfocused and dot 1 focused.
             */
            @Override
            public void onPageSelected(int index) {
                for (int i = 0; i < imageViews.length; i++) {
                    imageViews[index].setBackgroundResource(R.drawable.page_indicator_focused);
                    if (index != i) {
                        imageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
                    }
                }
            }
        }

        /**
         * Runs each time the home page is built, and at the app's start (MyApplication). ImageLoader
         * is a process-wide singleton. LIFO loads the newest requests first, and the thread priority
         * is NORM_PRIORITY - 2 = 3.
         */
        public static void configImageLoader(Context context) {
            // Default display options: stub, empty-URI and error images, caching in memory and on
            // disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.icon_stub)
                    .showImageForEmptyUri(R.drawable.icon_empty)
                    .showImageOnFail(R.drawable.icon_error)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();
            // Disk cache files are named by the MD5 of the image URI, and a single size of each
            // image is kept in memory.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .defaultDisplayImageOptions(options)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .discCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();

            ImageLoader.getInstance().init(config);
        }

        /**
         * Timer for the ad carousel, replaced by initHandler each time the home page is built.
         */
        private Handler mVipHandler=null;

        /**
         * Makes the Handler that moves the carousel one page every 3 seconds.
         */
        private void initHandler() {
            mVipHandler = null;
            mVipHandler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // On each tick the index steps 0→1→2 and then back to 0; for example, a stored
                    // 2 becomes 0 and the carousel scrolls smoothly to the first ad.
                    switch (msg.what) {
                        case MSG_UPDATE_VIEWPAGER:
                            if (vipAdsViewPager != null) {
                                if (mVipPageIndex >= 2) {
                                    mVipPageIndex = 0;
                                } else {
                                    mVipPageIndex++;
                                }
                                vipAdsViewPager.setCurrentItem(mVipPageIndex, true);
                            }
                            // Any pending tick is removed before the next is queued, so only one
                            // tick waits at a time. Because both calls go through the field, a
                            // Handler left from an earlier build hands its timer to the current
                            // one instead of running a second chain.
                            mVipHandler.removeMessages(MSG_UPDATE_VIEWPAGER);
                            mVipHandler.sendEmptyMessageDelayed(MSG_UPDATE_VIEWPAGER, 3000);
                            break;
                    }
                }
            };
        }

        /**
         * Builds the document list page: binds the loading view and an XRecyclerView with a
         * vertical layout and a header, installs the refresh and load-more callbacks, then starts
         * the first load.
         */
        private View getLayoutFromDojo(ViewGroup viewGroup, int index) {

            View imageLayout = View.inflate(mContext, R.layout.tab_dojo, null);
            viewGroup.addView(imageLayout);
            assert imageLayout != null;
            loadingView = (LoadingView) imageLayout.findViewById(R.id.loadView);
            mRecyclerView = (XRecyclerView) imageLayout.findViewById(R.id.document_list);

            // Rows are stacked vertically in a LinearLayoutManager.
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(layoutManager);

            // Progress styles for the refresh header and the load-more footer.
            mRecyclerView.setRefreshProgressStyle(22);
            mRecyclerView.setLoadingMoreProgressStyle(7);

            // Inflated with the list as parent but not attached, so the list places the header
            // itself.
            View header = LayoutInflater.from(mContext).inflate(R.layout.recycleview_header, mRecyclerView, false);
            mRecyclerView.addHeaderView(header);

            // Refresh and load-more both run on workers, and the results come back through
            // mHandler.
            mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {

                // Pull-to-refresh resets the load-more count and the no-more flag before reloading
                // the first page.
                @Override
                public void onRefresh() {
                    times = 0;
                    mRecyclerView.setIsnomore(false);
                    loadFreshDocuments();
                }

                // The first two load-more calls after a refresh fetch a batch if DocumentFactory
                // still has documents, or just end the footer otherwise. From the third call on, a
                // fetch may still run, but the list is marked as having no more rows after 1
                // second.
                @Override
                public void onLoadMore() {
                    if (times < 2) {
                        if (DocumentFactory.leftDocumentCount() > 0)
                            loadMoreDocuments();
                        else
                            mRecyclerView.loadMoreComplete();
                    } else {
                        // Example: times is 2, so a batch is fetched if any documents are left,
                        // and the footer switches to no more a second later.
                        if (DocumentFactory.leftDocumentCount() > 0)
                            loadMoreDocuments();
                        // The delay lets a batch fetched just before be shown first; the Handler
                        // is made on the thread running this callback.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mRecyclerView.setIsnomore(true);
                                mAdapter.notifyDataSetChanged();
                            }
                        }, 1000);
                    }
                    // Counted on every call, whether or not anything was fetched.
                    times++;
                }
            });

            // Starts filling the list as soon as the page is built, before it is returned to the
            // pager.
            loadFirstDocuments();
            return imageLayout;
        }

        /**
         * Fetches the next batch of documents on a new thread.
         */
        private void loadMoreDocuments() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The LOAD_MORE branch appends these to the same list the current adapter holds,
                    // on the main thread, so notifyDataSetChanged there is enough to show the new rows.
                    mHandler.obtainMessage(LOAD_MORE, DocumentFactory.getNextDocument(mMainContext)).sendToTarget();
                }
            }).start();
        }

        /**
         * Reloads the first page of documents on a new thread for pull-to-refresh.
         */
        private void loadFreshDocuments() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The first page is fetched here; FRESH_END refills the list on the main thread,
                    // where the adapter is notified.
                    mHandler.obtainMessage(FRESH_END, DocumentFactory.getFirstDocuments(mMainContext, "1", "5", true, false)).sendToTarget();
                }
            }).start();
        }

        /**
         * Performs the initial load on a new thread, with BEGIN and END messages around the fetch
         * so the main thread shows and then hides the loading view.
         */
        private void loadFirstDocuments() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendHandlerMessage(FIRST_GET_DOCUMENT_BEGIN);
                    // listData is replaced by a new list object, so the END message attaches a new
                    // adapter through updateRecyclerView instead of just notifying the old one.
                    listData = DocumentFactory.getFirstDocuments(mMainContext, "1", "5", false, false);
                    sendHandlerMessage(FIRST_GET_DOCUMENT_END);
                }
            }).start();
        }

        /**
         * Sends an empty message with the given code to the document Handler.
         */
        private void sendHandlerMessage(int tag) {
            Message message = new Message();
            message.what = tag;
            mHandler.sendMessage(message);
        }

        /**
         * Builds the personal page: binds its views, adds a white 2-pixel border to the avatar,
         * attaches MyMeListener to its four clickable views, fills in the user details and matches
         * the agreement checkbox to the stored flag.
         */
        private View getLayoutFromMe(ViewGroup viewGroup, int index) {
            View meLayout = View.inflate(mContext, R.layout.tab_me, null);
            viewGroup.addView(meLayout);
            assert meLayout != null;

            loginLayout = (RelativeLayout) meLayout.findViewById(R.id.me_login);
            appLogoImageView = (ImageView) meLayout.findViewById(R.id.app_logo);
            userNameTextView = (TextView) meLayout.findViewById(R.id.me_user_name);
            userNickNameTextView = (TextView) meLayout.findViewById(R.id.me_nick_name);
            userCircleImageView = (CircleImageView) meLayout.findViewById(R.id.user_avatar_circle);
            selectedReadImageButton = (ImageButton) meLayout.findViewById(R.id.selected_image_button);
            userSecretButton = (TextView) meLayout.findViewById(R.id.user_secret);
            userProtocolButton = (TextView) meLayout.findViewById(R.id.user_protocol);
            // White border of width 2 around the circular avatar.
            userCircleImageView.setBorderWidth(2);
            userCircleImageView.setBorderColor(Color.parseColor("#ffffff"));

            // Each view gets its own MyMeListener instance; they behave the same, since the
            // instance holds no state.
            loginLayout.setOnClickListener(new MyMeListener());
            selectedReadImageButton.setOnClickListener(new MyMeListener());
            userSecretButton.setOnClickListener(new MyMeListener());
            userProtocolButton.setOnClickListener(new MyMeListener());
            // CurrentIndex was set to IS_ME just before this page was built, so the user details
            // are filled in here.
            initLoginMeView();
            // The checkbox image follows the stored agreement flag, so it is right again each time
            // the page is built.
            if (!SharedPreferencesUtils.getSelectedReadTag(mMainContext)) {
                selectedReadImageButton.setBackgroundResource(R.drawable.secret_unselected);
            } else {
                selectedReadImageButton.setBackgroundResource(R.drawable.secret_selected);
            }
            return meLayout;
        }

        /**
         * Removes the page view that instantiateItem added and returned.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Pages are keyed by their root view, so a page matches only its own view.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * Reporting every page as changed makes each notifyDataSetChanged rebuild all pages, which
         * binds the fields again and starts the document load and carousel timer again.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    /**
     * Attaches a new MyAdapter over the current listData with this pager as click and long-click
     * listener; refreshComplete runs only when isFinish is true, as it is after the first load
     * ends.
     */
    private void updateRecyclerView(boolean isFinish) {
        // A new adapter is needed because loadFirstDocuments replaces the listData object, which
        // an older adapter would not see.
        mAdapter = new MyAdapter(listData);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        if (isFinish)
            mRecyclerView.refreshComplete();
    }

    /**
     * Returning false here and in onInterceptTouchEvent turns off swiping between pages, while the
     * child views still get their touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * The two-argument form scrolls without updating CurrentIndex.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    /**
     * The one-argument form records the page in CurrentIndex and jumps to it without animation, so
     * later initLogin* calls refresh that page.
     */
    @Override
    public void setCurrentItem(int item) {
        CurrentIndex = item;
        super.setCurrentItem(item, false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * A long press does the same as a tap and opens the document's detail screen.
     */
    @Override
    public void onItemLongClick(View view, int postion) {
        startDocumentDetailActivity(postion);
    }

    @Override
    public void onItemClick(View view, int postion) {
        startDocumentDetailActivity(postion);
    }

    /**
     * Opens DocumentDetailActivity for a clicked row, passing the document's ID and title as
     * extras when the row maps to a listData entry.
     */
    private void startDocumentDetailActivity(int position) {
        // Row positions are 2 ahead of listData indexes; for example, position 2 becomes index 0,
        // the first document.
        position -= 2;
        Intent intent = new Intent(mMainContext, DocumentDetailActivity.class);
        // Positions outside listData, such as 0 or 1, add no extras.
        if (position > -1 && position < listData.size()) {
            String id = listData.get(position).getId();
            String title = listData.get(position).getTitle();
            intent.putExtra("ID", id);
            intent.putExtra("DOCUMENT_TITLE", title);
        }

        // The activity is started whether or not extras were added.
        mMainContext.startActivity(intent);
    }
}
