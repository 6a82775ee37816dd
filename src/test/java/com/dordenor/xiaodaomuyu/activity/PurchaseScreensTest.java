/*
 * Drives the app's purchase, wallet, agent, invite, red-packet and account screens under
 * Robolectric, against an ApiServer started before each test and the static state held in
 * PurchaseEndpoints. Tests log in freshly named accounts through LoginUserManager, build screens
 * with start, follow the intents those screens launch with next, and tap views so that requests
 * reach the server. Answers come back on other threads, so waits go through await, which polls a
 * condition while idling the main looper. Payment answers reach WXPayEntryActivity through
 * payAnswer, and form views are found with inDialog. PurchaseEndpoints keeps orders between tests,
 * so tests compare lastOrder by reference before and after an action instead of counting orders.
 */
package com.dordenor.xiaodaomuyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.wxapi.WXPayEntryActivity;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.server.ApiServer;
import com.syvolin.server.PurchaseEndpoints;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.SecurityUtil;
import com.tencent.mm.sdk.openapi.WXStandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.sourceforge.simcpux.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The purchase, wallet, agent, invite and red-packet jobs through their screens, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {
    /**
     * Static and never reset, so each newUser call in a run gets a new number; nanoTime adds a
     * second part that makes the name differ further.
     */
    private static int count;
    private ApiServer server;

    /**
     * Runs before each test: it starts the server and clears both stored logins, so every test
     * begins logged out, and it clears recorded toasts so awaitToast cannot match a toast from an
     * earlier test.
     */
    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
        WeixinUser.Instance().clear(RuntimeEnvironment.getApplication());
        ShadowToast.reset();
    }

    /**
     * Polls condition every 20 ms and idles the main looper before each retry, so callbacks posted
     * by background network threads run; it fails with "timed out" after 10 seconds. For example,
     * a condition that first holds on its third call gets two idles inside the loop and the final
     * idle after it, which runs work posted together with the change that made it true.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares only the latest toast, so a different toast shown after the expected one hides it
     * and the wait times out.
     */
    private static void awaitToast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String newUser() {
        // With count at 2 and nanoTime ending in 12345 this gives "user3-12345"; every such user
        // has password "pw", which login depends on.
        String name = "user" + (++count) + "-" + System.nanoTime() % 100000;
        server.addUser(name, "pw");
        return name;
    }

    /** Logs the account in through the app's login call. */
    private static String login(String name) {
        // Sends the credential the way the app builds it: "pw" is passed to SecurityUtil.encrypt
        // together with the MD5 digest of the name, so only users added with "pw" can log in. The
        // name is returned so calls nest as login(newUser()).
        assertTrue(LoginUserManager.loginWebApi(MyConstance.SYSTEMUSER_LOGIN_URL, name,
                SecurityUtil.encrypt("pw", MD5.getMessageDigest(name.getBytes()))));
        return name;
    }

    /** A new WeChat account, logged in through the app's WeChat login call. */
    private String loginWeChat() throws Exception {
        // The account is registered on the server under a numbered nickname, then logged in
        // through firstGetUserInfo with a code made unique by nanoTime; the username is read back
        // from WeixinUser after that login.
        server.signInWeChat("微信" + (++count));
        assertTrue(LoginUserManager.firstGetUserInfo(MyConstance.WEB_ACCESS_URL + "code=test" + System.nanoTime()
                + "&mt_id=" + MyConstance.MT_ID));
        return WeixinUser.Instance().getUsername();
    }

    /**
     * setup() runs create, start, resume and makes the screen visible; intent may be null for
     * screens that need no extras.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Waits until from has launched something, takes that intent off the queue, checks that it
     * targets type, and starts type with the same intent so its extras arrive. Because the intent
     * is taken off the queue, a later next on the same screen only sees launches made after this
     * one.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /**
     * Goods rows appear only after the goods list has loaded, so this waits until a row exists at
     * index; index 0 is the first row.
     */
    private static void clickGoods(Activity buy, int index) throws Exception {
        LinearLayout goods = buy.findViewById(R.id.goods_layout);
        await(() -> goods.getChildCount() > index);
        goods.getChildAt(index).performClick();
    }

    /** The stand-in WeChat client's pay answer reaches the buy screen through WXPayEntryActivity. */
    private static void payAnswer(Activity buy, boolean paid) throws Exception {
        // The buy screen launches the answer screen once the pay call returns; for a paid answer
        // the order is first checked as paid on the server, so the screen's follow-up request sees
        // a paid order.
        await(() -> shadowOf(buy).peekNextStartedActivity() != null);
        if (paid) {
            assertTrue(PurchaseEndpoints.paid(PurchaseEndpoints.lastOrder().id));
        }
        Intent answer = shadowOf(buy).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        start(WXPayEntryActivity.class, answer);
    }

    /**
     * The form's views sit in the activity's own window; anchor finds one of them, and its parent
     * is searched for id, so ids such as money or sure_promote resolve inside the form and not to
     * the first match in the whole window.
     */
    private static View inDialog(Activity activity, int anchor, int id) {
        return ((View) activity.getWindow().getDecorView().findViewById(anchor).getParent()).findViewById(id);
    }

    /**
     * Waits for exactly rows entries, so a list that settles on another count times out; every
     * caller relies on its list using the id vipUserListView.
     */
    private static ListView listWithRows(Activity activity, int rows) throws Exception {
        ListView list = activity.findViewById(R.id.vipUserListView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens the VIP screen, taps the first goods, arms a paid answer only when paid is true,
     * presses dialog_back in the latest dialog to go on to payment, and then delivers the answer.
     */
    private BuyVipActivity buyVipWithWeChat(boolean paid) throws Exception {
        BuyVipActivity buy = start(BuyVipActivity.class, null);
        clickGoods(buy, 0);
        if (paid) {
            WXStandIn.setNextPayPaid();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_back).performClick();
        payAnswer(buy, paid);
        return buy;
    }

    @Test
    public void buysVipWhenPaidAndTheUserIsRefreshedFromTheServer() throws Exception {
        // A paid order finishes the screen with from=buy_vip, makes the local login VIP and sets
        // the server group to 9; the order records the first goods' price as 30.
        String name = login(newUser());
        BuyVipActivity buy = buyVipWithWeChat(true);

        await(buy::isFinishing);
        assertEquals("buy_vip", shadowOf(buy).getResultIntent().getStringExtra("from"));
        assertTrue(LoginUserManager.isVIP());
        assertEquals(9, server.user(name).group());
        assertEquals(30, PurchaseEndpoints.lastOrder().goods.price);
    }

    @Test
    public void anUnpaidOrderIsCancelledAndTheGroupStays() throws Exception {
        // No paid answer is armed, so the answer is unpaid: the order ends up cancelled, the
        // screen stays open and the server group remains 7.
        String name = login(newUser());
        BuyVipActivity buy = buyVipWithWeChat(false);

        // Cancelling takes a request after the answer, so it is awaited and not checked at once.
        await(() -> PurchaseEndpoints.lastOrder().cancelled);
        assertFalse(PurchaseEndpoints.lastOrder().paid);
        assertFalse(PurchaseEndpoints.paid(PurchaseEndpoints.lastOrder().id));
        assertFalse(buy.isFinishing());
        assertFalse(LoginUserManager.isVIP());
        assertEquals(7, server.user(name).group());
    }

    @Test
    public void anAlipayOrderTheServerPicksIsUnpaidAndCancelled() throws Exception {
        String name = login(newUser());
        // Held so the new order can be told apart by reference from orders that earlier tests left
        // in PurchaseEndpoints.
        PurchaseEndpoints.Order before = PurchaseEndpoints.lastOrder();
        // payTag is static server state: with 2, the new order carries payTag 2, which is checked
        // below; finally puts it back to 0 even when the test fails, so later orders are not
        // affected.
        PurchaseEndpoints.payTag = 2;
        try {
            BuyVipActivity buy = start(BuyVipActivity.class, null);
            clickGoods(buy, 1);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_back).performClick();
            awaitToast("支付失败，取消订单.");
        } finally {
            PurchaseEndpoints.payTag = 0;
        }
        // Both parts are needed: a different order and a cancelled one, so an old cancelled order
        // cannot satisfy the wait.
        await(() -> PurchaseEndpoints.lastOrder() != before && PurchaseEndpoints.lastOrder().cancelled);
        assertEquals(2, PurchaseEndpoints.lastOrder().payTag);
        assertEquals(7, server.user(name).group());
    }

    @Test
    public void buyingVipNeedsALogin() throws Exception {
        // setUp left no one logged in, so tapping a goods row shows the toast, opens no dialog and
        // stores no order, and lastOrder is still the same object.
        PurchaseEndpoints.Order before = PurchaseEndpoints.lastOrder();
        BuyVipActivity buy = start(BuyVipActivity.class, null);
        clickGoods(buy, 0);

        awaitToast("请到首页【我的】进行登录再来购买VIP哟~！");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(before == PurchaseEndpoints.lastOrder());
    }

    @Test
    public void buysCoinsFromTheWalletWhichReloadsTheBalance() throws Exception {
        String name = loginWeChat();
        // The wallet starts the coin screen with a request intent; that intent is kept so that the
        // buy screen's result can be handed back through receiveResult as Android would, which
        // triggers the wallet's reload.
        UserCoinActivity wallet = start(UserCoinActivity.class, null);
        TextView score = wallet.findViewById(R.id.total_score);
        wallet.findViewById(R.id.buy_coin).performClick();
        Intent request = shadowOf(wallet).getNextStartedActivity();
        BuyCoinActivity buy = start(BuyCoinActivity.class, request);
        // Armed before clickGoods because, on this screen, tapping the goods starts payment with
        // no confirm dialog in between.
        WXStandIn.setNextPayPaid();
        clickGoods(buy, 0);
        payAnswer(buy, true);

        await(buy::isFinishing);
        shadowOf(wallet).receiveResult(request, Activity.RESULT_OK, shadowOf(buy).getResultIntent());
        await(() -> "100".equals(score.getText().toString()));
        // The new WeChat account ends with 100 on screen and 100 in its server wallet.
        assertEquals(100, PurchaseEndpoints.wallet(name).score);
    }

    @Test
    public void buysAgentStatusAfterTheDashboardRefusesANonAgent() throws Exception {
        // A plain user gets one toast when the dashboard loads and another when the users button
        // is tapped; after the agent purchase, a fresh dashboard shows the name as its tag and the
        // renewal label.
        String name = login(newUser());
        AgentActivity agent = start(AgentActivity.class, null);
        awaitToast("您不是代理，无法获取信息!请先购买代理.");
        agent.findViewById(R.id.agent_user_users).performClick();
        // Read without waiting, so this toast has to be shown synchronously by the click.
        assertEquals("您不是代理，请先购买代理!", ShadowToast.getTextOfLatestToast());

        agent.findViewById(R.id.buy_agent).performClick();
        BuyAgentActivity buy = next(agent, BuyAgentActivity.class);
        WXStandIn.setNextPayPaid();
        clickGoods(buy, 0);
        payAnswer(buy, true);
        awaitToast("恭喜!升级VIP成功!");

        // A new screen instance, so its data loads again after the purchase instead of reusing
        // what the first one loaded.
        AgentActivity again = start(AgentActivity.class, null);
        TextView tag = again.findViewById(R.id.agent_user_tag);
        await(() -> name.equals(tag.getText().toString()));
        assertEquals("已是合伙人代理，点我续费", ((TextView) again.findViewById(R.id.buy_agent)).getText().toString());
    }

    @Test
    public void anAgentOrderTheServerRefusesIsReported() throws Exception {
        // With no login the order request fails: the toast appears and lastOrder is still the same
        // object, so no order was stored.
        PurchaseEndpoints.Order before = PurchaseEndpoints.lastOrder();
        BuyAgentActivity buy = start(BuyAgentActivity.class, null);
        clickGoods(buy, 0);

        awaitToast("订单请求失败。");
        assertTrue(before == PurchaseEndpoints.lastOrder());
    }

    /** The wallet of a user with 5.00 of income, its withdrawal form filled in for 2.00. */
    private static UserCoinActivity walletWithAWithdrawalOfTwo(String name) throws Exception {
        // Income is added to the server wallet directly, so the screen shows 5.00 once it has
        // loaded.
        PurchaseEndpoints.earn(PurchaseEndpoints.wallet(name), "邀请收入", 5);
        UserCoinActivity wallet = start(UserCoinActivity.class, null);
        TextView money = wallet.findViewById(R.id.total_money);
        await(() -> "5.00".equals(money.getText().toString()));

        wallet.findViewById(R.id.draw_money).performClick();
        // The form opens after the tap without blocking, so this waits until real_name is present;
        // both fields are then found relative to it.
        await(() -> wallet.getWindow().getDecorView().findViewById(R.id.real_name) != null);
        ((EditText) inDialog(wallet, R.id.real_name, R.id.money)).setText("2");
        ((EditText) inDialog(wallet, R.id.real_name, R.id.real_name)).setText("张三");
        return wallet;
    }

    @Test
    public void withdrawsFromTheWalletAndListsIncomeAndWithdrawals() throws Exception {
        // 5.00 minus the 2.00 withdrawal leaves 3.00; the draw list then has one row of 2.00, and
        // the income list has one row with the label passed to earn.
        String name = loginWeChat();
        UserCoinActivity wallet = walletWithAWithdrawalOfTwo(name);
        TextView money = wallet.findViewById(R.id.total_money);
        inDialog(wallet, R.id.real_name, R.id.dialog_confirm).performClick();
        awaitToast("提现成功,请到微信零钱查看");
        await(() -> "3.00".equals(money.getText().toString()));

        wallet.findViewById(R.id.draw_detail).performClick();
        ListView draws = listWithRows(next(wallet, DrawDetailActivity.class), 1);
        assertEquals("2.00", text(draws.getAdapter().getView(0, null, draws), R.id.total_draw_money));
        wallet.findViewById(R.id.money_detail).performClick();
        ListView income = listWithRows(next(wallet, MoneyDetailActivity.class), 1);
        assertEquals("邀请收入", text(income.getAdapter().getView(0, null, income), R.id.name));
    }

    /** A finger's tap: a disabled view takes it without a click, as on a device. */
    private static void tap(View view) {
        // Sends DOWN and then UP 50 ms later at point (1,1) through the touch path, which honours
        // the enabled state; performClick does not check whether the view is enabled.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // onTouchEvent posts the click instead of running it, so the looper is idled to let the
        // first click run before the second tap arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSecondTapOnConfirmSendsNoSecondWithdrawal() throws Exception {
        // Two taps before any answer: a single recorded draw and a balance of 3.00 rather than
        // 1.00 show that only one withdrawal reached the server.
        String name = loginWeChat();
        UserCoinActivity wallet = walletWithAWithdrawalOfTwo(name);
        TextView money = wallet.findViewById(R.id.total_money);
        View confirm = inDialog(wallet, R.id.real_name, R.id.dialog_confirm);
        tap(confirm);
        tap(confirm);
        awaitToast("提现成功,请到微信零钱查看");
        await(() -> "3.00".equals(money.getText().toString()));
        assertEquals(1, PurchaseEndpoints.wallet(name).draws.size());
    }

    @Test
    public void aWithdrawalTheServerRefusesOpensNoForm() throws Exception {
        String name = loginWeChat();
        // A balance of 0.50 is refused on tapping draw_money: a toast appears, no form views
        // appear and no draw is recorded.
        PurchaseEndpoints.earn(PurchaseEndpoints.wallet(name), "红包", 0.5);
        UserCoinActivity wallet = start(UserCoinActivity.class, null);
        await(() -> "0.50".equals(((TextView) wallet.findViewById(R.id.total_money)).getText().toString()));

        wallet.findViewById(R.id.draw_money).performClick();
        awaitToast("余额不足1.00元,暂不能提现");
        assertNull(wallet.getWindow().getDecorView().findViewById(R.id.real_name));
        assertTrue(PurchaseEndpoints.wallet(name).draws.isEmpty());
    }

    /** An active agent (tag = its name) with money and one user under its tag. */
    private String agent(String name, double money) throws Exception {
        // The agent record goes straight into the server's static map; endTime is in seconds,
        // now/1000 plus 86400, one day ahead.
        PurchaseEndpoints.Agent agent = new PurchaseEndpoints.Agent();
        agent.tag = name;
        agent.endTime = (int) (System.currentTimeMillis() / 1000 + 86400);
        PurchaseEndpoints.earn(agent.wallet, "用户购买VIP", money);
        PurchaseEndpoints.agents.put(name, agent);
        String user = "sub-" + name;
        // The returned user carries the agent's tag, so it is the one row expected in the agent's
        // user list.
        server.addUser(user, "pw").agentTag = name;
        return user;
    }

    @Test
    public void agentWithdrawsAndSeesItsWithdrawalsUsersAndApp() throws Exception {
        // 5.00 less a withdrawal of 4 leaves 1.00; each detail screen is then opened from the
        // dashboard and holds one row.
        String name = loginWeChat();
        String user = agent(name, 5);
        AgentActivity agent = start(AgentActivity.class, null);
        TextView money = agent.findViewById(R.id.agent_user_money);
        await(() -> "5.00".equals(money.getText().toString()));

        agent.findViewById(R.id.draw_agent_money).performClick();
        await(() -> agent.getWindow().getDecorView().findViewById(R.id.real_name) != null);
        ((EditText) inDialog(agent, R.id.real_name, R.id.money)).setText("4");
        ((EditText) inDialog(agent, R.id.real_name, R.id.real_name)).setText("李四");
        inDialog(agent, R.id.real_name, R.id.dialog_confirm).performClick();
        awaitToast("提现成功,请到微信零钱查看");
        await(() -> "1.00".equals(money.getText().toString()));

        agent.findViewById(R.id.agent_user_draw_detail).performClick();
        ListView draws = listWithRows(next(agent, DrawDetailAgentActivity.class), 1);
        assertEquals("提现成功", text(draws.getAdapter().getView(0, null, draws), R.id.draw_status));
        agent.findViewById(R.id.agent_user_users).performClick();
        ListView users = listWithRows(next(agent, AgentUserActivity.class), 1);
        assertEquals(user, text(users.getAdapter().getView(0, null, users), R.id.vip_username));
        agent.findViewById(R.id.agent_user_money_detail).performClick();
        listWithRows(next(agent, MoneyDetailAgentActivity.class), 1);

        agent.findViewById(R.id.agent_user_app).performClick();
        AgentAppActivity app = next(agent, AgentAppActivity.class);
        TextView info = app.findViewById(R.id.agent_app_info);
        // Before generation the info shows agent_app_none and the promote button is hidden, while
        // the URL already ends with an apk name built from the tag.
        await(() -> app.getString(R.string.agent_app_none).equals(info.getText().toString()));
        assertTrue(((TextView) app.findViewById(R.id.agent_app_url)).getText().toString()
                .endsWith("/sywapp/application/apks/syw_" + name + "_release.apk"));
        assertEquals(View.GONE, app.findViewById(R.id.promote_agent_app).getVisibility());
        app.findViewById(R.id.generate_agent_app).performClick();
        // Generation completes without blocking, and the info text then includes the app's package
        // name.
        await(() -> info.getText().toString().contains("com.dordenor.xiaodaomuyu"));

        // Once the app exists, its promotion page opens from here.
        assertEquals(View.VISIBLE, app.findViewById(R.id.promote_agent_app).getVisibility());
        app.findViewById(R.id.promote_agent_app).performClick();
        AgentAppUIActivity page = next(app, AgentAppUIActivity.class);
        // The promotion page loads GET_AGENT_PROMOTE_URL followed by the same apk name.
        assertEquals(MyConstance.GET_AGENT_PROMOTE_URL + "syw_" + name + "_release.apk",
                shadowOf((WebView) page.findViewById(R.id.document_content)).getLastLoadedUrl());
        // The share tap has no assertion; the test only requires that it does not throw.
        page.findViewById(R.id.share_agent_app).performClick();
    }

    @Test
    public void bindsAnInviteCodeAfterShowingItsOwner() throws Exception {
        // The inviter is given the code 654321 in inviteCodes, and the new user's own code is read
        // back from that map and must match the code the screen shows.
        String inviter = newUser();
        PurchaseEndpoints.inviteCodes.put(inviter, "654321");
        String name = login(newUser());
        PromoteCodesActivity codes = start(PromoteCodesActivity.class, null);
        EditText own = codes.findViewById(R.id.invited_code);
        await(() -> own.getText().length() > 0);
        assertEquals(PurchaseEndpoints.inviteCodes.get(name), own.getText().toString());

        ((EditText) codes.findViewById(R.id.input_code)).setText("654321");
        // Entering the inviter's code opens a confirm form whose info mentions the inviter;
        // confirming stores invitedBy[name] = inviter.
        codes.findViewById(R.id.sure_promote).performClick();
        await(() -> codes.getWindow().getDecorView().findViewById(R.id.cancel_promote) != null);
        assertTrue(((TextView) inDialog(codes, R.id.cancel_promote, R.id.info)).getText().toString().contains(inviter));
        inDialog(codes, R.id.cancel_promote, R.id.sure_promote).performClick();
        awaitToast("填写成功,您和邀请人各获得10挖币");
        assertEquals(inviter, PurchaseEndpoints.invitedBy.get(name));
    }

    @Test
    public void listsPromotedUsersOnTwoLevels() throws Exception {
        // invitedBy forms a chain: first-name is invited by name, and second-name by first-name.
        // The first screen lists only direct invitees, and that row's second_user button opens the
        // next level.
        String name = login(newUser());
        server.addUser("first-" + name, "pw");
        server.addUser("second-" + name, "pw");
        PurchaseEndpoints.invitedBy.put("first-" + name, name);
        PurchaseEndpoints.invitedBy.put("second-" + name, "first-" + name);
        AboutMeActivity me = start(AboutMeActivity.class, null);
        me.findViewById(R.id.user_promote).performClick();
        PromoteCodesActivity codes = next(me, PromoteCodesActivity.class);
        codes.findViewById(R.id.promote_users).performClick();
        PromoteUsersActivity users = next(codes, PromoteUsersActivity.class);
        ListView list = listWithRows(users, 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("first-" + name, text(row, R.id.vip_username));

        row.findViewById(R.id.second_user).performClick();
        ListView second = listWithRows(next(users, PromoteUsersSecondActivity.class), 1);
        assertEquals("second-" + name, text(second.getAdapter().getView(0, null, second), R.id.vip_username));
    }

    @Test
    public void opensTheRedPacketOfTheDay() throws Exception {
        // Opening shows a dialog with the packet's name; opening the packet there adds one income
        // entry to the wallet.
        String name = login(newUser());
        RedpacketActivity packet = start(RedpacketActivity.class, null);
        packet.findViewById(R.id.open_today_redpacket).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("每日红包", ((TextView) dialog.findViewById(R.id.red_packet_name)).getText().toString());
        dialog.findViewById(R.id.red_packet_open).performClick();

        RedpacketDetailActivity detail = next(packet, RedpacketDetailActivity.class);
        // Takes the first packet in packetOpens, so the row count assumes the map holds only this
        // packet's opens.
        listWithRows(detail, PurchaseEndpoints.packetOpens.values().iterator().next().size());
        assertTrue(((TextView) detail.findViewById(R.id.redpacket_total_piece)).getText().toString().startsWith("已领取"));
        assertEquals(1, PurchaseEndpoints.wallet(name).income.size());
    }

    /** The account page, reached from the menu as a user does. */
    private static AboutMeActivity accountPage() throws Exception {
        MenuMainActivity menu = start(MenuMainActivity.class, null);
        menu.findViewById(R.id.about_me).performClick();
        return next(menu, AboutMeActivity.class);
    }

    @Test
    public void aLoggedOutUserOpensThePromotedUsersWithoutACrash() throws Exception {
        // Uncaught exceptions on background threads would not fail the test, so the default
        // handler is swapped for one that collects them and is restored in finally.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            AboutMeActivity me = accountPage();
            me.findViewById(R.id.user_promote).performClick();
            PromoteCodesActivity codes = next(me, PromoteCodesActivity.class);
            codes.findViewById(R.id.promote_users).performClick();
            PromoteUsersActivity users = next(codes, PromoteUsersActivity.class);
            // Gives the list request time to return before idling; the progress view must end
            // hidden and no crash may be recorded.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(crashes.toString(), crashes.isEmpty());
            assertEquals(View.GONE, users.findViewById(R.id.loading_stick_detail_progress).getVisibility());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aRedPacketArrivingAfterTheScreenIsLeftShowsNoDialog() throws Exception {
        // The queue is polled directly instead of through await, because idling the looper would
        // deliver the answer before back is pressed; once the answer waits in the queue, back is
        // pressed and idling must show no dialog.
        login(newUser());
        AboutMeActivity me = accountPage();
        me.findViewById(R.id.red_packet).performClick();
        RedpacketActivity packet = next(me, RedpacketActivity.class);
        packet.findViewById(R.id.open_today_redpacket).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (!answerQueued(packet)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        packet.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Whether today's red packet answer waits in the red packet screen's queue. */
    private static boolean answerQueued(RedpacketActivity packet) throws Exception {
        // Reads the private mHandler by reflection; PRE_REDPACKET_DATA is the message checked for
        // in its queue.
        Field handler = RedpacketActivity.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        return ((Handler) handler.get(packet)).hasMessages(RedpacketActivity.PRE_REDPACKET_DATA);
    }

    @Test
    public void listsTheVipUsers() throws Exception {
        // The new VIP user is expected in the first row of the list.
        String name = newUser();
        server.makeVip(name, 3650);
        VipUserActivity vips = start(VipUserActivity.class, null);
        ListView list = vips.findViewById(R.id.vipUserListView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(name, text(list.getAdapter().getView(0, null, list), R.id.vip_username));
    }

    @Test
    public void accountPageShowsTheGroupAndOpensTheInviteCodes() throws Exception {
        // A plain user sees the plain group label, the buy_vip string and a hidden vip_time, and
        // tapping user_promote launches PromoteCodesActivity; after logging in as a 30-day VIP, a
        // fresh page shows VIP and the renewal label.
        login(newUser());
        AboutMeActivity me = start(AboutMeActivity.class, null);
        assertEquals("普通用户", ((TextView) me.findViewById(R.id.user_group)).getText().toString());
        assertEquals(me.getString(R.string.buy_vip), ((TextView) me.findViewById(R.id.buy_vip)).getText().toString());
        assertEquals(View.GONE, me.findViewById(R.id.vip_time).getVisibility());
        me.findViewById(R.id.user_promote).performClick();
        assertEquals(PromoteCodesActivity.class.getName(),
                shadowOf(me).getNextStartedActivity().getComponent().getClassName());

        String vip = newUser();
        server.makeVip(vip, 30);
        login(vip);
        me = start(AboutMeActivity.class, null);
        assertEquals("VIP", ((TextView) me.findViewById(R.id.user_group)).getText().toString());
        assertEquals("已是VIP,点我续费", ((TextView) me.findViewById(R.id.buy_vip)).getText().toString());
    }

    @Test
    public void showsTheWeChatProfile() throws Exception {
        loginWeChat();
        UserDetailActivity detail = start(UserDetailActivity.class, null);
        assertEquals(WeixinUser.Instance().getNickname(), ((TextView) detail.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aboutAgentAppShowsTheAgentTag() throws Exception {
        // Expects "syw", the same prefix used in the agent apk names above.
        login(newUser());
        AboutAgentAppActivity about = start(AboutAgentAppActivity.class, null);
        assertEquals("syw", ((TextView) about.findViewById(R.id.agent_tag)).getText().toString());
    }
}
