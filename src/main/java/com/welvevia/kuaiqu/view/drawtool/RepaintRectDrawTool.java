/*
 * Draws a rectangle through RectDrawTool and then strokes a semi-transparent white border on the
 * same corners; touch handling is passed straight to the parent.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;

/**绘制矩形，并带半透明白色边框
 */
public class RepaintRectDrawTool extends RectDrawTool{
	public RepaintRectDrawTool(Context mContext) {
		super(mContext);
	}

    @Override
    public void setDrawPoint(float pramX, float pramY, MotionEvent event) {
        super.setDrawPoint(pramX, pramY, event);
    }

    @Override
    public void drawTool(Canvas canvas) {
    	super.drawTool(canvas);
    	//画边框
    	mGuidelinePaint = PaintUtil.newGuidelinePaint();
		// Border width is 3 dp converted to pixels with the display density, so density 2 gives 6
		// px; the paint is rebuilt on every draw.
		float lineThicknessPx = 3;
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		lineThicknessPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				lineThicknessPx, dm);
		mBorderPaint = new Paint();
		// The leading AA byte is the alpha, about two thirds opaque, over white.
		mBorderPaint.setColor(Color.parseColor("#AAFFFFFF"));
    	mBorderPaint.setStrokeWidth(lineThicknessPx);
    	mBorderPaint.setStyle(Paint.Style.STROKE);
    	canvas.drawRect(leftX, topY, RightX, BottomY, mBorderPaint);

    }

    @Override
    public void moveDrawTool(float pramX, float pramY, MotionEvent event) {
    	super.moveDrawTool(pramX,pramY,event);
    }
}
