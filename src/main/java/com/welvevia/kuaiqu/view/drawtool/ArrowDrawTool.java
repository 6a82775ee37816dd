/*
 * Adds two head strokes at the end point, drawn after the inherited line.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * A line from the start point to the end point with an arrowhead at the end; it is drawn like the
 * line tool.
 */
public class ArrowDrawTool extends LineDrawTool {

	@Override
	public void drawTool(Canvas canvas) {
		super.drawTool(canvas);
		// Two strokes 30 degrees off the line, each as long as four pen widths (at least 20 px).
		double angle = Math.atan2(endY - startY, endX - startX);
		float len = Math.max(20, paint.getStrokeWidth() * 4);
		for (int side = -1; side <= 1; side += 2) {
			// Turning the line's angle by pi points back toward the start, and offsetting by plus
			// and minus pi/6 splays the strokes. A rightward line (angle 0) gets strokes at 150
			// and 210 degrees.
			double a = angle + Math.PI - side * Math.PI / 6;
			canvas.drawLine(endX, endY, (float) (endX + len * Math.cos(a)),
					(float) (endY + len * Math.sin(a)), paint);
		}
	}

	@Override
	public void moveDrawTool(float rawX, float rawY, MotionEvent event) {
		super.moveDrawTool(rawX, rawY, event);
	}
}
