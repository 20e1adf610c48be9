/*
 * Walks the folders screen from the main list: adding a folder, refusing one that lies inside or
 * holds a saved folder, the rescan when the screen closes, removal in edit mode, and a sibling
 * folder whose name only extends a saved one.
 */
package net.selvevik.android.zoomzoomplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PathSettingTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		VideoListTest.freshStore();
		context = RuntimeEnvironment.getApplication();
	}

	private void add(Activity screen, String path) {
		((EditText) screen.findViewById(R.id.pathEditText)).setText(path);
		screen.findViewById(R.id.addPathButton).performClick();
	}

	@Test
	public void savedFoldersAreCheckedKeptRemovedAndScannedAfterTheScreenCloses() throws Exception {
		ContentResolver resolver = context.getContentResolver();
		// Two videos in different storage folders; before any folder is saved, both are listed.
		StartApp.putVideo(resolver, Environment.DIRECTORY_MOVIES, "Holiday.mp4=95");
		StartApp.putVideo(resolver, Environment.DIRECTORY_DCIM, "Birthday.mp4=125");
		ZPMainActivity main = VideoListTest.launch(context);
		StartApp.waitForBackgroundWork();
		assertEquals(2, main.getListAdapter().getCount());

		shadowOf(main).clickMenuItem(0);
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		// The screen is built from the intent that the menu item started, so it is the one the
		// main list waits on.
		ZPVideoPathSettingActivity screen = Robolectric.buildActivity(ZPVideoPathSettingActivity.class,
				opened.intent).setup().get();
		ListView list = screen.getListView();
		String movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).getPath();

		add(screen, movies);
		add(screen, movies + "/Trips");
		assertEquals(context.getString(R.string.path_inside_saved), ShadowToast.getTextOfLatestToast());
		// The storage root holds the saved Movies folder, so it is refused too.
		add(screen, Environment.getExternalStorageDirectory().getPath());
		assertEquals(context.getString(R.string.path_holds_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(movies, new PlaybackStore(context).getVideoPath(0));

		// Closing even with RESULT_CANCELED makes the main list rescan, now limited to Movies.
		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		StartApp.waitForBackgroundWork();
		assertEquals(1, main.getListAdapter().getCount());
		// The 95 given for Holiday shows as 01:35.
		assertEquals("Holiday  |  Duration: 01:35", StartApp.row(main.getListAdapter(), 0));

		// Outside edit mode a tap removes nothing.
		list.performItemClick(null, 0, 0);
		assertEquals(1, list.getAdapter().getCount());
		screen.findViewById(R.id.editButton).performClick();
		list.performItemClick(null, 0, 0);
		assertEquals(0, list.getAdapter().getCount());
		// With no folders left, getVideoPaths(false) gives null.
		assertNull(new PlaybackStore(context).getVideoPaths(false));

		// Movies2 begins with the text of Movies but is not inside it, so both are kept.
		add(screen, movies + "2");
		add(screen, movies);
		assertEquals(2, list.getAdapter().getCount());
	}
}
