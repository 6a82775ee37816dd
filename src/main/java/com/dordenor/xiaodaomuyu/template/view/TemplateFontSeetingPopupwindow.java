/*
 * Popup window for editing a text watermark: its text, its word, background and shadow colors, and
 * its alpha. Each change is stored through MyConfig or SharedPreferencesUtils, then rendered to a
 * new Bitmap that goes to the registered listener. init inflates the given layout, wires the
 * buttons, color picker and seek bar to handlers on this instance, and returns a second instance
 * that wraps the inflated view and is the one to show. The listener field is static, so every
 * instance shares it, including that returned window. Every preview passes through doWatermarkImg,
 * which rebuilds the image from stored settings rather than from the value just picked.
 */
package com.dordenor.xiaodaomuyu.template.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.ui.view.ColorPickerView;
import com.dordenor.xiaodaomuyu.utils.DpiHelper;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.dordenor.xiaodaomuyu.utils.MyConfig;
import com.dordenor.xiaodaomuyu.utils.SharedPreferencesUtils;

/**
 * Serves both as the builder, through init, and as the window type it builds; the click handler
 * that runs is the one on the builder instance.
 */
public class TemplateFontSeetingPopupwindow extends PopupWindow implements View.OnClickListener {

	private View contentView;
	private EditText mEditViewInput;
	private Button mSureButton;
	private String mStringWatermarkInfo = "";
	private ColorPickerView mColorPickerView;
	private Context mContext;
	/**
	 * Static, so a listener set through any instance is the one every instance calls; while it is
	 * null, changes are still saved but no preview is sent.
	 */
	private static MyPopupWindowListenerInterface mInterface;
	private SeekBar mSeekBar;
	/**
	 * Starts at 100, but init and doWatermarkImg overwrite it from MyConfig before anything reads
	 * it.
	 */
	private int mShuiyinAlpha = 100;
	private TextView mCancelBackgroundButton;
	private TextView mCancelShowdowButtoon;
	/**
	 * Window that init creates and returns; it wraps contentView, whose listeners point back to
	 * this builder instance.
	 */
	private TemplateFontSeetingPopupwindow mPopupWindow;
	private int mLayoutId;
	private Button mSettingWordColorButton;
	private LinearLayout mShadowRelativeLayout;
	private LinearLayout mMyTitleLayout;
	private TextView mSettingShadowerColorButton;
	private TextView mSettingBackgroundColorButton;
	/**
	 * Property the latest preview was rendered for; it is set just before each listener call and
	 * passed to doWatermarkImg.
	 */
	private int mPickColorTarget = AllConstanceData.SETTING_WORD_COLOR;
	/**
	 * First listener argument sent by the three color-picker callbacks in place of an alpha value.
	 */
	public static int NO_ALPHA_CHANGE = -1;

	/**
	 * Builds no view; init must be called afterwards to inflate the layout and create the window
	 * that is actually shown.
	 */
	public TemplateFontSeetingPopupwindow() {

	}

