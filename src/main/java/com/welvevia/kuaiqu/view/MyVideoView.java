/*
 * Keeps the video's size in mVideoWidth and mVideoHeight, filled from file metadata in
 * setVideoPath and overwritten by the player's size in onPrepared. The constructor installs its
 * own prepared listener on the superclass. The overridden setOnPreparedListener only stores the
 * caller's listener, which runs after the size is updated. setVideoScale fixes both the surface
 * buffer and the measured size.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that can be given a fixed size (setVideoScale) and that tells the size of the video
 * it plays: read from the file when the path is set, and from the player once prepared.
 */
public class MyVideoView extends VideoView {
	private int mForcedWidth;
	private int mForcedHeight;
	private int mVideoWidth;
	private int mVideoHeight;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;

	public MyVideoView(Context context) {
		this(context, null);
	}

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registered through super because this class overrides setOnPreparedListener to store the
		// listener rather than register it.
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// A player reporting a zero size keeps whatever size the metadata gave.
				if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
					mVideoWidth = mp.getVideoWidth();
					mVideoHeight = mp.getVideoHeight();
				}
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mp);
				}
			}
		});
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	@Override
	public void setVideoPath(String path) {
		// Reset first, so a file with unreadable metadata reports 0x0 until prepared rather than
		// the previous video's size.
		mVideoWidth = 0;
		mVideoHeight = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// extractMetadata can give null, and parseInt then throws NumberFormatException, a
			// RuntimeException caught below; if only the width parses, the width stays set and the
			// height stays 0.
			mVideoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			mVideoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		} catch (RuntimeException e) {
			// unknown until the player is prepared
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
		super.setVideoPath(path);
	}

	/** Makes the view measure to width x height pixels. */
	public void setVideoScale(int width, int height) {
		mForcedWidth = width;
		mForcedHeight = height;
		getHolder().setFixedSize(width, height);
		requestLayout();
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both sides must be positive; otherwise VideoView's own measuring applies.
		if (mForcedWidth > 0 && mForcedHeight > 0) {
			setMeasuredDimension(mForcedWidth, mForcedHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
