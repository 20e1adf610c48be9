/*
 * Returns a small thumbnail for a video file path. It first looks for a JPEG in the app cache
 * directory whose name PlaybackStore maps to that path. Failing that, it asks MediaStore for the
 * thumbnail of the single video row whose DATA column equals the path. A newly fetched bitmap is
 * written under a random UUID name and the mapping is saved; when none is available, a marker is
 * saved instead so that later calls return null without querying. One shared instance takes the
 * newest context on each getInstance call.
 */
package net.selvevik.android.zoomzoomplayer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ThumbnailLoader {
	
	// singleton
	private static ThumbnailLoader theInstance;
	
	private Context context = null;

	
	// -------------------------------------------------------------------------
	// class definition code
	// -------------------------------------------------------------------------

	private ThumbnailLoader(Context ctx) {
		this.context = ctx;
	}
	
	/**
	 * Later calls replace the context, so the cache directory and content resolver always come
	 * from the most recent caller.
	 */
	public static ThumbnailLoader getInstance(Context ctx) {
		if (theInstance == null)
			theInstance = new ThumbnailLoader(ctx);
		else
			theInstance.setContext(ctx);
		return theInstance;
	}
	
	private void setContext(Context ctx) {
		this.context = ctx;
	}
	
	
	public Bitmap loadThumbnail(String path) {
		
		// check if a cached thumbnail exists for this path
		String thumbNamePath = PlaybackStore.getInstance(context).getThumbnail(path);
		// The marker short-circuits the lookup: no file access and no MediaStore query happen for
		// such paths.
		if (thumbNamePath != null &&
				thumbNamePath.equals("net.selvevik.android.zoomplayer.ZPSharedPreferences.NO_THUMB"))
			return null;

		Bitmap thumbnail = null;
		
		// try to load from cache, if it exists
		if (thumbNamePath != null && thumbNamePath.length() > 0) {
			File thumbFile = new File(context.getCacheDir(), thumbNamePath);
			if (thumbFile.exists() && thumbFile.canRead()) {
				thumbnail = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
			}
		}
		
		// if thumbnail was not loaded, load it now
		if (thumbnail == null) {
			// query files
			Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String[] projections = new String[] {
					MediaStore.Video.VideoColumns._ID
			};
			
			String[] params = new String[] { path };
			
			Cursor c = context.getContentResolver().query(contentUri, projections,
					MediaStore.Video.Media.DATA+"=?", params, null);
			// Only a single matching row is used; zero or several rows save nothing, so the next
			// call queries again.
			if (c != null && c.getCount() == 1) {
				c.moveToFirst();
				
				long fileId;
				// obtain file id
				fileId = c.getLong(0);
				
				// obtain the thumbnail image
				try {
					thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
							context.getContentResolver(), fileId,
							MediaStore.Video.Thumbnails.MICRO_KIND, null);
				}
				catch (OutOfMemoryError oome) {
					oome.printStackTrace();
					// attempt cleanup
					System.gc();
				}
				// A thumbnail left null by an OutOfMemoryError also reaches the else branch and is
				// recorded with the no-thumbnail marker.
				if (thumbnail != null) {
					String _thumbName = UUID.randomUUID().toString();
					File _thumbFile = new File(context.getCacheDir(), _thumbName);
					// If the random name is already taken, nothing is written, and the bitmap is
					// returned without a mapping.
					if (!_thumbFile.exists()) {
						try {
							FileOutputStream fos = new FileOutputStream(_thumbFile);
							try {
								thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, fos);
								fos.flush();
							}
							finally {
								fos.close();
							}
							// The mapping is saved only after the stream is closed, so a stored
							// name always refers to a completely written file.
							PlaybackStore.getInstance(context).saveThumbnail(path, _thumbName);
						}
						catch (FileNotFoundException fnfe) {
							// Nothing is mapped here, so the next call fetches from MediaStore
							// again.
							fnfe.printStackTrace();
						}
						catch (IOException ioe) {
							ioe.printStackTrace();
							// the partly written file is never mapped, so it is removed
							_thumbFile.delete();
						}
					}
				}
				else {
					// save note that no thumbnail is available for this file
					PlaybackStore.getInstance(context).saveThumbnail(path, "net.selvevik.android.zoomplayer.ZPSharedPreferences.NO_THUMB");
				}
				c.close();
			}
			else if (c != null) {
				c.close();
			}
		}
		
		// The bitmap is returned even when writing it to the cache failed.
		return thumbnail;
	}
}
