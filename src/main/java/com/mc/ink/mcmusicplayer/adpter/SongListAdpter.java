/*
 * The adapter renders the caller's Song list into recycled rows and reports two kinds of tap as
 * list indexes: the whole row, and its details button. The list is held by reference, not copied.
 * Callers that change it must also notify the adapter, or the rows and getItemCount fall out of
 * step.
 */
package com.mc.ink.mcmusicplayer.adpter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.mc.ink.mcmusicplayer.domain.Song;
import com.mc.ink.mcmusicplayer.util.TimeUtil;

import java.util.List;

/** The song list: title, artist and length per row, and a button for the row's details (delete). */
public class SongListAdpter extends RecyclerView.Adapter<SongListAdpter.SongHolder> {

	public interface OnClickListener {
		void onClick(View view, int position);
	}

	public interface OnDetailsButtonClickListener {
		void onClick(View view, int position);
	}

	/**
	 * This is the caller's own list object. Binding and getItemCount read it live.
	 */
	private final List<Song> mSongs;
	private OnClickListener mOnClickListener;
	private OnDetailsButtonClickListener mOnDetailsButtonClickListener;

	public SongListAdpter(List<Song> songs) {
		mSongs = songs;
	}

	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}

	public void setOnDetailsButtonClickListener(OnDetailsButtonClickListener listener) {
		mOnDetailsButtonClickListener = listener;
	}

	@Override
	public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself.
		return new SongHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.song_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final SongHolder holder, int position) {
		Song song = mSongs.get(position);
		holder.title.setText(song.getTitle());
		holder.artist.setText(song.getArtist());
		// The length is stored in ms and turned into display text by TimeUtil.timeParse.
		holder.duration.setText(TimeUtil.timeParse(song.getDuration()));
		// Listeners are set again on every bind. They ask holder.getAdapterPosition() at tap time
		// instead of capturing position, so a row that has moved since binding reports its current
		// index. During a removal animation that index can be RecyclerView.NO_POSITION (-1).
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener field is read when the tap happens, so a listener set after binding
				// still applies.
				if (mOnClickListener != null) {
					mOnClickListener.onClick(v, holder.getAdapterPosition());
				}
			}
		});
		holder.details.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnDetailsButtonClickListener != null) {
					mOnDetailsButtonClickListener.onClick(v, holder.getAdapterPosition());
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return mSongs.size();
	}

	/**
	 * The holder looks up the four views once per inflated row, so binding only sets text and
	 * listeners.
	 */
	static class SongHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView artist;
		final TextView duration;
		final Button details;

		SongHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.song_item_title);
			artist = (TextView) itemView.findViewById(R.id.song_item_artist);
			duration = (TextView) itemView.findViewById(R.id.song_item_duration);
			details = (Button) itemView.findViewById(R.id.song_item_details);
		}
	}
}
