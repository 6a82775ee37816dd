/*
 * Draws a freehand path. Each ACTION_DOWN starts a new path, each ACTION_MOVE appends a line
 * segment, and ACTION_UP moves the whole path by the negative canvas margins and marks the tool
 * done.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.view.MotionEvent;

public class PenDrawTool extends EndDrawTool {

	private Path path = new Path();
	
	public void drawTool(Canvas canvas) {
		canvas.drawPath(getPath(), paint);
	}

	public void moveDrawTool(float rawX, float rawY, MotionEvent event)  {
		
	}

	public Path getPath(){
		return path;
	}
	
	public void setPath(Path p){
		path = p;
	}
	
	public void setDrawPoint(float x, float y, MotionEvent rawEvent) {
		if (rawEvent.getAction() == MotionEvent.ACTION_DOWN) {
			// Replacing the path drops any earlier stroke, so one tool holds a single stroke.
			path = new Path();
			startX = x;
			startY = y;
			endX = startX;
			endY = startY;
			path.moveTo(startX, startY);
		} else if (rawEvent.getAction() == MotionEvent.ACTION_MOVE) {
			endX = x;
			endY = y;
			path.lineTo(x, y);
		} else if (rawEvent.getAction() == MotionEvent.ACTION_UP) {
			// With margins (10,20), a path point at (110,220) becomes (100,200). The ACTION_UP
			// point itself is not added to the path, and endX and endY keep their unshifted
			// values.
			Matrix m = new Matrix();
			m.postTranslate(-canvasMarginLeft, -canvasMarginTop);
			Path dst = new Path();
			path.transform(m, dst);
			path = dst;
			
            drawDoneFlag = true;
		}
	}

}
