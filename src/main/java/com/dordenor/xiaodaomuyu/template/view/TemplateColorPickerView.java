/*
 * Draws the ten COLORS as equal-width cells across the view and turns a touch release into a pick.
 * The release's x position selects a cell, that cell gets the selection outline, and the listener
 * receives its colour.
 */
package com.dordenor.xiaodaomuyu.template.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 文字颜色选择条：一排色块，点击色块即选中该颜色
 */
public class TemplateColorPickerView extends View {

	public interface MyOnClickListener {
		void backgroundColorChange(int color);
	}

	private static final int[] COLORS = { Color.BLACK, Color.WHITE, Color.RED, 0xFFFE7C09, Color.YELLOW,
			Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.GRAY };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private MyOnClickListener listener;
	/**
	 * -1 means nothing is selected, so no cell gets the thick outline until the first pick.
	 */
	private int selected = -1;

	public TemplateColorPickerView(Context context) {
		this(context, null);
	}

	public TemplateColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnClickListener(MyOnClickListener l) {
		listener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Cells share the width equally: a 500-pixel view gives 50-pixel cells, the last one
		// ending at the right edge.
		float cell = (float) getWidth() / COLORS.length;
		for (int i = 0; i < COLORS.length; i++) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(COLORS[i]);
			canvas.drawRect(i * cell, 0, (i + 1) * cell, getHeight(), paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(i == selected ? 6 : 1);
			paint.setColor(i == selected ? 0xFFFE7C09 : Color.LTGRAY);
			canvas.drawRect(i * cell, 0, (i + 1) * cell, getHeight(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
			// Maps x to a cell index: x 260 on a 500-pixel view gives 260 * 10 / 500 = 5.2,
			// truncated to 5, the sixth colour. The range check drops indexes outside 0 to 9.
			int index = (int) (event.getX() * COLORS.length / getWidth());
			if (index >= 0 && index < COLORS.length) {
				selected = index;
				invalidate();
				if (listener != null) {
					listener.backgroundColorChange(COLORS[index]);
				}
			}
		}
		// Returning true for every action keeps the gesture with this view, so its ACTION_UP
		// arrives.
		return true;
	}
}