	/**
	 * width, height and focusable are ignored: the window is always WRAP_CONTENT in both
	 * directions and focusable.
	 */
	public TemplateFontSeetingPopupwindow(View contentView, int width, int height, boolean focusable) {
		super(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
	}

	/**
	 * Writes the static field, so calling this on the builder or on the returned window has the
	 * same effect.
	 */
	public void setMyPopupWindowListenerInterface(MyPopupWindowListenerInterface inter) {
		TemplateFontSeetingPopupwindow.mInterface = inter;
	}

	public interface MyPopupWindowListenerInterface {
		/**
		 * The first argument is NO_ALPHA_CHANGE, the released seek-bar progress, or the codes 3 or
		 * 1 from onClick; the bitmap is the newly rendered watermark.
		 */
		void onClickPopupWindow(int COLOR_SETTING_NUM, Bitmap bitmap);
	}

	/**
	 * Returns mPopupWindow, not this; the layout must contain every id that initView looks up, or
	 * the casts and listener calls there fail.
	 */
	public TemplateFontSeetingPopupwindow init(Context context, int layoutId) {
		mContext = context;
		this.mLayoutId = layoutId;
		initView();
		return mPopupWindow;
	}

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
		// The shadow controls are always shown in this window, and the title row's weights are set
		// to sum to 1.
		mShadowRelativeLayout.setVisibility(View.VISIBLE);
		mMyTitleLayout.setWeightSum(1f);
		mSettingShadowerColorButton = (TextView) contentView.findViewById(R.id.SETTING_SHADOW_COLOR);

		mSureButton.setOnClickListener(this);
		mSettingWordColorButton.setOnClickListener(this);
		mSettingBackgroundColorButton.setOnClickListener(this);
		mCancelBackgroundButton.setOnClickListener(this);
		mCancelShowdowButtoon.setOnClickListener(this);
		mSettingShadowerColorButton.setOnClickListener(this);

		// getDefaultWatermarkText must not return null here, since isEmpty is called on the
		// result.
		mStringWatermarkInfo = MyConfig.getDefaultWatermarkText(mContext);
		mShuiyinAlpha = MyConfig.getDefaultWatermarkAlpha(mContext);
		mSeekBar.setProgress(mShuiyinAlpha);

		// The input is prefilled only when text is stored, and the cursor is placed after the last
		// character.
		if (!mStringWatermarkInfo.isEmpty()) {
			mEditViewInput.setText(mStringWatermarkInfo);
			mEditViewInput.setSelection(mStringWatermarkInfo.length());
		}

		mColorPickerView.setOnClickListener(new ColorPickerView.MyOnClickListener() {

			@Override
			public void wordColorChange(int color) {

				// The color is saved before any check, so it persists even when there is no text
				// or no listener to preview it.
				MyConfig.setDefaultWatermarkColor(mContext, color);
				MyConfig.setDefaultIsColorBackground(mContext, true);
				// With no stored text there is nothing to render, so the preview is skipped.
				if (mStringWatermarkInfo.isEmpty()) {
					return;
				}
				if (mInterface != null) {

					setWhoUsePickColorView(AllConstanceData.SETTING_WORD_COLOR); // 当前操作的属性是：字体

					mInterface.onClickPopupWindow(NO_ALPHA_CHANGE,
							doWatermarkImg(getWhoUsePickColorView()));

				}

			}

			@Override
			public void backgroundColorChange(int color) {

				MyConfig.setDefaultWatermarkBackgroundColor(mContext, color);
				MyConfig.setDefaultIsColorBackground(mContext, true);
				if (mStringWatermarkInfo.isEmpty()) {
					return;
				}
				if (mInterface != null) {

					setWhoUsePickColorView(AllConstanceData.SETTING_BACKGROUND_COLOR);// 当前操作的属性是：背景
					mInterface.onClickPopupWindow(NO_ALPHA_CHANGE,
							doWatermarkImg(getWhoUsePickColorView()));

				}

			}

			@Override
			public void shadowerColorChange(int color) {

				// Picking a shadow color turns the shadow flag back on, which reverses
				// cancel_shadow_button.
				SharedPreferencesUtils.setParam(
						mContext,
						SharedPreferencesUtils.PREF_VALUE_SHADOW,
						true);
				MyConfig.setDefaultWatermarkShadowColor(mContext, color);
				MyConfig.setDefaultIsColorBackground(mContext, true);
				if (mStringWatermarkInfo.isEmpty()) {
					return;
				}
				if (mInterface != null) {

					setWhoUsePickColorView(AllConstanceData.SETTING_SHADOW_COLOR);// 当前操作的属性是：阴影
					mInterface.onClickPopupWindow(NO_ALPHA_CHANGE,
							doWatermarkImg(getWhoUsePickColorView()));

				}

			}

		});

		mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);

		// This second instance receives contentView, so all the handlers wired above belong to the
		// builder, not to the returned window.
		mPopupWindow = new TemplateFontSeetingPopupwindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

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
	 * The argument is not read; the image is built entirely from stored settings, so it reflects
	 * every persisted change at once.
	 */
	private android.graphics.Bitmap doWatermarkImg(int whoUsePickerColorView) {
		// The fields are refreshed so text saved by onClick and alpha saved by the seek bar are
		// used.
		mStringWatermarkInfo = MyConfig.getDefaultWatermarkText(mContext);
		mShuiyinAlpha = MyConfig.getDefaultWatermarkAlpha(mContext);
		Bitmap mRightShuiyinImg = null;
		// The shadow settings go in as one float array whose last element is the stored shadow
		// color; null is passed as the bitmap argument.
		mRightShuiyinImg = ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(mContext), MyConfig.getDefaultWatermarkBackgroundColor(mContext),
				new float[] { 5f, 2f, 2f, MyConfig.getDefaultWatermarkShadowColor(mContext) }, mStringWatermarkInfo,
				mShuiyinAlpha, MyConfig.getDefaultTypeface(mContext), mRightShuiyinImg, DpiHelper.getDpi(mContext));

