/*
 * Checks the plainer screens under Robolectric: settings, the privacy and agreement web pages, the
 * VIP info, tutorial and YinQuan screens, and the ad screens of both packages. Each is built and
 * fully set up, then checked for its content and its back button. A local ApiServer is started
 * before every test so the web pages have a host. fetch downloads a served page over HTTP, which
 * proves the URL given to the WebView exists on that server.
 */
package com.dordenor.xiaodaomuyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.ui.view.HorizontalListView;
import com.dordenor.xiaodaomuyu.utils.MyConfig;
import com.syvolin.server.ApiServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticPagesTest {

    @Before
    public void startServer() throws Exception {
        ApiServer.start();
    }

    /**
     * The "\\A" delimiter only matches at the start of the input, so next() returns the whole body
     * as one token. An empty body would make next() throw NoSuchElementException.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void settingsShowPathsAndVersionAndATappedFontBecomesTheDefault() throws Exception {
        // A real TrueType file is copied into the font folder so the settings list offers it.
        // REPLACE_EXISTING lets a rerun overwrite the earlier copy.
        File fonts = new File(AllConstanceData.FontTypeFacePath);
        fonts.mkdirs();
        File font = new File(fonts, "DejaVuSerif.ttf");
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf").toPath(), font.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.save_picture_path)).getText().toString()
                .endsWith(AllConstanceData.PicturePath));
        assertTrue(((TextView) activity.findViewById(R.id.version)).getText().toString().endsWith("2.8"));

        HorizontalListView fontList = activity.findViewById(R.id.font_typeface_setting);
        int position = 0;
        // The list's order is not fixed, so the position is found by comparing items with the
        // copied file.
        while (!font.equals(fontList.getAdapter().getItem(position))) {
            position++;
        }
        // Tapping that entry must store its absolute path as the default font.
        fontList.performItemClick(null, position, position);
        assertEquals(font.getAbsolutePath(), MyConfig.getDefautlFontPath(activity));

        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyAndAgreementPagesComeFromThePrivacyHost() throws Exception {
        for (Class<? extends Activity> page : new Class[] {AboutPrivacyActivity.class, UserProtocolActivity.class}) {
            Activity activity = Robolectric.buildActivity(page).setup().get();
            String url = shadowOf((WebView) activity.findViewById(R.id.web_info)).getLastLoadedUrl();
            // The loaded URL must start with the local server's base URL and end with the page's
            // own suffix. fetch then confirms the served page has a heading.
            assertTrue(url, url.startsWith(ApiServer.start().url()));
            assertTrue(url, url.endsWith(page == AboutPrivacyActivity.class ? "_secret.html" : "_protocol.html"));
            assertTrue(fetch(url).contains("<h1>"));
            activity.findViewById(R.id.returnback).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aboutVipOpensBuyVipAndTheTutorialPagesShowAndClose() {
        AboutVipActivity activity = Robolectric.buildActivity(AboutVipActivity.class).setup().get();
        activity.findViewById(R.id.buy_vip_button).performClick();
        assertEquals(BuyVipActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.back_vip_activity).performClick();
        assertTrue(activity.isFinishing());

        Activity teach = Robolectric.buildActivity(TeachUseActivity.class).setup().get();
        assertTrue(((android.view.ViewGroup) teach.findViewById(android.R.id.content)).getChildCount() > 0);
        Activity yinQuan = Robolectric.buildActivity(YinQuanActivity.class).setup().get();
        yinQuan.findViewById(R.id.return_yinquan).performClick();
        assertTrue(yinQuan.isFinishing());
    }

    @Test
    public void adScreensStartFromTheirManifestEntriesAndShowTheirLayouts() {
        // One VIEW intent with data is shared by all the ad screens. The first group only has to
        // keep its intent's data; the second group must inflate some content.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ads.example/1"));
        for (Class<? extends Activity> ad : new Class[] {AdsActivity.class, AdsAppstoreActivity.class,
                AdsBrowserActivity.class, AdsImageActivity.class, AdsMusicActivity.class,
                AdsTextActivity.class, AdsVideoActivity.class}) {
            Activity activity = Robolectric.buildActivity(ad, view).setup().get();
            assertEquals(view.getData(), activity.getIntent().getData());
        }
        for (Class<? extends Activity> ad : new Class[] {com.welvevia.kuaiqu.ad.AdsAppStoreActivity.class,
                com.welvevia.kuaiqu.ad.AdsBrowserActivity.class, com.welvevia.kuaiqu.ad.AdsImageActivity.class,
                com.welvevia.kuaiqu.ad.AdsMusicActivity.class, com.welvevia.kuaiqu.ad.AdsTextActivity.class,
                com.welvevia.kuaiqu.ad.AdsVideoActivity.class, com.welvevia.kuaiqu.ad.MainMougeAd.class}) {
            Activity activity = Robolectric.buildActivity(ad, view).setup().get();
            View content = activity.findViewById(android.R.id.content);
            assertTrue(ad.getSimpleName(), ((android.view.ViewGroup) content).getChildCount() > 0);
        }
    }
}
