/*
 * Holds one video's MediaStore id, file path, title, info line and thumbnail. Every field is fixed
 * at construction except the thumbnail.
 */
package net.selvevik.android.common.video;

import android.graphics.Bitmap;

/**
 * One row of the video list: a file that MediaStore knows, with its title, its info line and its
 * thumbnail (null when the video has none).
 */
public class VideoItem {

	private long id = 0;
	private String path = null;
	private String title = null;
	private String info = null;
	private Bitmap thumbnail = null;

	public VideoItem(long id, String path, String title, String info, Bitmap thumbnail) {
		this.id = id;
		this.path = path;
		this.title = title;
		this.info = info;
		this.thumbnail = thumbnail;
	}

	public long getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public String getInfo() {
		return info;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	/**
	 * The one mutator, so a thumbnail can be filled in after the row already exists and is listed.
	 */
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
}
