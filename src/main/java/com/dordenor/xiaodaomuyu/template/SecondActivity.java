/*
 * Lets the user edit a line of text and choose its font and colour, then returns text, fontPath
 * and color extras with RESULT_OK. It prefills from the same three extras on the launching Intent,
 * falling back to the default font path from MyConfig. The font list shows only font files present
 * on disk, below a first placeholder row that opens FontManagerActivity; when that activity
 * returns RESULT_OK, the list is rebuilt. updateCurrentFontPath is shared by the list click
 * handler, the adapter's highlight and the saved result.
 */
package com.dordenor.xiaodaomuyu.template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.activity.FontManagerActivity;
import com.dordenor.xiaodaomuyu.adapter.MyAbstractAdapter;
import com.dordenor.xiaodaomuyu.data.GetFontTTFSingleInstance;
import com.dordenor.xiaodaomuyu.data.GetFontTTFSingleInstance.FontInfo;
import com.dordenor.xiaodaomuyu.template.utils.FontManagerSingleInstance;
import com.dordenor.xiaodaomuyu.template.view.TemplateColorPickerView;
import com.dordenor.xiaodaomuyu.template.view.TemplateTextView;
import com.dordenor.xiaodaomuyu.ui.view.ViewHolder;
import com.dordenor.xiaodaomuyu.utils.L;
import com.dordenor.xiaodaomuyu.utils.MyConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SecondActivity extends Activity implements View.OnClickListener {
    private EditText et;
    private Button btn;
    private Button back;
    private TemplateColorPickerView colorPicker;
    private ListView mFontTypefaceListView;
    private FontTypeFaceAdapter fontAdapter;
    /**
     * Path of the chosen font; the adapter compares it case-insensitively to decide which row to
     * highlight.
     */
    private String updateCurrentFontPath = null;
    /**
     * TRANSPARENT marks that no colour was given, so an incoming transparent color is never
     * applied to the text.
     */
    private int wordColor = Color.TRANSPARENT;
    private ArrayList<FontInfo> fontList = new ArrayList<FontInfo>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        et = (EditText) findViewById(R.id.et);
        btn = (Button) findViewById(R.id.save);
        colorPicker = (TemplateColorPickerView) findViewById(R.id.word_color_picker);
        mFontTypefaceListView = (ListView) findViewById(R.id.font_typeface_setting);
        back = (Button) findViewById(R.id.back_input);

        //加载文字列表
        FontInfo firstSetting = GetFontTTFSingleInstance.instance().new FontInfo();
        firstSetting.showName = getResources().getString(R.string.download_font);
        fontList = checkLocalExist(GetFontTTFSingleInstance.instance().getFontArrayList());
        // Both places that build the list put the placeholder at index 0, so click positions line
        // up with fontList and position 0 means open the font manager.
        fontList.add(0, firstSetting);
        fontAdapter = new FontTypeFaceAdapter(this, fontList, R.layout.font_horizontal_list_item);
        mFontTypefaceListView.setAdapter(fontAdapter);
        btn.setOnClickListener(this);
        back.setOnClickListener(this);

        Intent intent = getIntent();

        mFontTypefaceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                if(arg2 == 0){
                    //点击第一项时跳转到font manager中去
                    Intent intent = new Intent(SecondActivity.this, FontManagerActivity.class);
                    // Request code 1 is the only one used; onActivityResult reacts to any
                    // RESULT_OK without looking at the code.
                    startActivityForResult(intent, 1);
                }
                else{
                    updateCurrentFontPath = fontList.get(arg2).getFontAbsolutePath();
                    et.setTypeface(FontManagerSingleInstance.instance().getTypefaceByFontPath(SecondActivity.this, updateCurrentFontPath));
                    // Redraws the rows so that convert moves the green highlight to the new path.
                    fontAdapter.notifyDataSetChanged();
                }
            }

        });

        if (intent != null) {
            String textString = intent.getStringExtra("text");
            updateCurrentFontPath = intent.getStringExtra("fontPath");
            wordColor = intent.getIntExtra("color", Color.TRANSPARENT);

            if(updateCurrentFontPath == null){
                updateCurrentFontPath = MyConfig.getDefautlFontPath(this);
            }

            et.setTypeface(FontManagerSingleInstance.instance().getTypefaceByFontPath(SecondActivity.this, updateCurrentFontPath));

            if (textString != null) {
                et.setText(textString);

                // The colour is applied only when text is also passed in. Save returns et's
                // current text colour, so if no colour is picked, the EditText's own default
                // colour is what goes back.
                if(wordColor != Color.TRANSPARENT){
                    et.setTextColor(wordColor);
                }

                // Puts the cursor after the prefilled text.
                et.setSelection(textString.length());
            }
        }

        colorPicker.setOnClickListener(new TemplateColorPickerView.MyOnClickListener() {

            @Override
            public void backgroundColorChange(int color) {
                L.l("==============yes color:"+color);
                et.setTextColor(color);
                wordColor = color;
            }
        });

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            //更新字库文字列表
            FontInfo firstSetting = GetFontTTFSingleInstance.instance().new FontInfo();
            firstSetting.showName = getResources().getString(R.string.download_font);
            // Empties the list the adapter still holds. setData then swaps in the newly built
            // list, and fontList is reassigned to that list so click positions keep matching.
            fontList.clear();
            fontList = checkLocalExist(GetFontTTFSingleInstance.instance().getFontArrayList());
            fontList.add(0, firstSetting);
            fontAdapter.setData(fontList);
            fontAdapter.notifyDataSetChanged();
        }
    }

    /*只保留本地已存在的字体*/
    private ArrayList<FontInfo> checkLocalExist(ArrayList<FontInfo>list){
        // Keeps the order of the source list and drops entries whose file is absent or empty.
        ArrayList<FontInfo> listInfo = new ArrayList<FontInfo>();
        for(int i=0; i<list.size(); i++){
            boolean tag = checkTTFexistInLocal(list.get(i));
            if(tag){
                listInfo.add(list.get(i));
            }
        }
        return listInfo;
    }

    /*检查字体文件是否存在，长度为0或不存在返回false*/
    private boolean checkTTFexistInLocal(FontInfo fontInfo){
        return checkTTFexistInLocal(fontInfo.getFontAbsolutePath());
    }
    private boolean checkTTFexistInLocal(String path){
        File file = new File(path);
        // File.length() returns 0 for a missing file, so an absent file and an empty file both
        // give false; for example, a 0-byte download is dropped.
        if(file.length() <= 0 || file.exists() == false){
            return false;
        }
        return true;
    }
    @Override
    public void onClick(View v) {
        // Empty input shows a toast and keeps the activity open; only non-empty text leaves with a
        // result.
        if(v.getId() == R.id.save){
            Intent intent = new Intent();
            String inputString = et.getText().toString();
            if(inputString.isEmpty() || inputString==null){
                Toast.makeText(this, getResources().getString(R.string.please_input_word), Toast.LENGTH_SHORT).show();
            }
            else{
                intent.putExtra("text", et.getText().toString());
                intent.putExtra("fontPath", updateCurrentFontPath);
                // The colour is read from et rather than wordColor; the picker sets both of them
                // together.
                intent.putExtra("color", et.getCurrentTextColor());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        else if(v.getId() == R.id.back_input){
            finish();
        }
    }

    /**
     * Row adapter for the font list; it reads updateCurrentFontPath from the enclosing activity to
     * mark the chosen row.
     */
    class FontTypeFaceAdapter extends MyAbstractAdapter<FontInfo>{
        protected ArrayList<FontInfo> mSelectedImage = new ArrayList<FontInfo>();
        FontTypeFaceAdapter fontTypeAdapter = this;
        public FontTypeFaceAdapter(Context context, List<FontInfo> mDatas,
                                   int itemLayoutId) {
            super(context, mDatas, itemLayoutId);
        }

        public ArrayList<FontInfo> getSelectArrayList(){
            return mSelectedImage;
        }
        public void setSelectArrayList(ArrayList<FontInfo> select){
            mSelectedImage = select;
        }

        @Override
        public void convert(ViewHolder helper, FontInfo item, final int position) {
            TemplateTextView fontNameTextView = (TemplateTextView) helper.getView(R.id.font_name);
            Button downloadButton = (Button) helper.getView(R.id.download_ttf);

            // The download button is hidden on every row, since this list offers only fonts
            // already on disk.
            downloadButton.setVisibility(View.INVISIBLE);

            // Row 0 is the placeholder, whose FontInfo only gets showName in this activity, so its
            // path is never read.
            if(position != 0){
                // The background is set in every branch because helper.getConvertView() may be a
                // reused row that would otherwise keep another row's colour.
                if(item.getFontAbsolutePath().equalsIgnoreCase(updateCurrentFontPath) ){
                    helper.getConvertView().setBackgroundColor(Color.GREEN);
                }
                else{
                    helper.getConvertView().setBackgroundColor(Color.argb(0xCC, 0xCC, 0xCC, 0xCC));
                }

                // The file is checked again here, and a missing file falls back to the default
                // typeface.
                if(checkTTFexistInLocal(item)){
                    fontNameTextView.setMyTypeface(item.getFontAbsolutePath());
                }
                else{
                    Typeface typeface = Typeface.create(Typeface.DEFAULT, 0);
                    fontNameTextView.setTypeface(typeface);
                }
            }
            else{
                helper.getConvertView().setBackgroundColor(Color.argb(0xCC, 0xCC, 0xCC, 0xCC));
            }

            fontNameTextView.setText(item.showName);
        }
    }
}
