package net.selvevik.android.zoomzoomplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the watched folder list, the last play position per path and the thumbnail file name per
 * path in the app's private SharedPreferences. Every change rewrites all three keys.
 */
public class PlaybackStore {
	
	private static final String logTag = "PlaybackStore";
	
	// singleton
	private static PlaybackStore theInstance;
	
	private Context context = null;
	private SharedPreferences prefs = null;
	private ArrayList<String> videoPaths = null;
	private JSONObject lastPlayPositions = null;
	private JSONObject thumbnailCache = null;
	private MessageDigest md5Digest = null;
	
	protected PlaybackStore(Context ctx) {
		this.context = ctx;
		try {
			md5Digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
			// With no MD5 digest, md5Hex returns null for every path, so thumbnail lookups all use
			// that null key.
			md5Digest = null;
		}
		this.prefs = ctx.getSharedPreferences(
				ctx.getPackageName(), Context.MODE_PRIVATE);
		// loadState reads from prefs, so prefs must be assigned before this call.
		loadState();
	}
	
	/**
	 * The context from the first call is kept for the life of the instance. Contexts passed on
	 * later calls are ignored.
	 */
	public static PlaybackStore getInstance(Context ctx) {
		if (theInstance == null)
			theInstance = new PlaybackStore(ctx);
		return theInstance;
	}

	// -------------------------------------------------------------------------
	// private methods
	// -------------------------------------------------------------------------

	private void loadState() {
		// obtain saved video paths, if any
		videoPaths = new ArrayList<String>();
		// The folders are stored as one ';'-joined string, so a path containing ';' comes back as
		// two entries.
		String vpList = prefs.getString("net.selvevik.android.zoomplayer.ZPSharedPreferences.VIDEO_PATH_LIST", null);
		if (vpList != null)
			Collections.addAll(videoPaths, vpList.split(";"));
		
		// obtain saved play positions of various videos, if any
		lastPlayPositions = new JSONObject();
		String lastPlayPos = prefs.getString("net.selvevik.android.zoomplayer.ZPSharedPreferences.LAST_PLAY_POSITION", null);
		if (lastPlayPos != null) {
			try {
				// On unparsable JSON the empty object created above is kept.
				lastPlayPositions = new JSONObject(lastPlayPos);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// obtain saved thumbnail names of various videos, if any
		thumbnailCache = new JSONObject();
		String thumbCache = prefs.getString("net.selvevik.android.zoomplayer.ZPSharedPreferences.THUMBNAIL_CACHE", null);
		if (thumbCache != null) {
			try {
				thumbnailCache = new JSONObject(thumbCache);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void saveState() {
		// save user-added video paths
		if (videoPaths.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i=0;i<videoPaths.size();i++) {
				sb.append(videoPaths.get(i)).append(i != videoPaths.size()-1 ? ";" : "");
			}
			Log.d(logTag, "Saving video paths: "+sb.toString());
			prefs.edit().putString("net.selvevik.android.zoomplayer.ZPSharedPreferences.VIDEO_PATH_LIST", sb.toString()).apply();
		}
		else
			prefs.edit().remove("net.selvevik.android.zoomplayer.ZPSharedPreferences.VIDEO_PATH_LIST").apply();
		
		// save user's last play positions of various videos
		Log.d(logTag, lastPlayPositions.toString());
		prefs.edit().putString("net.selvevik.android.zoomplayer.ZPSharedPreferences.LAST_PLAY_POSITION",
				lastPlayPositions.toString()).apply();
		
		// save the names of cached thumbnails of various videos
		Log.d(logTag, thumbnailCache.toString());
		prefs.edit().putString("net.selvevik.android.zoomplayer.ZPSharedPreferences.THUMBNAIL_CACHE",
				thumbnailCache.toString()).apply();
	}
	
	// -------------------------------------------------------------------------
	// any other public methods
	// -------------------------------------------------------------------------
	
	public int getVideoCount() {
		return videoPaths.size();
	}
	
	/**
	 * Returns 1000 when added, 1004 when path lies inside a saved folder, and 1005 when a saved
	 * folder lies inside path. An exact duplicate returns 1004. Rejected paths are not saved.
	 */
	public int addVideoPath(String path) {
		// A closing separator on both sides compares whole folder names, so "/Movies2" is not
		// taken to lie inside "/Movies".
		String folder = path.endsWith("/") ? path : path + "/";
		for (String savedPath : videoPaths) {
			String savedFolder = savedPath.endsWith("/") ? savedPath : savedPath + "/";
			// path lies inside an already saved path
			if (folder.startsWith(savedFolder))
				return 1004;
			// path contains an already saved path
			else if (savedFolder.startsWith(folder))
				return 1005;
		}
		
		videoPaths.add(path);
		saveState();
		// path added
		return 1000;
	}
	
	public void removeVideoPath(String path) {
		// Removes the first equal entry. State is saved even when nothing matched.
		videoPaths.remove(path);
		saveState();
	}
	
	public String getVideoPath(int idx) {
		// Out-of-range indexes return null.
		if (idx >= 0 && idx < videoPaths.size()) {
			return videoPaths.get(idx);
		}
		
		return null;
	}
	
	/**
	 * Returns a new array of the saved folders. When none are saved it returns the external
	 * storage root if addFallback is set, otherwise null.
	 */
	public String[] getVideoPaths(boolean addFallback) {
		String[] returnArray = null;
		if (videoPaths.size() > 0) {
			returnArray = new String[videoPaths.size()];
			for (int i=0;i<videoPaths.size();i++) {
				returnArray[i] = videoPaths.get(i);
			}
		}
		else {
			if (addFallback)
				returnArray = new String[] {
					Environment.getExternalStorageDirectory().getAbsolutePath()
				};
		}
		
		return returnArray;
	}
	
	public long getLastPosition(String path) {
		try {
			// A path with no saved position yields 0, which means start from the beginning.
			return lastPlayPositions.getLong(path);
		}
		catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	public void saveLastPosition(String path, long position) {
		try {
			lastPlayPositions.put(path, position);
			saveState();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The key is the MD5 hex of the path. The value may be the NO_THUMB marker, and null means
	 * nothing is cached.
	 */
	public String getThumbnail(String path) {
		try {
			// get md5 hash of path
			String md5Hash = MediaUtils.md5Hex(md5Digest, path);
			// obtain thumbnail name using hash
			return thumbnailCache.getString(md5Hash);
		}
		catch (JSONException e) {
			return null;
		}
	}
	
	public void saveThumbnail(String path, String thumbName) {
		try {
			// get md5 hash of path
			String md5Hash = MediaUtils.md5Hex(md5Digest, path);
			// save mapping from path hash to thumbName
			thumbnailCache.put(md5Hash, thumbName);
			saveState();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
