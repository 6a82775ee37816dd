/*
 * Exercises the photo screen CoverCropActivity through its popup menus and the result hand-offs to
 * the crop and doodle screens, with native graphics so that bitmaps are really decoded and drawn.
 * Each step clicks a button and takes the intent started for a result. It then builds the target
 * activity from that intent, or writes a file where the camera was told to write, and hands the
 * result back with receiveResult, because Robolectric launches nothing itself. The current picture
 * moves from the pick to the crop output to the doodled copy, and save writes whichever one is
 * current into the save folder.
 */
package com.welvevia.kuaiqu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.welvevia.kuaiqu.crop.Crop;
import com.welvevia.kuaiqu.crop.CropImageActivity;
import com.welvevia.kuaiqu.data.AllConstanceData;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Crop and doodle a photo: CoverCropActivity with the crop screen and CoverActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverCropTest {

    /**
     * Popup items are outside the activity's view tree, so the click goes to the content view of
     * the latest popup the application showed; call this right after the click that opens the
     * menu.
     */
    private static void popupClick(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
    }

    /**
     * One gesture: down, a single move and an up sharing the down time, 10 ms apart, so the stroke
     * starts at (x1,y1) and ends at (x2,y2) with no points between.
     */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void withoutAPictureNothingStarts() {
        CoverCropActivity screen = Robolectric.buildActivity(CoverCropActivity.class).setup().get();
        // Both the doodle and the crop buttons need a picture; each must only toast and start
        // nothing.
        for (int id : new int[] {R.id.cover, R.id.crop}) {
            screen.findViewById(id).performClick();
            assertEquals("请先选择照片！", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
        // Save has its own message for the same empty state.
        screen.findViewById(R.id.save_pictrue).performClick();
        assertEquals("没有要保存的照片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhotoTakenWithTheCameraIsTheOneToDoodleOn() throws Exception {
        CoverCropActivity screen = Robolectric.buildActivity(CoverCropActivity.class).setup().get();
        screen.findViewById(R.id.select_picture).performClick();
        popupClick(R.id.camera);
        // The capture intent names its output file through EXTRA_OUTPUT. The test writes a 40x30
        // green image there itself, then returns RESULT_OK with no data, as a camera writing to
        // EXTRA_OUTPUT does.
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        File shot = new File(((Uri) camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
        KuaiquTests.picture(shot.getParentFile(), shot.getName(), 40, 30, Color.GREEN);
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);

        screen.findViewById(R.id.cover).performClick();
        // The doodle screen gets the camera file's path in "path", which shows the shot became the
        // current picture.
        assertEquals(shot.getPath(), shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("path"));
    }

    /** A blue 200x150 photo to pick, with the save folder emptied. */
    private static File aPhotoAndNothingSaved() throws Exception {
        // The photo goes under the temp image path, and the save folder is emptied so callers can
        // count and index KuaiquTests.saved() from zero.
        File photo = KuaiquTests.picture(new File(AllConstanceData.ImageTmepPath), "photo.png", 200, 150, Color.BLUE);
        for (File f : KuaiquTests.saved()) {
            f.delete();
        }
        return photo;
    }

    @Test
    public void aPickLeftWithoutAPictureAfterACropKeepsTheCrop() throws Exception {
        File photo = aPhotoAndNothingSaved();
        CoverCropActivity screen = Robolectric.buildActivity(CoverCropActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.select_picture).performClick();
        popupClick(R.id.pictrue);
        // The gallery result carries the photo as a file Uri in its data.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        screen.findViewById(R.id.crop).performClick();
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropScreen.findViewById(R.id.crop_done).performClick();
        // The crop screen's own result intent is passed back, which makes the cropped output
        // current.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());

        // the gallery opens again and is left without a pick
        screen.findViewById(R.id.select_picture).performClick();
        popupClick(R.id.pictrue);
        // A cancelled pick with null data must leave the crop in place.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        screen.findViewById(R.id.save_pictrue).performClick();
        assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
        // 160 is the crop width, 80% of the 200-pixel photo, so the saved file is the crop and not
        // the original.
        assertEquals(160, BitmapFactory.decodeFile(KuaiquTests.saved()[0].getPath()).getWidth());
    }

    @Test
    public void picksCropsDoodlesAndSaves() throws Exception {
        File photo = aPhotoAndNothingSaved();
        CoverCropActivity screen = Robolectric.buildActivity(CoverCropActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);

        // pick from the gallery
        screen.findViewById(R.id.select_picture).performClick();
        popupClick(R.id.pictrue);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The request codes are the crop package's constants, which the screen's result handling
        // tells apart.
        assertEquals(Crop.REQUEST_PICK, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // crop: the crop screen writes 80% of the picture into the target
        screen.findViewById(R.id.crop).performClick();
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropScreen.findViewById(R.id.crop_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        Intent cropped = shadowOf(cropScreen).getResultIntent();
        // Crop.getOutput reads the output Uri from the result; 80% of 200x150 gives 160x120.
        Bitmap out = BitmapFactory.decodeFile(Crop.getOutput(cropped).getPath());
        assertEquals(160, out.getWidth());
        assertEquals(120, out.getHeight());
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, cropped);

        // doodle: an arrow in red across the picture, then "sure" returns the drawn copy
        screen.findViewById(R.id.cover).performClick();
        ShadowActivity.IntentForResult cover = shadow.getNextStartedActivityForResult();
        assertEquals(Crop.getOutput(cropped).getPath(), cover.intent.getStringExtra("path"));
        ActivityController<CoverActivity> controller = Robolectric.buildActivity(CoverActivity.class, cover.intent).setup();
        CoverActivity doodle = controller.get();
        // Pink is the pen colour before any choice is made.
        assertEquals(doodle.getString(R.string.pink_str), ((Button) doodle.findViewById(R.id.pen_color)).getText().toString());
        // Window focus is delivered before any stroke; the drag coordinates below use the paint
        // view's measured width and height.
        controller.windowFocusChanged(true);
        doodle.findViewById(R.id.cover_style).performClick();
        popupClick(R.id.arrow);
        doodle.findViewById(R.id.pen_color).performClick();
        popupClick(R.id.red_button);
        assertEquals(doodle.getString(R.string.arrow), ((Button) doodle.findViewById(R.id.cover_style)).getText().toString());
        assertEquals(doodle.getString(R.string.red_str), ((Button) doodle.findViewById(R.id.pen_color)).getText().toString());
        View paint = doodle.findViewById(R.id.cover_paint);
        // The arrow runs along the view's middle, 5 pixels in from each side, so it crosses the
        // picture's centre, and pixel (80,60) reads red later.
        drag(paint, 5, paint.getHeight() / 2f, paint.getWidth() - 5, paint.getHeight() / 2f);
        // then a red rectangle from (10,80) to (50,110) of the 160x120 picture, which fits the view
        doodle.findViewById(R.id.cover_style).performClick();
        popupClick(R.id.rect);
        // The 160x120 picture is fitted inside the view with its aspect ratio kept and is centred,
        // so picture point (px,py) sits at (left+px*scale, top+py*scale). E.g. in a 320x300 view
        // scale is min(2, 2.5)=2, left is 0 and top is 30, so (10,80) maps to (20,190).
        float scale = Math.min(paint.getWidth() / 160f, paint.getHeight() / 120f);
        float left = (paint.getWidth() - 160 * scale) / 2, top = (paint.getHeight() - 120 * scale) / 2;
        drag(paint, left + 10 * scale, top + 80 * scale, left + 50 * scale, top + 110 * scale);
        doodle.findViewById(R.id.sure_cover).performClick();
        // The screen finishes once the drawn copy is written, so the test waits for that before
        // reading the result.
        KuaiquTests.await(doodle::isFinishing);
        // The drawn file's path is nested in a "DATA" bundle under "img_path".
        String drawn = shadowOf(doodle).getResultIntent().getBundleExtra("DATA").getString("img_path");
        Bitmap result = BitmapFactory.decodeFile(drawn);
        // Alpha is forced to opaque before comparing, since stroke pixels may be blended. (80,60)
        // lies on the arrow, and (80,5) above it keeps the photo's blue. (10,95) is on the
        // rectangle's left edge and (20,95) is inside it and still blue, so the rectangle is drawn
        // as an outline.
        assertEquals(Color.RED, result.getPixel(80, 60) | 0xff000000);
        assertEquals(Color.BLUE, result.getPixel(80, 5));
        assertEquals(Color.RED, result.getPixel(10, 95) | 0xff000000);
        assertEquals(Color.BLUE, result.getPixel(20, 95));
        shadow.receiveResult(cover.intent, Activity.RESULT_OK, shadowOf(doodle).getResultIntent());

        // save into the save folder
        screen.findViewById(R.id.save_pictrue).performClick();
        assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
        File[] saved = KuaiquTests.saved();
        assertEquals(1, saved.length);
        // Exactly one file carrying the app tag in its name shows the save wrote once.
        assertTrue(saved[0].getName().startsWith(AllConstanceData.APP_TAG));
        assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
    }
}
