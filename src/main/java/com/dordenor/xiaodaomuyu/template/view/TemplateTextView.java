/*
 * TextView that keeps the font path it was last given and applies the Typeface that
 * FontManagerSingleInstance returns for that path.
 */
package com.dordenor.xiaodaomuyu.template.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.template.utils.FontManagerSingleInstance;

public class TemplateTextView extends TextView {

	private String mTypefaceAbsolutePath = null;
	private Context mContext;

	public TemplateTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	/**
	 * The shorter constructors chain to the three-argument one, which already sets mContext.
	 */
	public TemplateTextView(Context context) {
		this(context, null);
		this.mContext = context;
	}

	public TemplateTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.mContext = context;
	}
	
	public void setMyTypeface(String fontPath) {
		mTypefaceAbsolutePath = fontPath;
		setTypeface(FontManagerSingleInstance.
				instance().
				getTypefaceByFontPath(mContext,
						mTypefaceAbsolutePath));
	}
	
	/**
	 * Returns null until setMyTypeface has been called.
	 */
	public String getTypefacePath() {
		return mTypefaceAbsolutePath;
	}
}
