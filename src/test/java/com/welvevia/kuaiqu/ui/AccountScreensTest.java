/*
 * Drives the account screens end to end against an ApiServer started for each test. setUp clears
 * both stored users and registers a fresh name with password "pw". login() fills and submits
 * LoginUserActivity. The test then buys VIP through BuyVipActivity, passes the started
 * WXPayEntryActivity intent on by hand, and looks for the new VIP in VipUserActivity's list. The
 * server and the name are shared through fields, so login() must run after setUp and before any
 * screen that needs a logged-in user; asynchronous results are met by polling with
 * KuaiquTests.await.
 */
package com.welvevia.kuaiqu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.wxapi.WXPayEntryActivity;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.server.ApiServer;
import com.syvolin.server.PurchaseEndpoints;
import com.tencent.mm.sdk.openapi.WXStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The second program's login, buy-VIP and VIP-list screens against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Started afresh in every setUp; the test reads the user's group back from it to confirm the
     * server side of the upgrade.
     */
    private ApiServer server;
    private String name;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // Both stored user records are cleared so that a login left over from an earlier test
        // cannot make isLogin or isVIP pass on its own.
        SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
        WeixinUser.Instance().clear(RuntimeEnvironment.getApplication());
        // The nanosecond clock keeps at most six digits after "kq" so repeated runs don't collide
        // with users already registered; e.g. nanoTime 123456789012 gives "kq789012".
        name = "kq" + System.nanoTime() % 1000000;
        server.addUser(name, "pw");
    }

    private void login() throws Exception {
        LoginUserActivity login = Robolectric.buildActivity(LoginUserActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText("pw");
        login.findViewById(R.id.login).performClick();
        // The activity finishes only after the login answer, so waiting on isFinishing puts the
        // result checks after the server round trip.
        KuaiquTests.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("syw_login", shadowOf(login).getResultIntent().getStringExtra("from"));
        assertTrue(LoginUserManager.isLogin());
    }

    @Test
    public void logsInBuysVipWithWeChatAndListsTheVips() throws Exception {
        login();
        BuyVipActivity buy = Robolectric.buildActivity(BuyVipActivity.class).setup().get();
        // The dialog shown when the screen opens is closed with its back button before the goods
        // list is used.
        ShadowDialog.getLatestDialog().findViewById(com.dordenor.xiaodaomuyu.R.id.dialog_back).performClick();
        LinearLayout goods = (LinearLayout) buy.findViewById(R.id.goods_layout);
        // Goods rows are added once the server answers; the test waits for more than one before
        // clicking the first.
        KuaiquTests.await(() -> goods.getChildCount() > 1);
        // The next WeChat payment is set to come back paid before the click that starts it, so the
        // flow runs on to the pay entry screen.
        WXStandIn.setNextPayPaid();
        goods.getChildAt(0).performClick();

        // peek leaves the started intent queued, so getNextStartedActivity below still returns it.
        KuaiquTests.await(() -> shadowOf(buy).peekNextStartedActivity() != null);
        assertTrue(PurchaseEndpoints.paid(PurchaseEndpoints.lastOrder().id)); // the pay provider's notice
        Intent answer = shadowOf(buy).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Robolectric does not launch started activities, so the entry screen is built from that
        // same intent; its handling grants VIP and shows the toast awaited next.
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
        KuaiquTests.await(() -> "恭喜!升级VIP成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(LoginUserManager.isVIP());
        // Group 9 is what the server holds for the user after the upgrade.
        assertEquals(9, server.user(name).group());

        buy.findViewById(R.id.video_show).performClick();
        Intent vips = shadowOf(buy).getNextStartedActivity();
        VipUserActivity list = Robolectric.buildActivity(VipUserActivity.class, vips).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.vipUserListView);
        KuaiquTests.await(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 0);
        boolean listed = false;
        // Each row is inflated from the adapter and checked for the test user's name; |= keeps the
        // flag true once any row matches, whatever the order.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            TextView user = listView.getAdapter().getView(i, null, listView).findViewById(R.id.vip_username);
            listed |= user.getText().toString().contains(name);
        }
        assertTrue(listed);
    }
}
