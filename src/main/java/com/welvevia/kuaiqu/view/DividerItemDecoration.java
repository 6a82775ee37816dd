/*
 * Reserves one pixel below every item through getItemOffsets and paints that gap light grey in
 * onDraw, across the list's width inside its padding.
 */
package com.welvevia.kuaiqu.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A one-pixel grey line under each row of a vertical list. */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
	private final Paint mPaint = new Paint();

	public DividerItemDecoration() {
		mPaint.setColor(Color.LTGRAY);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(0, 0, 0, 1);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			// Only the children attached at the moment are drawn, each line sitting on the child's
			// bottom edge inside the pixel reserved below it.
			c.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(),
					child.getBottom() + 1, mPaint);
		}
	}
}
