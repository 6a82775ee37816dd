/*
 * A bound service: onBind returns a binder whose getService yields this instance, and callers
 * drive it through the public methods. start replaces the single MediaPlayer for every song. The
 * player's completion callback calls playNext, which chooses the next index by mode and loops back
 * through play. A Handler on the main looper runs mTick, which reports the position every 500 ms
 * while playing and stops rescheduling itself once paused. mPosition is -1 for a path-played file,
 * which ends playback at that file's completion.
 */
package com.mc.ink.mcmusicplayer.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.mc.ink.mcmusicplayer.domain.Song;
import com.mc.ink.mcmusicplayer.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays a song of the list, or a file given by path, with one MediaPlayer. Listeners hear when a
 * song starts (with its length in ms), pauses, fails, when the play mode changes, and every half
 * second the playing position. Play modes: 1 repeats the song, 2 plays the list in order,
 * 3 picks the next song at random.
 */
public class PlayerService extends Service {

	public interface OnPauseListener {
		void onPause();
	}

	public interface OnPlayListener {
		void onPlay(int position, int songDuration, boolean fromUser);
	}

	public interface OnErrorListener {
		void onError();
	}

	public interface OnPlayModeChangeListener {
		void onChange(int playMode);
	}

	public interface OnPlayPositionChangeListener {
		void onChange(int position, String text);
	}

	public class PlayBinder extends Binder {
		public Service getService() {
			return PlayerService.this;
		}
	}

	private final PlayBinder mBinder = new PlayBinder();
	/**
	 * Because this uses the main looper, ticks and their listener calls run on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<OnPauseListener> mPauseListeners = new ArrayList<OnPauseListener>();
	private final List<OnPlayListener> mPlayListeners = new ArrayList<OnPlayListener>();
	private final List<OnErrorListener> mErrorListeners = new ArrayList<OnErrorListener>();
	private final List<OnPlayModeChangeListener> mModeListeners = new ArrayList<OnPlayModeChangeListener>();
	private final List<OnPlayPositionChangeListener> mPositionListeners = new ArrayList<OnPlayPositionChangeListener>();
	private List<Song> mSongs = new ArrayList<Song>();
	/**
	 * Defaults to 2, list order.
	 */
	private int mPlayMode = 2;
	/**
	 * -1 means no list song: either nothing has played yet or a file was played by path.
	 */
	private int mPosition = -1;
	private MediaPlayer mPlayer;

	/**
	 * The tick reschedules itself only while playing. For example, a 3-minute song sends about 360
	 * position updates. Pause removes it and resume posts it again.
	 */
	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (mPlayer != null && mPlayer.isPlaying()) {
				int position = mPlayer.getCurrentPosition();
				for (OnPlayPositionChangeListener l : mPositionListeners) {
					l.onChange(position, TimeUtil.timeParse(position));
				}
				mHandler.postDelayed(this, 500);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mTick);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	public void setSongs(List<Song> songs) {
		// A null list becomes an empty one, so play and playNext can always call size().
		mSongs = songs == null ? new ArrayList<Song>() : songs;
	}

	public void setPlayMode(int playMode) {
		// Listeners are told even when the mode is unchanged. There is no range check: any value
		// other than 1 or 3 behaves as list order.
		mPlayMode = playMode;
		for (OnPlayModeChangeListener l : mModeListeners) {
			l.onChange(playMode);
		}
	}

	/** Plays song number position of the list. */
	public void play(int position) {
		// An out-of-range index, including any index into an empty list, reports an error instead
		// of throwing.
		if (position < 0 || position >= mSongs.size()) {
			notifyError();
			return;
		}
		mPosition = position;
		// This always passes fromUser false, whether the call comes from a caller or from
		// playNext.
		start(mSongs.get(position).getData(), position, false);
	}

	/** Plays the file at path, outside the list. */
	public void play(String path, boolean fromUser) {
		// Setting -1 makes playNext stop when this file ends.
		mPosition = -1;
		start(path, -1, fromUser);
	}

