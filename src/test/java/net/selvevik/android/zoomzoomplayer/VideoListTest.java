/*
 * Robolectric tests of the launcher's video list and of the thumbnail cache. Each test first
 * clears PlaybackStore's singleton and takes the Robolectric application's content resolver, then
 * puts files on storage with StartApp.putVideo. It then either launches the app and reads the
 * list's rows, or calls ThumbnailLoader directly and reads the cached file. tearDown clears the
 * MediaStore shadow's thumbnail bitmap, so a bitmap set by one test never reaches the next.
 */
package net.selvevik.android.zoomzoomplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

	private Context context;
	private ContentResolver resolver;

	/**
	 * PlaybackStore is a singleton that outlives a test's application: each test starts its own.
	 */
	static void freshStore() throws Exception {
		// Field.set with a null target works here only because theInstance is static; a renamed
		// field makes getDeclaredField throw NoSuchFieldException and fails every test.
		Field instance = PlaybackStore.class.getDeclaredField("theInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * The cast means the manifest's launcher activity must be ZPMainActivity, or every test using
	 * this fails with a ClassCastException.
	 */
	static ZPMainActivity launch(Context context) throws Exception {
		return (ZPMainActivity) StartApp.launch(context);
	}

	@Before
	public void setUp() throws Exception {
		freshStore();
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
	}

	@After
	public void tearDown() {
		// Without this reset, the bitmap set by the thumbnail test would stay in place, and the
		// first test's ic_no_thumb check would then depend on which test ran first.
		ShadowMediaStore.setStubBitmapForThumbnails(null);
	}

	@Test
	public void launcherListsKnownVideosByTitleWithDurationWhileScanning() throws Exception {
		// Two videos known to MediaStore in different folders, plus a non-video file and an .mp4
		// that MediaStore has no entry for; only the first two should reach the list.
		StartApp.putVideo(resolver, Environment.DIRECTORY_MOVIES, "Holiday.mp4=95");
		StartApp.putVideo(resolver, Environment.DIRECTORY_DCIM, "Birthday.mkv=3725");
		StartApp.putVideo(resolver, Environment.DIRECTORY_MOVIES, "notes.txt");
		StartApp.putVideo(resolver, Environment.DIRECTORY_MOVIES, "stray.mp4");

		ZPMainActivity activity = launch(context);
		((VideoListAdapter) activity.getListAdapter()).startScan();
		// Holds the first scan's dialog, which must be closed by the second startScan; the newest
		// dialog is then the second scan's ProgressDialog.
		Dialog cancelled = ShadowDialog.getLatestDialog();
		((VideoListAdapter) activity.getListAdapter()).startScan();
		assertFalse(cancelled.isShowing());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Lets the scan's background thread and the main looper finish before the dialog and the
		// list are checked.
		StartApp.waitForBackgroundWork();

		assertFalse(progress.isShowing());
		ListAdapter adapter = activity.getListAdapter();
		// notes.txt and stray.mp4 are left out, so only the two MediaStore entries are counted.
		assertEquals(2, adapter.getCount());
		// Birthday, added second, is expected first. 3725 s is 1 h 2 min 5 s, giving 1:02:05; 95 s
		// is under an hour, giving 01:35 with the minutes padded to two digits.
		assertEquals("Birthday  |  Duration: 1:02:05", StartApp.row(adapter, 0));
		assertEquals("Holiday  |  Duration: 01:35", StartApp.row(adapter, 1));
		ImageView thumb = (ImageView) adapter.getView(0, null, null).findViewById(R.id.videoThumb);
		// No thumbnail bitmap is set in this test, so the row must fall back to the ic_no_thumb
		// drawable.
		assertEquals(R.drawable.ic_no_thumb, shadowOf(thumb.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void thumbnailIsCachedAsJpegUnderPathHashAndMissingOneIsNotAskedAgain() throws Exception {
		String holiday = StartApp.putVideo(resolver, Environment.DIRECTORY_MOVIES, "Holiday.mp4=95");
		String birthday = StartApp.putVideo(resolver, Environment.DIRECTORY_MOVIES, "Birthday.mp4=125");
		ThumbnailLoader loader = ThumbnailLoader.getInstance(context);
		// With no bitmap set in the shadow, no thumbnail can be made for birthday.
		assertNull(loader.loadThumbnail(birthday));

		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
		assertNotNull(loader.loadThumbnail(holiday));
		// Birthday stays null even though the shadow now returns a bitmap, so its earlier miss
		// must be remembered and MediaStore not asked again.
		assertNull(loader.loadThumbnail(birthday));

		File cached = new File(context.getCacheDir(), new PlaybackStore(context).getThumbnail(holiday));
		FileInputStream in = new FileInputStream(cached);
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the cached file must have been written
		// as JPEG.
		assertEquals(0xFF, in.read());
		assertEquals(0xD8, in.read());
		in.close();

		ShadowMediaStore.setStubBitmapForThumbnails(null);
		// With the shadow's bitmap cleared, holiday still gets a thumbnail, so it must come from
		// the cached file rather than from MediaStore.
		assertNotNull(loader.loadThumbnail(holiday));
	}
}
