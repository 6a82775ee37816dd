/*
 * Tests the template store under Robolectric: before each test the server gets a fixed class tree,
 * the template manager is cleared and the template folders are created. festivalMore opens the
 * store and follows the first tab's more button to a class page intent.
 * downloadedTemplateInTheEditor downloads a template on that page through a DownloadService bound
 * by hand, reopens the page to get the edit action and loads the file in CustomizeMainActivity.
 * The tests then confirm the edit, block the output path, or open a file that fails to decrypt.
 * waitFor advances the looper in 50 ms steps so that delayed posts and background results arrive.
 */
package com.dordenor.xiaodaomuyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.download.DownloadService;
import com.dordenor.xiaodaomuyu.download.DownloaderServiceConnection;
import com.dordenor.xiaodaomuyu.template.CustomizeMainActivity;
import com.dordenor.xiaodaomuyu.template.view.CustomImgContainer;
import com.dordenor.xiaodaomuyu.template.view.TemplateTextView;
import com.dordenor.xiaodaomuyu.ui.view.store.OriginalTemplateFragment;
import com.dordenor.xiaodaomuyu.utils.MyConfig;
import com.syvolin.manager.TemplateManager;
import com.syvolin.server.ApiServer;
import com.syvolin.server.TemplateEndpoints;
import com.syvolin.utils.MD5Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The template store: classes as tabs, a class page, a download, and the downloaded template in the editor. */
@RunWith(RobolectricTestRunner.class)
public class TemplateStoreTest {
    /**
     * A CustomImgContainer root with one TemplateTextView whose properties set an id, the text,
     * the colour ffff0000 as ARGB hex, and a left margin of 20; the editor test checks that the
     * text and the colour 0xffff0000 survive.
     */
    public static final String TEMPLATE_JSON = "{\"widget\":\"" + CustomImgContainer.class.getName() + "\",\"properties\":[],"
            + "\"views\":[{\"widget\":\"" + TemplateTextView.class.getName() + "\",\"properties\":["
            + "{\"name\":\"id\",\"type\":\"\",\"value\":\"textClick0\"},"
            + "{\"name\":\"text\",\"type\":\"string\",\"value\":\"春节快乐\"},"
            + "{\"name\":\"textcolor\",\"type\":\"color\",\"value\":\"ffff0000\"},"
            + "{\"name\":\"layout_marginLeft\",\"type\":\"dimen\",\"value\":\"20\"}]}]}";

    /**
     * Unlike a plain idle, idleFor moves the clock 50 ms each round, so messages posted with a
     * delay also run; there is no extra idle once the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * A 40 by 40 blank ARGB bitmap encoded as PNG, served as a template's image.
     */
    public static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Before
    public void serveTemplates() throws Exception {
        ApiServer.start();
        TemplateEndpoints.clear();
        // addClass(id, parent, name) builds 8 above 9, 9 above 52 and 60, and 52 above 53; the
        // download test expects the first tab's more button to carry CLASS_ID 53.
        TemplateEndpoints.addClass(8, 0, "模板");
        TemplateEndpoints.addClass(9, 8, "模板分类");
        TemplateEndpoints.addClass(52, 9, "节日");
        TemplateEndpoints.addClass(53, 52, "春节");
        TemplateEndpoints.addClass(60, 9, "文字");
        new TemplateManager().clearTemplateManager();
        new File(TemplateManager.StaticTemplateTempPath).mkdirs();
        new File(AllConstanceData.TemplatePath).mkdirs();
    }

    /** Opens the template store and taps "more" on its festival tab; gives the class page's intent. */
    private static Intent festivalMore() throws Exception {
        // Fragments appear only after the classes load, so this waits for the first fragment and
        // for its view.
        TemplateActivity store = Robolectric.buildActivity(TemplateActivity.class).setup().get();
        waitFor(() -> !store.getSupportFragmentManager().getFragments().isEmpty()
                && store.getSupportFragmentManager().getFragments().get(0).getView() != null);
        Fragment festival = store.getSupportFragmentManager().getFragments().get(0);
        assertTrue(festival instanceof OriginalTemplateFragment);
        festival.getView().findViewById(R.id.classify_more).performClick();
        // Returns the intent without starting it, so callers can build the class page themselves.
        return shadowOf(store).getNextStartedActivity();
    }

    @Test
    public void aClosedClassPageNoLongerListensForDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<TemplateDetailActivity> page = Robolectric.buildActivity(TemplateDetailActivity.class,
                festivalMore()).setup();
        TemplateDetailActivity detail = page.get();
        Intent progress = new Intent(DownloadService.DOCIN_ACTION_DOWN);
        assertTrue(shadowOf(app).hasReceiverForIntent(progress));

