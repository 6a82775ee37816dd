/*
 * Lets the user draw over an image whose file path arrives in the "path" intent extra, then saves
 * the result. onCreate wires the buttons and seek bars, and onWindowFocusChanged decodes the image
 * into the drawing view once. Both popup menus share one PopupWindow field and one click listener;
 * a pick is stored in KuaiquConfig or on the view, and setSytleAndColor then refreshes the button
 * labels. Saving runs on a worker thread that posts Begin, Success or Error messages to
 * messageHandler, which shows the dialog and then either returns the path to the caller or shows a
 * toast.
 */
package com.welvevia.kuaiqu.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Toast;

import com.syvolin.utils.MyCatchException;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.utils.ImageUtils;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.utils.L;
import com.dordenor.xiaodaomuyu.utils.MyTimeUtils;
import com.welvevia.kuaiqu.view.AbstractDrawView;
import com.welvevia.kuaiqu.view.CoverPaintDrawView;
import com.welvevia.kuaiqu.view.WaitingProgressDialog;
import com.welvevia.kuaiqu.view.drawtool.DrawToolFactory;

import java.io.File;
import java.util.HashMap;

/**
 * onCreate passes this activity to Thread.setDefaultUncaughtExceptionHandler, so MyCatchException
 * must implement Thread.UncaughtExceptionHandler.
 */
public class CoverActivity extends MyCatchException {

	private CoverPaintDrawView coverPaintView;

	private Button mPenButton;
	private Button mColorButton;
	private Button mPensizeButton;
	private Button mAlphaButton;
	private Button mSureButton;
	private Button mSaveButton;
	private Button mCancelButton;
	private Button mRebackButton;
	private Button mFuyuanButton;
	private Button mClearButton;
	private SeekBar mPenSizeSeekBar;
	private SeekBar mAlphaSeekBar;

	private PopupWindow popupWindow;

	private String currentPathString;

	/**
	 * Window focus changes many times, for example when a focusable popup opens and closes, so
	 * this flag makes the background bitmap load happen only on the first call.
	 */
	private boolean firstTimeTag = true;

