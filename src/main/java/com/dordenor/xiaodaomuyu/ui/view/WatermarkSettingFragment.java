/*
 * Shows a dialog for styling a text watermark: its words, word, background and shadow colours,
 * font and transparency. Each control writes its choice to stored settings through MyConfig or
 * SharedPreferencesUtils. doWatermarkImg then reads those settings back, builds a bitmap, and
 * passes it with an alpha value to the static MyPopupWindowListenerInterface. init binds the views
 * and registers every listener, so the handlers rely on it having run. WordInputActivity hands
 * long text back through onFinish.
 */
package com.dordenor.xiaodaomuyu.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.activity.FontManagerActivity;
import com.dordenor.xiaodaomuyu.activity.WordInputActivity;
import com.dordenor.xiaodaomuyu.adapter.MyAbstractAdapter;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetFontTTFSingleInstance;
import com.dordenor.xiaodaomuyu.data.MTTTFUtils;
import com.dordenor.xiaodaomuyu.template.view.TemplateTextView;
import com.dordenor.xiaodaomuyu.utils.DpiHelper;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.dordenor.xiaodaomuyu.utils.L;
import com.dordenor.xiaodaomuyu.utils.MyConfig;
import com.dordenor.xiaodaomuyu.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every button in the dialog, and as the LongWordInterface through
 * which WordInputActivity returns edited text.
 */
public class WatermarkSettingFragment extends BaseDialogFragment implements View.OnClickListener,WordInputActivity.LongWordInterface{

    private Context mContext;
	private View contentView;
    
	private ListView mFontTypefaceListView;
	private FontTypeFaceAdapter fontAdapter;
	private EditText mEditViewInput; 					//输入文字节点
	private Button mSureButton;					    //确认按钮
	private ColorPickerView mColorPickerView;               //颜色选择器 
	private TextView mSettingBackgroundColorButton;		//颜色选择按钮
	private Button mSettingWordColorButton;			//设置设置文字颜色
	private TextView  mSettingShadowerColorButton;		//设置阴影颜色
	private Button mBiggerButton;                         //放大器
	private TextView mCancelBackgroundButton;						//注销掉背景颜色
	private TextView mCancelShowdowButtoon;   //注销阴影
	
	private LinearLayout mShadowRelativeLayout;
	private LinearLayout mMyTitleLayout;
	/**
	 * Static, so one listener is shared by every instance of this fragment and it stays set after
	 * the fragment is gone; each setMyPopupWindowListenerInterface call replaces it.
	 */
	private static MyPopupWindowListenerInterface mInterface;
	private SeekBar mSeekBar;//背景透明度
	/**
	 * Cached watermark text. init and doWatermarkImg reload it from MyConfig, and Sure sets it.
	 * The font and colour callbacks render a preview only while it is non-empty.
	 */
	private String mStringWatermarkInfo = "";
	/**
	 * Starts at 100 but is replaced by the stored alpha in init and in every doWatermarkImg call.
	 */
	private int mShuiyinAlpha = 100;
    /**
     * Sent as the progress argument by every callback that does not come from the seek bar.
     */
    public static int NO_ALPHA_CHANGE = -1;
    /**
     * Colour target recorded by the callbacks before each render; it starts on the word colour,
     * matching the tab shown first.
     */
    private int mPickColorTarget = AllConstanceData.SETTING_WORD_COLOR;
    
	private ArrayList<GetFontTTFSingleInstance.FontInfo> fontList = new ArrayList<GetFontTTFSingleInstance.FontInfo>();
	
	private int mLayoutId;
	/**
	 * Layout resource inflated for the dialog.
	 */
	protected int getLayoutId() {
		return R.layout.popup_window_shuiyin;
	}
	@Override
	public void onFinish(String watermarkString) {	
		L.l("=====come====back===");
		if(!watermarkString.isEmpty()){
			mEditViewInput.setText(watermarkString);
			L.l("=======edit=====");
		}
	}
	
	public interface MyPopupWindowListenerInterface{
		public void onClickPopupWindow(int progress,Bitmap watermarkImg);
	}

