/*
 * Draws a rectangle between a start corner and an end corner, with a delete icon centred on the
 * top-right corner and a scale icon centred on the bottom-right. setDrawPoint builds the first
 * rectangle, updateDrawTool moves only the end corner, and moveDrawTool shifts both corners by the
 * finger's movement. drawTool recomputes the sorted bounds on every call, and subclasses read
 * them.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.welvevia.kuaiqu.ui.R;
import com.welvevia.kuaiqu.utils.L;

public class RectDrawTool extends EndDrawTool {

	/**
	 * These bounds are valid only after drawTool has run, which is why CropRectDrawTool calls
	 * super.drawTool before using them.
	 */
	protected float leftX;
	protected float topY;
	protected float RightX;
	protected float BottomY;
	private Bitmap rotateBitmap;
	private RectF rotateRect;
	private Bitmap deleteBitmap;
	private RectF deleteRect;
	private int mRotateBitmapWidth;
	private int mRotateBitmapHeight;
	private int mDeleteBitmapWidth;
	private int mDeleteBitmapHeight;
	private float downX;
	private float downY;
	private float moveX;
	private float moveY;
	protected int circleRadius = 35;
	protected Paint mGuidelinePaint;
	protected Paint mBorderPaint;
	
	protected Context mContext;

	/**
	 * Reports 35 only once drawing is finished, and 0 while the rectangle is still being drawn.
	 */
	public int getCircleRadius(){
	    if(this.drawDoneFlag){
	        return circleRadius;
	    }else{
	        return 0;
	    }
	}
	
	/**
	 * Both icons are decoded once for each tool instance, and their sizes are cached for centring.
	 */
	public RectDrawTool(Context context) {

		mContext = context;

		rotateBitmap = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.icon_scale);
		deleteBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_delete);

		mRotateBitmapWidth = rotateBitmap.getWidth();
		mRotateBitmapHeight = rotateBitmap.getHeight();

		mDeleteBitmapWidth = deleteBitmap.getWidth();
		mDeleteBitmapHeight = deleteBitmap.getHeight();

		rotateRect = new RectF();
		deleteRect = new RectF();
	}

	public void drawTool(Canvas canvas) {

		leftX = Math.min(startX, endX);
		topY = Math.min(startY, endY);
		RightX = Math.max(startX, endX);
		BottomY = Math.max(startY, endY);

		// Integer division centres the icon on the corner; for example, a 40 px icon at RightX 200
		// spans 180 to 220, while a 41 px icon still spans 40 px and is scaled to fit.
		deleteRect.left = (RightX - mDeleteBitmapWidth / 2);
		deleteRect.top = (topY - mDeleteBitmapHeight / 2);
		deleteRect.right = (RightX + mDeleteBitmapWidth / 2);
		deleteRect.bottom = (topY + mDeleteBitmapHeight / 2);
		canvas.drawBitmap(deleteBitmap, null, deleteRect, null);
		
		rotateRect.left = (RightX - mRotateBitmapWidth / 2);
		rotateRect.top = (BottomY - mRotateBitmapHeight / 2);
		rotateRect.right = (RightX + mRotateBitmapWidth / 2);
		rotateRect.bottom = (BottomY + mRotateBitmapHeight / 2);
		canvas.drawBitmap(rotateBitmap, null, rotateRect, null);
		// The rectangle is drawn last, so its outline lies over the icons.
		canvas.drawRect(leftX, topY, RightX, BottomY, paint);
	}

    /**
     * Draws the lines at one third and two thirds of each side; for example, left 0 and right 300
     * give vertical lines at x 100 and 200. It needs mGuidelinePaint to be non-null.
     */
    private void drawRuleOfThirdsGuidelines(Canvas canvas, float left, float top, float right, float bottom) {
        float oneThirdCropWidth = (right - left) / 3f;
        float x1 = left + oneThirdCropWidth;
        canvas.drawLine(x1, top, x1, bottom, mGuidelinePaint);
        
        float x2 = right - oneThirdCropWidth;
        canvas.drawLine(x2, top, x2, bottom, mGuidelinePaint);
        
        float oneThirdCropHeight = (bottom - top) / 3f;
        float y1 = top + oneThirdCropHeight;
        canvas.drawLine(left, y1, right, y1, mGuidelinePaint);
        
        float y2 = bottom - oneThirdCropHeight;
        canvas.drawLine(left, y2, right, y2, mGuidelinePaint);
    }
	
	public void setDrawPoint(float x, float y, MotionEvent rawEvent) {
		if (rawEvent.getAction() == MotionEvent.ACTION_DOWN) {
			startX = x;
			startY = y;
			endX = startX;
			endY = startY;
		} else if (rawEvent.getAction() == MotionEvent.ACTION_MOVE) {
			endX = x;
			endY = y;
		} else if (rawEvent.getAction() == MotionEvent.ACTION_UP) {

			startX -= canvasMarginLeft;
			startY -= canvasMarginTop;

			endX = x - canvasMarginLeft;
			endY = y - canvasMarginTop;

			drawDoneFlag = true;
		}
	}

	/**
	 * ACTION_DOWN restores the given corners without a margin shift; after that, only the end
	 * corner follows the pointer, minus the margins, while the start corner stays fixed.
	 */
	public void updateDrawTool(float sX, float sY, float eX, float eY, float x, float y, MotionEvent rawEvent) {
		if (rawEvent.getAction() == MotionEvent.ACTION_DOWN) {
			startX = sX;
			startY = sY;
			endX = eX;
			endY = eY;
		} else if (rawEvent.getAction() == MotionEvent.ACTION_MOVE) {
			endX = x - canvasMarginLeft;
			endY = y - canvasMarginTop;
		} else if (rawEvent.getAction() == MotionEvent.ACTION_UP) {
			endX = x - canvasMarginLeft;
			endY = y  - canvasMarginTop;

			drawDoneFlag = true;
		}
	}

	/**
	 * Uses the event's own view coordinates, not rawX and rawY, and applies the change since the
	 * previous event. For example, down at (50,50) then a move to (60,45) shifts both corners by
	 * (+10,-5), and (60,45) becomes the new reference.
	 */
	public void moveDrawTool(float rawX, float rawY, MotionEvent rawEvent) {

		L.l("======Action:"+rawEvent.getAction());
		
		if (rawEvent.getAction() == MotionEvent.ACTION_DOWN) {
			downX = rawEvent.getX();
			downY = rawEvent.getY();
		} else if (rawEvent.getAction() == MotionEvent.ACTION_MOVE) {
			float xOffset = rawEvent.getX() - downX;
			float yOffset = rawEvent.getY() - downY;

			// Resetting the reference after each move keeps the offsets incremental, so a move is
			// never applied twice.
			downX = rawEvent.getX();
			downY = rawEvent.getY();

			float sX = startX;
			float eX = endX;
			float sY = startY;
			float eY = endY;

			startX = sX + xOffset;
			endX = eX + xOffset;

			startY = sY + yOffset;
			endY = eY + yOffset;

		}
	}
}
