/*
 * The view follows a drag on itself and is resized by a drag on a separate button. Both use raw
 * screen coordinates, which stay steady while the view moves under the finger. Both touch paths
 * share mLastX, so one drag at a time is assumed.
 */
package com.dordenor.xiaodaomuyu.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.welvevia.kuaiqu.view.MyVideoView;

/**
 * A video watermark over the picture: a video view that a finger drags around, and whose size a
 * separate control button changes when dragged (keeping the video's proportions).
 */
public class VideoWatermarkImageView extends MyVideoView {
	private float mLastX, mLastY;

	public VideoWatermarkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("ClickableViewAccessibility")
	public void setVideoControlButton(Button button) {
		button.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mLastX = event.getRawX();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE && getWidth() > 0) {
					// Horizontal finger travel widens or narrows the view, never below 20 pixels,
					// and the height keeps the current ratio. For example, 200x100 widened by 40
					// becomes 240x120.
					int width = Math.max(20, (int) (getWidth() + event.getRawX() - mLastX));
					setVideoScale(width, width * getHeight() / getWidth());
					mLastX = event.getRawX();
				}
				return true;
			}
		});
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mLastX = event.getRawX();
			mLastY = event.getRawY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Each move shifts the view by the finger's change since the last event, then stores
			// the new raw position.
			setX(getX() + event.getRawX() - mLastX);
			setY(getY() + event.getRawY() - mLastY);
			mLastX = event.getRawX();
			mLastY = event.getRawY();
		}
		return true;
	}
}
