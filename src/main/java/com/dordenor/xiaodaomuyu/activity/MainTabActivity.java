/*
 * Hosts the app's three-page main screen (home, dojo and me) in a ShowMainPager, with a tab bar
 * kept in step with the page; it also restores the saved login user and starts the feature
 * activities. On create, write-storage permission is checked. If it is held, the app folder and
 * data are prepared at once; otherwise a dialog asks for it, and onSucceed does the same
 * preparation after a grant. Buttons inside the pager pages reach MainListener, which checks
 * camera permission for each media feature. It either starts the activity directly or requests
 * permission, and onSucceed then starts the same activity for that request code. onResume
 * reinstalls the listener and refreshes the me page each time the screen comes back.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvolin.manager.LoginUserManager;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.ui.view.ShowMainPager;
import com.dordenor.xiaodaomuyu.utils.L;

public class MainTabActivity extends BasePermissionActivity implements
        View.OnClickListener {
    /**
     * Request codes passed to the permission checks. onSucceed maps each camera code back to the
     * activity its button starts, so every code must stay unique; the values 100 and 1000 to 1006
     * currently are.
     */
    public static int REQUEST_CODE_WRITE = 100;
    public static int REQUEST_CODE_CAMERA_ADD = 1000;// 添加水印
    public static int REQUEST_CODE_CAMERA_REPAINT = 1001;// 消除水印
    public static int REQUEST_CODE_CAMERA_CROP = 1002;// 裁剪视频
    public static int REQUEST_CODE_CAMERA_EFFECT = 1003;// 滤镜效果
    public static int REQUEST_CODE_CAMERA_COMBINE = 1005;// 合成视频
    public static int REQUEST_CODE_CAMERA_AUDIO = 1006;// 裁剪音频

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        L.title_white(this);
        setContentView(R.layout.activity_main_tab);

        initView();
        initEvent();
        // 恢复本地保存的登录用户. Pages built after the restore show the user themselves; when they
        // are already built (a Weixin user is restored after its validation), the page shown is
        // refreshed, with CurrentIndex set to it first.
        LoginUserManager.initUserLogin(this, new Runnable() {
            @Override
            public void run() {
                // findViewById on the activity finds home_user_name only once a pager page holding
                // it has been inflated, so this null check separates the built-pages case from the
                // not-yet-built one.
                if (findViewById(R.id.home_user_name) != null) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem());
                    mViewPager.initLoginHomeView();
                    mViewPager.initLoginMeView();
                }
            }
        });

        // 检查有无获取write的权限
        if (!haveGetPermissionForWrite(REQUEST_CODE_WRITE, false)) {

            // Here the call with false serves as a check. When it fails, the user first sees an
            // explanation dialog, and only that dialog's positive button makes the call with true.
            showWriteDialog();
        } else {
            // 初始化文件夹 (a grant held from before still needs the folders and assets)
            prepareXiaoDaoMuYuFolder();
            // 初始化数据
            initFolderData();
        }
    }

    @Override
    public void onSucceed(int request_code) {
        // After a fresh grant, the app folder is prepared before data loads, as on the
        // already-granted path in onCreate.
        if (REQUEST_CODE_WRITE == request_code) {
            // 初始化文件夹
            prepareXiaoDaoMuYuFolder();
            // 初始化数据
            initFolderData();
        } else if (REQUEST_CODE_CAMERA_ADD == request_code) {

            // A camera grant starts the same activity the button would have started directly, so
            // the user lands in the feature without tapping again.
            Intent mIntent = new Intent(MainTabActivity.this,
                    VideoMainActivity.class);
            startActivity(mIntent);
        } else if (REQUEST_CODE_CAMERA_REPAINT == request_code) {
            Intent i = new Intent(MainTabActivity.this,
                    MainRepaintVideoActivity.class);
            startActivity(i);
        } else if (REQUEST_CODE_CAMERA_CROP == request_code) {

            Intent mIntent = new Intent(MainTabActivity.this,
                    CropVideoActivity.class);
            startActivity(mIntent);
        } else if (REQUEST_CODE_CAMERA_EFFECT == request_code) {

            Intent mIntent = new Intent(MainTabActivity.this,
                    TakePhotoActivity.class);
            startActivity(mIntent);
        } else if (REQUEST_CODE_CAMERA_COMBINE == request_code) {

            Intent mIntent = new Intent(MainTabActivity.this,
                    CombineVideoActivity.class);
            startActivity(mIntent);
        } else if (REQUEST_CODE_CAMERA_AUDIO == request_code) {

            Intent mIntent = new Intent(MainTabActivity.this,
                    CropAudioActivity.class);
            startActivity(mIntent);
        }
    }

    /**
     * A denied request does nothing: no folder setup, no activity start and no message.
     */
    @Override
    public void onFailed(int request_code) {
    }

    private ShowMainPager.ViewPagerAdapter adapter;
    /**
     * Initial page index, used once in initView. 0 is the home page, which matches the icon
     * highlighted there.
     */
    private int current_select_id = 0;

    /**
     * Only the positive button requests write permission. The negative button and cancelling both
     * close the dialog without a request, so folder preparation and data loading do not run.
     */
    public void showWriteDialog() {

        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.note_info))
                .setPositiveButton(getResources().getString(R.string.main_tab_authorize),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                haveGetPermissionForWrite(REQUEST_CODE_WRITE, true);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.main_tab_authorize_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // 在这里处理取消事件
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                }).show();
    }

    /**
     * Runs on every return to this screen, for example after a settings or purchase screen started
     * below closes. It refreshes the me page's login view and attaches a fresh MainListener to the
     * pager's buttons.
     */
    @Override
    protected void onResume() {
        super.onResume();
        L.l("==========onResume=====");
        mViewPager.initLoginMeView();
        mViewPager.setMainListener(new MainListener());
    }

    private ShowMainPager mViewPager;

    private void initEvent() {
        mHomeLayout.setOnClickListener(this);
        mDojoLayout.setOnClickListener(this);
        mMeLayout.setOnClickListener(this);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // onPageSelected reads getCurrentItem, which matches position here, and maps 0, 1 and
            // 2 to the home, dojo and me icons. This covers swipes as well as tab taps; an index
            // outside 0 to 2 leaves the icons unchanged.
            @Override
            public void onPageSelected(int position) {
                int currentItemIndex = mViewPager.getCurrentItem();
                switch (currentItemIndex) {
                    case 0:
                        resetImg();
                        mHome.setImageResource(R.drawable.main_home_down);
                        break;
                    case 1:
                        resetImg();
                        mDojo.setImageResource(R.drawable.main_daochang_down);
                        break;
                    case 2:
                        resetImg();
                        mMe.setImageResource(R.drawable.main_me_down);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private ImageView mHome;
    private ImageView mDojo;
    private ImageView mMe;
    private LinearLayout mHomeLayout;
    private LinearLayout mDojoLayout;
    private LinearLayout mMeLayout;

    private void initView() {
        mViewPager = (ShowMainPager) findViewById(R.id.main_view_page);
        adapter = mViewPager.new ViewPagerAdapter(MainTabActivity.this, null);
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(current_select_id);

        mHomeLayout = (LinearLayout) findViewById(R.id.tab_home);
        mDojoLayout = (LinearLayout) findViewById(R.id.tab_dojo);
        mMeLayout = (LinearLayout) findViewById(R.id.tab_me);

        mHome = (ImageView) findViewById(R.id.tab_home_button);
        mDojo = (ImageView) findViewById(R.id.tab_dojo_button);
        mMe = (ImageView) findViewById(R.id.tab_me_button);

        // Highlighted by hand because the page change listener is attached only later, in
        // initEvent, so the initial setCurrentItem above updates no icon.
        mHome.setImageResource(R.drawable.main_home_down);
    }

    /**
     * Tab taps set the page and the icons directly. When the page actually changes, onPageSelected
     * repeats the same icon update, so both paths end with a single highlighted icon.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_home:
                mViewPager.setCurrentItem(0);
                resetImg();
                mHome.setImageResource(R.drawable.main_home_down);

                break;
            case R.id.tab_dojo:
                mViewPager.setCurrentItem(1);
                resetImg();

                mDojo.setImageResource(R.drawable.main_daochang_down);

                break;
            case R.id.tab_me:
                mViewPager.setCurrentItem(2);
                resetImg();
                mMe.setImageResource(R.drawable.main_me_down);

                break;

            default:
                break;
        }
    }

    /**
     * Sets all three tab icons back to normal so the caller can then set exactly one to its down
     * image.
     */
    private void resetImg() {
        mHome.setImageResource(R.drawable.main_home_normal);
        mDojo.setImageResource(R.drawable.main_daochang_normal);
        mMe.setImageResource(R.drawable.main_me_normal);
    }

    /**
     * Click handler for buttons inside the pager pages, attached through setMainListener in
     * onResume. Each camera feature follows one pattern: if the check with false fails, the call
     * with true asks for permission and onSucceed later starts the activity for that request code;
     * otherwise the activity starts at once.
     */
    public class MainListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.me_setting) {
                Intent i = new Intent(MainTabActivity.this,
                        FontManagerActivity.class);
                // The pager is passed to FontManagerActivity through a static setter before that
                // activity starts, so the reference is in place when the screen opens.
                FontManagerActivity.setLogoutSuccessListener(mViewPager);
                startActivity(i);
            } else if (v.getId() == R.id.remove_watermark_button) {
                if (!haveGetPermissionForCamera(REQUEST_CODE_CAMERA_REPAINT,
                        false)) {
                    haveGetPermissionForCamera(REQUEST_CODE_CAMERA_REPAINT,
                            true);
                } else {
                    Intent i = new Intent(MainTabActivity.this,
                            MainRepaintVideoActivity.class);
                    startActivity(i);
                }
            } else if (v.getId() == R.id.add_watermark_button) { // 添加水印
                if (!haveGetPermissionForCamera(REQUEST_CODE_CAMERA_ADD, false)) {
                    haveGetPermissionForCamera(REQUEST_CODE_CAMERA_ADD, true);
                } else {

                    Intent i = new Intent(MainTabActivity.this,
                            VideoMainActivity.class);
                    startActivity(i);
                }
            } else if (v.getId() == R.id.cut_watermark_button) { // 裁剪视频

                L.l("=======come crop====");
                if (!haveGetPermissionForCamera(REQUEST_CODE_CAMERA_CROP, false)) {
                    haveGetPermissionForCamera(REQUEST_CODE_CAMERA_CROP, true);
                } else {
                    Intent i = new Intent(MainTabActivity.this,
                            CropVideoActivity.class);
                    startActivity(i);

                }
            } else if (v.getId() == R.id.filter_video_button) {// 滤镜效果
                if (!haveGetPermissionForCamera(REQUEST_CODE_CAMERA_EFFECT,
                        false)) {
                    haveGetPermissionForCamera(REQUEST_CODE_CAMERA_EFFECT, true);
                } else {
                    Intent i = new Intent(MainTabActivity.this,
                            TakePhotoActivity.class);
                    startActivity(i);

                }
            } else if (v.getId() == R.id.douyin_yuanshipin) { // 抖音原视频获取途径
                // Opens with no permission check, like the all_work branch below.
                Intent i = new Intent(MainTabActivity.this,
                        DouyinMainActivity.class);
                startActivity(i);
            } else if (v.getId() == R.id.combine_video_button) { // 合成视频
                if (!haveGetPermissionForCamera(REQUEST_CODE_CAMERA_COMBINE,
                        false)) {
                    haveGetPermissionForCamera(REQUEST_CODE_CAMERA_COMBINE,
                            true);
                } else {

                    Intent i = new Intent(MainTabActivity.this,
                            CombineVideoActivity.class);
                    startActivity(i);

                }
            } else if (v.getId() == R.id.crop_audio_button) { // 裁剪音频
                if (!haveGetPermissionForCamera(REQUEST_CODE_CAMERA_AUDIO,
                        false)) {
                    haveGetPermissionForCamera(REQUEST_CODE_CAMERA_AUDIO,
                            true);
                } else {

                    Intent i = new Intent(MainTabActivity.this,
                            CropAudioActivity.class);
                    startActivity(i);

                }
            } else if (v.getId() == R.id.buy_vip) {// 购买VIP
                // Same pattern as me_setting: the pager goes to BuyVipActivity's static setter
                // before the start.
                BuyVipActivity.setBuySuccessListener(mViewPager);

                Intent i = new Intent(MainTabActivity.this,
                        BuyVipActivity.class);
                startActivity(i);
            } else if (v.getId() == R.id.all_work) {
                Intent i = new Intent(MainTabActivity.this,
                        FinishedWatermarkActivity.class);
                startActivity(i);
            }

        }
    }
}