	/** Pauses or resumes the file played by path. */
	public void playOrPauseLocalPathMusic() {
		changePlayStatus();
	}

	/** Pauses or resumes; with nothing loaded yet, starts the first song of the list. */
	public void changePlayStatus() {
		if (mPlayer == null) {
			// With nothing loaded, this starts index 0. On an empty list that reports an error.
			play(0);
		} else if (mPlayer.isPlaying()) {
			mPlayer.pause();
			// Position ticks stop while paused.
			mHandler.removeCallbacks(mTick);
			for (OnPauseListener l : mPauseListeners) {
				l.onPause();
			}
		} else {
			mPlayer.start();
			mHandler.post(mTick);
			for (OnPlayListener l : mPlayListeners) {
				// Resuming reports fromUser true and the current mPosition, which is -1 for a
				// path.
				l.onPlay(mPosition, mPlayer.getDuration(), true);
			}
		}
	}

	public void seekTo(int ms) {
		if (mPlayer != null) {
			// Does nothing before anything is loaded or after a failed start.
			mPlayer.seekTo(ms);
		}
	}

	private void start(String path, int position, boolean fromUser) {
		// The tick is removed first so no tick reads the old player after it is released.
		mHandler.removeCallbacks(mTick);
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();
		// Completion moves on through playNext. In mode 1 that replays the same index.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playNext();
			}
		});
		try {
			mPlayer.setDataSource(path);
			// prepare is synchronous and blocks the calling thread until the source is ready.
			mPlayer.prepare();
		} catch (Exception e) {
			// After a failure mPlayer is null again, meaning nothing is loaded. mPosition already
			// holds the new index.
			mPlayer.release();
			mPlayer = null;
			notifyError();
			return;
		}
		mPlayer.start();
		for (OnPlayListener l : mPlayListeners) {
			l.onPlay(position, mPlayer.getDuration(), fromUser);
		}
		// The tick is posted after listeners learn the length, so the first position update
		// follows onPlay.
		mHandler.post(mTick);
	}

	private void playNext() {
		// A path-played file or an empty list ends playback here, and the tick chain is cut.
		if (mPosition < 0 || mSongs.isEmpty()) {
			mHandler.removeCallbacks(mTick);
			return;
		}
		if (mPlayMode == 3) {
			// The random pick may be the song that just finished.
			play(new Random().nextInt(mSongs.size()));
		} else if (mPlayMode == 1) {
			play(mPosition);
		} else {
			// The index wraps: with 5 songs, index 4 goes to (4 + 1) % 5 = 0.
			play((mPosition + 1) % mSongs.size());
		}
	}

	private void notifyError() {
		for (OnErrorListener l : mErrorListeners) {
			l.onError();
		}
	}

	/**
	 * Adding the same listener twice makes it run twice. Each remove takes away only its first
	 * occurrence.
	 */
	public void addOnPauseListener(OnPauseListener l) {
		mPauseListeners.add(l);
	}

	public void addOnPlayListener(OnPlayListener l) {
		mPlayListeners.add(l);
	}

	public void addOnErrorListener(OnErrorListener l) {
		mErrorListeners.add(l);
	}

	public void addOnPlayModeChangeListener(OnPlayModeChangeListener l) {
		mModeListeners.add(l);
	}

	public void addOnPlayPositionChangeListener(OnPlayPositionChangeListener l) {
		mPositionListeners.add(l);
	}

	public void removeOnPauseListener(OnPauseListener l) {
		mPauseListeners.remove(l);
	}

	public void removeOnPlayListener(OnPlayListener l) {
		mPlayListeners.remove(l);
	}

	public void removeOnErrorListener(OnErrorListener l) {
		mErrorListeners.remove(l);
	}

	public void removeOnPlayModeChangeListener(OnPlayModeChangeListener l) {
		mModeListeners.remove(l);
	}

	public void removeOnPlayPositionChangeListener(OnPlayPositionChangeListener l) {
		mPositionListeners.remove(l);
	}
}
