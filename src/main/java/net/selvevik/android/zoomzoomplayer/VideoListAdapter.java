package net.selvevik.android.zoomzoomplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.selvevik.android.common.video.VideoItem;

/**
 * Lists videos found under the saved folders. A scan task fills items, and then a thumbnail task
 * fills in their bitmaps.
 */
public class VideoListAdapter extends BaseAdapter {
	
	public static final String logTag = "VideoListAdapter";

	// -------------------------------------------------------------------------
	// Inner classes
	// -------------------------------------------------------------------------

	private class ScanParams {
		public String[] paths;
		public String[] extensions;
		
		public ScanParams(String[] paths, String[] extensions) {
			this.paths = paths;
			this.extensions = extensions;
		}
	}

	/**
	 * AsyncTask that scans search paths that are passed in. Recursively
	 * traverses directory branches looking for files whose extension matches
	 * one of the values in the extensions list.
	 * 
	 */
	private class ScanTask extends AsyncTask<ScanParams, Object, List<VideoItem>> {
		
		/**
		 * Shown on the UI thread in onPreExecute and dismissed in showResults, or in cancelTasks,
		 * since a cancelled task never reaches showResults.
		 */
		private ProgressDialog progressDialog = null;
		
		/**
		 * Recursively scans directories for files with given extensions. 
		 * @param extensions - list of extensions to match against
		 * @param foundFiles - list where found files will be added
		 */
		private void scanDirectory(File dir, final String[] extensions, List<File> foundFiles) {
			// jump out if canceled
			if (isCancelled())
				return;
			
			// exit immediately if dir is not a directory or is not readable
			if (!dir.isDirectory() || !dir.canRead())
				return;
			
			// create filter function based on extensions passed in
			final FileFilter ff = new FileFilter() {
				@Override
				public boolean accept(File file) {
					// A case-sensitive suffix match on the file name against each extension as
					// given.
					if (file.isFile()) {
						// create a boolean array matching the size of extensions array
						boolean[] matchArray = new boolean[extensions.length];
						for (int i=0;i<extensions.length;i++) {
							matchArray[i] = file.getName().endsWith(extensions[i]);
							// if we get a match, might as well exit immediately
							if (matchArray[i])
								return true;
						}
					}
					
					return false;
				}
			};
			
			// get list of files passing the filter
			File[] files = dir.listFiles(ff);
			
			// jump out if canceled
			if (isCancelled())
				return;
			// listFiles returns null when the directory cannot be listed.
			if (files != null)
				Collections.addAll(foundFiles, files);

			// jump out if canceled
			if (isCancelled())
				return;

			// get list of directories
			FileFilter directoryFilter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}
			};
			
