/*
 * Tests the fonts screen under Robolectric against a local ApiServer. Clicking a catalogue row's
 * button downloads the font served by FontEndpoints and a second click sets it as the default. A
 * font the server lacks toasts a failure and stays downloadable. A ttf file opened by a VIEW
 * intent is copied into the font folder and can be set and unset. Logging out clears the user and
 * revokes the token. fontsScreen must run before building the screen in download tests: it creates
 * the folder, reads the catalogue and binds a fresh DownloadService. The button helper rebuilds a
 * row from the adapter to read its current state.
 */
package com.dordenor.xiaodaomuyu.activity;

import static com.dordenor.xiaodaomuyu.activity.ImgMainActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetFontTTFSingleInstance;
import com.dordenor.xiaodaomuyu.download.DownloadService;
import com.dordenor.xiaodaomuyu.download.DownloaderServiceConnection;
import com.dordenor.xiaodaomuyu.utils.MyConfig;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.server.ApiServer;
import com.syvolin.server.FontEndpoints;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The fonts screen: a catalogue font is downloaded and set; a font opened from outside is copied; logout. */
@RunWith(RobolectricTestRunner.class)
public class FontManagerTest {

    @Test
    public void aCatalogueFontIsDownloadedAndSet() throws Exception {
        // Starts the local server that the endpoints and users below are registered on.
        ApiServer.start();
        byte[] font = "a font file".getBytes("UTF-8");
        // Serves these exact bytes under the file name, so the download can be compared byte for
        // byte.
        FontEndpoints.add("Castro.ttf", font);
        FontManagerActivity screen = fontsScreen();
        ListView list = screen.findViewById(R.id.font_typeface_setting);
        // The row is found by its shown name, so the test does not rely on where the catalogue
        // puts this font.
        final int castro = rowNamed(list, "Castro(34k)");
        button(list, castro).performClick();

        File file = new File(AllConstanceData.FontOfficialTypeFacePath, "Castro.ttf");
        // The download runs off the main thread, so this polls until the file holds every byte and
        // the row's button reads unuse; both are checked because either alone does not show that
        // the download has finished.
        waitFor(() -> file.length() == font.length
                && screen.getString(R.string.unuse).contentEquals(button(list, castro).getText()));
        assertArrayEquals(font, Files.readAllBytes(file.toPath()));

        // A second click on a downloaded row makes it the default font and switches the button to
        // using.
        button(list, castro).performClick();
        assertEquals(file.getAbsolutePath(), MyConfig.getDefautlFontPath(screen));
        assertEquals(screen.getString(R.string.using), button(list, castro).getText().toString());
    }

    @Test
    public void aFontTheHostLacksIsOfferedForDownloadAgain() throws Exception {
        ApiServer.start();
        FontManagerActivity screen = fontsScreen();
        ListView list = screen.findViewById(R.id.font_typeface_setting);
        final int aroly = rowNamed(list, "AROLY(424k)");
        // No bytes were registered for AROLY.ttf, so this download cannot succeed.
        button(list, aroly).performClick();

        // The failure toast is the fail_download string followed directly by the file name.
        waitFor(() -> (screen.getString(R.string.fail_download) + "AROLY.ttf").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(screen.getString(R.string.download), button(list, aroly).getText().toString());
        // After the failure the button offers the download again and no partial file is left
        // behind.
        assertFalse(new File(AllConstanceData.FontOfficialTypeFacePath, "AROLY.ttf").exists());
    }

    @Test
    public void aFontOpenedFromOutsideIsCopiedSetAndUnset() throws Exception {
        File outside = new File(Environment.getExternalStorageDirectory(), "Download/Serif.ttf");
        outside.getParentFile().mkdirs();
        // Needs the DejaVu Serif font installed on the machine running the tests; it is copied
        // into the emulated external storage as the outside file.
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf").toPath(), outside.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        File copy = new File(AllConstanceData.FontTypeFacePath, "Serif.ttf");
        // Removing an earlier copy makes the later byte comparison prove that this run did the
        // import.
        copy.delete();
        new File(AllConstanceData.FontOfficialTypeFacePath).mkdirs();
        GetFontTTFSingleInstance.instance().init(); // as the app's start does
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(outside), "application/x-font-ttf");
        // Checks that the manifest routes a ttf VIEW intent to the fonts screen, as a file manager
        // would.
        assertEquals(FontManagerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(open, 0).activityInfo.name);

        FontManagerActivity screen = Robolectric.buildActivity(FontManagerActivity.class, open).setup().get();
        // The import happens during setup, straight from the intent's data, so its toast is
        // already showing.
        assertEquals("字体文件导入成功!", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(outside.toPath()), Files.readAllBytes(copy.toPath()));
        // Advances the main looper by 2 s so delayed work posted while starting runs before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        ListView list = screen.findViewById(R.id.font_typeface_setting);
        // Searches backwards from the last row for the imported copy's path; if the copy were
        // missing, the row index would run below 0.
        int row = list.getAdapter().getCount() - 1;
        while (!copy.getPath().equals(((GetFontTTFSingleInstance.FontInfo) list.getAdapter().getItem(row)).getFontAbsolutePath())) {
            row--;
        }
        // Clicking the row itself toasts that font's absolute path.
        list.performItemClick(null, row, 0);
        assertEquals(copy.getPath(), ShadowToast.getTextOfLatestToast());

        // The first click makes the copy the default font, and the second click sets the default
        // back to "/Default" and shows unuse.
        button(list, row).performClick();
        assertEquals(copy.getPath(), MyConfig.getDefautlFontPath(screen));
        button(list, row).performClick();
        assertEquals("/Default", MyConfig.getDefautlFontPath(screen));
        assertEquals(screen.getString(R.string.unuse), button(list, row).getText().toString());
    }

