/*
 * Drives the login, WeChat entry, agent page and account activities against a local ApiServer.
 * After each job it checks toasts and activity results, the user singletons read through
 * LoginUserManager, and the strings saved by MyPreferenceUtil. Results arrive asynchronously, so
 * each step waits with await, which keeps idling the main looper until a condition holds.
 * restartApp imitates a fresh launch, and every test begins with a new server and cleared
 * singletons.
 */
package com.dordenor.xiaodaomuyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.wxapi.WXEntryActivity;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.RulesAccessManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.server.ApiServer;
import com.syvolin.utils.MyPreferenceUtil;
import com.syvolin.utils.SecurityUtil;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs through the login, agent page and account screens, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * A fresh server for each test, started in setUp; the tests seed and inspect its user table.
     */
    private ApiServer server;
    private LoginUserActivity activity;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
        WeixinUser.Instance().clear(RuntimeEnvironment.getApplication());
        // Clearing both singletons before building the login screen makes each test start logged
        // out.
        activity = Robolectric.buildActivity(LoginUserActivity.class).setup().get();
    }

    /**
     * Polls the condition for up to 10 s, idling the main looper between checks so posted
     * callbacks run. The final idle runs anything posted just as the condition turned true.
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

    private void press(int button, String username, String password) throws Exception {
        // Resetting first makes await wait for this press's toast, not an earlier one.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(button).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void registersAnAccount() throws Exception {
        press(R.id.register, "reg-user", "pw-123");

        assertEquals("注册成功,请登录", ShadowToast.getTextOfLatestToast());
        // The server keeps the registered password exactly as sent and tags the account syw.
        assertEquals("pw-123", server.user("reg-user").password);
        assertEquals("syw", server.user("reg-user").agentTag);
        assertFalse(activity.isFinishing());
        // Registering the same name a second time must fail.
        press(R.id.register, "reg-user", "other");
        assertEquals("用户名已存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logsInAndKeepsTheServersGroupAndRules() throws Exception {
        server.addUser("vip-user", "pw-vip");
        server.makeVip("vip-user", 30);

        press(R.id.login, "vip-user", "pw-vip");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The from extra tells the caller which login finished: syw_login here, wx_login for
        // WeChat.
        assertEquals("syw_login", shadowOf(activity).getResultIntent().getStringExtra("from"));
        SYWUser user = LoginUserManager.getLogingUser();
        assertEquals("vip-user", user.getUsername());
        assertTrue(LoginUserManager.isVIP());
        // The rules arrive encrypted and are read with the user's web token.
        assertTrue(RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(user.getRules(), user.getWebToken())));
        // The login is saved asynchronously, hence the wait before the stored string is checked.
        await(() -> MyPreferenceUtil.getSYWUserLocal(activity) != null);
        assertTrue(MyPreferenceUtil.getSYWUserLocal(activity).contains(user.getWebToken()));
        assertNull(MyPreferenceUtil.getWeixinUserLocal(activity));
        restartApp();
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // After restartApp, the main screen must show the name restored from the saved login.
        await(() -> "vip-user".equals(((TextView) main.findViewById(R.id.home_user_name)).getText().toString()));
    }

    @Test
    public void refusesEmptyFieldsAndAWrongPassword() throws Exception {
        server.addUser("plain-user", "right");

        // Empty fields must leave no empty-named user on the server. An empty login shows the same
        // failure text as a wrong password.
        press(R.id.register, "", "");
        assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(server.user(""));
        press(R.id.login, "", "");
        assertEquals(activity.getString(R.string.system_user_login_fail), ShadowToast.getTextOfLatestToast());
        press(R.id.login, "plain-user", "wrong");
        assertEquals(activity.getString(R.string.system_user_login_fail), ShadowToast.getTextOfLatestToast());

        assertFalse(activity.isFinishing());
        assertFalse(LoginUserManager.isLogin());
    }

    @Test
    public void logsInThroughWeChat() throws Exception {
        server.signInWeChat("小鱼");
        // The click only starts WXEntryActivity; building that activity from the started intent
        // completes the login and finishes the login screen.
        activity.findViewById(R.id.weixinlogin).performClick();
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());

        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        await(activity::isFinishing);

        assertEquals("wx_login", shadowOf(activity).getResultIntent().getStringExtra("from"));
        WeixinUser user = WeixinUser.Instance();
        // Identity check: the logged-in user must be the WeixinUser singleton itself.
        assertTrue(LoginUserManager.getLogingUser() == user);
        assertEquals("小鱼", user.getNickname());
        assertEquals(server.wechat.openid, user.getOpenid());
        // The WeChat login is backed by a server account, whose password and live web token the
        // user holds.
        assertEquals(server.user(user.getUsername()).password, user.getPassword());
        assertNotNull(server.checkToken(user.getUsername(), user.getWebToken()));
        await(() -> MyPreferenceUtil.getWeixinUserLocal(activity) != null);
        assertTrue(MyPreferenceUtil.getWeixinUserLocal(activity).contains(user.getAccess_token()));
        restartApp();
        MainTabActivity main;
        synchronized (server) { // WeChat answers the validation once the screen is up, as on a phone
            main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        }
        await(() -> "小鱼".equals(((TextView) main.findViewById(R.id.home_user_name)).getText().toString()));
    }

    /** The next start: the singletons are gone, the saved preferences stay. */
    private static void restartApp() {
        // The saved strings are read before clear and written back after it. Whatever clear does
        // to the preferences, they survive, as on a real restart, while the singletons start
        // empty.
        String syw = MyPreferenceUtil.getSYWUserLocal(RuntimeEnvironment.getApplication());
        String weixin = MyPreferenceUtil.getWeixinUserLocal(RuntimeEnvironment.getApplication());
        SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
        WeixinUser.Instance().clear(RuntimeEnvironment.getApplication());
        MyPreferenceUtil.setSYWUserLocal(RuntimeEnvironment.getApplication(), syw);
        MyPreferenceUtil.setWeixinUserLocal(RuntimeEnvironment.getApplication(), weixin);
    }

    @Test
    public void restoresTheSavedLoginOnTheNextStartWithTheServersRules() throws Exception {
        server.addUser("back-user", "pw-back");
        press(R.id.login, "back-user", "pw-back");
        String token = SYWUser.Instance().getWebToken();
        // The VIP status is set only after the login, so the VIP rules checked below must come
        // from the server's answer during the restore, not from the saved login.
        server.makeVip("back-user", 10);
        restartApp();
        assertFalse(LoginUserManager.isLogin());

        Robolectric.buildActivity(AgentAppUIActivity.class).setup();
        // The agent page restores the login in the background, and group 9 appearing shows that
        // the server's answer has been applied.
        await(() -> SYWUser.Instance().getGroupId() == 9);

        SYWUser user = LoginUserManager.getLogingUser();
        assertEquals("back-user", user.getUsername());
        // The restore must keep the saved web token rather than obtain a new one.
        assertEquals(token, user.getWebToken());
        assertTrue(RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(user.getRules(), token)));
        // The refreshed group is written back into the saved login as well.
        await(() -> MyPreferenceUtil.getSYWUserLocal(activity).contains("group_id:\"9\""));
        assertNull(MyPreferenceUtil.getWeixinUserLocal(activity));
    }

    @Test
    public void anExpiredTokenEndsTheLoginOnTheAccountPage() throws Exception {
        server.addUser("old-user", "pw-old");
        press(R.id.login, "old-user", "pw-old");
        server.expireWebToken(SYWUser.Instance().getWebToken());

        AboutMeActivity me = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        // Opening the account page checks the token, and the expired one ends the login: the user
        // is cleared, the saved login removed and the page shows the not-logged-in text.
        await(() -> "当前用户登录过期，请重新登录!".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(LoginUserManager.isLogin());
        assertNull(MyPreferenceUtil.getSYWUserLocal(me));
        assertEquals("未登录", ((TextView) me.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void anExpiredWeChatTokenIsRefreshed() throws Exception {
        activity.findViewById(R.id.weixinlogin).performClick();
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        await(activity::isFinishing);
        WeixinUser user = WeixinUser.Instance();
        String expired = user.getAccess_token();
        server.expireAccessToken(expired);

        // isUserValid swaps an expired access token for a new one through the refresh token, so
        // this call succeeds and changes the token.
        assertTrue(LoginUserManager.isUserValid(user));
        assertFalse(expired.equals(user.getAccess_token()));
        assertTrue(LoginUserManager.isUserValid(user));
        // With an unknown refresh token the swap fails, so an expired access token makes the user
        // invalid.
        user.setRefresh_token("unknown");
        server.expireAccessToken(user.getAccess_token());
        assertFalse(LoginUserManager.isUserValid(user));
    }

    @Test
    public void logsOutFromTheAccountPage() throws Exception {
        server.addUser("out-user", "pw-out");
        press(R.id.login, "out-user", "pw-out");
        String token = SYWUser.Instance().getWebToken();
        AboutMeActivity me = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("out-user", ((TextView) me.findViewById(R.id.user_name)).getText().toString());

        me.findViewById(R.id.exit_login).performClick();
        // The exit button asks for confirmation, and clicking dialog_back in the latest dialog
        // confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_back).performClick();
        await(() -> "退出登录成功!".equals(ShadowToast.getTextOfLatestToast()));

        // Logging out also revokes the token on the server.
        assertNull(server.checkToken("out-user", token));
        assertFalse(LoginUserManager.isLogin());
        assertNull(MyPreferenceUtil.getSYWUserLocal(me));
        assertEquals("未登录", ((TextView) me.findViewById(R.id.user_name)).getText().toString());
    }
}
