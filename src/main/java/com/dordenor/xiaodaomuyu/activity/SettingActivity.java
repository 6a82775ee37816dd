/*
 * Shows the save paths and version, and lets the user choose the default watermark font from a
 * horizontal list. The list holds a "Default" placeholder first, then .ttf files from the app font
 * folder, then those from the system font folder. Tapping an entry stores its absolute path
 * through MyConfig and refreshes the list. The inner adapter highlights the entry whose path
 * matches the stored default and draws each font's name in that font.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.adapter.MyAbstractAdapter;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.ui.view.HorizontalListView;
import com.dordenor.xiaodaomuyu.ui.view.ViewHolder;
import com.dordenor.xiaodaomuyu.utils.MyConfig;
import com.dordenor.xiaodaomuyu.utils.TTFParser;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingActivity extends Activity implements View.OnClickListener{
	
	private TextView mVersion;
	private Button mBackButton;
	private TextView mSavePictureTextView;
	private TextView mSaveVideoTextView;
	private HorizontalListView mFontTypefaceListView;
	

	/**
	 * Backing list shared by the adapter and the click listener, so positions from the list view
	 * index it directly.
	 */
	private ArrayList<File> mFontTypefaceList = new ArrayList<File>();
	private TextView mFontTypefaceTextView;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_main);
		
		mVersion = (TextView) findViewById(R.id.version);
		mFontTypefaceListView = (HorizontalListView) findViewById(R.id.font_typeface_setting);
		mSavePictureTextView = (TextView) findViewById(R.id.save_picture_path);
		mSaveVideoTextView = (TextView) findViewById(R.id.save_video_path);
		mFontTypefaceTextView = (TextView) findViewById(R.id.font_typeface_path);
		mBackButton = (Button) findViewById(R.id.back);
		
		mSavePictureTextView.setText(getResources().getString(R.string.save_pic_path)+AllConstanceData.PicturePath);
		mSaveVideoTextView.setText(getResources().getString(R.string.save_video_path)+AllConstanceData.VideoPath);
		mBackButton.setOnClickListener(this);
		mVersion.setText(getResources().getString(R.string.current_version_name)+getString(R.string.version_name));
		mFontTypefaceTextView.setText(getResources().getString(R.string.font_path)+AllConstanceData.FontTypeFacePath);
		
		
		
		//默认字体
		mFontTypefaceList.add(0, new File("Default"));
		//加载用户设备字体
		mFontTypefaceList.addAll(getArrayListFromDirPath(AllConstanceData.FontTypeFacePath));
		//加载系统字体
		mFontTypefaceList.addAll(getArrayListFromDirPath(AllConstanceData.DefaultSystemFontPath));
		// Order is placeholder, user fonts, system fonts; a file name found in both folders
		// appears twice, once per path.
		final FontTypeFaceAdapter fontAdapter = new FontTypeFaceAdapter(this, mFontTypefaceList, R.layout.font_horizontal_list_item);
		mFontTypefaceListView.setAdapter(fontAdapter);
		mFontTypefaceListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The placeholder stores its own absolute path, which convert() recognizes.
				// notifyDataSetChanged rebinds the visible items so the highlight moves to the new
				// choice.
				MyConfig.setDefautWaterFontTypeface(SettingActivity.this, mFontTypefaceList.get(arg2).getAbsolutePath());
				fontAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			this.finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 列出目录下的 .ttf 字体文件
	 */
	public List<File> getArrayListFromDirPath(String dirPath)
	{
		// A missing directory gives an empty list. Only names ending in lowercase .ttf and not
		// starting with a dot pass the filter, e.g. Roboto.ttf but not .cache.ttf or Font.TTF.
		File mImgDir = new File(dirPath);
		if(!mImgDir.exists()){//不存在
			return new ArrayList<File>();
		}else{
			//file[] type: ttf
			File[] files = mImgDir.listFiles(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					if (filename.endsWith(".ttf") && !filename.startsWith("."))
						return true;
					return false;
				}
			});
			// listFiles returns null when the path is not a directory or cannot be read.
			// Arrays.asList gives a fixed-size list, which onCreate only copies with addAll.
			return files == null ? new ArrayList<File>() : Arrays.asList(files);
		}
	}
	
	class FontTypeFaceAdapter extends MyAbstractAdapter<File>{
		
		protected ArrayList<String> mSelectedImage = new ArrayList<String>();

		public FontTypeFaceAdapter(Context context, List<File> mDatas,
				int itemLayoutId) {
			super(context, mDatas, itemLayoutId);
		}
		
		/**
		 * 获取存储的图片的路径
		 */
		public ArrayList<String> getSelectArrayList()
		{
			return mSelectedImage;
		}
		
		public void setSelectArrayList(ArrayList<String> select) {
			mSelectedImage = select;
		}
		
		@Override
		public void convert(ViewHolder helper, File item1, int postion) {
			String item = item1.getAbsolutePath();
			TextView fontNameTextView = (TextView) helper.getView(R.id.font_name);
			
			// The stored default path is compared ignoring case. The match gets a solid orange
			// background with white text; the others get the same orange at low alpha with black
			// text.
			if(item.equalsIgnoreCase(MyConfig.getDefautlFontPath(SettingActivity.this))){
				fontNameTextView.setBackgroundColor(Color.parseColor("#fe7c09"));
				fontNameTextView.setTextColor(Color.parseColor("#ffffff"));
			}else{
				fontNameTextView.setBackgroundColor(Color.parseColor("#33fe7c09"));
				fontNameTextView.setTextColor(Color.parseColor("#000000"));
			}
			
			fontNameTextView.setTag(item);
			// Recognizes the placeholder File("Default") by its absolute path, which is /Default
			// when the working directory is the root. It is shown in the system default typeface
			// with a localized label.
			if(item.equalsIgnoreCase("/Default")){
				Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);  
				fontNameTextView.setTypeface(typeface);
				fontNameTextView.setText(SettingActivity.this.getResources().getString(R.string.default_font));
			}else{
				try {
					String fontNameString = new TTFParser().parse(item);
					// Keeps only the first word of the parsed name, splitting on a space first and
					// otherwise on a hyphen, before a fixed suffix is appended; e.g. "Roboto Bold"
					// becomes "Roboto" and "Noto-Sans" becomes "Noto".
					if(fontNameString.contains(" ")){
						fontNameString = fontNameString.split(" ")[0];
					}else if(fontNameString.contains("-")){
						fontNameString = fontNameString.split("-")[0];
					}
					
					fontNameString = fontNameString+"(k王)";
					Typeface typeface = Typeface.createFromFile(item);
					fontNameTextView.setTypeface(typeface);
					fontNameTextView.setText(fontNameString);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
