/*
 * Robolectric tests of the program's first screens: the splash with and without granted
 * permissions, the main menu's buttons, and the tutorial WebView screen. Each test builds an
 * activity through setup(), triggers clicks or a permission result, then pops the shadow's next
 * started intent to see which screen would open. The main looper is advanced wherever the splash
 * has to run posted work before it moves on.
 */
package com.welvevia.kuaiqu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.dordenor.xiaodaomuyu.activity.AboutMeActivity;
import com.syvolin.yinquan.DocumentDetailActivity;
import com.welvevia.kuaiqu.data.AllConstanceData;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/** The second program's start: the splash, the menu hub and the plain screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartAndMenuTest {

    @Test
    public void splashPreparesTheFoldersAndOpensTheMenu() {
        Application app = RuntimeEnvironment.getApplication();
        // With both permissions granted before setup, the splash does not ask for them and only
        // has to reach its move to the menu.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Advancing the main looper's clock by 2 s runs any work the splash posted with a delay of
        // up to that long, before the intent is checked.
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The folders are checked only after the splash has run, so this test also covers their
        // creation.
        assertTrue(new File(AllConstanceData.SavePath).isDirectory());
        assertTrue(new File(AllConstanceData.ImageTmepPath).isDirectory());
        assertTrue(new File(AllConstanceData.VideoPath).isDirectory());
    }

    @Test
    public void splashAsksForThePermissionsAndGoesOnOnceGranted() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Without granted permissions the splash requests them; the index checks rely on CAMERA
        // coming before WRITE_EXTERNAL_STORAGE.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[1]);
        shadowOf(splash).getNextStartedActivity(); // the system's permission screen
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Even after 2 s nothing else has started, which shows that the splash waits for the
        // permission result instead of moving on.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // Request code 100 and two zeros (PackageManager.PERMISSION_GRANTED) stand for the user
        // allowing both; no dialog answers in the test, so the callback is called directly.
        splash.onRequestPermissionsResult(100, asked, new int[] {0, 0});
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicks a view and pops the intent it started, giving null when the click started no
     * activity; each pop empties the record, so every call sees only its own click.
     */
    private static Intent click(Activity menu, int id) {
        menu.findViewById(id).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void menuOpensEveryScreen() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        assertEquals(CoverCropActivity.class.getName(), click(menu, R.id.cover_crop).getComponent().getClassName());
        assertEquals(FindOriginalActivity.class.getName(), click(menu, R.id.find_original).getComponent().getClassName());
        assertEquals(InpaintActivity.class.getName(), click(menu, R.id.high_level).getComponent().getClassName());
        assertEquals(FinishDealActivity.class.getName(), click(menu, R.id.finish).getComponent().getClassName());
        assertEquals(TechActivity.class.getName(), click(menu, R.id.tech).getComponent().getClassName());
        assertEquals(AboutMeActivity.class.getName(), click(menu, R.id.me).getComponent().getClassName());
        assertEquals(AppRecommendActivity.class.getName(), click(menu, R.id.recomment_soft).getComponent().getClassName());
        // The rengong button opens DocumentDetailActivity from another package, with the string
        // extra ID set to "1".
        Intent document = click(menu, R.id.rengong);
        assertEquals(DocumentDetailActivity.class.getName(), document.getComponent().getClassName());
        assertEquals("1", document.getStringExtra("ID"));
        // The inpaint_video button starts no activity, so click returns null.
        assertEquals(null, click(menu, R.id.inpaint_video));

        // The logo button opens no screen; instead it shows a toast built from the app_version
        // string resource.
        click(menu, R.id.logo_button);
        assertEquals("当前版本:" + menu.getString(R.string.app_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tutorialShowsItsPageAndOpensItInTheBrowser() {
        TechActivity tech = Robolectric.buildActivity(TechActivity.class).setup().get();

        // The URL is read from the WebView's shadow; only its ending is checked here, and the
        // browser intent must later carry the same URL.
        String url = shadowOf((WebView) tech.findViewById(R.id.document_content)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/tech-article"));
        tech.findViewById(R.id.openUrl).performClick();
        Intent browser = shadowOf(tech).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        // The return button closes the screen instead of starting one.
        tech.findViewById(R.id.return_document_detail).performClick();
        assertTrue(tech.isFinishing());
    }
}
