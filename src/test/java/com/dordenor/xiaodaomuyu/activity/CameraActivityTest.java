/*
 * Runs the camera screen under Robolectric with a shadow camera that delivers a real JPEG, presses
 * the shutter once, then checks the picture folder. It expects exactly one watermarked photo and a
 * non-empty thumbnail of the same name. The shadow replaces takePicture, so the screen's JPEG
 * callback runs synchronously inside the click. Idling the main looper before and after the click
 * lets the work the screen posts during setup and saving run before the files are read.
 */
package com.dordenor.xiaodaomuyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.camera.utils.FileOperateUtil;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The camera: one press (quick shutter) saves the photo with the watermark and its thumbnail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {

    /** Robolectric's camera, handing a real 320x240 JPEG to the picture callback as a device does. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            try {
                // An unpainted 320x240 image is enough here, because the callback only needs bytes
                // that a JPEG decoder accepts.
                BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", out);
                // Only the JPEG callback is called, with a null Camera; the shutter and raw
                // callbacks are never called.
                jpeg.onPictureTaken(out.toByteArray(), null);
            } catch (java.io.IOException e) {
                // An encoding failure fails the test rather than handing the screen no picture.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void aPressSavesTheWatermarkedPhotoAndItsThumbnail() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Runs the work the screen posted while starting, so the shutter is ready before it is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.btn_shutter_camera).performClick();
        // Lets the save and thumbnail work posted by the click finish before the folder is listed.
        shadowOf(Looper.getMainLooper()).idle();

        List<File> photos = FileOperateUtil.listFiles(AllConstanceData.PicturePath, ".jpg");
        // Drops every .jpg not named with the watermark prefix, so other pictures in the shared
        // folder do not change the count.
        photos.removeIf(f -> !f.getName().startsWith("拍照水印"));
        assertEquals(1, photos.size());
        // The thumbnail shares the photo's file name but lives in the folder getFolderPath returns
        // for 2 under the picture path.
        File thumbnail = new File(FileOperateUtil.getFolderPath(camera, 2, AllConstanceData.PicturePath), photos.get(0).getName());
        // length() is 0 for a missing file, so this checks both that the thumbnail exists and that
        // it has content.
        assertTrue(thumbnail.length() > 0);
    }
}
