/*
 * Builds a VideoListAdapter from the app's list of video extensions and starts its scan, then
 * turns a row tap into an intent for ZPVideoPlayerActivity that carries the row's file path. The
 * single menu item starts the folders screen for a result, and its return triggers a fresh scan.
 * onDestroy cancels the adapter's background work.
 */
package net.selvevik.android.zoomzoomplayer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import net.selvevik.android.common.video.VideoItem;

/**
 * The launcher: lists the videos found in the saved folders. A tap on a row plays that video, and
 * the options menu opens the folders screen.
 */
public class ZPMainActivity extends ListActivity {

	/**
	 * The extra under which ZPVideoPlayerActivity reads the path of the video to play.
	 */
	public static final String VIDEO_PATH = "net.selvevik.android.zoomplayer.ZPMainActivity.VIDEO_PATH";

	/**
	 * Request code that marks the folders screen's result in onActivityResult.
	 */
	private static final int REQUEST_VIDEO_PATHS = 1;

	private VideoListAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ThumbnailTask switches this progress indicator. It must be requested before the list
		// sets the content view.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		adapter = new VideoListAdapter(this, getResources().getStringArray(R.array.video_extensions));
		setListAdapter(adapter);

		// The scan starts here and after the folders screen closes, never on a plain resume, so
		// that no scan is cancelled while its progress dialog is up.
		adapter.startScan();
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy, so the adapter's tasks are cancelled while the activity
		// still exists.
		adapter.cancelTasks();

		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Rows are VideoItem objects, and the item is cast without a check.
		VideoItem item = (VideoItem) adapter.getItem(position);

		Intent intent = new Intent(this, ZPVideoPlayerActivity.class);
		intent.putExtra(VIDEO_PATH, item.getPath());
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.video_paths);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu's only item opens the folders screen.
		startActivityForResult(new Intent(this, ZPVideoPathSettingActivity.class), REQUEST_VIDEO_PATHS);

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The folders screen has closed: scan the saved folders again.
		if (requestCode == REQUEST_VIDEO_PATHS) {
			// The result code is never read, so a folders screen closed with RESULT_CANCELED also
			// rescans.
			adapter.startScan();
		}
	}
}
