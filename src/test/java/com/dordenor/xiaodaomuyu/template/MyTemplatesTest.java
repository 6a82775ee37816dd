package com.dordenor.xiaodaomuyu.template;

import static com.dordenor.xiaodaomuyu.activity.TemplateStoreTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.template.database.AppContext;
import com.dordenor.xiaodaomuyu.template.database.TemplateModel;
import com.dordenor.xiaodaomuyu.template.view.CustomImgContainer;
import com.syvolin.manager.TemplateManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** My templates: a new template saved from the editor is listed, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class MyTemplatesTest {

    /** Types text into SecondActivity, started by the editor, and hands its result back. */
    private static void enterText(CustomizeMainActivity editor, String text) {
        Intent ask = shadowOf(editor).getNextStartedActivity();
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class, ask).setup().get();
        ((EditText) second.findViewById(R.id.et)).setText(text);
        second.findViewById(R.id.save).performClick();
        shadowOf(editor).receiveResult(ask, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
    }

    private static CustomizeMainActivity openEditor(Activity store) {
        return Robolectric.buildActivity(CustomizeMainActivity.class, shadowOf(store).peekNextStartedActivity()).setup().get();
    }

    /** Leaves the editor with the back key and gives its result to the store. */
    private static void back(TemplateStoreActivity store, CustomizeMainActivity editor) {
        Intent started = shadowOf(store).getNextStartedActivity();
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(store).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View cell(TemplateStoreActivity store) {
        GridView grid = store.findViewById(R.id.listTemplateView);
        return grid.getAdapter().getView(0, null, grid);
    }

    @Test
    public void aSavedTemplateIsListedEditedAndDeleted() throws Exception {
        new File(AllConstanceData.TemplatePath).mkdirs();
        TemplateStoreActivity store = Robolectric.buildActivity(TemplateStoreActivity.class).setup().get();
        TextView title = store.findViewById(R.id.input_title);
        assertEquals(store.getString(R.string.exit_template), title.getText().toString());

        store.findViewById(R.id.defineTemplate).performClick();
        CustomizeMainActivity editor = openEditor(store);
        editor.findViewById(R.id.btnAddTextView).performClick();
        enterText(editor, "小道木鱼");
        CustomImgContainer container = editor.findViewById(R.id.container);
        waitFor(() -> container.getChildCount() == 1 && container.getChildAt(0).getVisibility() == View.VISIBLE);
        editor.findViewById(R.id.btnConfirm).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("我的水印");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> AppContext.getLiteOrm().query(TemplateModel.class).size() == 1);
        back(store, editor);

        assertEquals(store.getString(R.string.exit_template) + "(1)", title.getText().toString());
        View cell = cell(store);
        assertEquals("我的水印", ((TextView) cell.findViewById(R.id.tv_name)).getText().toString());

        cell.findViewById(R.id.edit_template).performClick();
        CustomizeMainActivity edit = openEditor(store);
        CustomImgContainer loaded = edit.findViewById(R.id.container);
        assertEquals(1, loaded.getChildCount());
        loaded.getChildAt(0).performClick();
        loaded.getChildAt(0).performClick();
        enterText(edit, "新的文字");
        edit.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> {
            List<TemplateModel> rows = AppContext.getLiteOrm().query(TemplateModel.class);
            return rows.size() == 1 && TemplateManager.readFile(rows.get(0).getTemplatePath(), edit).contains("新的文字");
        });
        assertEquals("我的水印", AppContext.getLiteOrm().query(TemplateModel.class).get(0).getTemplateName());
        back(store, edit);

        cell(store).findViewById(R.id.delete_template).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppContext.getLiteOrm().query(TemplateModel.class).isEmpty());
        assertEquals(store.getString(R.string.exit_template), title.getText().toString());
    }
}