			// obtain list of all directories and recursively scan each directory
			File[] directories = dir.listFiles(directoryFilter);
			if (directories == null)
				return;
			for (File d : directories) {
				// jump out if canceled
				if (isCancelled())
					return;
				scanDirectory(d, extensions, foundFiles);
			}
		}
		
		/**
		 * Runs on the worker thread and uses only params[0]. Ids follow scan order, before the
		 * sort in showResults.
		 */
		protected List<VideoItem> collectVideos(ScanParams... params) {
			// get list of files for given directories and matching given extensions
			List<File> videoFiles = new ArrayList<File>();
			List<VideoItem> videos = new ArrayList<VideoItem>();
			for (String videoPath : params[0].paths) {
				// jump out if canceled
				if (isCancelled())
					return videos;
				
				File videoRoot = new File(videoPath);
				Log.d(logTag, "Scanning "+videoPath+"...");
				scanDirectory(videoRoot, params[0].extensions, videoFiles);
				Log.d(logTag, "Scanning "+videoPath+"... [DONE]");
			}
	
			// add scanned files to VideoItem list
			long id = 0;
			// One decoded placeholder bitmap is shared by every item until its thumbnail loads.
			Bitmap placeholderThumbnail = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_loading);
			for (File videoFile : videoFiles) {
				// jump out if canceled
				if (isCancelled())
					return videos;
	
				// query files
				Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				String[] projections = new String[] {
					MediaStore.Video.VideoColumns._ID,
					MediaStore.Video.VideoColumns.TITLE,
					MediaStore.Video.VideoColumns.DURATION
				};
				
				String[] selectionArgs = new String[] { videoFile.getAbsolutePath() };
				
				Cursor c = context.getContentResolver().query(contentUri, projections,
						MediaStore.Video.Media.DATA+"=?", selectionArgs, null);
				String title = videoFile.getName();
				// These defaults never reach an item, because items are created only when
				// MediaStore returns exactly one row.
				String info = context.getString(R.string.duration) + ":" + context.getString(R.string.not_available);
				if (c != null && c.getCount() == 1) {
					// obtain title and duration from query result
					c.moveToFirst();
					title = c.getString(1);
					// The MediaStore duration column is in milliseconds.
					info = "Duration: "+MediaUtils.formatDuration(c.getLong(2));
					// create a new VideoItem and add it to the list
					VideoItem newVideo = new VideoItem(id++,
							videoFile.getAbsolutePath(), title, info, placeholderThumbnail);
					videos.add(newVideo);
					Log.d(logTag, "Added "+videoFile.getAbsolutePath());
					c.close();
				}
				else if (c != null) {
					c.close();
				}
			}
			
			return videos;
		}
		
		/**
		 * Runs on the UI thread. items is replaced before the thumbnail task starts, so that task
		 * walks the new list.
		 */
		protected void showResults(List<VideoItem> result) {
			// sort the result by video title
			Collections.sort(result, new Comparator<VideoItem>() {
				@Override
				public int compare(VideoItem lhs, VideoItem rhs) {
					return lhs.getTitle().compareTo(rhs.getTitle());
				}
				
			});
			items = result;
			VideoListAdapter.this.notifyDataSetChanged();
			progressDialog.dismiss();
			thumbTask = new ThumbnailTask();
			thumbTask.execute();
		}

		@Override
		protected List<VideoItem> doInBackground(ScanParams... params) {
			return collectVideos(params);
		}
		
		@Override
		protected void onPreExecute() {
			
			progressDialog = ProgressDialog.show(context,
					"",
					context.getString(R.string.scanning_dirs));

		}

		@Override
		protected void onPostExecute(List<VideoItem> result) {
			showResults(result);
		}
		
	}
	
	private class ThumbnailTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs on the worker thread and loads each item's thumbnail in list order.
		 */
		protected Void loadMissingThumbnails(Void... params) {
			
			for (VideoItem item : items) {
				if (isCancelled())
					return null;
				try {
					Bitmap thumbnail = ThumbnailLoader.getInstance(context).loadThumbnail(item.getPath());
					item.setThumbnail(thumbnail);
				}
				catch (OutOfMemoryError oome) {
					// stop loading thumbnails, but display what we have
					System.gc();
					// Items not reached keep their placeholder, and onPostExecute still refreshes
					// the list.
					break;
				}
			}
			
			return null;
		}
		
		protected void onThumbsLoaded(Void v) {
			if (context instanceof Activity)
				((Activity) context).setProgressBarIndeterminateVisibility(false);
			VideoListAdapter.this.notifyDataSetChanged();
			super.onPostExecute(v);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadMissingThumbnails(params);
		}
		
		@Override
		protected void onPreExecute() {
			// indicate activity is doing stuff
			if (context instanceof Activity)
				((Activity) context).setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onThumbsLoaded(result);
		}
	}
	
	
	private List<VideoItem> items = null;
	private Context context = null;
	private String[] extensions = null;
	private ScanTask scanTask = null;
	private ThumbnailTask thumbTask = null;
	
	// -------------------------------------------------------------------------
	// Class definition code
	// -------------------------------------------------------------------------
	
	public VideoListAdapter(Context ctx, String[] extensions) {
		super();
		this.context = ctx;
		this.extensions = extensions;
		// initialize items list
		items = new ArrayList<VideoItem>();
	}
	
	/**
	 * Tasks check isCancelled between steps. Clearing the fields keeps later calls from touching
	 * finished tasks.
	 */
	public void cancelTasks() {
		if (scanTask != null) {
			scanTask.cancel(true);
			scanTask.progressDialog.dismiss();
			scanTask = null;
		}
		if (thumbTask != null) {
			thumbTask.cancel(true);
			thumbTask = null;
		}
	}

	public void startScan() {
		// Get search paths from preferences and scan them for files with the given extensions
		cancelTasks();
		// With no saved folders the external storage root is scanned.
		ScanParams params = new ScanParams(
				PlaybackStore.getInstance(context).getVideoPaths(true), extensions);
		scanTask = new ScanTask();
		scanTask.execute(params);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
	
		if (view == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        view = vi.inflate(R.layout.row_zpmain, null);
		}
		
		// get reference to the row's text views (title and duration)
		TextView title = (TextView) view.findViewById(R.id.videoTitle);
		TextView duration = (TextView) view.findViewById(R.id.videoInfo);
		ImageView thumbnail = (ImageView) view.findViewById(R.id.videoThumb);
		
		// get and set text content for this row
		VideoItem item = items.get(position);
		title.setText(item.getTitle());
		duration.setText(item.getInfo());
		
		// A null bitmap, meaning no thumbnail was found, shows ic_no_thumb. Items still waiting
		// show the ic_loading placeholder.
		if (item.getThumbnail() != null) {
			thumbnail.setImageBitmap(item.getThumbnail());
		} else {
			thumbnail.setImageResource(R.drawable.ic_no_thumb);
		}
		
		return view;
	}
}
