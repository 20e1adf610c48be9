package net.selvevik.android.zoomzoomplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import net.selvevik.android.common.video.VideoItem;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app under Robolectric, its host here, and does the device's part and no
 * more. It puts the videos named in -Dvideos on the device, launches the manifest's launcher
 * activity, waits for the scan and the thumbnails, and prints each row that the list shows.
 *
 * -Dvideos="Holiday.mp4=95,Birthday.mkv=125,stray.mp4": NAME=SECONDS is recorded in MediaStore
 * with that duration and its name without the extension as title, as the media scanner would;
 * a bare NAME is only written to storage, a file that MediaStore doesn't know. Each lands in
 * the storage's Movies folder.
 */
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Device.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Puts one file into the storage's folder, as described above, and returns its path.
	 */
	static String putVideo(ContentResolver resolver, String folder, String video) throws Exception {
		String[] nameAndSeconds = video.split("=");
		String name = nameAndSeconds[0];
		File file = new File(new File(Environment.getExternalStorageDirectory(), folder), name);
		OutputStream out;
		if (nameAndSeconds.length > 1) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE,
					name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
			// The duration comes from the argument; the media scanner would read it from the file,
			// which here holds only four bytes.
			values.put(MediaStore.MediaColumns.DURATION, Long.parseLong(nameAndSeconds[1].trim()) * 1000);
			Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			Cursor c = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			c.moveToFirst();
			file = new File(c.getString(0));
			c.close();
			out = resolver.openOutputStream(uri);
		} else {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
		}
		out.write(new byte[] { 0, 0, 0, 24 });
		out.close();
		return file.getAbsolutePath();
	}

	/**
	 * Starts the manifest's launcher activity, as the device's launcher does.
	 */
	static Activity launch(Context context) throws ClassNotFoundException {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Robolectric's setup() takes the activity through create, start, postCreate, resume and
		// visible in one call, with no launcher or task involved.
		return Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
	}

	/**
	 * The title and info that the list's row shows.
	 */
	static String row(ListAdapter adapter, int position) {
		View row = adapter.getView(position, null, null);
		return ((TextView) row.findViewById(R.id.videoTitle)).getText() + "  |  "
				+ ((TextView) row.findViewById(R.id.videoInfo)).getText();
	}

	/**
	 * Runs the main looper until the AsyncTasks' threads and the looper have both been idle
	 * twice in a row.
	 */
	static void waitForBackgroundWork() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int idleRounds = 0;
		for (int i = 0; i < 600 && idleRounds < 2; i++) {
			Thread.sleep(50);
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			idleRounds = idle ? idleRounds + 1 : 0;
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Device {

		@Test
		public void start() throws Exception {
			Context context = RuntimeEnvironment.getApplication();
			for (String video : System.getProperty("videos", "").split(",")) {
				if (video.trim().length() > 0) {
					putVideo(context.getContentResolver(), Environment.DIRECTORY_MOVIES, video.trim());
				}
			}

			Activity activity = launch(context);
			waitForBackgroundWork();

			ListView list = (ListView) activity.findViewById(android.R.id.list);
			ListAdapter adapter = list.getAdapter();
			System.out.println(activity.getTitle() + ": " + adapter.getCount() + " video(s)");
			for (int i = 0; i < adapter.getCount(); i++) {
				VideoItem item = (VideoItem) adapter.getItem(i);
				System.out.println(row(adapter, i) + "  |  "
						+ (item.getThumbnail() != null ? "thumbnail" : "no thumbnail (ic_no_thumb)")
						+ "  |  " + item.getPath());
			}
		}
	}
}