    /**
     * Tracks progress while dragging. The value is saved and a preview rendered only when the
     * touch ends, so a drag produces one render rather than one per step.
     */
    SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener(){
    	int current = 0;
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			current = progress;
		}
	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {			
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			//记录透明度key value的形式
			current = seekBar.getProgress();
    		MyConfig.setDefaultWatermarkAlpha(mContext, current);
			if(mInterface != null){
				// A rebuilt bitmap is sent only for the word watermark type; for any other stored
				// type nothing reaches the listener.
				int mWatermakType = MyConfig.getDefaultWatermarkWatermarkType(mContext);
				if(mWatermakType == MyConfig.WATERMARK_TYPE_WORD){
					mInterface.onClickPopupWindow(current,doWatermarkImg(getWhoUsePickColorView()));
				}
				mColorPickerView.invalidate();
			}
		}
	};

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.sure){
			String editViewString = mEditViewInput.getText().toString();
			// Empty input only shows a toast; nothing is stored or rendered.
			if(!editViewString.isEmpty()){
				mStringWatermarkInfo = editViewString;
				// Saved before rendering because doWatermarkImg rereads the text from MyConfig
				// rather than from this field.
				MyConfig.setDefaultWatermarkTex(mContext, mStringWatermarkInfo);
				if(mInterface != null){
					mInterface.onClickPopupWindow(NO_ALPHA_CHANGE,doWatermarkImg(getWhoUsePickColorView()));
					// The dialog closes only when a listener is set; otherwise it stays open with
					// the text saved.
					dismiss();
				}
				// Hides the keyboard for any non-empty input, whether or not a listener exists.
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘

			}else{
				Toast.makeText(mContext, mContext.getResources().getString(R.string.please_input_word), Toast.LENGTH_SHORT).show();
			}
			
			
		}else if(v.getId() == R.id.setting_word_color){//设置文字颜色
			
			mSettingBackgroundColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingBackgroundColorButton.setTextColor(Color.parseColor("#ffffff"));
			
			mSettingShadowerColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingShadowerColorButton.setTextColor(Color.parseColor("#ffffff"));
			
			mSettingWordColorButton.setBackgroundColor(Color.parseColor("#4a4a4a"));
			mSettingWordColorButton.setTextColor(Color.parseColor("#fe7c09"));
			mCancelBackgroundButton.setVisibility(View.GONE);
			mCancelShowdowButtoon.setVisibility(View.GONE);
			// The font list belongs to the word-colour tab only; the other tabs make it INVISIBLE,
			// so it keeps its space in the layout.
			mFontTypefaceListView.setVisibility(View.VISIBLE);
			mColorPickerView.setWhoUsePickerColorViewFlag(AllConstanceData.SETTING_WORD_COLOR);
			//重绘
			mColorPickerView.invalidate();
		}else if(v.getId() == R.id.setting_background_color){//设置背景颜色
			mSettingWordColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingWordColorButton.setTextColor(Color.parseColor("#ffffff"));
			
			mSettingShadowerColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingShadowerColorButton.setTextColor(Color.parseColor("#ffffff"));
			mSettingBackgroundColorButton.setBackgroundColor(Color.parseColor("#4a4a4a"));
			mSettingBackgroundColorButton.setTextColor(Color.parseColor("#fe7c09"));
			mColorPickerView.setWhoUsePickerColorViewFlag(AllConstanceData.SETTING_BACKGROUND_COLOR);
			mCancelBackgroundButton.setVisibility(View.VISIBLE);
			mCancelShowdowButtoon.setVisibility(View.GONE);
			mFontTypefaceListView.setVisibility(View.INVISIBLE);
			
			//重绘
			mColorPickerView.invalidate();
		}else if(v.getId() == R.id.cancel_background_button){//取消背景颜色按钮
			
			// Stores 0 as the background colour, which is fully transparent in Android's ARGB int
			// format, then re-renders the preview.
			MyConfig.setDefaultWatermarkBackgroundColor(mContext, 0);
			if(mInterface != null){
				setWhoUsePickColorView(AllConstanceData.SETTING_BACKGROUND_COLOR);
				mInterface.onClickPopupWindow(NO_ALPHA_CHANGE,doWatermarkImg(getWhoUsePickColorView()));
			}
			
			mColorPickerView.invalidate();
		}else if(v.getId() == R.id.cancel_shadow_button){//取消阴影按钮
			// Switches the shadow flag off; choosing a shadow colour in the picker switches it
			// back on.
			SharedPreferencesUtils.setParam(mContext, SharedPreferencesUtils.PREF_VALUE_SHADOW, false);
			if(mInterface != null){
				setWhoUsePickColorView(AllConstanceData.SETTING_SHADOW_COLOR);
				mInterface.onClickPopupWindow(NO_ALPHA_CHANGE,doWatermarkImg(getWhoUsePickColorView()));
			}
			mColorPickerView.invalidate();
		}else if(v.getId() == R.id.SETTING_SHADOW_COLOR){//阴影颜色按钮
			mSettingWordColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingWordColorButton.setTextColor(Color.parseColor("#ffffff"));
			
			mSettingBackgroundColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingBackgroundColorButton.setTextColor(Color.parseColor("#ffffff"));
			mSettingShadowerColorButton.setBackgroundColor(Color.parseColor("#4a4a4a"));
			mSettingShadowerColorButton.setTextColor(Color.parseColor("#fe7c09"));
			mColorPickerView.setWhoUsePickerColorViewFlag(AllConstanceData.SETTING_SHADOW_COLOR);
			mCancelBackgroundButton.setVisibility(View.GONE);
			mFontTypefaceListView.setVisibility(View.INVISIBLE);
			mCancelShowdowButtoon.setVisibility(View.VISIBLE);
			//重绘
			mColorPickerView.invalidate();
		}else if(v == mBiggerButton){
			Intent intentWord = new Intent(mContext,WordInputActivity.class);
			intentWord.putExtra("text", mStringWatermarkInfo);
			startActivityForResult(intentWord, 10);
		}
	}
	
	/**
	 * Stored in the static field, so it applies to every instance.
	 */
	public void setMyPopupWindowListenerInterface(MyPopupWindowListenerInterface mInter){
		// 通过传入的接口实例，得到小弹窗里的图片
		mInterface = mInter;
	}
	
	/**
	 * Keeps only the fonts whose TTF file MTTTFUtils finds locally, in their original order. A new
	 * list is returned and the source is left untouched; an empty input gives an empty list.
	 */
	private ArrayList<GetFontTTFSingleInstance.FontInfo> checkLocalExist(ArrayList<GetFontTTFSingleInstance.FontInfo> list){
		ArrayList<GetFontTTFSingleInstance.FontInfo> listInfo = new ArrayList<GetFontTTFSingleInstance.FontInfo>();
		for(int i = 0; i < list.size(); i++){
			boolean tag = MTTTFUtils.checkTTFExistInLocal(list.get(i));
			if(tag){
				listInfo.add(list.get(i));
			}
		}
		
		return listInfo;
	}
	
	@Override
	protected void init(View inflateView) {
		L.l("=============init======view====="+getActivity().getIntent().getStringExtra("text"));
		//注册监听器进来
		WordInputActivity.setLongWordInterface(this);
		
		mContext = getActivity();
		mColorPickerView = (ColorPickerView)inflateView.findViewById(R.id.colorpicker);
		mEditViewInput = (EditText)inflateView.findViewById(R.id.edtInput);
		mSureButton = (Button)inflateView.findViewById(R.id.sure);
		mSeekBar = (SeekBar)inflateView.findViewById(R.id.alpha_seekbar);
		mCancelBackgroundButton = (TextView)inflateView.findViewById(R.id.cancel_background_button);
		mCancelShowdowButtoon = (TextView)inflateView.findViewById(R.id.cancel_shadow_button);
		
        mBiggerButton = (Button)inflateView.findViewById(R.id.bigger);	
		mShadowRelativeLayout = (LinearLayout)inflateView.findViewById(R.id.shadow_layout);
		mMyTitleLayout = (LinearLayout)inflateView.findViewById(R.id.my_title_layout);
	
		mSettingWordColorButton = (Button)inflateView.findViewById(R.id.setting_word_color);
		
		mSettingBackgroundColorButton = (TextView)inflateView.findViewById(R.id.setting_background_color);
		mShadowRelativeLayout.setVisibility(View.VISIBLE);
		mMyTitleLayout.setWeightSum((float)1.0);
		mSettingShadowerColorButton = (TextView)inflateView.findViewById(R.id.SETTING_SHADOW_COLOR);
		
		mFontTypefaceListView = (ListView)inflateView.findViewById(R.id.word_typeface_listview);
		
		// Placeholder entry labelled "download font", with only showName set. It is inserted at
		// index 0, and both the adapter and the item click handler treat position 0 as this entry.
		// With three local fonts the list has four rows, and row 2 is the second local font.
		GetFontTTFSingleInstance.FontInfo firstSetting = GetFontTTFSingleInstance.instance().new FontInfo();
		firstSetting.showName = mContext.getResources().getString(R.string.download_font);
		
		// The font list is built only here, so fonts added in FontManagerActivity appear once init
		// runs again.
		fontList = checkLocalExist(GetFontTTFSingleInstance.instance().getFontArrayList());
		fontList.add(0,firstSetting);
		fontAdapter = new FontTypeFaceAdapter(mContext,fontList,
				 R.layout.setting_font_list_item);

		mFontTypefaceListView.setAdapter(fontAdapter);
		mSureButton.setOnClickListener(this);
		mSettingWordColorButton.setOnClickListener(this);
		mSettingBackgroundColorButton.setOnClickListener(this);	
		mCancelBackgroundButton.setOnClickListener(this);
		mCancelShowdowButtoon.setOnClickListener(this);
		
		mSettingShadowerColorButton.setOnClickListener(this);
		mBiggerButton.setOnClickListener(this);
		
		
		mStringWatermarkInfo = MyConfig.getDefaultWatermarkText(mContext);
		mShuiyinAlpha = MyConfig.getDefaultWatermarkAlpha(mContext);
		// 首次在进来，添加默认的水印
		
		L.l("========mStringWaterinfo:"+mStringWatermarkInfo);
		// The seek-bar listener is attached only at the end of init, so restoring the stored alpha
		// here does not pass through mSeekBarListener.
		mSeekBar.setProgress(mShuiyinAlpha);
		if(!mStringWatermarkInfo.isEmpty()){
			mEditViewInput.setText(mStringWatermarkInfo);
			L.l("=======edit=====");
		}
		
		mFontTypefaceListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Row 0 opens the font manager instead of selecting a font.
				if(arg2 == 0){
					Intent intent = new Intent(mContext,FontManagerActivity.class);
					mContext.startActivity(intent);
				}else{
					// Stores the chosen font path. notifyDataSetChanged lets convert re-check
					// which row to highlight, and the preview is re-rendered only when there is
					// text and a listener.
					MyConfig.setDefautWaterFontTypeface(mContext, fontList.get(arg2).getFontAbsolutePath());
					if(!mStringWatermarkInfo.isEmpty() && mInterface != null){
						mInterface.onClickPopupWindow(NO_ALPHA_CHANGE, doWatermarkImg(getWhoUsePickColorView()));
					}
					fontAdapter.notifyDataSetChanged();
					mColorPickerView.invalidate();
				}
				
			}});
		
		// Each picker callback stores its colour and sets the colour-background flag. It then
		// records its target and renders a preview, but only when text is present and a listener
		// is set.
		mColorPickerView.setOnClickListener(new ColorPickerView.MyOnClickListener(){

			@Override
			public void wordColorChange(int wordColor) {
				MyConfig.setDefaultWatermarkColor(mContext, wordColor);
				MyConfig.setDefaultIsColorBackground(mContext, true);
				if(!mStringWatermarkInfo.isEmpty() && mInterface != null){
					setWhoUsePickColorView(AllConstanceData.SETTING_WORD_COLOR);
					mInterface.onClickPopupWindow(NO_ALPHA_CHANGE,doWatermarkImg(getWhoUsePickColorView()));
				}
			}
			@Override
			public void backgroundColorChange(int backgroundColor) {
				MyConfig.setDefaultWatermarkBackgroundColor(mContext, backgroundColor);
				MyConfig.setDefaultIsColorBackground(mContext, true);
				if(!mStringWatermarkInfo.isEmpty() && mInterface != null){
					setWhoUsePickColorView(AllConstanceData.SETTING_BACKGROUND_COLOR);
					mInterface.onClickPopupWindow(NO_ALPHA_CHANGE,doWatermarkImg(getWhoUsePickColorView()));
				}
			}
			@Override
			public void shadowerColorChange(int shadowercolor) {
				// Picking a shadow colour turns the shadow flag back on after cancel_shadow_button
				// cleared it.
				SharedPreferencesUtils.setParam(mContext, SharedPreferencesUtils.PREF_VALUE_SHADOW, true);
				MyConfig.setDefaultWatermarkShadowColor(mContext, shadowercolor);
				MyConfig.setDefaultIsColorBackground(mContext, true);
				if(!mStringWatermarkInfo.isEmpty() && mInterface != null){
					setWhoUsePickColorView(AllConstanceData.SETTING_SHADOW_COLOR);
					mInterface.onClickPopupWindow(NO_ALPHA_CHANGE,doWatermarkImg(getWhoUsePickColorView()));
				}
			}		
		});	
		
		mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
		
	}

	// 设置操作的是那个画笔颜色设置
	private void setWhoUsePickColorView(int flag){
		mPickColorTarget = flag;
	}
	private int getWhoUsePickColorView(){
		return mPickColorTarget;
	}
	
	/*
	 * 获取水印文字图片
	 */
	private Bitmap doWatermarkImg(int whoUsePickerColorView){
		mStringWatermarkInfo = MyConfig.getDefaultWatermarkText(mContext);
		mShuiyinAlpha = MyConfig.getDefaultWatermarkAlpha(mContext);
		
		Bitmap mRightShuiyinImg = null;
		return ImageUtil.createBitmapFromBitmap(
				MyConfig.getDefaultWatermarkColor(mContext), 
				MyConfig.getDefaultWatermarkBackgroundColor(mContext), 
				new float[]{5,2,2,MyConfig.getDefaultWatermarkShadowColor(mContext)}, mStringWatermarkInfo, mShuiyinAlpha,
				MyConfig.getDefaultTypeface(mContext),mRightShuiyinImg,DpiHelper.getDpi(mContext));
	}
	
	/**
	 * Renders font rows. Row 0 gets the neutral background and the default typeface with its
	 * label. Every other row is shown in its own font when the file exists and turns orange when
	 * its path matches the stored default.
	 */
	class FontTypeFaceAdapter extends MyAbstractAdapter<GetFontTTFSingleInstance.FontInfo> {

		FontTypeFaceAdapter fontTypeAdapter = this; 
		Context mContext;
		public FontTypeFaceAdapter(Context context, List<GetFontTTFSingleInstance.FontInfo> mDatas, int itemLayoutId) {
			super(context, mDatas, itemLayoutId);
			mContext = context;
		}

		@Override
		public void convert(ViewHolder helper,GetFontTTFSingleInstance.FontInfo item,final int position) {
			TemplateTextView fontNameTextView = (TemplateTextView) helper.getView(R.id.font_name);
			// Skips the path comparison and the typeface for the placeholder row, whose only field
			// set is showName.
			if(position != 0){
				// The comparison ignores case, so paths differing only in letter case still count
				// as the selected font.
				if(item.getFontAbsolutePath().equalsIgnoreCase(MyConfig.getDefautlFontPath(mContext))){
					helper.getConvertView().setBackgroundColor(Color.parseColor("#fe7c09"));	
				}else{					
					helper.getConvertView().setBackgroundColor(Color.argb(255,64,56,55));
				}
				if(MTTTFUtils.checkTTFExistInLocal(item)){
					fontNameTextView.setMyTypeface(item.getFontAbsolutePath());
				}else{
					// Falls back to the default typeface when the font file is no longer on the
					// device, so the row still shows its name.
					Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
					fontNameTextView.setTypeface(typeface);
				}
			}else{
				helper.getConvertView().setBackgroundColor(Color.argb(255,64,56,55));
				
			}

			// The name is set for every row, including the placeholder.
			fontNameTextView.setText(item.showName);
		}
	}
}