	/**
	 * Indexed by the stored draw tool style. Position 0 is pen and position 6 is rect_fill,
	 * matching the numbers 0–6 that popupWindowButtonListener stores for each tool button.
	 */
	private int[] styleNamesStrings = { R.string.pen, R.string.line,
			R.string.arrow, R.string.oval, R.string.oval_fill, R.string.rect,
			R.string.rect_fill };
	/**
	 * Maps an ARGB colour to the string resource shown on the colour button. The keys must match
	 * the values passed to setDrawToolColor, or the label lookup finds nothing.
	 */
	private HashMap<Integer, Integer> colorMap = new HashMap<Integer, Integer>();

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The view only has a real width and height after layout, so its size is passed here
		// rather than in onCreate. Each focus change sends it again.
		coverPaintView.setViewWidthHeight(coverPaintView.getWidth(),
				coverPaintView.getHeight());
		// load bitmap for view
		loadBitmapForView();

	}

	/**
	 * 显示一个弹出筐
	 * 
	 * @param mContext
	 * @param contentView
	 * @param showLocationView
	 */
	public void showMenuPopupWindow(Context mContext, View contentView,
			View showLocationView) {
		// Each call creates a new focusable popup and overwrites the field, so popupWindow always
		// refers to the most recently shown menu.
		popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		// 设置苍白浮动框之外的地方是否可以点击
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false does not consume the touch, so the popup's normal touch
				// handling, including dismissal, still runs.
				return false;
			}
		});
		// 设置弹出窗口的背景
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.xiangce_bg));

		// 设置弹出菜单的位置
		popupWindow.showAtLocation(showLocationView, Gravity.CENTER, 0, 0);

	}

	/**
	 * 快取弹出筐的监听
	 */
	View.OnClickListener popupWindowButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (popupWindow.isShowing()) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}

			// The style is written to KuaiquConfig first and then read back, so the tool built by
			// DrawToolFactory matches the persisted value. setSytleAndColor later reads that same
			// value to set the label.
			if (v.getId() == R.id.pen) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, 0);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));
			} else if (v.getId() == R.id.line) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, 1);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));
			} else if (v.getId() == R.id.arrow) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, 2);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));
			} else if (v.getId() == R.id.oval) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, 3);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));
			} else if (v.getId() == R.id.oval_fill) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, 4);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));
			} else if (v.getId() == R.id.rect) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, 5);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));
			} else if (v.getId() == R.id.rect_fill) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, 6);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));
			}

			// set color
			if (v.getId() == R.id.red_button) {
				// Only an exact key present in colorMap gets a label, so any new colour here also
				// needs an entry in initColorMap.
				coverPaintView.setDrawToolColor(0xffff0000);
			} else if (v.getId() == R.id.green_button) {
				coverPaintView.setDrawToolColor(0xff00ff00);
			} else if (v.getId() == R.id.blue_button) {
				coverPaintView.setDrawToolColor(0xff0000ff);
			} else if (v.getId() == R.id.white_button) {
				coverPaintView.setDrawToolColor(0xffffffff);
			} else if (v.getId() == R.id.yellow_button) {
				coverPaintView.setDrawToolColor(0xffffff00);
			} else if (v.getId() == R.id.black_button) {
				coverPaintView.setDrawToolColor(0xff000000);
			}

			// Runs for both the style popup and the colour popup, because they share this
			// listener. It redraws both labels from KuaiquConfig, not from the view.
			setSytleAndColor();

		}
	};

	/**
	 * 显示快取选择框
	 * 
	 * @param mContext
	 * @param view
	 */
	public void showPenStylePopupWindow(Context mContext, View view) {
		View contentView = LayoutInflater.from(mContext).inflate(
				R.layout.cover_menu_popupwindow, null); // 实例化一个布局文件
		Button penButton = (Button) contentView.findViewById(R.id.pen);
		Button lineButton = (Button) contentView.findViewById(R.id.line);
		Button arrowButton = (Button) contentView.findViewById(R.id.arrow);
		Button ovalButton = (Button) contentView.findViewById(R.id.oval);
		Button ovalfillButton = (Button) contentView
				.findViewById(R.id.oval_fill);
		Button rectButton = (Button) contentView.findViewById(R.id.rect);
		Button rectfillButton = (Button) contentView
				.findViewById(R.id.rect_fill);

		penButton.setOnClickListener(popupWindowButtonListener);
		lineButton.setOnClickListener(popupWindowButtonListener);
		arrowButton.setOnClickListener(popupWindowButtonListener);
		ovalButton.setOnClickListener(popupWindowButtonListener);
		ovalfillButton.setOnClickListener(popupWindowButtonListener);
		rectButton.setOnClickListener(popupWindowButtonListener);
		rectfillButton.setOnClickListener(popupWindowButtonListener);

		showMenuPopupWindow(mContext, contentView, view);
	}

	/**
	 * display color
	 * 
	 * @param mContext
	 * @param view
	 */
	public void showColorPopupWindow(Context mContext, View view) {
		View contentView = LayoutInflater.from(mContext).inflate(
				R.layout.color_menu_popupwindow, null); // 实例化一个布局文件
		Button redButton = (Button) contentView.findViewById(R.id.red_button);
		Button greenButton = (Button) contentView
				.findViewById(R.id.green_button);
		Button blueButton = (Button) contentView.findViewById(R.id.blue_button);
		Button whiteButton = (Button) contentView
				.findViewById(R.id.white_button);
		Button yellowButton = (Button) contentView
				.findViewById(R.id.yellow_button);
		Button blackButton = (Button) contentView
				.findViewById(R.id.black_button);

		// set listener
		redButton.setOnClickListener(popupWindowButtonListener);
		greenButton.setOnClickListener(popupWindowButtonListener);
		blueButton.setOnClickListener(popupWindowButtonListener);
		whiteButton.setOnClickListener(popupWindowButtonListener);
		yellowButton.setOnClickListener(popupWindowButtonListener);
		blackButton.setOnClickListener(popupWindowButtonListener);

		showMenuPopupWindow(mContext, contentView, view);
	}

	/**
	 * alpha seekbar change listener
	 */
	SeekBar.OnSeekBarChangeListener alphaListener = new SeekBar.OnSeekBarChangeListener() {

		// Holds the last progress so that onStopTrackingTouch can show it in a toast and apply it
		// once more.
		int current = 0;

		@Override
		public void onProgressChanged(SeekBar arg0, int progress,
				boolean fromUser) {
			current = progress;

			coverPaintView.setDrawToolAlpha(current);
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {

			// 通过Toast显示出当前值
			Toast.makeText(getApplicationContext(), "" + current,
					Toast.LENGTH_SHORT).show();
			coverPaintView.setDrawToolAlpha(current);
		}

	};

	/**
	 * pen size
	 */
	SeekBar.OnSeekBarChangeListener pensizeListener = new SeekBar.OnSeekBarChangeListener() {

		// Same pattern as alphaListener, but applied as the stroke width. The progress value is
		// passed as-is, so the seek bar's range is the range of widths.
		int current = 0;

		@Override
		public void onProgressChanged(SeekBar arg0, int progress,
				boolean fromUser) {
			current = progress;

			coverPaintView.setDrawToolStrokeWidth(current);
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {

			// 通过Toast显示出当前值
			Toast.makeText(getApplicationContext(), "" + current,
					Toast.LENGTH_SHORT).show();
			coverPaintView.setDrawToolStrokeWidth(current);
		}

	};

	/**
	 * BitmapFactory.decodeFile returns null for an unreadable file, and that null is passed to the
	 * view. The flag is cleared even when the path is null, so there is no retry.
	 */
	private void loadBitmapForView() {

		if (firstTimeTag) {
			if (currentPathString != null) {

				coverPaintView.setBackgroundBitmap(BitmapFactory
						.decodeFile(currentPathString),
						AbstractDrawView.SHOW_TYPE.SCALE,
						AbstractDrawView.POSITION.CENTER_CENTER);
			}

			firstTimeTag = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Applies to every thread, including the save worker started by saveBitmap.
		Thread.setDefaultUncaughtExceptionHandler(this);

		setContentView(R.layout.cover_main_activity);

		// init view
		coverPaintView = (CoverPaintDrawView) findViewById(R.id.cover_paint);

		mPenButton = (Button) findViewById(R.id.cover_style);
		mColorButton = (Button) findViewById(R.id.pen_color);
		mPensizeButton = (Button) findViewById(R.id.pensize);
		mAlphaButton = (Button) findViewById(R.id.alpha);
		mSureButton = (Button) findViewById(R.id.sure_cover);
		mSaveButton = (Button) findViewById(R.id.save_cover);
		mCancelButton = (Button) findViewById(R.id.cancel);
		mRebackButton = (Button) findViewById(R.id.reback_button);
		mFuyuanButton = (Button) findViewById(R.id.fuyuan_button);
		mClearButton = (Button) findViewById(R.id.clear_button);

		mPenSizeSeekBar = (SeekBar) findViewById(R.id.size_seekbar);
		mAlphaSeekBar = (SeekBar) findViewById(R.id.alpha_seekbar);

		// The listeners are set before setProgress, so the stored pen size and alpha reach the
		// view through onProgressChanged during startup.
		mPenSizeSeekBar.setOnSeekBarChangeListener(pensizeListener);
		mAlphaSeekBar.setOnSeekBarChangeListener(alphaListener);

		mPenSizeSeekBar.setProgress(KuaiquConfig
				.getDrawToolPensize(CoverActivity.this));
		mAlphaSeekBar.setProgress(KuaiquConfig.getDrawToolAlpha(this));
		// set listener
		mPenButton.setOnClickListener(mainListener);
		mColorButton.setOnClickListener(mainListener);
		mPensizeButton.setOnClickListener(mainListener);
		mAlphaButton.setOnClickListener(mainListener);
		mSureButton.setOnClickListener(mainListener);
		mSaveButton.setOnClickListener(mainListener);
		mCancelButton.setOnClickListener(mainListener);
		mRebackButton.setOnClickListener(mainListener);
		mFuyuanButton.setOnClickListener(mainListener);
		mClearButton.setOnClickListener(mainListener);

		Intent intent = getIntent();
		if (intent != null) {
			// Stays null if the extra is missing. saveBitmap then reports Error instead of saving.
			currentPathString = intent.getStringExtra("path");
		}

		L.l("=============current path:" + currentPathString);

		// Must run before setSytleAndColor, which looks up the current colour in colorMap.
		initColorMap();
		setSytleAndColor();
	}

	/**
	 * init color
	 */
	private void initColorMap() {
		colorMap.put(0xffff0000, R.string.red_str);
		colorMap.put(0xff00ff00, R.string.green_str);
		colorMap.put(0xff0000ff, R.string.blue_str);
		colorMap.put(0xffffffff, R.string.white_str);
		colorMap.put(0xffffff00, R.string.yellow_str);
		colorMap.put(0xff000000, R.string.black_str);
		// the stored default colour (KuaiquConfig) before any colour is picked
		colorMap.put(0xffff1472, R.string.pink_str);
	}

	private void setSytleAndColor() {
		int styleTag = KuaiquConfig.getDrawToolStyle(this);

		// A stored style outside 0–6 leaves the button text unchanged. Example: style 3 selects
		// R.string.oval.
		if (styleTag > -1 && styleTag < styleNamesStrings.length) {

			String nameString = getResources().getString(
					styleNamesStrings[styleTag]);
			mPenButton.setText(nameString);
		}

		int colorTag = KuaiquConfig.getDrawToolColor(this);
		String colorNameString = getResources().getString(
				colorMap.get(colorTag));
		mColorButton.setText(colorNameString);
	}

	/**
	 * listener for main listener dialog
	 */
	View.OnClickListener mainListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.cover_style) {
				showPenStylePopupWindow(CoverActivity.this, mPenButton);
			} else if (v.getId() == R.id.pen_color) {
				showColorPopupWindow(CoverActivity.this, mColorButton);
			} else if (v.getId() == R.id.pensize) {
				// The pen size and alpha bars share one spot. Showing one hides the other, and
				// clicking the same button again toggles its bar off.
				if (mAlphaSeekBar.getVisibility() == View.VISIBLE) {
					mAlphaSeekBar.setVisibility(View.INVISIBLE);
				}

				if (mPenSizeSeekBar.getVisibility() == View.INVISIBLE) {
					mPenSizeSeekBar.setVisibility(View.VISIBLE);
				} else {
					mPenSizeSeekBar.setVisibility(View.INVISIBLE);
				}

			} else if (v.getId() == R.id.alpha) {
				if (mPenSizeSeekBar.getVisibility() == View.VISIBLE) {
					mPenSizeSeekBar.setVisibility(View.INVISIBLE);
				}

				if (mAlphaSeekBar.getVisibility() == View.INVISIBLE) {
					mAlphaSeekBar.setVisibility(View.VISIBLE);
				} else {
					mAlphaSeekBar.setVisibility(View.INVISIBLE);
				}

			} else if (v.getId() == R.id.sure_cover) {
				// sure cover
				saveBitmap(save_back);
			} else if (v.getId() == R.id.save_cover) {

				saveBitmap(only_save);
			} else if (v.getId() == R.id.cancel) {
				// cancel
				backToFinishActivity();
			} else if (v.getId() == R.id.reback_button) {
				// Both buttons call the same view method and differ only in the boolean flag they
				// pass.
				coverPaintView.setRebackDraw(true);
			} else if (v.getId() == R.id.fuyuan_button) {
				coverPaintView.setRebackDraw(false);
			} else if (v.getId() == R.id.clear_button) {
				coverPaintView.clearDrawTool();
			}
		}
	};

	/**
	 * Created by the Begin message and dismissed by Success or Error. It is always replaced before
	 * use, because Begin is sent first.
	 */
	private Dialog waitingProgresDialog;
	// for handler message info
	private int save_back = 0;
	private int only_save = 1;
	private int Begin = 0;
	private int Success = 1;
	private int Error = 2;

	private void backToFinishActivity() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * The path is nested inside a Bundle under "DATA", so the caller must read
	 * getBundleExtra("DATA") and then "img_path".
	 */
	private void sureToFinishActivity(String path) {
		Intent intent = new Intent();

		Bundle bundle = new Bundle();
		bundle.putString("img_path", path);

		intent.putExtra("DATA", bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs on the UI
	 * thread, where dialogs and toasts are allowed. Messages from the one worker thread arrive in
	 * the order they were sent.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			int what = msg.what;

			if (what == Begin) {

				// The Begin message from saveBitmap leaves arg1 at its default of 0, which equals
				// save_back, so the first text is the one chosen.
				waitingProgresDialog = WaitingProgressDialog.createWaitingProgressDialog(
						CoverActivity.this, (msg.arg1 == save_back) ? "正在保存绘制内容.."
								: "正在保存，请稍等!");
				waitingProgresDialog.show();

			} else if (what == Success) {
				waitingProgresDialog.dismiss();

				// finish activity
				if (msg.arg1 == save_back) {
					// msg.obj carries the full saved path, built in saveBitmap as the directory,
					// then File.separator, then the file name.
					sureToFinishActivity((String) msg.obj);
				} else {

					Toast.makeText(CoverActivity.this, "保存成功！",
							Toast.LENGTH_SHORT).show();
				}
			} else if (what == Error) {
				waitingProgresDialog.dismiss();
				Toast.makeText(CoverActivity.this, "保存失败！", Toast.LENGTH_SHORT)
						.show();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 
	 * 保存当前的涂鸦内容
	 * 
	 */

	private void saveBitmap(final int backTag) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = Begin;
				messageHandler.sendMessage(msg);

				if (currentPathString == null) {
					Message errorMsg = new Message();
					errorMsg.what = Error;
					messageHandler.sendMessage(errorMsg);
					return;
				}

				// May throw on a path with no '.'; see getSaveFileName.
				String fileNameString = getSaveFileName(currentPathString);

				// only_save writes to AllConstanceData.SavePath, and save_back writes to
				// ImageTmepPath. The same choice is repeated below to build savePath, so the two
				// must stay in step.
				boolean tag = coverPaintView.reDrawBigBitmap((backTag == only_save)?AllConstanceData.SavePath:AllConstanceData.ImageTmepPath, fileNameString);
				if (tag) {
					Message successMsg = new Message();
					successMsg.what = Begin;
					String savePath = ((backTag == only_save) ? AllConstanceData.SavePath
							: AllConstanceData.ImageTmepPath)
							+ File.separator
							+ fileNameString;
					successMsg.what = Success;
					successMsg.arg1 = backTag;
					successMsg.obj = savePath;
					// Success is posted before the media scan below, so the toast or finish can
					// happen before the scan and the folder refresh are done.
					messageHandler.sendMessage(successMsg);
					
					// Only a save to SavePath is media-scanned and refreshes the image folder
					// list. A save_back file in the temporary path is only handed back to the
					// caller.
					if(backTag == only_save){
						ImageUtils.fileScan(CoverActivity.this, savePath);
						GetImageFolderSingleInstance.Instance(CoverActivity.this).flashInit();
					}

				} else {
					Message errorMsg = new Message();
					errorMsg.what = Begin;
					errorMsg.what = Error;
					messageHandler.sendMessage(errorMsg);
				}
			}
		}).start();

	}

	/**
	 * generate a name with time now as file name
	 */
	public String getSaveFileName(String filePath) {
		// Takes the extension, including the dot, from the last '.' in the source path. Example:
		// "/pics/photo.jpg" gives ".jpg", so the name becomes APP_TAG +
		// MyTimeUtils.getNowDateString() + ".jpg". If there is no '.', lastIndexOf returns -1 and
		// substring throws StringIndexOutOfBoundsException.
		String fileNameString = filePath.substring(filePath.lastIndexOf("."));
		return AllConstanceData.APP_TAG + MyTimeUtils.getNowDateString()
				+ fileNameString;

	}

}
