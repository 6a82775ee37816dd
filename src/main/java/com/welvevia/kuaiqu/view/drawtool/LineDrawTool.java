/*
 * Draws a straight line. ACTION_DOWN anchors both ends, ACTION_MOVE drags the end point, and
 * ACTION_UP shifts both points by the canvas margins and marks the tool done.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Canvas;
import android.view.MotionEvent;

public class LineDrawTool extends EndDrawTool {

	public void drawTool(Canvas canvas) {
		canvas.drawLine(startX, startY, endX, endY, paint);
	}

	/**
	 * Left empty, so a finished line cannot be dragged.
	 */
	public void moveDrawTool(float rawX, float rawY, MotionEvent event) {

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
			// Before ACTION_UP, both points stay in the touch coordinates given to this method;
			// only on ACTION_UP are they moved into canvas space.
			startX -= canvasMarginLeft;
			startY -= canvasMarginTop;

			endX = x - canvasMarginLeft;
			endY = y - canvasMarginTop;

			drawDoneFlag = true;
		}
	}

}
