/*
 * Drives the launcher (MainTabActivity) and MenuMainActivity under Robolectric against a local
 * ApiServer. setUp starts that server, clears both user singletons and deletes the app's root
 * folder, so every test begins logged out and with no folders on disk. The helpers work together:
 * launcher grants the chosen permissions, builds the activity and lays it out; await pumps the
 * main looper until a condition holds; clicked reports which screen a click started. The tests
 * cover the tabs, storage and camera permission prompts, the feature buttons, the paged document
 * list, the login agreement gate and restoring a saved login.
 */
package com.dordenor.xiaodaomuyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.ui.view.ShowMainPager;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syvolin.model.DocumentFactory;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.server.ApiServer;
import com.syvolin.server.DocumentEndpoints;
import com.syvolin.utils.MyPreferenceUtil;
import com.syvolin.yinquan.DocumentDetailActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The program's start: the launcher with its three tabs, its start-up work, and the older home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Kept so a test can add users and change their VIP state on the running server.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // Both singletons are cleared so a login left by an earlier test cannot leak in; the
        // launcher test expects the not-logged-in name.
        SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
        WeixinUser.Instance().clear(RuntimeEnvironment.getApplication());
        // The root folder is removed so tests can prove the launcher creates the folders when
        // write is granted, and does not create them when it is denied.
        deleteTree(new File(AllConstanceData.RootPath));
    }

    /**
     * Deletes children before the folder itself, because File.delete fails on a non-empty
     * directory. listFiles returns null for a plain file or a missing path, so recursion stops
     * there, and a missing root is a no-op.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    /**
     * Checks the condition first, so one that already holds returns at once. Otherwise it fails
     * with "timed out" after 10 seconds of wall time, and between checks it runs queued
     * main-looper work so replies from background threads get delivered.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Robolectric does not lay views out by itself. Rows, pager pages and click targets only exist
     * after an explicit measure and layout, done here at a fixed 720x1280, followed by running
     * whatever the layout posted.
     */
    private static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainTabActivity launcher(String... granted) {
        // Only the listed permissions are granted before the activity starts. With none, the
        // launcher finds write denied and shows its explanatory dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        layOut(activity);
        return activity;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only activities
     * started since the previous call. It returns null when the click started nothing.
     */
    private static String clicked(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launcherOpensWithItsThreeTabsAndPreparesTheFolders() {
        MainTabActivity activity = launcher(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShowMainPager pager = activity.findViewById(R.id.main_view_page);

        // The pager holds three pages and opens on the first one.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.home_no_login),
                ((TextView) activity.findViewById(R.id.home_user_name)).getText().toString());
        // With storage granted, start-up creates the picture and template folders and writes the
        // share image under the external files directory.
        assertTrue(new File(AllConstanceData.PicturePath).isDirectory());
        assertTrue(new File(AllConstanceData.TemplatePath).isDirectory());
        assertTrue(new File(activity.getExternalFilesDir(null), "app_info/share_it_all.jpg").isFile());

        // The carousel holds the three ads of the CDN host; a tap opens Buy VIP.
        android.support.v4.view.ViewPager ads = activity.findViewById(R.id.vipAdsViewPager);
        // Page 0 of the carousel is laid out, so clicking child 0 exercises the real tap listener.
        assertEquals(3, ads.getAdapter().getCount());
        ads.getChildAt(0).performClick();
        assertEquals(BuyVipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Each tab click switches the pager. layOut follows so the newly shown page is laid out
        // before its views are checked.
        activity.findViewById(R.id.tab_dojo).performClick();
        layOut(activity);
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.tab_me).performClick();
        layOut(activity);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.me_login).getVisibility());
    }

    @Test
    public void writeDeniedMakesNoFolders() {
        MainTabActivity activity = launcher();
        // With no permission granted, a note_info dialog appears before any request is made.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.note_info), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The positive button triggers the permission request, and its first entry must be the
        // write permission.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // -1 is PackageManager.PERMISSION_DENIED: no folder may appear and the activity must stay
        // open.
        activity.onRequestPermissionsResult(MainTabActivity.REQUEST_CODE_WRITE, asked, new int[] {-1, -1});

        assertFalse(new File(AllConstanceData.RootPath).exists());
        assertFalse(activity.isFinishing());

        // 0 is PERMISSION_GRANTED. A later grant with the same request code still creates the
        // folders.
        activity.onRequestPermissionsResult(MainTabActivity.REQUEST_CODE_WRITE, asked, new int[] {0, 0});
        assertTrue(new File(AllConstanceData.ImageTempPath).isDirectory());
    }

    @Test
    public void featureButtonsOpenTheirScreensCameraOnesAfterTheGrant() {
        MainTabActivity activity = launcher(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Parallel arrays: buttons[i] must open screens[i].
        int[] buttons = {R.id.add_watermark_button, R.id.remove_watermark_button, R.id.cut_watermark_button,
                R.id.filter_video_button, R.id.combine_video_button};
        Class<?>[] screens = {VideoMainActivity.class, MainRepaintVideoActivity.class, CropVideoActivity.class,
                TakePhotoActivity.class, CombineVideoActivity.class};

        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            shadowOf(activity).getNextStartedActivity(); // the system's permission screen
            // The permission screen's intent was discarded on the line above. The next null check
            // therefore proves the feature screen waits for the result; only a granted result
            // starts it.
            org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
            assertNull(shadowOf(activity).getNextStartedActivity());
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Once camera and audio are granted at the app level, the same buttons start their screens
        // directly, with no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(screens[i].getName(), clicked(activity, buttons[i]));
        }
        assertEquals(DouyinMainActivity.class.getName(), clicked(activity, R.id.douyin_yuanshipin));
        assertEquals(FinishedWatermarkActivity.class.getName(), clicked(activity, R.id.all_work));
        assertEquals(BuyVipActivity.class.getName(), clicked(activity, R.id.buy_vip));
        assertEquals(FontManagerActivity.class.getName(), clicked(activity, R.id.me_setting));
    }

    @Test
    public void dojoListShowsTheServersDocuments() throws Exception {
        DocumentEndpoints.documents.clear();
        // The paging counters are set to -1 so the await below can tell when the launcher's own
        // fetch has come back, at which point total becomes 2.
        DocumentFactory.total = DocumentFactory.per_page = DocumentFactory.current_page = -1;
        DocumentEndpoints.add("Add a watermark", "Teacher", "<p>Pick a photo.</p>");
        DocumentEndpoints.add("Remove a watermark", "Teacher", "<p>Draw a box.</p>");
        MainTabActivity activity = launcher(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.tab_dojo).performClick();
        layOut(activity);

        final XRecyclerView list = activity.findViewById(R.id.document_list);
        // Expected count is the two documents plus three more rows the list holds. Adapter
        // position 3 is expected to carry the second document, whose ID "2" goes to the detail
        // screen.
        await(() -> DocumentFactory.total == 2 && list.getAdapter() != null && list.getAdapter().getItemCount() == 2 + 3);
        layOut(activity);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(3);
        assertEquals("Remove a watermark", ((TextView) row.itemView.findViewById(R.id.article_title)).getText().toString());
        row.itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("ID"));
    }

    @Test
    public void dojoListLoadsMorePagesUntilEveryDocumentShows() throws Exception {
        DocumentEndpoints.documents.clear();
        DocumentFactory.total = DocumentFactory.per_page = DocumentFactory.current_page = -1;
        // Twelve documents are served; the first load shows five, so the list holds 5 + 3 = 8
        // rows.
        for (int i = 1; i <= 12; i++) {
            DocumentEndpoints.add("Lesson " + i, "Teacher", "<p>Step " + i + "</p>");
        }
        MainTabActivity activity = launcher(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.tab_dojo).performClick();
        layOut(activity);

        final XRecyclerView list = activity.findViewById(R.id.document_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5 + 3);
        // Each pass reports an idle scroll with the last row visible, which loads the next page.
        // Worked example: 5 documents become 10 (13 rows), then 12 (15 rows); the last page brings
        // only the remaining two.
        for (final int shown : new int[] {10, 12}) {
            // scrolled to the end: the list is tall enough to show every row
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 4000);
            list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
            await(() -> list.getAdapter().getItemCount() == shown + 3);
        }
    }

    @Test
    public void meTabOpensLoginOnlyAfterTheAgreementIsTicked() {
        MainTabActivity activity = launcher(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.tab_me).performClick();
        layOut(activity);

        // Until the agreement box is ticked, the login button starts nothing and shows the
        // agreement toast. selected_image_button ticks the box.
        assertNull(clicked(activity, R.id.me_login));
        assertEquals("先勾选同意下面的协议！", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.selected_image_button).performClick();
        assertEquals(LoginUserActivity.class.getName(), clicked(activity, R.id.me_login));
        assertEquals(UserProtocolActivity.class.getName(), clicked(activity, R.id.user_protocol));
        assertEquals(AboutPrivacyActivity.class.getName(), clicked(activity, R.id.user_secret));
    }

    @Test
    public void menuMainRestoresTheSavedLoginAndOpensItsScreens() throws Exception {
        // Logs in once, with the password encrypted by SecurityUtil under the MD5 of the user
        // name. The user's string form is saved to preferences and the singleton is cleared, so
        // MenuMainActivity has to restore the login from preferences.
        server.addUser("menu-user", "pw-1");
        SYWUser user = SYWUser.Instance();
        user.setUserName("menu-user");
        user.setPassword(com.syvolin.utils.SecurityUtil.encrypt("pw-1",
                net.sourceforge.simcpux.MD5.getMessageDigest("menu-user".getBytes())));
        assertTrue(com.syvolin.manager.LoginUserManager.sywLogin(user));
        String saved = user.toString();
        user.clear(RuntimeEnvironment.getApplication());
        MyPreferenceUtil.setSYWUserLocal(RuntimeEnvironment.getApplication(), saved);
        // VIP is granted only after the user string was saved. The group id can therefore change
        // only through a fresh server reply, which the await at the next step waits for.
        server.makeVip("menu-user", 30);

        MenuMainActivity menu = Robolectric.buildActivity(MenuMainActivity.class).setup().get();

        assertEquals("menu-user", SYWUser.Instance().getUsername());
        assertTrue(com.syvolin.manager.LoginUserManager.isLogin());
        await(() -> SYWUser.Instance().getGroupId() == 9);
        assertEquals(AboutMeActivity.class.getName(), clicked(menu, R.id.about_me));
        assertEquals(MainRepaintVideoActivity.class.getName(), clicked(menu, R.id.dao_chang));
        assertEquals(CameraActivity.class.getName(), clicked(menu, R.id.bottom_camera));
        assertEquals(AblumActivity.class.getName(), clicked(menu, R.id.bottom_pictures));
        // back asks first: the quit dialog (share or rate, and exit)
        menu.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        // Back opens a dialog and leaves the activity running.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(menu.isFinishing());
    }
}
