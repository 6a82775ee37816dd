/*
 * Draws a rectangle as a crop window. RectDrawTool first draws the rectangle and its corner icons;
 * then the whole canvas is washed with translucent white. The rectangle's area is then cleared to
 * transparent, which also erases the parts of the corner icons that fall inside it, and a 3 dp
 * semi-white border is stroked around it.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.TypedValue;
import android.view.MotionEvent;

public class CropRectDrawTool extends RectDrawTool {

    public CropRectDrawTool(Context context) {
        super(context);
    }

    public void setDrawPoint(float x, float y, MotionEvent rawEvent) {
        super.setDrawPoint(x, y, rawEvent);
    }

    @Override
    public void drawTool(Canvas canvas) {
        super.drawTool(canvas);

        // The wash covers everything drawn so far, including the parts of the corner icons that
        // lie outside the rectangle.
        canvas.drawColor(Color.parseColor("#88ffffff"));

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(0, 255, 255, 255));
        // CLEAR sets pixels to transparent whatever the colour is. The shared paint keeps this
        // xfermode and FILL style after the call, because neither is reset.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(leftX, topY, RightX, BottomY, paint);

        mGuidelinePaint = PaintUtil.newGuidelinePaint();
        // Converts 3 dp to pixels using the screen density; for example, a density of 3.0 gives 9
        // px.
        float lineThicknessPx =TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, mContext.getResources().getDisplayMetrics());
        mBorderPaint = new Paint();
        mBorderPaint.setColor(Color.parseColor("#AAFFFFFF"));
        mBorderPaint.setStrokeWidth(lineThicknessPx);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(leftX, topY, RightX, BottomY , mBorderPaint);
    }

    @Override
    public void moveDrawTool(float startX, float startY, MotionEvent rawEvent) {
        super.moveDrawTool(startX, startY, rawEvent);
    }
}
