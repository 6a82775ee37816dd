/*
 * Queries the external audio collection for four columns, sorted by title, and copies each row
 * into a new Song in that order.
 */
package com.mc.ink.mcmusicplayer.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.mc.ink.mcmusicplayer.domain.Song;

import java.util.ArrayList;
import java.util.List;

/** Reads the device's music from the media store. */
public class SongLoader {

	public List<Song> getSongList(Context context) {
		List<Song> songs = new ArrayList<Song>();
		// The column indexes 0 to 3 read below follow this projection's order. A null selection
		// means every audio entry.
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
						MediaStore.Audio.Media.DURATION },
				null, null, MediaStore.Audio.Media.TITLE);
		// A null cursor gives an empty list, so callers never receive null.
		if (cursor == null) {
			return songs;
		}
		try {
			while (cursor.moveToNext()) {
				Song song = new Song();
				song.setTitle(cursor.getString(0));
				song.setArtist(cursor.getString(1));
				song.setData(cursor.getString(2));
				song.setDuration(cursor.getLong(3));
				songs.add(song);
			}
		} finally {
			// The finally block closes the cursor even when a getter throws part way through.
			cursor.close();
		}
		return songs;
	}
}
