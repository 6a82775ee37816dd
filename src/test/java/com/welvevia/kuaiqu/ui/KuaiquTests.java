/*
 * Helpers for the second program's Robolectric tests. await polls a condition while running the
 * paused main looper, so work posted back from worker threads gets done. picture writes a
 * solid-colour PNG after making the program's save and temp folders. saved lists the save folder
 * and never returns null.
 */
package com.welvevia.kuaiqu.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.welvevia.kuaiqu.data.AllConstanceData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Helpers of the second program's tests. */
final class KuaiquTests {

    /** Runs the main looper until the condition holds (10 s at most). */
    static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is set once, so the whole wait is limited to 10 s, not each poll; after
        // that, assertTrue fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the tasks posted to the main looper, such as handler posts from worker
            // threads; the 20 ms sleep gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the condition holds runs anything posted together with the change
        // that made it true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PNG of one colour, w x h, in dir (made with the program's folders). */
    static File picture(File dir, String name, int w, int h, int color) throws Exception {
        // mkdirs just returns false when a folder already exists, so the helper can be called any
        // number of times.
        new File(AllConstanceData.SavePath).mkdirs();
        new File(AllConstanceData.ImageTmepPath).mkdirs();
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect; the file holds w x h
            // pixels, all of the one colour.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The files in the save folder (made, as the splash makes it). */
    static File[] saved() {
        new File(AllConstanceData.SavePath).mkdirs();
        File[] files = new File(AllConstanceData.SavePath).listFiles();
        // listFiles gives null when the path is not a readable directory; the empty array lets
        // callers count or loop without a null check.
        return files == null ? new File[0] : files;
    }
}
