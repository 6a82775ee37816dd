/*
 * Covers the object-removal screen InpaintActivity and its picture picker. setUp empties the save
 * folder and inserts a picture record into the media store. It writes a 120x90 image at the file
 * path that record reports and reloads the folder list the picker reads, so the picture shows in
 * the picker grid. pick() returns the picture to the screen through the picker's result, and
 * save() clicks save and waits for the toast and one more file. The gate test relies on the save
 * count and the rating flag kept by KuaiquConfig, so its saves must run in order.
 */
package com.welvevia.kuaiqu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.view.PaintMatMaskDrawView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Remove an object: pick a picture in SelectOriginalPictruesActivity, paint the mask, process
 * (native: the run stops at that call on the JVM) and save, two free saves and then the rating gate.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InpaintTest {
    /**
     * Set in setUp; pick() finds it in the picker grid by equality.
     */
    private File picture;

    @Before
    public void setUp() throws Exception {
        for (File f : KuaiquTests.saved()) {
            f.delete();
        }
        // a picture in the device's picture index (the media store)
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "inpaint.png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The DATA column gives the file path the media store assigned, so the image is written
        // where the record points.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            picture = KuaiquTests.picture(file.getParentFile(), file.getName(), 120, 90, Color.GREEN);
        }
        // Reloads the folder data the picker reads, so that the record inserted above is listed.
        GetImageFolderSingleInstance.Instance(RuntimeEnvironment.getApplication()).flashInit();
    }

    /** Opens the picker from the screen and picks the test picture in its grid. */
    private void pick(InpaintActivity inpaint) {
        // The screen's ids come from this package's R and the picker's from the imported R, hence
        // the full name here.
        inpaint.findViewById(com.welvevia.kuaiqu.ui.R.id.select_picture_inpaint).performClick();
        ShadowActivity.IntentForResult request = shadowOf(inpaint).getNextStartedActivityForResult();
        SelectOriginalPictruesActivity picker = Robolectric.buildActivity(SelectOriginalPictruesActivity.class, request.intent).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.id_gridView);
        // The last matching position wins, and -1 remains if the picture is not in the grid.
        int index = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (picture.equals(grid.getAdapter().getItem(i))) {
                index = i;
            }
        }
        View cell = grid.getAdapter().getView(index, null, grid);
        // Clicking the cell's image selects it; picture_sure then finishes with result code 1 and
        // the path in "image_path".
        cell.findViewById(R.id.id_item_image).performClick();
        picker.findViewById(R.id.picture_sure).performClick();
        assertEquals(1, shadowOf(picker).getResultCode());
        assertEquals(picture.getPath(), shadowOf(picker).getResultIntent().getStringExtra("image_path"));
        // The screen gets the same code and intent through its result callback.
        shadowOf(inpaint).receiveResult(request.intent, 1, shadowOf(picker).getResultIntent());
    }

    private static void save(InpaintActivity inpaint) throws Exception {
        // Clearing toasts keeps the previous save's toast from satisfying the wait at once.
        ShadowToast.reset();
        int before = KuaiquTests.saved().length;
        inpaint.findViewById(com.welvevia.kuaiqu.ui.R.id.save_inpaint).performClick();
        KuaiquTests.await(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, KuaiquTests.saved().length);
        // Saved names change only once a second, so a second save within the same second would
        // reuse a name and the count check would fail.
        Thread.sleep(1000); // the saved names are to the second
    }

    @Test
    public void picksPaintsTheMaskAndStopsAtTheNativeRepaint() {
        InpaintActivity inpaint = Robolectric.buildActivity(InpaintActivity.class).setup().get();
        pick(inpaint);
        PaintMatMaskDrawView view = (PaintMatMaskDrawView) inpaint.findViewById(com.welvevia.kuaiqu.ui.R.id.paintMat);
        assertFalse(view.hasMask());
        long t = SystemClock.uptimeMillis();
        // Down and up at two points 10 pixels apart around the view's centre are enough to mark a
        // mask.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, view.getWidth() / 2f + 10, view.getHeight() / 2f, 0));
        assertTrue(view.hasMask());

        // OpenCV's and the repaint library's native code don't load on the JVM
        assertThrows(UnsatisfiedLinkError.class, () -> inpaint.findViewById(com.welvevia.kuaiqu.ui.R.id.sure).performClick());
    }

    @Test
    public void aPhotoFromThePickersCameraTileIsReturned() throws Exception {
        SelectOriginalPictruesActivity picker = Robolectric.buildActivity(SelectOriginalPictruesActivity.class).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.id_gridView);
        // Position 0 is the camera tile, so clicking it starts a capture instead of selecting a
        // picture.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.id_item_image).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        KuaiquTests.picture(new File(output.getPath()).getParentFile(), new File(output.getPath()).getName(), 40, 30, Color.RED);
        // The test writes the photo to EXTRA_OUTPUT itself; RESULT_OK then makes the picker finish
        // at once with that path.
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);

        assertTrue(picker.isFinishing());
        assertEquals(1, shadowOf(picker).getResultCode());
        assertEquals(output.getPath(), shadowOf(picker).getResultIntent().getStringExtra("image_path"));
    }

    @Test
    public void pickerConfirmedWithoutAPictureReturnsNothing() {
        SelectOriginalPictruesActivity picker = Robolectric.buildActivity(SelectOriginalPictruesActivity.class).setup().get();
        // With nothing selected, confirm finishes with RESULT_CANCELED rather than code 1.
        picker.findViewById(R.id.picture_sure).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void twoFreeSavesThenTheRatingGate() throws Exception {
        InpaintActivity inpaint = Robolectric.buildActivity(InpaintActivity.class).setup().get();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing()); // the first opens show how it works
        notice.findViewById(R.id.dialog_back).performClick();
        pick(inpaint);

        save(inpaint);
        save(inpaint);
        // Each successful save raises the stored count; two pass without a rating.
        assertEquals(2, KuaiquConfig.getInpaintSaveCount(inpaint));

        // A third save shows the rating dialog instead of saving, so both the count and the file
        // total stay at 2.
        inpaint.findViewById(com.welvevia.kuaiqu.ui.R.id.save_inpaint).performClick();
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        assertEquals(2, KuaiquConfig.getInpaintSaveCount(inpaint));
        assertEquals(2, KuaiquTests.saved().length);
        // Declining leaves the rating flag false, so the next save meets the dialog again.
        gate.findViewById(R.id.dialog_confirm).performClick(); // "not now"
        assertFalse(KuaiquConfig.getInpaintComment(inpaint));

        inpaint.findViewById(com.welvevia.kuaiqu.ui.R.id.save_inpaint).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_back).performClick(); // "go and rate"
        // Accepting records the rating and opens the store page for the app's package; after that,
        // saving works again.
        assertTrue(KuaiquConfig.getInpaintComment(inpaint));
        Intent market = shadowOf(inpaint).getNextStartedActivity();
        assertEquals("market://details?id=com.welvevia.kuaiqu.ui", market.getDataString());
        save(inpaint);
    }
}
