/*
 * Holds the state that subclasses draw from. setBackgroundBitmap stores a mutable original, gets
 * mBitmapScale from caculateBitmapScale, then builds and places the scaled display copy. The size
 * used is the one given to setViewWidthHeight when positive, otherwise the laid-out size. Before
 * layout, and without setViewWidthHeight, the picture therefore stays at scale 1 and is placed
 * against a zero size.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that shows a background picture, fitted to its size, for subclasses to draw on. The
 * picture shown is a scaled copy (currentBackgroundBitmap) placed at currentDrawPoint; the
 * original stays in mBackgroundBitmap with mBitmapScale the factor between them.
 */
public abstract class AbstractDrawView extends View {

	/** SCALE fits the picture into the view; ORIGINAL keeps its size. */
	public enum SHOW_TYPE {
		SCALE, ORIGINAL
	}

	/**
	 * CENTER_CENTER centres the scaled picture in the view; LEFT_TOP puts it at 0,0.
	 */
	public enum POSITION {
		CENTER_CENTER, LEFT_TOP
	}

	protected int mWidth;
	protected int mHeight;
	protected Bitmap mBackgroundBitmap;
	protected Bitmap currentBackgroundBitmap;
	protected float mBitmapScale = 1.0F;
	protected SHOW_TYPE currentType = SHOW_TYPE.SCALE;
	protected POSITION currentPosition = POSITION.CENTER_CENTER;
	protected Point currentDrawPoint = new Point();
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AbstractDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewWidthHeight(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void setBackgroundBitmap(Bitmap bitmap, SHOW_TYPE needScale, POSITION position) {
		// kept mutable: the draw views paint their shapes into it when saving
		mBackgroundBitmap = bitmap == null || bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		currentType = needScale;
		currentPosition = position;
		if (bitmap == null) {
			currentBackgroundBitmap = null;
			invalidate();
			return;
		}
		// Must run after mBackgroundBitmap is set, because caculateBitmapScale reads the picture's
		// size from that field.
		caculateBitmapScale(needScale);
		// Each side is rounded and kept at 1 pixel or more; e.g. a 4000x3000 picture in a
		// 1080x1920 view gets scale min(0.27, 0.64)=0.27, so it shows at 1080x810.
		int w = Math.max(1, Math.round(bitmap.getWidth() * mBitmapScale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * mBitmapScale));
		Bitmap.Config config = bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig();
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
		// createScaledBitmap can return the source itself when the size is unchanged; that case,
		// and any immutable result, is copied so the display bitmap is its own mutable one.
		currentBackgroundBitmap = scaled == bitmap || !scaled.isMutable() ? scaled.copy(config, true) : scaled;
		if (position == POSITION.CENTER_CENTER) {
			// With the example above, the draw point is ((1080-1080)/2, (1920-810)/2) = (0, 555).
			currentDrawPoint.set((viewWidth() - w) / 2, (viewHeight() - h) / 2);
		} else {
			currentDrawPoint.set(0, 0);
		}
		invalidate();
	}

	/** Sets mBitmapScale: for SCALE the largest factor that fits the picture in the view. */
	protected void caculateBitmapScale(SHOW_TYPE type) {
		if (type != SHOW_TYPE.SCALE || mBackgroundBitmap == null || viewWidth() <= 0 || viewHeight() <= 0) {
			mBitmapScale = 1.0F;
			return;
		}
		mBitmapScale = Math.min((float) viewWidth() / mBackgroundBitmap.getWidth(),
				(float) viewHeight() / mBackgroundBitmap.getHeight());
	}

	private int viewWidth() {
		// A positive size from setViewWidthHeight wins over the laid-out width.
		return mWidth > 0 ? mWidth : getWidth();
	}

	private int viewHeight() {
		return mHeight > 0 ? mHeight : getHeight();
	}
}
