/*
 * A plain record that SongLoader fills from the media store and PlayerService reads to play.
 * Extending LitePal's DataSupport lets it also be stored as a database row.
 */
package com.mc.ink.mcmusicplayer.domain;

import org.litepal.crud.DataSupport;

/** One audio file of the device: its title, artist, file path (data) and length in ms. */
public class Song extends DataSupport {
	private String title;
	private String artist;
	/**
	 * Holds the file's absolute path, the value PlayerService passes to MediaPlayer.setDataSource.
	 */
	private String data;
	/**
	 * The length in milliseconds, as the media store reports it.
	 */
	private long duration;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
