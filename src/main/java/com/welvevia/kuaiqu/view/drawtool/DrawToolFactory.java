/*
 * Turns an integer style constant into a new DrawTool whose paint is set up from KuaiquConfig's
 * stored colour, pen size and alpha. The stroke and fill variants of the oval and rectangle share
 * one class each and differ only in paint style. An unknown style falls back to a PenDrawTool
 * whose paint is left unconfigured.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.content.Context;
import android.graphics.Paint;

import com.welvevia.kuaiqu.utils.KuaiquConfig;

public class DrawToolFactory {

	/**
	 * The values run from 0 to 8, and the switch in createDrawTool handles each of them.
	 */
	public static final int PEN_STYLE = 0;
	public static final int LINE_STYLE = 1;
	public static final int ARROW_STYLE = 2;
	public static final int OVAL_STYLE = 3;
	public static final int OVAL_FILL_SYTLE = 4;
	public static final int RECT_STYLE = 5;
	public static final int RECT_FILL_STYLE = 6;
	public static final int RECT_REPAINT_FILL_STYLE = 7;
	public static final int RECT_CROP_FILL_STYLE = 8;

	/**
	 * The context is used to read KuaiquConfig and, for the rectangle tools, to load their icon
	 * bitmaps.
	 */
	public static DrawTool createDrawTool(Context mContext, int style) {
		DrawTool mDrawTool = null;

		switch (style) {

		case PEN_STYLE:
			mDrawTool = new PenDrawTool();
			// setDrawToolPaint does not touch the style, so the style set here is kept.
			mDrawTool.paint.setStyle(Paint.Style.STROKE);
			setDrawToolPaint(mDrawTool, KuaiquConfig.getDrawToolColor(mContext), KuaiquConfig.getDrawToolPensize(mContext),
					KuaiquConfig.getDrawToolAlpha(mContext));
			break;

		case LINE_STYLE:
			mDrawTool = new LineDrawTool();
			mDrawTool.paint.setStyle(Paint.Style.STROKE);
			setDrawToolPaint(mDrawTool, KuaiquConfig.getDrawToolColor(mContext), KuaiquConfig.getDrawToolPensize(mContext),
					KuaiquConfig.getDrawToolAlpha(mContext));
			break;

		case ARROW_STYLE:
			mDrawTool = new ArrowDrawTool();
			mDrawTool.paint.setStyle(Paint.Style.STROKE);
			setDrawToolPaint(mDrawTool, KuaiquConfig.getDrawToolColor(mContext), KuaiquConfig.getDrawToolPensize(mContext),
					KuaiquConfig.getDrawToolAlpha(mContext));
			break;

		case OVAL_STYLE:
			mDrawTool = new OvalDrawTool();
			mDrawTool.paint.setStyle(Paint.Style.STROKE);
			setDrawToolPaint(mDrawTool, KuaiquConfig.getDrawToolColor(mContext), KuaiquConfig.getDrawToolPensize(mContext),
					KuaiquConfig.getDrawToolAlpha(mContext));
			break;
		// Same class as OVAL_STYLE; only FILL instead of STROKE differs.
		case OVAL_FILL_SYTLE:
			mDrawTool = new OvalDrawTool();
			mDrawTool.paint.setStyle(Paint.Style.FILL);
			setDrawToolPaint(mDrawTool, KuaiquConfig.getDrawToolColor(mContext), KuaiquConfig.getDrawToolPensize(mContext),
					KuaiquConfig.getDrawToolAlpha(mContext));
			break;
		case RECT_STYLE:
			mDrawTool = new RectDrawTool(mContext);
			mDrawTool.paint.setStyle(Paint.Style.STROKE);
			setDrawToolPaint(mDrawTool, KuaiquConfig.getDrawToolColor(mContext), KuaiquConfig.getDrawToolPensize(mContext),
					KuaiquConfig.getDrawToolAlpha(mContext));
			break;
		case RECT_FILL_STYLE:
			mDrawTool = new RectDrawTool(mContext);
			mDrawTool.paint.setStyle(Paint.Style.FILL);
			setDrawToolPaint(mDrawTool, KuaiquConfig.getDrawToolColor(mContext), KuaiquConfig.getDrawToolPensize(mContext),
					KuaiquConfig.getDrawToolAlpha(mContext));
			break;
		case RECT_REPAINT_FILL_STYLE:
			mDrawTool = new RepaintRectDrawTool(mContext);
			mDrawTool.paint.setStyle(Paint.Style.FILL);
			setDrawToolPaint(mDrawTool, KuaiquConfig.getDrawToolColor(mContext), KuaiquConfig.getDrawToolPensize(mContext),
					KuaiquConfig.getDrawToolAlpha(mContext));
			break;
		// CropRectDrawTool overwrites this paint's colour and xfermode on every draw, so the
		// configured colour applies only to the rectangle its superclass draws first.
		case RECT_CROP_FILL_STYLE:
			mDrawTool = new CropRectDrawTool(mContext);
			mDrawTool.paint.setStyle(Paint.Style.FILL);
			setDrawToolPaint(mDrawTool, KuaiquConfig.getDrawToolColor(mContext), KuaiquConfig.getDrawToolPensize(mContext),
					KuaiquConfig.getDrawToolAlpha(mContext));
			break;
		default:
			// No setDrawToolPaint call here, so the pen gets no anti-aliasing and none of the
			// configured colour, size or alpha.
			mDrawTool = new PenDrawTool();
			break;
		}
		return mDrawTool;
	}

	/**
	 * setAlpha runs after setColor, so the configured alpha replaces any alpha in the colour
	 * value; swapping the two calls would let the colour's alpha win.
	 */
	private static void setDrawToolPaint(DrawTool mDrawTool, int color, int size, int alpha) {
		mDrawTool.paint.setAntiAlias(true);
		mDrawTool.paint.setColor(color);
		mDrawTool.paint.setAlpha(alpha);
		mDrawTool.paint.setStrokeWidth(size);
		mDrawTool.paint.setStrokeJoin(Paint.Join.ROUND);
		mDrawTool.paint.setStrokeCap(Paint.Cap.ROUND);
	}
}
