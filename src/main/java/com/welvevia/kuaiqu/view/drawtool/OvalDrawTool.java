/*
 * Draws an oval inside the box spanned by the down point and the current point, with the same
 * down, move and up handling and margin shift as the line tool.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

public class OvalDrawTool extends EndDrawTool {

	public void drawTool(Canvas canvas) {
		// Sorting the corners lets the user drag in any direction; for example, start (100,50) and
		// end (20,80) give the box (20,50,100,80).
		float leftX = Math.min(startX, endX);
		float topY = Math.min(startY, endY);
		float RightX = Math.max(startX, endX);
		float BottomY = Math.max(startY, endY);

		RectF rectF = new RectF(leftX, topY, RightX, BottomY);
		canvas.drawOval(rectF, paint);
	}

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

			startX -= canvasMarginLeft;
			startY -= canvasMarginTop;

			endX = x - canvasMarginLeft;
			endY = y - canvasMarginTop;

			drawDoneFlag = true;
		}
	}

}
