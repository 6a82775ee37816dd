/*
 * Builds a popup for editing a text watermark: its text, font, text/background/shadow colour and
 * alpha. init inflates the layout, wires every listener to the instance it was called on, and
 * returns a second WatermarkSettingPopupWindow that wraps the inflated view; the caller shows that
 * one while the first keeps handling events. Each change is stored through MyConfig or
 * SharedPreferencesUtils before anything else happens. doWatermarkImg then rebuilds a preview
 * bitmap from the stored values alone, and the static listener receives it. init must run first,
 * because mContext and every view field stay null until then.
 */
package com.dordenor.xiaodaomuyu.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.activity.FontManagerActivity;
import com.dordenor.xiaodaomuyu.adapter.MyAbstractAdapter;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetFontTTFSingleInstance;
import com.dordenor.xiaodaomuyu.data.GetFontTTFSingleInstance.FontInfo;
import com.dordenor.xiaodaomuyu.template.view.TemplateTextView;
import com.dordenor.xiaodaomuyu.utils.DpiHelper;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.dordenor.xiaodaomuyu.utils.MyConfig;
import com.dordenor.xiaodaomuyu.utils.SharedPreferencesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WatermarkSettingPopupWindow extends PopupWindow implements View.OnClickListener {
    /* 非进度条触发的回调类型 */
    public static int NO_ALPHA_CHANGE = -1;

    private Context mContext;
    private int mLayoutId;
    /**
     * Receives a click-type code together with a freshly rendered preview. The codes sent are
     * NO_ALPHA_CHANGE for font and colour picks, 3 for the confirm button, 1 for the two cancel
     * buttons, and the raw seek bar progress for alpha.
     */
    public static interface MyPopupWindowListenerInterface {
        void onClickPopupWindow(int clickType, Bitmap mPreviewBitmap);
    }

    /**
     * Static, so the listener set on any instance is the one every instance's callbacks call. It
     * is checked for null before each use.
     */
    private static MyPopupWindowListenerInterface mInterface;
    /**
     * Set by initView to the popup that init returns. On that returned popup this field stays
     * null.
     */
    private WatermarkSettingPopupWindow mPopupWindow;
    private View contentView;
    private EditText mEditViewInput;
    private ColorPickerView mColorPickerView;
    private Button mSureButton, mSettingWordColorButton;
    private TextView mSettingBackgroundColorButton, mSettingShadowerColorButton;
    private TextView mCancelBackgroundButton, mCancelShowdowButtoon;
    private ListView mFontTypefaceListView;
    private SeekBar mSeekBar;
    private LinearLayout mShadowRelativeLayout, mMyTitleLayout;
    private FontTypeFaceAdapter fontAdapter;

    /**
     * Cached copy of the stored watermark text. Previews are only sent when it is non-empty, and
     * doWatermarkImg refreshes it from MyConfig each time it runs.
     */
    private String mStringWatermarkInfo = "";
    private int mShuiyinAlpha = 100; /*透明度变量*/

    /**
     * Updated only just before a preview is sent. The colour picker's own target is set separately
     * through setWhoUsePickerColorViewFlag.
     */
    private int mPickColorTarget = AllConstanceData.SETTING_WORD_COLOR; /* 当前取色对象：文字、背景或阴影 */

    private ArrayList<GetFontTTFSingleInstance.FontInfo> fontList = new ArrayList<GetFontTTFSingleInstance.FontInfo>();

    public WatermarkSettingPopupWindow() {
        super();
    }

    /**
     * The popup always wraps its content and takes focus, whatever width, height and focusable
     * values are passed in.
     */
    public WatermarkSettingPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
    }

    private boolean checkTTFexistInLocal(GetFontTTFSingleInstance.FontInfo fontInfo) {
        return checkTTFexistInLocal(fontInfo.getFontAbsolutePath());
    }

    /**
     * True only for a file that exists and has a length greater than zero, so a zero-byte font
     * file counts as missing.
     */
    private boolean checkTTFexistInLocal(String path) {
        File file = new File(path);
        if (file.length() > 0 && file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public void setMyPopupWindowListenerInterface(MyPopupWindowListenerInterface inter) {
        this.mInterface = inter;
    }

    /**
     * Stores the context and layout id, then builds everything in initView. It returns the
     * wrapping popup, not this instance, and the style argument is not read.
     */
    public WatermarkSettingPopupWindow init(Context context, int layout_id, int style) {
        mContext = context;
        mLayoutId = layout_id;
        initView();
        return mPopupWindow;
    }

    /**
     * Keeps, in their original order, only the fonts whose file is present on disk. An empty input
     * gives an empty list.
     */
    private ArrayList<GetFontTTFSingleInstance.FontInfo> checkLocalExist(ArrayList<GetFontTTFSingleInstance.FontInfo> list) {
        ArrayList<GetFontTTFSingleInstance.FontInfo> listInfo = new ArrayList<GetFontTTFSingleInstance.FontInfo>();
        for (int i = 0; i < list.size(); i++) {
            boolean tag = checkTTFexistInLocal(list.get(i));
            if (tag) {
                listInfo.add(list.get(i));
            }
        }
        return listInfo;
    }

    /**
     * Must run after mContext and mLayoutId are set, since both the inflation and the string and
     * drawable lookups use them.
     */
    private void initView() {
        contentView = LayoutInflater.from(mContext).inflate(mLayoutId, null);
        mColorPickerView = (ColorPickerView) contentView.findViewById(R.id.colorpicker);
        mEditViewInput = (EditText) contentView.findViewById(R.id.edtInput);
        mSureButton = (Button) contentView.findViewById(R.id.sure);
        mSeekBar = (SeekBar) contentView.findViewById(R.id.alpha_seekbar);
        mCancelBackgroundButton = (TextView) contentView.findViewById(R.id.cancel_background_button);
        mCancelShowdowButtoon = (TextView) contentView.findViewById(R.id.cancel_shadow_button);
        mShadowRelativeLayout = (LinearLayout) contentView.findViewById(R.id.shadow_layout);
        mMyTitleLayout = (LinearLayout) contentView.findViewById(R.id.my_title_layout);
        mSettingWordColorButton = (Button) contentView.findViewById(R.id.setting_word_color);
        mSettingBackgroundColorButton = (TextView) contentView.findViewById(R.id.setting_background_color);
        // Forces the shadow controls visible whatever the layout declares.
        mShadowRelativeLayout.setVisibility(View.VISIBLE);
        mMyTitleLayout.setWeightSum(1.0f);
        mSettingShadowerColorButton = (TextView) contentView.findViewById(R.id.SETTING_SHADOW_COLOR);
        mFontTypefaceListView = (ListView) contentView.findViewById(R.id.word_typeface_listview);

        // Row 0 of the list is a placeholder that only holds the "download font" label. Its path
        // is never read, because the click listener and the adapter both treat position 0 on its
        // own.
        FontInfo firstSetting = GetFontTTFSingleInstance.instance().new FontInfo();
        firstSetting.showName = mContext.getResources().getString(R.string.download_font);
        // The list is built once here, so a font downloaded after init will not appear in it.
        // Keeping the placeholder in the same list lets a clicked position index fontList
        // directly.
        fontList = checkLocalExist(GetFontTTFSingleInstance.instance().getFontArrayList());
        fontList.add(0, firstSetting);

        fontAdapter = new FontTypeFaceAdapter(mContext, fontList, R.layout.setting_font_list_item);
        mFontTypefaceListView.setAdapter(fontAdapter);

        mSureButton.setOnClickListener(this);
        mSettingWordColorButton.setOnClickListener(this);
        mSettingBackgroundColorButton.setOnClickListener(this);
        mCancelBackgroundButton.setOnClickListener(this);
        mCancelShowdowButtoon.setOnClickListener(this);
        mSettingShadowerColorButton.setOnClickListener(this);

        // Fills the input and the seek bar from stored settings. The cursor is placed at the end
        // of any saved text, and when nothing is saved the field keeps its layout default.
        mStringWatermarkInfo = MyConfig.getDefaultWatermarkText(mContext);
        mShuiyinAlpha = MyConfig.getDefaultWatermarkAlpha(mContext);
        mSeekBar.setProgress(mShuiyinAlpha);
        if (!mStringWatermarkInfo.isEmpty()) {
            mEditViewInput.setText(mStringWatermarkInfo);
            mEditViewInput.setSelection(mStringWatermarkInfo.length());
        }

        mFontTypefaceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens the font manager screen. Any other position stores that font's
                // path as the default, re-renders the preview when there is text, and refreshes
                // the adapter so the highlight moves to the chosen row.
                if(position == 0){
                    Intent intent = new Intent(mContext, FontManagerActivity.class);
                    mContext.startActivity(intent);
                }else {
                    MyConfig.setDefautWaterFontTypeface(mContext, fontList.get(position).getFontAbsolutePath());
                    if (!mStringWatermarkInfo.isEmpty() && mInterface != null) {
                        mInterface.onClickPopupWindow(NO_ALPHA_CHANGE, doWatermarkImg(getWhoUsePickColorView()));
                    }
                    fontAdapter.notifyDataSetChanged();
                    mColorPickerView.invalidate();
                }
            }
        });

        // All three callbacks store the new colour and set the colour-background flag before
        // rendering. The preview and the change of target happen only when the text is non-empty
        // and a listener is set, but the colour is saved in every case.
        mColorPickerView.setOnClickListener(new ColorPickerView.MyOnClickListener() {
            @Override
            public void wordColorChange(int WordColor) {
                MyConfig.setDefaultWatermarkColor(mContext, WordColor); // 设置水印文字的颜色
                MyConfig.setDefaultIsColorBackground(mContext, true); // 是否有颜色背景
                if (!mStringWatermarkInfo.isEmpty() && mInterface != null) {
                    setWhoUsePickColorView(AllConstanceData.SETTING_WORD_COLOR);
                    mInterface.onClickPopupWindow(NO_ALPHA_CHANGE, doWatermarkImg(getWhoUsePickColorView()));
                }
            }

            @Override
            public void backgroundColorChange(int BackgroundColor) {
                MyConfig.setDefaultWatermarkBackgroundColor(mContext, BackgroundColor); //设置水印背景的颜色
                MyConfig.setDefaultIsColorBackground(mContext, true); // 是否有颜色背景
                if (!mStringWatermarkInfo.isEmpty() && mInterface != null) {
                    setWhoUsePickColorView(AllConstanceData.SETTING_BACKGROUND_COLOR);
                    mInterface.onClickPopupWindow(NO_ALPHA_CHANGE, doWatermarkImg(getWhoUsePickColorView()));
                }
            }

            @Override
            public void shadowerColorChange(int shadowerColor) {
                // Choosing a shadow colour turns the shadow back on, undoing the cancel-shadow
                // button.
                SharedPreferencesUtils.setParam(mContext, SharedPreferencesUtils.PREF_VALUE_SHADOW, true);
                MyConfig.setDefaultWatermarkShadowColor(mContext, shadowerColor);
                MyConfig.setDefaultIsColorBackground(mContext, true); // 是否有颜色背景
                if (!mStringWatermarkInfo.isEmpty() && mInterface != null) {
                    setWhoUsePickColorView(AllConstanceData.SETTING_SHADOW_COLOR);
                    mInterface.onClickPopupWindow(NO_ALPHA_CHANGE, doWatermarkImg(getWhoUsePickColorView()));
                }
            }
        });

        mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);

        // The returned popup reuses the same contentView, so its views are the ones this instance
        // listens to.
        mPopupWindow = new WatermarkSettingPopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popupwindow_bg_shape));
    }

    private void setWhoUsePickColorView(int flag) {
        mPickColorTarget = flag;
    }

    private int getWhoUsePickColorView() {
        return mPickColorTarget;
    }

    /**
     * Reads the text, alpha, colours, typeface and dpi back from storage, so the preview always
     * reflects saved values rather than unsaved text in the input box. The shadow colour goes in
     * as the fourth element of the float array, and no base bitmap is passed.
     */
    private Bitmap doWatermarkImg(int whoUsePickerColorView) {
        mStringWatermarkInfo = MyConfig.getDefaultWatermarkText(mContext);
        mShuiyinAlpha = MyConfig.getDefaultWatermarkAlpha(mContext);
        Bitmap mRightShuiyinImg = null;
        return ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(mContext),
                MyConfig.getDefaultWatermarkBackgroundColor(mContext),
                new float[]{5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mContext)}, mStringWatermarkInfo, mShuiyinAlpha,
                MyConfig.getDefaultTypeface(mContext), mRightShuiyinImg, DpiHelper.getDpi(mContext));
    }

    @Override
    public void onClick(View view) {
        // Confirm button. Empty input only shows a toast and changes nothing. Otherwise the text
        // is saved, a preview is sent with type 3, and the keyboard is hidden using the clicked
        // view's window token.
        if (view.getId() == R.id.sure) {
            String editViewString = mEditViewInput.getText().toString();
            if (!editViewString.isEmpty()) {
                mStringWatermarkInfo = editViewString;
                MyConfig.setDefaultWatermarkTex(mContext, mStringWatermarkInfo);
                if (mInterface != null) {
                    mInterface.onClickPopupWindow(3, doWatermarkImg(getWhoUsePickColorView()));
                }
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 强制隐藏键盘
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.please_input_word), Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.setting_word_color) {
            mSettingBackgroundColorButton.setBackgroundColor(Color.parseColor("#767373"));
            mSettingBackgroundColorButton.setTextColor(Color.parseColor("#ffffff"));
            mSettingShadowerColorButton.setBackgroundColor(Color.parseColor("#767373"));
            mSettingShadowerColorButton.setTextColor(Color.parseColor("#ffffff"));
            mSettingWordColorButton.setBackgroundColor(Color.parseColor("#403a39"));
            mSettingWordColorButton.setTextColor(Color.parseColor("#fe7c09"));
            mCancelBackgroundButton.setVisibility(View.INVISIBLE);
            mCancelShowdowButtoon.setVisibility(View.INVISIBLE);
            mFontTypefaceListView.setVisibility(View.VISIBLE);
            mColorPickerView.setWhoUsePickerColorViewFlag(AllConstanceData.SETTING_WORD_COLOR);
            mColorPickerView.invalidate(); // 重绘颜色选取器
        } else if (view.getId() == R.id.setting_background_color) {
            mSettingWordColorButton.setBackgroundColor(Color.parseColor("#767373"));
            mSettingWordColorButton.setTextColor(Color.parseColor("#ffffff"));
            mSettingShadowerColorButton.setBackgroundColor(Color.parseColor("#767373"));
            mSettingShadowerColorButton.setTextColor(Color.parseColor("#ffffff"));
            mSettingBackgroundColorButton.setBackgroundColor(Color.parseColor("#403a39"));
            mSettingBackgroundColorButton.setTextColor(Color.parseColor("#fe7c09"));
            mColorPickerView.setWhoUsePickerColorViewFlag(AllConstanceData.SETTING_BACKGROUND_COLOR);
            mCancelBackgroundButton.setVisibility(View.VISIBLE);
            mCancelShowdowButtoon.setVisibility(View.INVISIBLE);
            mFontTypefaceListView.setVisibility(View.INVISIBLE);
            mColorPickerView.invalidate(); // 重绘颜色选取器
        } else if (view.getId() == R.id.cancel_background_button) {
            MyConfig.setDefaultWatermarkBackgroundColor(mContext, 0); // 设置水印背景的颜色
            if (mInterface != null) {
                setWhoUsePickColorView(AllConstanceData.SETTING_BACKGROUND_COLOR);
                mInterface.onClickPopupWindow(1, doWatermarkImg(getWhoUsePickColorView()));
            }
            mColorPickerView.invalidate();
        } else if (view.getId() == R.id.cancel_shadow_button) {
            SharedPreferencesUtils.setParam(mContext, SharedPreferencesUtils.PREF_VALUE_SHADOW, false);
            if (mInterface != null) {
                setWhoUsePickColorView(AllConstanceData.SETTING_SHADOW_COLOR);
                mInterface.onClickPopupWindow(1, doWatermarkImg(getWhoUsePickColorView()));
            }
            mColorPickerView.invalidate();
        } else if (view.getId() == R.id.SETTING_SHADOW_COLOR) {
            mSettingWordColorButton.setBackgroundColor(Color.parseColor("#767373"));
            mSettingWordColorButton.setTextColor(Color.parseColor("#ffffff"));
            mSettingBackgroundColorButton.setBackgroundColor(Color.parseColor("#767373"));
            mSettingBackgroundColorButton.setTextColor(Color.parseColor("#ffffff"));
            mSettingShadowerColorButton.setBackgroundColor(Color.parseColor("#403a39"));
            mSettingShadowerColorButton.setTextColor(Color.parseColor("#fe7c09"));
            mColorPickerView.setWhoUsePickerColorViewFlag(AllConstanceData.SETTING_SHADOW_COLOR);
            mCancelBackgroundButton.setVisibility(View.INVISIBLE);
            mFontTypefaceListView.setVisibility(View.INVISIBLE);
            mCancelShowdowButtoon.setVisibility(View.VISIBLE);
            mColorPickerView.invalidate(); // 重绘颜色选取器
        }
    }

    /**
     * Tracks the progress while the user drags and commits only when the touch ends, so the alpha
     * is stored once per drag rather than on every step.
     */
    SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        int current = 0;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The alpha is saved even with no listener. The preview goes out only for the word
            // watermark type, with the alpha value itself as the click type, and the picker is
            // redrawn only when a listener is set.
            MyConfig.setDefaultWatermarkAlpha(mContext, current);
            if (mInterface != null) {
                int mWatermakType = MyConfig.getDefaultWatermarkWatermarkType(mContext);
                if (mWatermakType == MyConfig.WATERMARK_TYPE_WORD) {
                    mInterface.onClickPopupWindow(current, doWatermarkImg(getWhoUsePickColorView()));
                }
                mColorPickerView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Seeds current with the position at touch-down, so a tap without any drag still
            // stores the present progress.
            current = seekBar.getProgress();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            current = progress;
        }
    };

    /**
     * Binds each font row: the placeholder row gets the plain dark background and the default text
     * style, while the other rows are highlighted in orange when their path matches the stored
     * default font path, compared ignoring case.
     */
    class FontTypeFaceAdapter extends MyAbstractAdapter<FontInfo> {
        FontTypeFaceAdapter fontTypeAdapter = this;
        /**
         * Shadows the outer mContext. The adapter uses the context it was constructed with.
         */
        Context mContext;

        public FontTypeFaceAdapter(Context context, List<FontInfo> mDatas, int itemLayoutId) {
            super(context, mDatas, itemLayoutId);
            mContext = context;
        }

        @Override
        public void convert(ViewHolder helper, FontInfo item, int position) {
            TemplateTextView fontNameTextView = (TemplateTextView) helper.getView(R.id.font_name);
            if(position != 0){
                if(item.getFontAbsolutePath().equalsIgnoreCase(MyConfig.getDefautlFontPath(mContext))){
                    helper.getConvertView().setBackgroundColor(Color.parseColor("#fe7c09"));
                } else {
                    helper.getConvertView().setBackgroundColor(Color.argb(255, 64, 56, 55));
                }
                // Renders each name in its own font when the file is present. Otherwise it falls
                // back to the normal default typeface, which can happen if the file is removed
                // after the list was built.
                if (checkTTFexistInLocal(item)) {
                    fontNameTextView.setMyTypeface(item.getFontAbsolutePath());
                } else {
                    Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    fontNameTextView.setTypeface(typeface);
                }
            } else {
                helper.getConvertView().setBackgroundColor(Color.argb(255, 64, 56, 55));
            }
            fontNameTextView.setText(item.showName);
        }
    }
}
