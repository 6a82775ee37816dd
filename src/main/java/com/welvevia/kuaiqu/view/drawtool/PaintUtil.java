/*
 * Builds paints on request. Each call returns a new Paint, so callers can change one without
 * affecting any other.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Paint;

/**
 * Paints of the rectangle tools.
 */
public class PaintUtil {

	/** Thin translucent white lines that split a rectangle into thirds. */
	public static Paint newGuidelinePaint() {
		Paint paint = new Paint();
		paint.setColor(0xAAFFFFFF);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}
}
