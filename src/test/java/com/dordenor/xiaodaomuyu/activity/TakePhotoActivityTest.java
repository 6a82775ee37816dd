/*
 * Builds the filter camera, picks the second of its five filters and takes a shot. The shot must
 * land as a non-empty file in the SavePath folder of the kuaiqu AllConstanceData. havePicBtn must
 * then start FinishDealActivity.
 */
package com.dordenor.xiaodaomuyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.utils.SharedPreferencesUtils;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.ui.FinishDealActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The filter camera ("filter" on the home screens): a filtered shot is saved and its results screen opens. */
@RunWith(RobolectricTestRunner.class)
public class TakePhotoActivityTest {

    @Test
    public void aFilteredShotIsSavedIntoTheVideoFolder() {
        TakePhotoActivity camera = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        ViewGroup filters = camera.findViewById(R.id.menuLinearLayout);
        // Each filter entry is a group whose first child takes the click.
        assertEquals(5, filters.getChildCount());
        ((ViewGroup) filters.getChildAt(1)).getChildAt(0).performClick();

        camera.findViewById(R.id.takePicBtn).performClick();
        // Work posted by the shutter runs here, so the saved path is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        File shot = new File(SharedPreferencesUtils.getDefaultCurrentCameraPhotoPath(camera));
        assertEquals(new File(AllConstanceData.SavePath), shot.getParentFile());
        assertTrue(shot.length() > 0);

        camera.findViewById(R.id.havePicBtn).performClick();
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(FinishDealActivity.class.getName(), next.getComponent().getClassName());
    }
}
