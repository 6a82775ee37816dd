/*
 * Tests the watermarking screen, ImgMainActivity, under Robolectric. Before each test,
 * makePictures binds a real WaterMarkingService instance, creates the output folders and writes a
 * solid blue 320x240 JPEG and a solid red 40x30 PNG. Tests open the screen with a bundle of photo
 * paths or with a VIEW intent, then drive it through shadow alert dialogs, popup windows and
 * simulated activity results. For saves, the WaterMarkingCmd is pulled from the next
 * started-service intent and run on the service directly, and the output's pixels are checked.
 * waitFor, also used by FontManagerTest, polls a condition while advancing the main looper.
 */
package com.dordenor.xiaodaomuyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.manager.WaterMarkingCmd;
import com.dordenor.xiaodaomuyu.utils.MyConfig;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Watermarking photos: the saved file carries the watermark where it was placed; the rules before a save. */
@RunWith(RobolectricTestRunner.class)
public class ImgMainActivityTest {
    private Application app;
    private File photo, watermark;
    /**
     * The same service instance receives the bound connection and the onStartCommand calls the
     * tests make directly.
     */
    private WaterMarkingService service;

    @Before
    public void makePictures() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(WaterMarkingService.class);
        // Any bindService to WaterMarkingService now gets this instance's binder immediately.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, WaterMarkingService.class), service.onBind(null));
        new File(AllConstanceData.PicturePath).mkdirs();
        new File(AllConstanceData.ImageTempPath).mkdirs();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        photo = new File(dcim, "photo.jpg");
        // JPEG is lossy, so the photo is only close to pure blue; assertBlue allows for that with
        // thresholds.
        ImageIO.write(solid(320, 240, 0x0000FF), "jpg", photo);
        watermark = new File(dcim, "mark.png");
        // PNG keeps the watermark an exact red.
        ImageIO.write(solid(40, 30, 0xFF0000), "png", watermark);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time, not the looper's clock, which idleFor also advances.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives background threads time to work, and idleFor then moves the looper
            // clock on by 50 ms so delayed messages posted by those threads run.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    private static BufferedImage solid(int w, int h, int rgb) {
        // TYPE_INT_RGB has no alpha, so 0x0000FF gives pure blue and 0xFF0000 gives pure red.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        return image;
    }

    private ImgMainActivity open(String... photos) {
        Bundle bundle = new Bundle();
        ArrayList<String> list = new ArrayList<>();
        for (String p : photos) {
            list.add(p);
        }
        // The screen reads the paths as the list "AllSelected" inside the bundle extra "All"; with
        // no arguments the list is empty.
        bundle.putStringArrayList("AllSelected", list);
        Intent intent = new Intent(app, ImgMainActivity.class).putExtra("All", bundle);
        ImgMainActivity screen = Robolectric.buildActivity(ImgMainActivity.class, intent).setup().get();
        // Advances the looper by 500 ms so the photo's loading, posted during setup, finishes
        // before the test acts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        return screen;
    }

    /** The watermark menu's template entry; the template screen hands back a picture. */
    private void chooseTemplateWatermark(ImgMainActivity screen) {
        screen.findViewById(R.id.img_shuiyin).performClick();
        // The item at index 4 is the one whose start of TemplateActivity is checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(TemplateActivity.class.getName(), started.getComponent().getClassName());
        // Stands in for the template screen's answer by returning the red PNG's path under
        // bitmapPath.
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("bitmapPath", watermark.getPath()));
    }

    private void saveSoftDecode(ImgMainActivity screen) {
        screen.findViewById(R.id.btn_save_share).performClick();
        // Saving opens a popup whose soft_decode option starts the watermarking job.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.soft_decode).performClick();
    }

    @Test
    public void theSavedPhotoCarriesTheWatermarkWherePlaced() throws Exception {
        ImgMainActivity screen = open(photo.getPath());
        chooseTemplateWatermark(screen);
        saveSoftDecode(screen);

        Intent[] job = new Intent[1];
        // The array lets the lambda keep the intent it found.
        waitFor(() -> (job[0] = nextJob()) != null);
        WaterMarkingCmd cmd = (WaterMarkingCmd) job[0].getSerializableExtra("key_cmd");
        // Runs the job on the test thread, so the output file exists when the next line reads it.
        service.onStartCommand(job[0], 0, 1);

        BufferedImage out = ImageIO.read(new File(cmd.getOutFilePath()));
        assertEquals(320, out.getWidth());
        // The centre comes from the command's position and size: a 40x30 mark centred on the
        // 320x240 photo has posX 140 and posY 105, giving (160, 120). The tolerance of 2 pixels
        // allows for rounding.
        int cx = cmd.getPosX() + cmd.getImageWidth() / 2, cy = cmd.getPosY() + cmd.getImageHeight() / 2;
        assertTrue("watermark centred", Math.abs(cx - 160) <= 2 && Math.abs(cy - 120) <= 2);
        assertRed(out.getRGB(cx, cy));
        // Checks the centre is red and the corner at (5, 5), outside the mark, is still the
        // photo's blue.
        assertBlue(out.getRGB(5, 5));
        waitFor(() -> {
            // Peeking does not take the intent off the queue, so repeated polls see the same
            // start.
            Intent next = shadowOf(screen).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(FinishedWatermarkActivity.class.getName());
        });
    }

    /** The next watermarking job handed to the service (bindService intents are skipped). */
    private Intent nextJob() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so bindService intents without
        // key_cmd are dropped; the loop returns null once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.hasExtra("key_cmd")) {
                return intent;
            }
        }
        return null;
    }

    private static void assertRed(int rgb) {
        // In the packed int, bits 16 to 23 hold red and bits 0 to 7 hold blue; the wide thresholds
        // absorb JPEG colour drift.
        assertTrue(Integer.toHexString(rgb), ((rgb >> 16) & 0xff) > 200 && (rgb & 0xff) < 60);
    }

    private static void assertBlue(int rgb) {
        assertTrue(Integer.toHexString(rgb), (rgb & 0xff) > 200 && ((rgb >> 16) & 0xff) < 60);
    }

    @Test
    public void switchingThePhotoKeepsThePictureWatermarksSize() throws Exception {
        File big = new File(watermark.getParentFile(), "big.png");
        ImageIO.write(solid(400, 200, 0xFF0000), "png", big);
        MyConfig.setDefaultWatermarkWatermarkType(app, MyConfig.WATERMARK_TYPE_PICTURE);
        // Makes a 400x200 picture the default watermark, so the screen starts with a picture
        // watermark of a known size.
        MyConfig.setDefaultWatermarkPath(app, big.getPath());
        // The same path is passed twice so the photo strip has more than one entry to switch
        // between.
        ImgMainActivity screen = open(photo.getPath(), photo.getPath());
        pl.droidsonroids.gif.GifWatermarkImageView shown = screen.findViewById(R.id.iv_watermark);
        int height = shown.getWaterMarkDrawable().getIntrinsicHeight();

        screen.findViewById(R.id.img_xiangce).performClick();
        android.widget.AdapterView<?> strip = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.img_horizon_listview2);
        // Choosing a photo in the strip reloads the photo; the watermark drawable must keep the
        // height it had before.
        strip.performItemClick(null, 0, 0);
        assertEquals(height, shown.getWaterMarkDrawable().getIntrinsicHeight());
    }

    /** The watermark menu's text entry: the text watermark editor it shows. */
    private static android.app.Fragment openTextEditor(ImgMainActivity screen) {
        screen.findViewById(R.id.img_shuiyin).performClick();
        // Index 0 of the watermark menu opens the text editor, which the screen adds under the tag
        // "watermarkSetting".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getFragmentManager().findFragmentByTag("watermarkSetting");
    }

    @Test
    public void anEmptyTextIsRefusedAndALongTextBecomesTheWatermark() {
        ImgMainActivity screen = open(photo.getPath());
        android.app.DialogFragment editor = (android.app.DialogFragment) openTextEditor(screen);
        android.widget.EditText input = editor.getView().findViewById(R.id.edtInput);

        input.setText("");
        editor.getView().findViewById(R.id.sure).performClick();
        // An empty text is refused with a toast: the dialog stays open and the stored default text
        // is unchanged.
        assertEquals(screen.getString(R.string.please_input_word), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.getDialog().isShowing());
        assertEquals(AllConstanceData.DefaultWatermarkString, MyConfig.getDefaultWatermarkText(screen));

        editor.getView().findViewById(R.id.bigger).performClick();
        // The bigger button starts WordInputActivity, which the test builds from the very intent
        // the screen sent.
        Intent bigger = shadowOf(screen).getNextStartedActivity();
        WordInputActivity longText = Robolectric.buildActivity(WordInputActivity.class, bigger).setup().get();
        ((android.widget.EditText) longText.findViewById(R.id.long_et)).setText("小鱼");
        longText.findViewById(R.id.save_long_word).performClick();
        // Saving the long text writes it back into the editor's input field.
        assertEquals("小鱼", input.getText().toString());
        editor.getView().findViewById(R.id.sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("小鱼", MyConfig.getDefaultWatermarkText(screen));
        assertEquals(MyConfig.WATERMARK_TYPE_WORD, MyConfig.getDefaultWatermarkWatermarkType(screen));
        // Confirming stores the text, makes the watermark type word, and removes the editor
        // fragment.
        assertNull(screen.getFragmentManager().findFragmentByTag("watermarkSetting"));
    }

    /** The bitmap the watermark view shows. */
    private static android.graphics.Bitmap shownWatermark(ImgMainActivity screen) {
        pl.droidsonroids.gif.GifWatermarkImageView view = screen.findViewById(R.id.iv_watermark);
        // The cast assumes the watermark view holds a BitmapDrawable for the current watermark
        // type.
        return ((android.graphics.drawable.BitmapDrawable) view.getWaterMarkDrawable()).getBitmap();
    }

    @Test
    public void aChosenStickerBecomesTheWatermark() {
        File sticker = new File(AllConstanceData.ImageTempPath, "chosen-sticker.dat");
        // The sticker is the red PNG encrypted with ImageUtil.aesEncrypt; a shown bitmap of 40x30
        // whose centre is red shows the screen read it back into the original image.
        com.syvolin.utils.ImageUtil.aesEncrypt(watermark.getPath(), sticker.getPath());
        ImgMainActivity screen = open(photo.getPath());
        screen.findViewById(R.id.img_shuiyin).performClick();
        // Index 3 of the watermark menu starts StickActivity, and its result is simulated with the
        // encrypted file's path.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(StickActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("bitmapPath", sticker.getPath()));

        assertEquals(MyConfig.WATERMARK_TYPE_STICK, MyConfig.getDefaultWatermarkWatermarkType(app));
        android.graphics.Bitmap shown = shownWatermark(screen);
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        assertRed(shown.getPixel(20, 15));
    }

    @Test
    public void theEditorsBackgroundColourIsPutOnTheTextWatermarkAndTakenOff() {
        // Sets full opacity before opening the screen.
        MyConfig.setDefaultWatermarkAlpha(app, 100);
        ImgMainActivity screen = open(photo.getPath());
        android.view.View editor = openTextEditor(screen).getView();

        editor.findViewById(R.id.setting_background_color).performClick();
        android.view.View picker = editor.findViewById(R.id.colorpicker);
        // The picker is twelve equal cells, and 3.5/12 of its width lands in the middle of the
        // fourth cell; for example, a width of 240 gives x = 70.
        float red = picker.getWidth() * 3.5f / 12; // the fourth of the twelve cells
        android.graphics.Bitmap before = shownWatermark(screen);
        // Only an ACTION_UP is sent, since the picker's colour is chosen by this event alone.
        picker.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, red, 5, 0));
        assertEquals(android.graphics.Color.RED, MyConfig.getDefaultWatermarkBackgroundColor(app));
        assertEquals(MyConfig.WATERMARK_TYPE_WORD, MyConfig.getDefaultWatermarkWatermarkType(app));
        android.graphics.Bitmap coloured = shownWatermark(screen);
        // The bitmaps are compared by identity: a new object means the watermark was redrawn.
        assertTrue("redrawn", coloured != before);

        editor.findViewById(R.id.cancel_background_button).performClick();
        // Cancelling sets the stored background colour back to 0 and redraws again.
        assertEquals(0, MyConfig.getDefaultWatermarkBackgroundColor(app));
        assertTrue("redrawn", shownWatermark(screen) != coloured);
    }

    /** Opens the screen on a VIEW intent and checks that it shows the whole 320x240 photo. */
    private static ImgMainActivity openShowingThePhoto(Intent view) {
        ImgMainActivity screen = Robolectric.buildActivity(ImgMainActivity.class, view).setup().get();
        // Advances the looper by 500 ms so the photo named by the intent is decoded before the
        // preview is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        android.widget.ImageView shown = screen.findViewById(R.id.imgview_src);
        android.graphics.Bitmap preview = ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(320, preview.getWidth());
        assertEquals(240, preview.getHeight());
        return screen;
    }

    @Test
    public void aPhotoOpenedFromOutsideIsTheOneWatermarked() throws Exception {
        File saved = new File(AllConstanceData.PicturePath, "水印图片1.jpg"); // one of the app's own outputs
        // Copies the test photo under one of the app's own output names in the picture folder.
        java.nio.file.Files.copy(photo.toPath(), saved.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(saved), "image/jpeg");
        // The manifest must list ImgMainActivity among the handlers for a jpeg VIEW intent.
        assertTrue(app.getPackageManager().queryIntentActivities(view, 0).stream()
                .anyMatch(r -> r.activityInfo.name.equals(ImgMainActivity.class.getName())));
        ImgMainActivity screen = openShowingThePhoto(view);

        saveSoftDecode(screen);
        Intent[] job = new Intent[1];
        waitFor(() -> (job[0] = nextJob()) != null);
        // The job's source must be the opened file itself, not another copy of it.
        assertEquals(saved.getPath(), ((WaterMarkingCmd) job[0].getSerializableExtra("key_cmd")).getSrcFilePath());
    }

    @Test
    public void aPhotoSharedByAGalleryAsContentIsShown() throws Exception {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "shared.jpg");
        values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Creates a MediaStore row and writes the JPEG through the content resolver, so the screen
        // receives a content URI rather than a file path.
        android.net.Uri uri = app.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            java.nio.file.Files.copy(photo.toPath(), out);
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg");
        ImgMainActivity screen = openShowingThePhoto(view);
    }

    /** A press and release at one point of the view. */
    private static void tap(android.view.View view, float x, float y) {
        // A down at time 0 and an up 10 ms later at the same point, so the view sees a tap rather
        // than a drag.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tappingTheAlphaBarAtItsValueKeepsTheAlpha() {
        ImgMainActivity screen = open(photo.getPath());
        tap(screen.findViewById(R.id.verticalSeekBar), 5, 0); // the top: full opacity, the default
        // Tapping at the bar's current value must leave the stored alpha at 100.
        assertEquals(100, MyConfig.getDefaultWatermarkAlpha(app));
    }

    @Test
    public void tappingTheEditorsAlphaBarAtItsValueKeepsTheAlpha() {
        ImgMainActivity screen = open(photo.getPath());
        android.view.View bar = openTextEditor(screen).getView().findViewById(R.id.alpha_seekbar);
        // The editor's bar is horizontal, so its full-opacity end is at the right edge, halfway
        // down.
        tap(bar, bar.getWidth(), bar.getHeight() / 2); // the right end: full opacity, the default
        assertEquals(100, MyConfig.getDefaultWatermarkAlpha(app));
    }

    @Test
    public void withNoPhotoChosenNothingIsSaved() {
        // With no paths, the bundle carries an empty list.
        ImgMainActivity screen = open();
        screen.findViewById(R.id.btn_save_share).performClick();
        assertEquals(screen.getString(R.string.press_downleft_select_original), ShadowToast.getTextOfLatestToast());
        // The refusal comes before the save popup, so no popup was ever shown.
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void afterThreeFreeSavesTheReviewDialogComesFirst() throws Exception {
        // A stored count of 3 means the free saves are used up.
        MyConfig.setRepaintPictureSaveCount(app, 3);
        ImgMainActivity screen = open(photo.getPath());
        saveSoftDecode(screen);
        shadowOf(Looper.getMainLooper()).idle();
        // No job reached the service; instead a dialog is showing, and the count stays at 3.
        assertNull(nextJob());
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, MyConfig.getRepaintPictureSaveCount(app));
    }
}
