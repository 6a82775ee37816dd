/*
 * Drives the template editor, the photo picker and crop screens, and My templates through
 * Robolectric, handing each started activity's result back by hand with receiveResult. Helpers
 * build the editor from the store or from a file, type text through SecondActivity, pick a 100x50
 * photo, and save a template row and file straight into the database. Tests share the LiteOrm
 * database and the template folders, so the setup empties the saved rows before each one. Steps
 * must run in order, since each result is matched to the intent that was taken from the
 * started-activity queue.
 */
package com.dordenor.xiaodaomuyu.template;

import static com.dordenor.xiaodaomuyu.activity.TemplateStoreTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.activity.TemplateStoreTest;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.template.database.AppContext;
import com.dordenor.xiaodaomuyu.template.database.TemplateModel;
import com.dordenor.xiaodaomuyu.template.view.CustomImgContainer;
import com.dordenor.xiaodaomuyu.utils.MyConfig;
import com.syvolin.manager.TemplateManager;
import com.welvevia.kuaiqu.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import vn.tungdx.mediapicker.MediaItem;

/**
 * My templates: a new template saved from the editor is listed, edited and deleted; share sends its file.
 * The editor: a picked and cropped image comes back as an image element; a file opened from outside and
 * the current watermark open in it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTemplatesTest {

    /** Types text into SecondActivity, started by the editor, and hands its result back. */
    private static void enterText(CustomizeMainActivity editor, String text) {
        // getNextStartedActivity removes the editor's request from the queue, and that same intent
        // is the key receiveResult uses to route the result back to the editor.
        Intent ask = shadowOf(editor).getNextStartedActivity();
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class, ask).setup().get();
        ((EditText) second.findViewById(R.id.et)).setText(text);
        second.findViewById(R.id.save).performClick();
        // The code and data come from whatever SecondActivity set when save was clicked, so the
        // editor sees the typed text as if the screen had really returned.
        shadowOf(editor).receiveResult(ask, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
    }

    private static CustomizeMainActivity openEditor(Activity store) {
        // peekNextStartedActivity leaves the store's intent queued, so back() can later take that
        // same intent and return the editor's result against it.
        return Robolectric.buildActivity(CustomizeMainActivity.class, shadowOf(store).peekNextStartedActivity()).setup().get();
    }

    /** Leaves the editor with the back key and gives its result to the store. */
    private static void back(TemplateStoreActivity store, CustomizeMainActivity editor) {
        // This must come before the back key, because it consumes the intent that opened the
        // editor, which receiveResult needs as its request key.
        Intent started = shadowOf(store).getNextStartedActivity();
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(store).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Idling the main looper lets the store run what it posted after the result, so the title
        // count and grid are current for the next asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Removes every saved TemplateModel row so each test starts from zero, because the tests wait
     * for a count of exactly one and for an empty list after delete.
     */
    @Before
    public void noSavedTemplates() {
        // Makes sure the template folder exists before anything reads or writes in it.
        new File(AllConstanceData.TemplatePath).mkdirs();
        for (TemplateModel model : AppContext.getLiteOrm().query(TemplateModel.class)) {
            AppContext.getLiteOrm().delete(model);
        }
    }

    /**
     * Builds a fresh view for the first grid item with no recycled view, so calling it again after
     * a save, edit or delete reflects the adapter's current data.
     */
    private static View cell(TemplateStoreActivity store) {
        GridView grid = store.findViewById(R.id.listTemplateView);
        return grid.getAdapter().getView(0, null, grid);
    }

    /** The editor opened as from the store, its request for a picture, and ShowPhotoActivity with a 100x50 photo picked. */
    private static final class PickedPhoto {
        /**
         * The PNG written for the pick, which the crop test later checks still exists.
         */
        final File photo;
        final CustomizeMainActivity editor;
        /**
         * The editor's request that started ShowPhotoActivity, needed later to hand that screen's
         * result back to the editor.
         */
        final Intent pick;
        final ShowPhotoActivity show;

        PickedPhoto(File photo, CustomizeMainActivity editor, Intent pick, ShowPhotoActivity show) {
            this.photo = photo;
            this.editor = editor;
            this.pick = pick;
            this.show = show;
        }
    }

    /**
     * Writes a blank 100x50 PNG, opens the editor as the store would, and clicks add image, whose
     * started intent becomes ShowPhotoActivity. That screen starts its own picker when set up, and
     * the picker's answer is faked with a single MediaItem for the file under
     * extra_media_selected.
     */
    private static PickedPhoto pickAPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The temp image folder is created first, ahead of the crop steps that work on the picked
        // photo.
        new File(AllConstanceData.ImageTempPath).mkdirs();
        File photo = new File(Environment.getExternalStorageDirectory(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CustomizeMainActivity editor = Robolectric.buildActivity(CustomizeMainActivity.class,
                new Intent(app, CustomizeMainActivity.class).putExtra("ACTIVITY_TAG", "TEMPLATE_STORE")).setup().get();
        editor.findViewById(R.id.btnAddImageView).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        ShowPhotoActivity show = Robolectric.buildActivity(ShowPhotoActivity.class, pick).setup().get();
        ArrayList<MediaItem> picked = new ArrayList<>();
        picked.add(new MediaItem(MediaItem.PHOTO, Uri.fromFile(photo)));
        // The picker intent is taken off ShowPhotoActivity's queue and used as the request key, so
        // the reply arrives as the answer to its own request.
        shadowOf(show).receiveResult(shadowOf(show).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("extra_media_selected", picked));
        return new PickedPhoto(photo, editor, pick, show);
    }

    @Test
    public void aPickedAndCroppedImageComesBackIntoTheEditor() throws Exception {
        // This test expects each completed crop to cut both sides to four fifths: 100x50 becomes
        // 80x40, then 64x32.
        PickedPhoto picked = pickAPhoto();
        ShowPhotoActivity show = picked.show;

        for (int i = 0; i < 2; i++) { // cropped twice: 100x50, 80x40, 64x32
            // Each round takes the crop request from the queue, builds the crop screen on it,
            // presses done, and returns that screen's result to ShowPhotoActivity before the next
            // round.
            show.findViewById(R.id.btnCrop).performClick();
            Intent crop = shadowOf(show).getNextStartedActivity();
            CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
            cropScreen.findViewById(com.welvevia.kuaiqu.ui.R.id.crop_done).performClick();
            shadowOf(show).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        }
        assertTrue("the picked photo is kept", picked.photo.exists());
        show.findViewById(R.id.btnOk).performClick();
        // ShowPhotoActivity's result is sent back to the editor against the original pick request,
        // which adds the image element.
        shadowOf(picked.editor).receiveResult(picked.pick, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());

        CustomImgContainer container = picked.editor.findViewById(R.id.container);
        // The child must exist, be visible and hold a drawable before its bitmap is read,
        // otherwise the casts on the next line would fail on null.
        waitFor(() -> container.getChildCount() == 1 && container.getChildAt(0).getVisibility() == View.VISIBLE
                && ((ImageView) container.getChildAt(0)).getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) container.getChildAt(0)).getDrawable()).getBitmap();
        // Sixty-four by thirty-two shows that both crops were applied, not only the first.
        assertEquals(64, shown.getWidth());
        assertEquals(32, shown.getHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // reads the picture files as they are
    public void aCropAfterACancelledCropStillWorks() throws Exception {
        PickedPhoto picked = pickAPhoto();
        ShowPhotoActivity show = picked.show;

        // Done, cancel, done: only the two done presses shrink the picture, so it still ends at 64
        // wide, and the cancel in between must not stop the next crop from opening.
        for (int button : new int[] {com.welvevia.kuaiqu.ui.R.id.crop_done, com.welvevia.kuaiqu.ui.R.id.crop_cancel,
                com.welvevia.kuaiqu.ui.R.id.crop_done}) { // 100x50 to 80x40, a cancelled crop, then 64x32
            show.findViewById(R.id.btnCrop).performClick();
            Intent crop = shadowOf(show).getNextStartedActivity();
            CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
            // A crop screen that closes itself at once would be finishing here; the check runs on
            // every round, including the one after the cancel.
            assertFalse("the crop screen shows the picture", cropScreen.isFinishing());
            cropScreen.findViewById(button).performClick();
            shadowOf(show).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        }
        show.findViewById(R.id.btnOk).performClick();
        shadowOf(picked.editor).receiveResult(picked.pick, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());

        CustomImgContainer container = picked.editor.findViewById(R.id.container);
        waitFor(() -> container.getChildCount() == 1 && ((ImageView) container.getChildAt(0)).getDrawable() != null);
        assertEquals(64, ((BitmapDrawable) ((ImageView) container.getChildAt(0)).getDrawable()).getBitmap().getWidth());
    }

    /** The editor on a template file of one text, laid out. */
    private static CustomImgContainer editorOnATemplate() throws Exception {
        // The file holds the shared template JSON, and the editor reads it from the ACTION_VIEW
        // data URI as a file opened from outside.
        File file = new File(Environment.getExternalStorageDirectory(), "编辑.syw");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(TemplateStoreTest.TEMPLATE_JSON.getBytes("UTF-8"));
        }
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CustomizeMainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file));
        CustomizeMainActivity editor = Robolectric.buildActivity(CustomizeMainActivity.class, open).setup().get();
        // Running the main looper lets the editor finish loading and laying out the text, so the
        // tests can read its position and size.
        shadowOf(Looper.getMainLooper()).idle();
        return editor.findViewById(R.id.container);
    }

    private static void touch(View v, int action, float x, float y) {
        // The down and event times are both zero and the meta state is zero; the container
        // receives the event as if it were a finger.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View v, float x, float y) {
        // A tap is a down followed by an up at the same point, with no move in between.
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDragBesideATextLeavesItInPlace() throws Exception {
        CustomImgContainer container = editorOnATemplate();
        View text = container.getChildAt(0);
        int left = text.getLeft();
        // The vertical middle of the text, so the drag runs level with it, just to its right.
        float y = (text.getTop() + text.getBottom()) / 2f;
        // The press lands two pixels right of the text and the drag ends 60 pixels right of it.
        // The text's left edge must not change, because the touch never started on it.
        touch(container, MotionEvent.ACTION_DOWN, text.getRight() + 2, y);
        touch(container, MotionEvent.ACTION_MOVE, text.getRight() + 60, y);
        touch(container, MotionEvent.ACTION_UP, text.getRight() + 60, y);
        assertEquals(left, text.getLeft());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapWhereTheHiddenDeleteIconWasKeepsTheText() throws Exception {
        CustomImgContainer container = editorOnATemplate();
        View text = container.getChildAt(0);
        // Tapping the middle of the text selects it, and drawing to a bitmap then paints its frame
        // and icons.
        tap(container, (text.getLeft() + text.getRight()) / 2f, (text.getTop() + text.getBottom()) / 2f);
        container.draw(new Canvas(Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888)));
        tap(container, container.getWidth() - 1, container.getHeight() - 1); // empty space: the frame and icons go
        // This point is four pixels left of and one below the text's top-left corner. After the
        // deselect, a tap here must not delete the text.
        tap(container, text.getLeft() - 4, text.getTop() + 1);
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void theEditorOpensAFileFromOutsideAndTheCurrentWatermark() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        File shared = new File(download, "朋友的模板.syw");
        try (FileOutputStream out = new FileOutputStream(shared)) {
            out.write(TemplateStoreTest.TEMPLATE_JSON.getBytes("UTF-8"));
        }
        // The same ACTION_VIEW with a generic binary type must resolve through the manifest to the
        // editor, or other apps could not open the file in it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(shared), "application/octet-stream");
        assertTrue(app.getPackageManager().queryIntentActivities(view, 0).stream()
                .anyMatch(r -> r.activityInfo.name.equals(CustomizeMainActivity.class.getName())));
        CustomizeMainActivity editor = Robolectric.buildActivity(CustomizeMainActivity.class,
                view.setClass(app, CustomizeMainActivity.class)).setup().get();
        CustomImgContainer container = editor.findViewById(R.id.container);
        assertEquals("春节快乐", ((TextView) container.getChildAt(0)).getText().toString());
        // Confirming a template opened from a file asks for a name, and pressing the dialog's
        // positive button saves it as one row in My templates.
        editor.findViewById(R.id.btnConfirm).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("朋友的模板");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> AppContext.getLiteOrm().query(TemplateModel.class).size() == 1);

        // "use" in My templates makes it the current watermark, which the editor opens without extras
        TemplateStoreActivity store = Robolectric.buildActivity(TemplateStoreActivity.class).setup().get();
        // Clicking the item in My templates makes it the current watermark and closes the store
        // with RESULT_OK.
        cell(store).findViewById(R.id.vg_item).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        // Built with no intent extras, the editor falls back to the current watermark and shows
        // its text.
        CustomizeMainActivity current = Robolectric.buildActivity(CustomizeMainActivity.class).setup().get();
        CustomImgContainer loaded = current.findViewById(R.id.container);
        assertEquals("春节快乐", ((TextView) loaded.getChildAt(0)).getText().toString());
        current.findViewById(R.id.btnConfirm).performClick();
        waitFor(current::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(current).getResultCode());
        // Confirming from this editor finishes it, returning a bitmapPath extra that names a file
        // which must not be empty.
        assertTrue(new File(shadowOf(current).getResultIntent().getStringExtra("bitmapPath")).length() > 0);
        // The current watermark path must point at a file that still holds the template's text.
        assertTrue(TemplateManager.readFile(MyConfig.getDefaultWatermarkCurrentModel(app), current).contains("春节快乐"));
    }

    /** A template file of one text in the templates folder, saved in My templates under the name. */
    private static File savedTemplate(String name) throws Exception {
        // Writes the template file and a row naming it directly, skipping the editor, so the row
        // has a name and path but nothing more.
        new File(AllConstanceData.MODEL_PATH).mkdirs();
        File file = new File(AllConstanceData.MODEL_PATH, name + ".syw");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(TemplateStoreTest.TEMPLATE_JSON.getBytes("UTF-8"));
        }
        TemplateModel model = new TemplateModel();
        model.setTemplateName(name);
        model.setTemplatePath(file.getPath());
        AppContext.getLiteOrm().save(model);
        return file;
    }

    @Test
    public void shareSendsTheTemplateFile() throws Exception {
        File file = savedTemplate("分享的模板");
        TemplateStoreActivity store = Robolectric.buildActivity(TemplateStoreActivity.class).setup().get();
        cell(store).findViewById(R.id.share_template).performClick();
        // Item 1 in the share dialog is the choice that sends the file; a wrapper intent comes
        // out, and the send intent sits in its EXTRA_INTENT, as with a chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent send = shadowOf(store).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream's URI path must be the saved file's own path.
        assertEquals(file.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void aTemplateWithoutAPreviewIsStillUsed() throws Exception {
        File file = savedTemplate("没有预览");
        TemplateStoreActivity store = Robolectric.buildActivity(TemplateStoreActivity.class).setup().get();
        // The row was saved without going through the editor, yet using it still succeeds and
        // stores its file path as the current watermark.
        cell(store).findViewById(R.id.vg_item).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        assertEquals(file.getPath(), MyConfig.getDefaultWatermarkCurrentModel(store));
    }

    @Test
    public void aSavedTemplateIsListedEditedAndDeleted() throws Exception {
        new File(AllConstanceData.TemplatePath).mkdirs();
        TemplateStoreActivity store = Robolectric.buildActivity(TemplateStoreActivity.class).setup().get();
        TextView title = store.findViewById(R.id.input_title);
        // With no saved rows, the title is the bare string with no count.
        assertEquals(store.getString(R.string.exit_template), title.getText().toString());

        // Starts the editor from the store; openEditor only peeks at the store's intent, leaving
        // it queued for back().
        store.findViewById(R.id.defineTemplate).performClick();
        CustomizeMainActivity editor = openEditor(store);
        editor.findViewById(R.id.btnAddTextView).performClick();
        // Clicking add text makes the editor start SecondActivity, and enterText answers it with
        // the text.
        enterText(editor, "小道木鱼");
        CustomImgContainer container = editor.findViewById(R.id.container);
        waitFor(() -> container.getChildCount() == 1 && container.getChildAt(0).getVisibility() == View.VISIBLE);
        editor.findViewById(R.id.btnConfirm).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("我的水印");
        // The positive button saves the new template under the typed name, and the wait below
        // holds until exactly one row exists.
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> AppContext.getLiteOrm().query(TemplateModel.class).size() == 1);
        back(store, editor);

        // After one save, the title gains the count in parentheses.
        assertEquals(store.getString(R.string.exit_template) + "(1)", title.getText().toString());
        View cell = cell(store);
        assertEquals("我的水印", ((TextView) cell.findViewById(R.id.tv_name)).getText().toString());

        cell.findViewById(R.id.edit_template).performClick();
        // Edit opens the editor on the saved template, with its single text element already
        // loaded.
        CustomizeMainActivity edit = openEditor(store);
        CustomImgContainer loaded = edit.findViewById(R.id.container);
        assertEquals(1, loaded.getChildCount());
        loaded.getChildAt(0).performClick();
        // The loaded text is clicked twice, after which enterText expects the editor to have
        // started the text screen.
        loaded.getChildAt(0).performClick();
        enterText(edit, "新的文字");
        // Confirming an edited template shows no name dialog, unlike the first save. It rewrites
        // the same row's file, so the count stays one and the file gains the new text.
        edit.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> {
            List<TemplateModel> rows = AppContext.getLiteOrm().query(TemplateModel.class);
            return rows.size() == 1 && TemplateManager.readFile(rows.get(0).getTemplatePath(), edit).contains("新的文字");
        });
        // The name given at creation survives the edit.
        assertEquals("我的水印", AppContext.getLiteOrm().query(TemplateModel.class).get(0).getTemplateName());
        back(store, edit);

        cell(store).findViewById(R.id.delete_template).performClick();
        // Deleting removes the row, and after the looper runs the title drops its count.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppContext.getLiteOrm().query(TemplateModel.class).isEmpty());
        assertEquals(store.getString(R.string.exit_template), title.getText().toString());
    }
}
