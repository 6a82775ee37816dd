package com.dordenor.xiaodaomuyu.activity;

import static com.dordenor.xiaodaomuyu.activity.ImgMainActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetFontTTFSingleInstance;
import com.dordenor.xiaodaomuyu.download.DownloadService;
import com.dordenor.xiaodaomuyu.download.DownloaderServiceConnection;
import com.dordenor.xiaodaomuyu.utils.MyConfig;
import com.syvolin.server.ApiServer;
import com.syvolin.server.FontEndpoints;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The fonts screen downloads a catalogue font from the font store and makes it the default. */
@RunWith(RobolectricTestRunner.class)
public class FontManagerTest {

    @Test
    public void aCatalogueFontIsDownloadedAndSet() throws Exception {
        ApiServer.start();
        byte[] font = "a font file".getBytes("UTF-8");
        FontEndpoints.add("Castro.ttf", font);
        new File(AllConstanceData.FontOfficialTypeFacePath).mkdirs();
        GetFontTTFSingleInstance.instance().init();
        // The download connection is kept for the process; this test's application needs its own.
        java.lang.reflect.Field kept = DownloaderServiceConnection.class.getDeclaredField("Connection");
        kept.setAccessible(true);
        kept.set(null, null);
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));

        FontManagerActivity screen = Robolectric.buildActivity(FontManagerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.font_typeface_setting);
        int row = 0;
        while (!"Castro(34k)".equals(((GetFontTTFSingleInstance.FontInfo) list.getAdapter().getItem(row)).showName)) {
            row++;
        }
        final int castro = row;
        button(list, castro).performClick();

        File file = new File(AllConstanceData.FontOfficialTypeFacePath, "Castro.ttf");
        waitFor(() -> file.length() == font.length
                && screen.getString(R.string.unuse).contentEquals(button(list, castro).getText()));
        assertArrayEquals(font, Files.readAllBytes(file.toPath()));

        button(list, castro).performClick();
        assertEquals(file.getAbsolutePath(), MyConfig.getDefautlFontPath(screen));
        assertEquals(screen.getString(R.string.using), button(list, castro).getText().toString());
    }

    private static Button button(ListView list, int row) {
        return list.getAdapter().getView(row, null, list).findViewById(R.id.download_ttf);
    }
}
