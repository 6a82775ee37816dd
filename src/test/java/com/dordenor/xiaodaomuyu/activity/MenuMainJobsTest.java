/*
 * Drives the older home screen, MenuMainActivity, under Robolectric with native graphics, so a
 * JPEG the app writes can be decoded back to pixels and its QR code read. Before each test, setUp
 * starts the ApiServer and clears the SYWUser and WeixinUser sessions and the recorded toasts, so
 * no login or toast carries over from an earlier test. The share test first completes a WeChat
 * login through LoginUserActivity and WXEntryActivity, then taps share and checks the picture it
 * writes. The second test uses the user popup for the update check and the back-key dialog for the
 * market link.
 */
package com.dordenor.xiaodaomuyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.PopupWindow;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.wxapi.WXEntryActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syvolin.manager.AgentManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.server.ApiServer;
import com.syvolin.utils.MyPreferenceUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The older home screen's share, update and rate entries. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuMainJobsTest {
    /**
     * Server the app's API calls reach; the share test seeds a WeChat account on it before logging
     * in.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // Both user singletons are cleared so an account stored by another test cannot satisfy the
        // login wait or change the menu's state.
        SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
        WeixinUser.Instance().clear(RuntimeEnvironment.getApplication());
        ShadowToast.reset();
    }

    @Test
    public void sharesAnInvitePictureWithTheQrCodeOfThePromotionAddress() throws Exception {
        // Seeds the WeChat account that the login flow below will receive.
        server.signInWeChat("分享者");
        LoginUserActivity login = Robolectric.buildActivity(LoginUserActivity.class).setup().get();
        login.findViewById(R.id.weixinlogin).performClick();
        // The login click only records an intent; building WXEntryActivity from that intent is
        // what runs the WeChat callback and completes the login.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // Waits until the login screen has closed and a WeChat user has been stored locally, so
        // the menu starts logged in.
        AccountJobsTest.await(() -> login.isFinishing() && MyPreferenceUtil.getWeixinUserLocal(login) != null);
        File saved = new File(AllConstanceData.TemplatePath, "share_it_all.jpg");
        // Deleting any earlier copy means the isFile check further down proves that this share
        // click wrote the file.
        saved.delete();

        MenuMainActivity menu = Robolectric.buildActivity(MenuMainActivity.class).setup().get();
        menu.findViewById(R.id.share_app).performClick();

        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent under EXTRA_INTENT; its stream must point at
        // the saved file.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(saved.isFile());
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // The bitmap's ARGB pixels are copied out, turned into luminance, binarized and read as a
        // QR code; decode throws if no code is found, which fails the test.
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)))).getText();
        // The code must hold exactly the promotion address built for the app's channel string.
        assertEquals(AgentManager.getAgentPromoteUrl(menu.getString(R.string.umeng_channel)), text);
    }

    @Test
    public void updateFindsNoUpdateAndRateOpensTheMarket() {
        MenuMainActivity menu = Robolectric.buildActivity(MenuMainActivity.class).setup().get();
        menu.findViewById(R.id.user_button).performClick();
        // The popup that user_button opens is the most recent one the application shadow has
        // recorded.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.shengji).performClick();
        // Running the posted work on the main looper lets the update check's answer show its toast
        // before the assertion reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // The "latest version" text followed by the version name is the toast shown when the
        // server reports no newer version.
        assertEquals(menu.getString(R.string.latestversion) + menu.getString(R.string.version_name),
                ShadowToast.getTextOfLatestToast());

        // A null KeyEvent is passed because only the key code is needed to open the exit dialog,
        // whose dialog_back button opens the store page.
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_back).performClick();
        Intent market = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store link must be a market details URI for the app's own package id.
        assertEquals("market://details?id=com.dordenor.xiaodaomuyu", market.getDataString());
    }
}
