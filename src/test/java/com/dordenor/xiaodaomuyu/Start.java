/*
 * Launches one activity under Robolectric and saves a picture of it. It resolves the activity
 * class from a system property, and starts the server and grants permissions before setup so that
 * the launch already sees them. It then lays out the window repeatedly while running queued
 * main-thread work, and finally renders the decor view into a bitmap written as PNG.
 */
package com.dordenor.xiaodaomuyu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.syvolin.server.ApiServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program in its host: starts the replacement API server, grants the permissions the
 * start screens ask for at launch (storage; the kuaiqu splash also the camera), launches the start
 * activity named by the "start" property (MainTabActivity by default) under Robolectric and writes
 * a PNG of its first screen to target/start.png. Run by README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start", "com.dordenor.xiaodaomuyu.activity.MainTabActivity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(name);
        ApiServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(start).setup().get();
        View root = activity.getWindow().getDecorView();
        // A fixed 720 by 1280 px window: measuring with EXACTLY makes the layout that size
        // whatever the emulated screen is.
        int width = 720, height = 1280;
        // Forty rounds of layout, idle and a 25 ms sleep give background work at least a second to
        // post its results.
        for (int i = 0; i < 40; i++) {
            // laid out, then a moment for the work started in the background (pictures, lists) to show
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + name + "; its screen is in " + out.getAbsolutePath());
    }
}