    @Test
    public void loggingOutClearsTheUser() throws Exception {
        ApiServer server = ApiServer.start();
        server.addUser("font-user", "pw-font");
        // Clears both kinds of stored user so the login below starts from no session.
        SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
        WeixinUser.Instance().clear(RuntimeEnvironment.getApplication());
        LoginUserActivity login = Robolectric.buildActivity(LoginUserActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("font-user");
        ((EditText) login.findViewById(R.id.password)).setText("pw-font");
        login.findViewById(R.id.login).performClick();
        // The login screen finishes only after a successful login, so waiting for that means the
        // token is stored.
        waitFor(login::isFinishing);
        // The token is kept so the test can later check that the server revoked it.
        String token = SYWUser.Instance().getWebToken();
        // A one-element array lets the lambda record the call.
        boolean[] told = new boolean[1];
        // The listener is static, so it is reset at the end of the test; otherwise it would
        // outlive this test.
        FontManagerActivity.setLogoutSuccessListener(() -> told[0] = true);

        FontManagerActivity screen = Robolectric.buildActivity(FontManagerActivity.class).setup().get();
        Button logout = screen.findViewById(R.id.exit_login_setting);
        // The logout button is visible only while a user is logged in.
        assertEquals(android.view.View.VISIBLE, logout.getVisibility());
        logout.performClick();
        waitFor(() -> "退出登录成功!".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(LoginUserManager.isLogin());
        // The server no longer accepts this user's old token.
        assertNull(server.checkToken("font-user", token));
        assertTrue(told[0]);
        assertEquals(android.view.View.INVISIBLE, logout.getVisibility());
        FontManagerActivity.setLogoutSuccessListener(null);
    }

    /** The fonts screen, opened with the catalogue read and a download service of its own. */
    private static FontManagerActivity fontsScreen() throws Exception {
        // The folder must exist before init reads the catalogue, and the download writes into it.
        new File(AllConstanceData.FontOfficialTypeFacePath).mkdirs();
        GetFontTTFSingleInstance.instance().init();
        bindDownloadService();

        FontManagerActivity screen = Robolectric.buildActivity(FontManagerActivity.class).setup().get();
        // Runs the work the screen posted while starting, so the list is filled before rows are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The first row of the list that shows the name. */
    private static int rowNamed(ListView list, String showName) {
        int row = 0;
        // There is no bound check: a name missing from the list runs getItem past the end.
        while (!showName.equals(((GetFontTTFSingleInstance.FontInfo) list.getAdapter().getItem(row)).showName)) {
            row++;
        }
        return row;
    }

    /** The download connection is kept for the process; each test's application needs its own. */
    private static void bindDownloadService() throws Exception {
        // The static field Connection is set back to null through reflection, so this test's
        // application binds to its own service instead of one kept from an earlier test.
        java.lang.reflect.Field kept = DownloaderServiceConnection.class.getDeclaredField("Connection");
        kept.setAccessible(true);
        kept.set(null, null);
        DownloadService service = Robolectric.setupService(DownloadService.class);
        // From now on, any bindService to DownloadService in this application receives this
        // service's binder at once.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
    }

    private static Button button(ListView list, int row) {
        // Passing a null convertView makes the adapter inflate a fresh row from its current data,
        // so the button's text reflects the latest state.
        return list.getAdapter().getView(row, null, list).findViewById(R.id.download_ttf);
    }
}
