/*
 * Keeps a shape's state in public fields that subclasses and callers read and write directly.
 * Subclasses supply the drawing and the two gesture handlers.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * A shape the user draws on a paint view: its two corner points, its paint, the offset of the
 * picture inside the view (canvas margins) and its place among the view's shapes.
 */
public abstract class DrawTool implements Cloneable {
	public float startX;
	public float startY;
	public float endX;
	public float endY;
	public Paint paint = new Paint();
	public float canvasMarginLeft;
	public float canvasMarginTop;
	public int layerIndex;

	public abstract void drawTool(Canvas canvas);

	/** Follows a drawing gesture (down, move, up). */
	public abstract void setDrawPoint(float x, float y, MotionEvent rawEvent);

	/** Follows a gesture that drags the finished shape. */
	public abstract void moveDrawTool(float rawX, float rawY, MotionEvent rawEvent);

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone shares the original's Paint object
		// until its paint field is replaced.
		return super.clone();
	}
}
