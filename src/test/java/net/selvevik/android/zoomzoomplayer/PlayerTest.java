/*
 * Robolectric tests of ZPVideoPlayerActivity, plus the shared helpers that AdsPurchasesTest also
 * uses. Each test gets a fresh store and an empty video file. play() builds the activity and then
 * calls the VideoView's prepared listener with a DevicePlayer that reports the given duration and
 * a 1920 by 1080 size. Time moves only through idleFor, while touch, doubleTap, text and margins
 * drive or read the views.
 */
package net.selvevik.android.zoomzoomplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import net.selvevik.android.zoomzoomplayer.android.widget.VerticalSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * The VideoView's own MediaPlayer as a device hands it to onPrepared: it reports the video's
	 * size and duration, and the view's position and state.
	 */
	static class DevicePlayer extends MediaPlayer {
		private final ZPVideoView view;
		private final int duration;

		DevicePlayer(ZPVideoView view, int duration) {
			this.view = view;
			this.duration = duration;
		}

		@Override
		public int getDuration() {
			return duration;
		}

		@Override
		public int getCurrentPosition() {
			// MediaPlayer's constructor asks before the view is set
			return view == null ? 0 : view.getCurrentPosition();
		}

		@Override
		public boolean isPlaying() {
			return view != null && view.isPlaying();
		}

		@Override
		public int getVideoWidth() {
			return 1920;
		}

		@Override
		public int getVideoHeight() {
			return 1080;
		}
	}

	/**
	 * Static so that AdsPurchasesTest can pass it to intentFor; putVideoFile resets it.
	 */
	static String videoPath;
	/**
	 * Kept by play(int) so tests can pause, recreate or destroy the same activity.
	 */
	private ActivityController<ZPVideoPlayerActivity> controller;

	@Before
	public void setUp() throws Exception {
		putVideoFile();
	}

	/**
	 * A fresh store and a video file in the storage's Movies folder, at videoPath.
	 */
	static void putVideoFile() throws Exception {
		VideoListTest.freshStore();
		File movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
		// The file is empty; the missing-video test relies on this path existing while videoPath +
		// ".deleted" does not.
		movies.mkdirs();
		videoPath = new File(movies, "Holiday.mp4").getPath();
		new File(videoPath).createNewFile();
	}

	static Intent intentFor(String path) {
		return new Intent(RuntimeEnvironment.getApplication(), ZPVideoPlayerActivity.class)
				.putExtra(ZPMainActivity.VIDEO_PATH, path);
	}

	/**
	 * Opens the player on the intent and prepares the video, as the VideoView does once it has
	 * loaded the file.
	 */
	static ZPVideoPlayerActivity play(ActivityController<ZPVideoPlayerActivity> controller, int duration) {
		// setup() runs the lifecycle up to a visible, resumed activity before the prepare call.
		ZPVideoPlayerActivity activity = controller.setup().get();
		ZPVideoView view = (ZPVideoView) activity.findViewById(R.id.videoView);
		// The shadow's duration is set first so that the view and the DevicePlayer agree.
		shadowOf(view).setDuration(duration);
		shadowOf(view).getOnPreparedListener().onPrepared(new DevicePlayer(view, duration));
		return activity;
	}

	private ZPVideoPlayerActivity play(int duration) {
		controller = Robolectric.buildActivity(ZPVideoPlayerActivity.class, intentFor(videoPath));
		return play(controller, duration);
	}

	static String text(ZPVideoPlayerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void idleFor(long ms) {
		// Runs the main-looper tasks due within ms; idleFor(0) runs only what is already due, such
		// as dialog clicks and posted answers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void touch(View view, int action, float x, float y, long time) {
		// The down time is 0 for every event; only the event time varies.
		MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void doubleTap(View view) {
		long now = SystemClock.uptimeMillis();
		// Down and up 50 ms apart, the second down 150 ms after the first, all at one point, which
		// the player reads as a double tap.
		touch(view, MotionEvent.ACTION_DOWN, 100, 100, now);
		touch(view, MotionEvent.ACTION_UP, 100, 100, now + 50);
		touch(view, MotionEvent.ACTION_DOWN, 100, 100, now + 150);
		touch(view, MotionEvent.ACTION_UP, 100, 100, now + 200);
	}

	@Test
	public void tapOnListedRowPlaysThatFile() throws Exception {
		String path = StartApp.putVideo(RuntimeEnvironment.getApplication().getContentResolver(),
				Environment.DIRECTORY_MOVIES, "Trip.mp4=95");
		ZPMainActivity main = VideoListTest.launch(RuntimeEnvironment.getApplication());
		StartApp.waitForBackgroundWork();
		// Taps the first row; the started intent is then replayed into a new player activity.
		main.getListView().performItemClick(null, 0, 0);

		Intent started = shadowOf(main).getNextStartedActivity();
		ZPVideoPlayerActivity player = Robolectric.buildActivity(ZPVideoPlayerActivity.class, started).setup().get();
		ZPVideoView view = (ZPVideoView) player.findViewById(R.id.videoView);
		assertEquals(path, shadowOf(view).getVideoPath());
		// The path from the row reaches the VideoView unchanged, and playback has started.
		assertTrue(view.isPlaying());
	}

	@Test
	public void viewIntentPlaysUriAndKeepsPositionUnderItsPath() {
		Uri uri = Uri.fromFile(new File(videoPath));
		controller = Robolectric.buildActivity(ZPVideoPlayerActivity.class,
				intentFor("/gone.mp4").setAction(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4"));
		ZPVideoPlayerActivity activity = play(controller, 600000);
		assertEquals(uri.toString(), shadowOf((ZPVideoView) activity.findViewById(R.id.videoView)).getVideoURIString());
		((ZPVideoView) activity.findViewById(R.id.videoView)).seekTo(120000);
		controller.pause();
		assertEquals(120000, PlaybackStore.getInstance(activity).getLastPosition(uri.getPath()));
	}

	@Test
	public void missingVideoShowsDialogWhoseCloseFinishes() {
		// A path that does not exist and an intent with no path both lead to the could-not-find
		// dialog.
		for (Intent intent : new Intent[] { intentFor(videoPath + ".deleted"), new Intent() }) {
			ZPVideoPlayerActivity activity = Robolectric.buildActivity(ZPVideoPlayerActivity.class, intent).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.could_not_find_video_title), shadowOf(dialog).getTitle());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idleFor(0);
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void playPauseStepsAndTimeLabels() {
		// Seek bar, forward and scrub calls made before onPrepared must not fail, and afterwards
		// the position is 30000.
		ZPVideoPlayerActivity unprepared = Robolectric.buildActivity(ZPVideoPlayerActivity.class,
				intentFor(videoPath)).setup().get();
		SeekBar unpreparedBar = (SeekBar) unprepared.findViewById(R.id.videoSeekBar);
		shadowOf(unpreparedBar).getOnSeekBarChangeListener().onProgressChanged(unpreparedBar, 10, true);
		unprepared.findViewById(R.id.seekForwardButton).performClick();
		unprepared.findViewById(R.id.scrubModeButton).performClick();
		assertEquals(30000, ((ZPVideoView) unprepared.findViewById(R.id.videoView)).getCurrentPosition());

		ZPVideoPlayerActivity activity = play(600000);
		ZPVideoView view = (ZPVideoView) activity.findViewById(R.id.videoView);
		View playPause = activity.findViewById(R.id.playPauseButton);

		playPause.performClick();
		assertFalse(view.isPlaying());
		assertEquals(R.drawable.ic_action_play, shadowOf(playPause.getBackground()).getCreatedFromResId());
		playPause.performClick();
		assertTrue(view.isPlaying());
		assertEquals(R.drawable.ic_action_pause, shadowOf(playPause.getBackground()).getCreatedFromResId());

		activity.findViewById(R.id.seekForwardButton).performClick();
		activity.findViewById(R.id.seekForwardButton).performClick();
		activity.findViewById(R.id.seekBackwardButton).performClick();
		assertEquals(30000, view.getCurrentPosition());
		// After a second of looper time, the labels show the 600000 ms length as 10:00 and the
		// position as 00:30.
		idleFor(1000);
		assertEquals("00:00", text(activity, R.id.seekBarStartTimeLabel));
		assertEquals("10:00", text(activity, R.id.seekBarEndTimeLabel));
		assertEquals("00:30", text(activity, R.id.currentPlayTimeLabel));
	}

	@Test
	public void scrubModesCycleByLengthAndSeekInsideTheirWindow() {
		// 3000000 ms is 50 minutes, long enough for all five scrub modes.
		ZPVideoPlayerActivity activity = play(3000000);
		ZPVideoView view = (ZPVideoView) activity.findViewById(R.id.videoView);
		TextView scrub = (TextView) activity.findViewById(R.id.scrubModeButton);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.videoSeekBar);
		String labels = "";
		for (int i = 0; i < 5; i++) {
			scrub.performClick();
			labels += scrub.getText() + ",";
		}
		assertEquals("1/2,1/4,10 m,1 m,FULL,", labels);

		// The sixth tap returns to 1/2, a 25-minute window of 1500000 ms.
		scrub.performClick();
		view.seekTo(1000000);
		idleFor(1000);
		// The window is centred on 1000000: it starts at 250000 (04:10), and the thumb sits
		// mid-bar at 750000.
		assertEquals(1500000, seekBar.getMax());
		assertEquals(750000, seekBar.getProgress());
		assertEquals("04:10", text(activity, R.id.seekBarStartTimeLabel));
		assertEquals("29:10", text(activity, R.id.seekBarEndTimeLabel));
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100000, true);
		// Bar progress counts from the window start: 250000 + 100000.
		assertEquals(350000, view.getCurrentPosition());
		activity.findViewById(R.id.seekForwardButton).performClick();
		// One forward step in this mode adds 20000.
		assertEquals(370000, view.getCurrentPosition());

		view.seekTo(2900000);
		idleFor(1000);
		// Near the end the window is held inside the video, from 1500000 to 3000000, instead of
		// being centred on 2900000.
		assertEquals("25:00", text(activity, R.id.seekBarStartTimeLabel));
		assertEquals("50:00", text(activity, R.id.seekBarEndTimeLabel));
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 0, true);
		// Progress 0 is the window start.
		assertEquals(1500000, view.getCurrentPosition());

		ZPVideoPlayerActivity shortOne = play(200000);
		TextView shortScrub = (TextView) shortOne.findViewById(R.id.scrubModeButton);
		for (int i = 0; i < 3; i++) {
			shortScrub.performClick();
		}
		// For a 200000 ms video, three taps from FULL come back to FULL.
		assertEquals("FULL", shortScrub.getText().toString());
	}

	/**
	 * The video view's frame margins show its zoomed size and its pan offset.
	 */
	static FrameLayout.LayoutParams margins(ZPVideoPlayerActivity activity) {
		return (FrameLayout.LayoutParams) activity.findViewById(R.id.videoView).getLayoutParams();
	}

	@Test
	public void zoomBarButtonsDoubleTapAndPanKeepEdgesOnTheDisplay() {
		ZPVideoPlayerActivity activity = play(600000);
		View parent = activity.findViewById(R.id.parentView);
		VerticalSeekBar zoomBar = (VerticalSeekBar) activity.findViewById(R.id.zoomLevelSeekBar);
		int width = parent.getWidth();
		assertEquals(10, zoomBar.getMax());
		assertEquals(0, margins(activity).leftMargin);

		zoomBar.setProgress(5);
		// Each bar step adds 0.1 to the zoom, so progress 5 is x 1.5.
		assertEquals("Zoom level\nx 1.5", text(activity, R.id.zoomLevelTextView));
		// At x 1.5 the view is half a width wider, split evenly, so each side moves out by width /
		// 4.
		assertEquals(-width / 4, margins(activity).leftMargin);
		// A touch at the bar's full height maps to progress 0.
		touch(zoomBar, MotionEvent.ACTION_DOWN, 5, zoomBar.getHeight(), SystemClock.uptimeMillis());
		assertEquals(0, zoomBar.getProgress());
		assertEquals("Zoom level\nx 1.0", text(activity, R.id.zoomLevelTextView));

		activity.findViewById(R.id.buttonMaxZoom).performClick();
		assertEquals("Zoom level\nx 2.0", text(activity, R.id.zoomLevelTextView));
		assertEquals(10, zoomBar.getProgress());
		assertEquals(-width / 2, margins(activity).leftMargin);

		long now = SystemClock.uptimeMillis();
		touch(parent, MotionEvent.ACTION_DOWN, 160, 200, now);
		touch(parent, MotionEvent.ACTION_MOVE, 100, 200, now + 20);
		// A 60-pixel drag to the left moves both margins by 60.
		assertEquals(-width / 2 - 60, margins(activity).leftMargin);
		assertEquals(-width / 2 + 60, margins(activity).rightMargin);
		touch(parent, MotionEvent.ACTION_MOVE, 100 - width, 200, now + 40);
		touch(parent, MotionEvent.ACTION_UP, 100 - width, 200, now + 60);
		// Dragging a full width further stops with the right edge at the display's right edge and
		// the left margin at -width.
		assertEquals(-width, margins(activity).leftMargin);
		assertEquals(0, margins(activity).rightMargin);

		activity.findViewById(R.id.button1xZoom).performClick();
		assertEquals(0, zoomBar.getProgress());
		assertEquals(0, margins(activity).leftMargin);
		idleFor(1000);
		doubleTap(parent);
		// From x 1.0 a double tap gives x 1.5, and another returns to x 1.0.
		assertEquals("Zoom level\nx 1.5", text(activity, R.id.zoomLevelTextView));
		idleFor(1000);
		doubleTap(parent);
		assertEquals("Zoom level\nx 1.0", text(activity, R.id.zoomLevelTextView));
	}

	@Test
	public void controlsShowOnTouchAndHideAfterFiveSecondsWithTheNavigationBar() {
		ZPVideoPlayerActivity activity = play(600000);
		View parent = activity.findViewById(R.id.parentView);
		View controls = activity.findViewById(R.id.videoControlsView);
		touch(parent, MotionEvent.ACTION_DOWN, 100, 100, SystemClock.uptimeMillis());
		assertEquals(View.VISIBLE, controls.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.zoomControlsView).getVisibility());

		// Still visible at 4900 ms and hidden at 5100 ms, so the hide timer is five seconds.
		idleFor(4900);
		assertEquals(View.VISIBLE, controls.getVisibility());
		idleFor(200);
		assertEquals(View.INVISIBLE, controls.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.zoomControlsView).getVisibility());
		// Hiding also hides the navigation bar through parentView's system UI flags.
		assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, parent.getSystemUiVisibility());
	}

	@Test
	public void leavingSavesPositionAndNextOpenAsksToResume() {
		ZPVideoPlayerActivity activity = play(600000);
		((ZPVideoView) activity.findViewById(R.id.videoView)).seekTo(120000);
		// Leaving saves 120000 for videoPath, which the next open offers as 02:00.
		controller.pause().stop().destroy();

		ZPVideoPlayerActivity again = play(600000);
		ZPVideoView view = (ZPVideoView) again.findViewById(R.id.videoView);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(again.getString(R.string.resume_playback_title), shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith(": 02:00"));
		// Playback waits for the answer to the resume prompt.
		assertFalse(view.isPlaying());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertEquals(120000, view.getCurrentPosition());
		assertTrue(view.isPlaying());

		// recreate keeps the position and playback and shows no second prompt, since the latest
		// dialog is still the first one.
		controller.recreate();
		ZPVideoView rotated = (ZPVideoView) controller.get().findViewById(R.id.videoView);
		assertEquals(120000, rotated.getCurrentPosition());
		assertTrue(rotated.isPlaying());
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

		view = (ZPVideoView) controller.get().findViewById(R.id.videoView);
		shadowOf(view).setDuration(600000);
		view.seekTo(595000);
		controller.pause();
		// A pause 5000 ms before the 600000 ms end saves 0 instead of 595000.
		assertEquals(0, PlaybackStore.getInstance(again).getLastPosition(videoPath));
	}

	@Test
	public void fromBeginningStartsAtZero() {
		// A saved position makes the prompt appear; its negative button starts playback at 0.
		PlaybackStore.getInstance(RuntimeEnvironment.getApplication()).saveLastPosition(videoPath, 120000);
		ZPVideoPlayerActivity activity = play(600000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleFor(0);
		ZPVideoView view = (ZPVideoView) activity.findViewById(R.id.videoView);
		assertEquals(0, view.getCurrentPosition());
		assertTrue(view.isPlaying());
	}
}