		return mRightShuiyinImg;
	}

	SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

		// Last progress reported during a drag; the release reads the bar's own progress.
		int current = 0;

		// Alpha is saved and previewed only on release, so a whole drag produces one preview
		// rather than one per step.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			current = seekBar.getProgress();
			MyConfig.setDefaultWatermarkAlpha(mContext, current);
			if (mInterface != null) {
				int mWatermakType = MyConfig.getDefaultWatermarkWatermarkType(mContext);
				// For other watermark types the alpha is still saved above, but no bitmap is sent.
				if (mWatermakType == MyConfig.WATERMARK_TYPE_WORD) {

					mInterface.onClickPopupWindow(current, doWatermarkImg(getWhoUsePickColorView()));

				}
				// The picker is redrawn only when a listener is set.
				mColorPickerView.invalidate();
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			current = progress;
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sure) {
			String editViewString = mEditViewInput.getText().toString();
			// Empty input keeps the previous text and only shows a toast.
			if (!editViewString.isEmpty()) {
				mStringWatermarkInfo = editViewString;
				MyConfig.setDefaultWatermarkTex(mContext, mStringWatermarkInfo);
				if (mInterface != null) {

					// Sent only after the text is stored, because doWatermarkImg reads the text
					// back from MyConfig.
					mInterface.onClickPopupWindow(3, doWatermarkImg(getWhoUsePickColorView()));
				}
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Uses the clicked button's window token to close the soft keyboard.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			} else {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.please_input_word), Toast.LENGTH_SHORT)
						.show();
			}
		} else if (v.getId() == R.id.setting_word_color) {

			// Each tab button clears the other two to the unselected style and gives itself the
			// selected style.
			mSettingBackgroundColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingBackgroundColorButton.setTextColor(Color.parseColor("#ffffff"));
			mSettingShadowerColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingShadowerColorButton.setTextColor(Color.parseColor("#ffffff"));

			mSettingWordColorButton.setBackgroundColor(Color.parseColor("#403a39"));
			mSettingWordColorButton.setTextColor(Color.parseColor("#fe7c09"));
			// The word color tab needs neither cancel button.
			mCancelBackgroundButton.setVisibility(View.INVISIBLE);
			mCancelShowdowButtoon.setVisibility(View.INVISIBLE);

			// The picker's next color now goes to wordColorChange.
			mColorPickerView.setWhoUsePickerColorViewFlag(AllConstanceData.SETTING_WORD_COLOR);// 当前操作的属性是：字体
			mColorPickerView.invalidate();

		} else if (v.getId() == R.id.setting_background_color) {
			mSettingWordColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingWordColorButton.setTextColor(Color.parseColor("#ffffff"));
			mSettingShadowerColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingShadowerColorButton.setTextColor(Color.parseColor("#ffffff"));
			mSettingBackgroundColorButton.setBackgroundColor(Color.parseColor("#403a39"));
			mSettingBackgroundColorButton.setTextColor(Color.parseColor("#fe7c09"));
			mColorPickerView.setWhoUsePickerColorViewFlag(AllConstanceData.SETTING_BACKGROUND_COLOR);// 当前操作的属性是：背景
			mCancelBackgroundButton.setVisibility(View.VISIBLE);
			mCancelShowdowButtoon.setVisibility(View.INVISIBLE);
			mColorPickerView.invalidate();
		} else if (v.getId() == R.id.cancel_background_button) {
			// 0 as an ARGB int is fully transparent, so this clears the background color instead
			// of choosing a new one.
			MyConfig.setDefaultWatermarkBackgroundColor(mContext, 0);
			if (mInterface != null) {

				setWhoUsePickColorView(AllConstanceData.SETTING_BACKGROUND_COLOR);// 当前操作的属性是：背景
				mInterface.onClickPopupWindow(1, doWatermarkImg(getWhoUsePickColorView()));

			}
			mColorPickerView.invalidate();
		} else if (v.getId() == R.id.cancel_shadow_button) {
			// Only the flag is cleared; the stored shadow color is kept for when a shadow color is
			// picked again.
			SharedPreferencesUtils.setParam(
					mContext,
					SharedPreferencesUtils.PREF_VALUE_SHADOW,
					false);
			if (mInterface != null) {

				setWhoUsePickColorView(AllConstanceData.SETTING_SHADOW_COLOR);// 当前操作的属性是：阴影
				mInterface.onClickPopupWindow(1, doWatermarkImg(getWhoUsePickColorView()));

			}
			mColorPickerView.invalidate();
		} else if (v.getId() == R.id.SETTING_SHADOW_COLOR) {
			mSettingWordColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingWordColorButton.setTextColor(Color.parseColor("#ffffff"));
			mSettingBackgroundColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingBackgroundColorButton.setTextColor(Color.parseColor("#ffffff"));
			mSettingShadowerColorButton.setBackgroundColor(Color.parseColor("#403a39"));
			mSettingShadowerColorButton.setTextColor(Color.parseColor("#fe7c09"));
			mColorPickerView.setWhoUsePickerColorViewFlag(AllConstanceData.SETTING_SHADOW_COLOR);// 当前操作的属性是：阴影
			mCancelBackgroundButton.setVisibility(View.INVISIBLE);
			// Only the shadow tab shows its cancel button.
			mCancelShowdowButtoon.setVisibility(View.VISIBLE);
			mColorPickerView.invalidate();
		}
	}

}
