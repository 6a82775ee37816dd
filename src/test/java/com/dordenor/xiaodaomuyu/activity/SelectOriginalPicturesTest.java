/*
 * Runs the photo picker SelectOriginalPicturesActivity over two files written to DCIM, then the
 * MultiImagePreviewActivity it opens for a result, and checks what the watermark screen
 * ImgMainActivity receives. The folder singleton is rebuilt after the files exist so the picker
 * lists them; the grid is read after idling the main looper. The preview's result is handed back
 * to the picker through the same intent it was started with, and the picker then forwards its
 * remaining selection in the "All" bundle.
 */
package com.dordenor.xiaodaomuyu.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Choosing the photos: tick, preview and prune one, confirm; the watermark screen gets the rest. */
@RunWith(RobolectricTestRunner.class)
public class SelectOriginalPicturesTest {

    @Test
    public void thePrunedSelectionGoesToTheWatermarkScreen() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        // Each file gets one byte so that it exists on disk.
        File older = new File(dcim, "older.jpg"), newer = new File(dcim, "newer.jpg");
        for (File f : new File[] { older, newer }) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[] { 1 });
            }
        }
        // Distinct modification times fix the order: the newer file is listed first, as the
        // first-image check below confirms.
        older.setLastModified(1000000L);
        newer.setLastModified(2000000L);
        // Run after the files are written, so the folder index the picker reads includes them.
        GetImageFolderSingleInstance.Instance(RuntimeEnvironment.getApplication()).flashInit();

        SelectOriginalPicturesActivity picker = Robolectric.buildActivity(SelectOriginalPicturesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The "all pictures" folder counts the two files.
        assertEquals(2, picker.mImageFloders.get(0).getCount()); // "all pictures": the camera tile is no picture
        assertEquals(newer.getPath(), picker.mImageFloders.get(0).getFirstImagePath());
        GridView grid = picker.findViewById(R.id.id_gridView);
        // Grid position 0 holds the camera tile, so positions 1 and 2 tick the newer and then the
        // older picture.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.id_item_image).performClick();
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.id_item_image).performClick();

        picker.findViewById(R.id.btn_review_images).performClick();
        // Started for a result; the same intent is passed back through receiveResult below so the
        // picker accepts the preview's answer.
        Intent toPreview = shadowOf(picker).getNextStartedActivityForResult().intent;
        MultiImagePreviewActivity preview = Robolectric.buildActivity(MultiImagePreviewActivity.class, toPreview).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting in the preview drops the picture on show, the newer one, so only the older
        // remains selected.
        preview.findViewById(R.id.photo_bt_del).performClick();
        preview.findViewById(R.id.btn_to_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        shadowOf(picker).receiveResult(toPreview, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        // The done button shows the remaining count, (1) here.
        assertEquals(picker.getString(R.string.done_name) + "(1)", ((android.widget.Button) picker.findViewById(R.id.picture_sure)).getText().toString());

        picker.findViewById(R.id.picture_sure).performClick();
        Intent toWatermark = shadowOf(picker).getNextStartedActivity();
        assertEquals(ImgMainActivity.class.getName(), toWatermark.getComponent().getClassName());
        // The watermark screen gets exactly the older path, in the "AllSelected" list inside the
        // "All" bundle.
        assertEquals(Arrays.asList(older.getPath()), toWatermark.getBundleExtra("All").getStringArrayList("AllSelected"));
    }
}