        detail.findViewById(R.id.back_stick).performClick();
        page.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(progress));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /** Downloads a template from its class page and opens it in the editor from a new class page. */
    private static CustomizeMainActivity downloadedTemplateInTheEditor() throws Exception {
        TemplateEndpoints.Item item = TemplateEndpoints.addTemplate(53, "春节快乐", png(), TEMPLATE_JSON);
        // The saved file's name is the MD5 hex of the full template URL plus SaveFileExs, so this
        // is where the download lands; deleting it first makes the page offer download instead of
        // edit.
        File saved = new File(TemplateManager.StaticTemplatePath,
                MD5Config.md5Hex(TemplateManager.SYW_TEMPLATE_URL + item.realUrl) + TemplateManager.SaveFileExs);
        saved.delete(); // downloaded by an earlier case
        Intent more = festivalMore();
        assertEquals(53, more.getIntExtra("CLASS_ID", 0));

        // the download service, bound as Android would bind it
        Application app = RuntimeEnvironment.getApplication();
        // The service is created here and its binder registered for its component, so bindService
        // can connect to it; the static Connection is set to null so that
        // DownloaderServiceConnection binds again instead of reusing one from an earlier test.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(new Intent(app, DownloadService.class)));
        Field connection = DownloaderServiceConnection.class.getDeclaredField("Connection");
        connection.setAccessible(true);
        connection.set(null, null);

        TemplateDetailActivity detail = Robolectric.buildActivity(TemplateDetailActivity.class, more).setup().get();
        GridView grid = detail.findViewById(R.id.getStickDetailGridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        Button action = grid.getAdapter().getView(0, null, grid).findViewById(R.id.template_action);
        assertEquals(detail.getString(R.string.template_download), action.getText().toString());
        action.performClick();
        // Waits until the downloaded file has content before reading it back.
        waitFor(() -> saved.length() > 0);
        assertTrue("kept encrypted", !TemplateManager.readFile(saved.getPath(), detail).contains("春节快乐"));

        // a new class page finds the downloaded file and offers to edit it
        TemplateDetailActivity again = Robolectric.buildActivity(TemplateDetailActivity.class, more).setup().get();
        GridView grid2 = again.findViewById(R.id.getStickDetailGridView);
        waitFor(() -> grid2.getAdapter() != null && grid2.getAdapter().getCount() == 1);
        Button edit = grid2.getAdapter().getView(0, null, grid2).findViewById(R.id.template_action);
        assertEquals(again.getString(R.string.template_edit), edit.getText().toString());
        edit.performClick();
        // The edit intent carries the saved file's path under TEMPLATE_PATH.
        Intent open = shadowOf(again).getNextStartedActivity();
        assertEquals(saved.getPath(), open.getStringExtra("TEMPLATE_PATH"));

        CustomizeMainActivity editor = Robolectric.buildActivity(CustomizeMainActivity.class, open).setup().get();
        CustomImgContainer container = editor.findViewById(R.id.container);
        assertEquals(1, container.getChildCount());
        assertEquals("春节快乐", ((TemplateTextView) container.getChildAt(0)).getText().toString());
        // Matches the textcolor in TEMPLATE_JSON, so the colour survived the download and the
        // load.
        assertEquals(0xffff0000, ((TemplateTextView) container.getChildAt(0)).getCurrentTextColor());
        return editor;
    }

    @Test
    public void aDownloadedTemplateOpensInTheEditor() throws Exception {
        // Confirming ends the editor with RESULT_OK, a non-empty file at bitmapPath and a
        // non-empty default watermark model file.
        CustomizeMainActivity editor = downloadedTemplateInTheEditor();
        editor.findViewById(R.id.btnConfirm).performClick();
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(new File(shadowOf(editor).getResultIntent().getStringExtra("bitmapPath")).length() > 0);
        assertTrue(new File(MyConfig.getDefaultWatermarkCurrentModel(editor)).length() > 0);
    }

    @Test
    public void aTemplateThatCannotBeWrittenIsReportedAsNotConverted() throws Exception {
        CustomizeMainActivity editor = downloadedTemplateInTheEditor();
        // A directory at the path where the editor writes makes that write fail: the
        // covert_template_fail toast appears and the editor stays open; finally removes the empty
        // directory so later writes succeed.
        File blocked = new File(AllConstanceData.TemplatePath, AllConstanceData.CurrentTemplateTempName);
        blocked.mkdirs(); // a folder where the editor writes the template's file
        try {
            editor.findViewById(R.id.btnConfirm).performClick();
            waitFor(() -> editor.getString(R.string.covert_template_fail).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(editor.isFinishing());
        } finally {
            blocked.delete();
        }
    }

    @Test
    public void aTemplateFileThatFailsToDecryptOpensAnEmptyEditor() throws Exception {
        // Plain bytes that are not an encrypted template; opening them gives an empty container,
        // while the editor stays open and still has its confirm button.
        File broken = new File(TemplateManager.StaticTemplatePath, "broken" + TemplateManager.SaveFileExs);
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an encrypted template".getBytes("UTF-8"));
        }
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CustomizeMainActivity.class)
                .putExtra("ACTIVITY_TAG", "TEMPLATE").putExtra("TEMPLATE_PATH", broken.getPath());
        CustomizeMainActivity editor = Robolectric.buildActivity(CustomizeMainActivity.class, open).setup().get();
        assertEquals(0, ((CustomImgContainer) editor.findViewById(R.id.container)).getChildCount());
        assertTrue(!editor.isFinishing());
        assertNotNull(editor.findViewById(R.id.btnConfirm));
    }
}
