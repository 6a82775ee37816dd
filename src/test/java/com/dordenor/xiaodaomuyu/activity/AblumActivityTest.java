/*
 * Both tests write small files into the emulated external DCIM folder and refresh the image folder
 * singleton. They then drive the grid directly and read the intents or result the activity
 * produces through Robolectric shadows. The bytes are not valid images: the assertions rest only
 * on the file paths, their count and their modification times.
 */
package com.dordenor.xiaodaomuyu.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.ui.PicturesPreviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The album: the pictures ticked in the grid go to the share chooser and to the preview; a picture chosen as watermark goes back. */
@RunWith(RobolectricTestRunner.class)
public class AblumActivityTest {

    @Test
    public void theSharedIntentCarriesTheChosenPictures() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        File[] pictures = { new File(dcim, "a.jpg"), new File(dcim, "b.png"), new File(dcim, "c.jpg") };
        for (int i = 0; i < pictures.length; i++) {
            try (FileOutputStream out = new FileOutputStream(pictures[i])) {
                out.write(new byte[] { 1, 2, 3 });
            }
            // Modification times of 1000, 2000 and 3000 seconds make c.jpg the newest and a.jpg
            // the oldest, so after the camera tile the grid holds c, b, a.
            pictures[i].setLastModified(1000000L * (i + 1));
        }
        // This runs after the pictures exist and before the album starts, which is the order the
        // expected count of four relies on.
        GetImageFolderSingleInstance.Instance(RuntimeEnvironment.getApplication()).flashInit();

        AblumActivity album = Robolectric.buildActivity(AblumActivity.class).setup().get();
        // Idling the main looper runs the work the activity posted during setup before the grid is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = album.findViewById(R.id.id_gridView);
        assertEquals(4, grid.getAdapter().getCount()); // the camera tile, then newest first
        // Positions 1 and 3 are c.jpg and a.jpg, which is why both the shared list and the
        // previewed list expect pictures[2] then pictures[0].
        tick(grid, 1);
        tick(grid, 3);

        album.findViewById(R.id.picture_sure).performClick();
        // The share goes out wrapped in a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(album).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.fromFile(pictures[2]), Uri.fromFile(pictures[0])), streams);

        album.findViewById(R.id.btn_review_images).performClick();
        Intent preview = shadowOf(album).getNextStartedActivity();
        assertEquals(PicturesPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Arrays.asList(pictures[2].getPath(), pictures[0].getPath()),
                preview.getBundleExtra("All_Select").getStringArrayList("AllSelected"));
    }

    @Test
    public void aPictureChosenAsWatermarkGoesBack() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        File mark = new File(dcim, "mark.png");
        try (FileOutputStream out = new FileOutputStream(mark)) {
            out.write(new byte[] { 1 });
        }
        GetImageFolderSingleInstance.Instance(RuntimeEnvironment.getApplication()).flashInit();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectWatermarkPictureActivity.class).putExtra("activity_tag", "img");
        SelectWatermarkPictureActivity chooser = Robolectric.buildActivity(SelectWatermarkPictureActivity.class, intent).setup().get();
        GridView grid = chooser.findViewById(R.id.select_gridview);
        // This grid is expected to have no camera tile, so position 0 is mark.png.
        grid.performItemClick(null, 0, 0);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(mark.getPath(), shadowOf(chooser).getResultIntent().getBundleExtra("All_Shuiyin").getString("Shuiyin_Path"));
    }

    private static void tick(GridView grid, int position) {
        // getView with no view to reuse builds a fresh item for that position, and clicking its
        // image is what ticks the picture.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.id_item_image).performClick();
    }
}
