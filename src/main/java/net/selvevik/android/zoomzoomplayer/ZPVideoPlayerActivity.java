/*
 * Plays a video from a file path or an intent URI in a ZPVideoView. The user can zoom and pan the
 * picture, which works by changing the view's FrameLayout margins, and can scrub with a seek bar
 * whose range depends on the scrub mode. onCreate wires the views, the listeners, billing and the
 * video source. onPrepared then reads the display and video sizes, applies 1x zoom, centers the
 * picture, starts the once-a-second seek bar refresh and schedules the controls to hide. A touch
 * on the parent view shows the controls and passes the event to a gesture detector, where a double
 * tap toggles zoom and a scroll pans. The play position is saved per path in onPause and offered
 * for resume in onResume, and zoom state such as zoomLevel and scaledWidth/scaledHeight must be
 * set by applyZoom before centerVideo or updateVideoMargins turn it into margins.
 */
package net.selvevik.android.zoomzoomplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.selvevik.android.billing.util.Inventory;
import net.selvevik.android.billing.util.PurchaseHelper;
import net.selvevik.android.billing.util.SetupResult;
import net.selvevik.android.zoomzoomplayer.android.widget.VerticalSeekBar;

/**
 * The activity itself is the completion, prepared and seek listener for the video view and the
 * touch listener for the parent view; onCreate registers all of them.
 */
public class ZPVideoPlayerActivity extends Activity
		implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, View.OnTouchListener, ZPVideoView.SeekEventListener {

	private static final String TAG = "ZPVideoPlayerActivity";

	private ZPVideoView videoView = null;
	private MediaPlayer mediaPlayer = null;
	private LinearLayout zoomControlsView = null;
	private VerticalSeekBar zoomLevelSeekBar = null;
	private TextView zoomLevelTextView = null;

	private LinearLayout videoControlsView = null;
	private SeekBar videoSeekBar = null;
	private TextView seekBarStartTimeLabel = null;
	private TextView seekBarEndTimeLabel = null;
	private TextView currentPlayTimeLabel = null;
	private ImageButton playPauseButton = null;
	private ImageButton seekForwardButton = null;
	private ImageButton seekBackwardButton = null;
	private Button scrubModeButton = null;

	private GestureDetector gestureDetector = null;

	/**
	 * Zoom that a double tap jumps to from 1x; it becomes 2.0 together with maxZoom 4.0 once the
	 * extended zoom purchase is found.
	 */
	private double doubleTapZoom = 1.5;
	/**
	 * Current zoom factor; applyZoom keeps it within 1.0 to maxZoom.
	 */
	private double zoomLevel = 1.0;
	/**
	 * Upper zoom bound; the zoom seek bar max is (maxZoom - 1) * 10, so 2.0 gives 10 steps of 0.1
	 * and 4.0 gives 30.
	 */
	private double maxZoom = 2.0;

	/**
	 * How much of the video the seek bar spans: the whole video, a half or quarter of it, or a
	 * fixed ten- or one-minute window placed around the play position where it fits.
	 */
	private enum ScrubMode {
		FULL(0), HALF(1), QUARTER(2), TEN_MINUTES(3), ONE_MINUTE(4);

		private int order;

		ScrubMode(int order) {
			this.order = order;
		}

		public String label() {
			switch (this) {
				case FULL:
					return "FULL";
				case HALF:
					return "1/2";
				case QUARTER:
					return "1/4";
				case TEN_MINUTES:
					return "10 m";
				case ONE_MINUTE:
					return "1 m";
			}

			return "???";
		}

		/**
		 * Builds the list of modes allowed for this duration and returns the one after this mode,
		 * wrapping to FULL. For a 1800000 ms video, quarter is 450000: that is not above 600000,
		 * so TEN_MINUTES is left out, but it is above 60000, so ONE_MINUTE is kept; QUARTER then
		 * leads to ONE_MINUTE and ONE_MINUTE wraps to FULL.
		 */
		public ScrubMode nextMode(int totalDuration) {
			List<ScrubMode> modes = new ArrayList<ScrubMode>();
			modes.add(FULL);
			modes.add(HALF);
			modes.add(QUARTER);

			int quarter = totalDuration / 4;

			if (quarter > 600000) {
				modes.add(ScrubMode.TEN_MINUTES);
			}
			if (quarter > 60000) {
				modes.add(ScrubMode.ONE_MINUTE);
			}

			int currentModeIdx = modes.indexOf(this);

			// If this mode is missing from the list, indexOf gives -1, so the next index is 0 and
			// the result is FULL.
			return modes.get(currentModeIdx + 1 >= modes.size() ? 0 : currentModeIdx + 1);
		}

		/**
		 * Milliseconds moved by the forward and backward buttons; narrower windows get smaller
		 * steps.
		 */
		public int seekStep() {
			switch (this) {
				case FULL:
					return 30000;
				case HALF:
					return 20000;
				case QUARTER:
					return 10000;
				case TEN_MINUTES:
				case ONE_MINUTE:
					return 5000;
			}

			return 0;
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			Log.d("Double Tap", "Tapped at: (" + event.getX() + "," + event.getY() + ")");

			// Toggles between 1x and doubleTapZoom and keeps the zoom slider in step.
			if (zoomLevel > 1.0) {
				applyZoom(1.0);

				updateZoomSeekBar(1.0);
			} else {
				applyZoom(doubleTapZoom);

				updateZoomSeekBar(doubleTapZoom);
			}
			// Centering runs last so that the margins fit the size applyZoom just computed.
			centerVideo();

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The rotation is only logged; both factors below stay 1, so the scroll is applied
			// unchanged in every rotation.
			switch (rotation) {
				case Surface.ROTATION_0:
					Log.d(TAG, "Rotation 0");
					break;
				case Surface.ROTATION_90:
					Log.d(TAG, "Rotation 90");
					break;
				case Surface.ROTATION_180:
					Log.d(TAG, "Rotation 180");
					break;
				case Surface.ROTATION_270:
					Log.d(TAG, "Rotation 270");
					break;
			}

			double xFactor = 1;
			double yFactor = 1;

			// GestureDetector reports the previous position minus the current one, so a finger
			// moving left gives a positive distance, which shrinks the left margin and moves the
			// picture with the finger.
			int compensatedX = (int) ((float) xFactor * distanceX);
			int compensatedY = (int) ((float) yFactor * distanceY);

			Log.d("Scroll", "Scrolled distance: " + distanceX + ", " + distanceY);
			Log.d("Scroll", "Compensated distance: " + compensatedX + ", " + compensatedY);

			FrameLayout.LayoutParams layout = ((FrameLayout.LayoutParams) videoView.getLayoutParams());
			int left = layout.leftMargin;
			int top = layout.topMargin;
			int right = layout.rightMargin;
			int bottom = layout.bottomMargin;

			// Panning happens only on an axis where the picture is larger than the display. The
			// margins on that axis then add up to displayWidth - scaledWidth, and neither may go
			// above 0, so no edge comes inside the screen. With display 1080, picture 2160 and
			// margins -500/-580, a drag of -600 gives left 100, clamped to 0; right is then set to
			// -1080.
			if (scaledWidth > displayWidth) {
				if (layout.leftMargin - compensatedX > 0) {
					left = 0;
				} else {
					left = layout.leftMargin - compensatedX;
				}

				if (layout.rightMargin + compensatedX > 0) {
					right = 0;
				} else {
					right = layout.rightMargin + compensatedX;
				}

				if (left == 0) {
					right = displayWidth - scaledWidth;
				}
				if (right == 0) {
					left = displayWidth - scaledWidth;
				}
			}

			// Same clamping for the vertical axis, using the top and bottom margins.
			if (scaledHeight > displayHeight) {
				if (layout.topMargin - compensatedY > 0) {
					top = 0;
				} else {
					top = layout.topMargin - compensatedY;
				}

				if (layout.bottomMargin + compensatedY > 0) {
					bottom = 0;
				} else {
					bottom = layout.bottomMargin + compensatedY;
				}

				if (top == 0) {
					bottom = displayHeight - scaledHeight;
				}
				if (bottom == 0) {
					top = displayHeight - scaledHeight;
				}
			}

			Log.d(TAG, "old margins: " + layout.leftMargin + ", " + layout.topMargin + ", " + layout.rightMargin + ", " +
					layout.bottomMargin);
			Log.d(TAG, "new margins: " + left + ", " + top + ", " + right + ", " + bottom);

			// setLayoutParams is what makes the view lay out again with the changed margins.
			layout.setMargins(left, top, right, bottom);

			videoView.setLayoutParams(layout);

			return true;
		}
	}

	/**
	 * Maps a zoom factor to slider progress as (zoom - 1) * 10, clamped to 0..max; 1.5 gives 5,
	 * and 4.0 with a max of 10 gives 10.
	 */
	private void updateZoomSeekBar(double zoomLevelValue) {
		int max = zoomLevelSeekBar.getMax();

		int newProgress = (int)((zoomLevelValue - 1) * 10);

		if (newProgress < 0) {
			newProgress = 0;
		}

		if (newProgress > max) {
			newProgress = max;
		}

		zoomLevelSeekBar.setProgress(newProgress);
		zoomLevelSeekBar.refresh();
	}

	/**
	 * Reposts itself every 1000 ms on positionHandler until it is removed; it is replaced on each
	 * startPositionUpdates call.
	 */
	private Runnable positionUpdater;
	/**
	 * Pending hide task; it is replaced each time the hide timer restarts.
	 */
	private Runnable hideControlsRunnable;
	/**
	 * Both handlers are created with the activity, so their runnables run on the thread that
	 * created it and may touch views.
	 */
	private final Handler positionHandler = new Handler();
	private final Handler hideHandler = new Handler();

	/**
	 * onCreate sets at most one of these two; the one set is also the key under which
	 * PlaybackStore keeps the position.
	 */
	private String videoPath = null;
	private Uri videoUri = null;
	private View parentView = null;

	/**
	 * Size of the parent view, read in onPrepared and 0 before that; all margin math works in this
	 * space.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;

	private int videoViewWidth = 0;
	private int videoViewHeight = 0;

	/**
	 * Pixel size of the video stream, from the MediaPlayer in onPrepared.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;

	/**
	 * Size of the picture at the current zoom, computed by applyZoom.
	 */
	private int scaledWidth = 0;
	private int scaledHeight = 0;

	private BillingHelper billingHelper = null;

	private AdView bannerAd = null;
	private InterstitialAd interstitialAd = null;

	/**
	 * Cleared in portrait by onPrepared, so there the banner stays visible when the controls hide.
	 */
	private boolean bannerHidesWithControls = true;

	/**
	 * Cleared after a state restore or a resume choice; onSeek restarts the hide timer only while
	 * this is false.
	 */
	private boolean autoHideControls = true;

	/**
	 * Delay in ms before the hide task runs.
	 */
	private long controlsHideDelay = 5000;
	/**
	 * In ms: a saved position at or below this is not offered for resume, and a position this
	 * close to the end is saved as 0.
	 */
	private long resumeThreshold = 10000;

	/**
	 * Read in onCreate to choose fullscreen and again in onPrepared; onScroll only logs it.
	 */
	private int rotation;

	/**
	 * Set when onCreate restored a position from saved state, so onResume starts playback without
	 * asking.
	 */
	private boolean restoredFromState = false;

	private boolean showInterstitialAd(final AdListener adListener) {
		// Ad-free users never see an interstitial, and this returns false for them and when no ad
		// is loaded. The listener is attached before display so its callbacks can finish the
		// activity.
		if (billingHelper.isAdFree() || interstitialAd == null || !interstitialAd.isLoaded()) {
			return false;
		}

		// With a null listener the interstitial keeps whatever listener it already has.
		if (adListener != null) {
			interstitialAd.setAdListener(adListener);
		}

		interstitialAd.show();

		return true;
	}

	/**
	 * Called once the billing inventory is known; each call creates a new interstitial and starts
	 * loading it, unless the user is ad-free.
	 */
	private void loadInterstitialAd() {
		if (billingHelper.isAdFree()) {
			return;
		}

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

		AdRequest adRequest = new AdRequest.Builder().build();

		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Does nothing for ad-free users. The first call creates the banner, adds it top-center to the
	 * parent FrameLayout and loads it; later calls only make it visible again and raise it above
	 * the video.
	 */
	private void showBannerAd() {
		if (billingHelper.isAdFree()) {
			return;
		}

		if (bannerAd == null) {
			bannerAd = new AdView(this);
			bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			bannerAd.setAdSize(AdSize.BANNER);
			FrameLayout parentView = (FrameLayout) findViewById(R.id.parentView);
			FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			parentView.addView(bannerAd, adParams);
			AdRequest adRequest = new AdRequest.Builder().build();

			bannerAd.loadAd(adRequest);
		}

		bannerAd.setVisibility(View.VISIBLE);
		bannerAd.setFocusable(true);
		bannerAd.bringToFront();
		bannerAd.requestLayout();
	}

	/**
	 * INVISIBLE keeps the banner and its loaded ad in place, so showBannerAd can reveal it without
	 * reloading.
	 */
	private void hideBannerAd() {
		if (bannerAd != null) {
			bannerAd.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Clamps the zoom to 1..maxZoom, fits the video to the display's shorter side, then multiplies
	 * by the zoom. With display 1080x1920 and video 1920x1080, width is the smaller side: 1080 x
	 * 607, and at 1.5 this becomes 1620 x 910. Margins are untouched; callers follow with
	 * centerVideo or updateVideoMargins.
	 */
	private void applyZoom(double zoomLevelValue) {
		if (zoomLevelValue < 1.0) {
			zoomLevelValue = 1.0;
		}
		if (zoomLevelValue > maxZoom) {
			zoomLevelValue = maxZoom;
		}

		if (zoomLevelValue >= 1 && zoomLevelValue <= maxZoom) {
			//get the smaller of the two
			if (displayWidth < displayHeight) {
				scaledWidth = displayWidth;
				scaledHeight = (int) (((double)videoHeight / (double)videoWidth) * scaledWidth);
			} else {
				scaledHeight = displayHeight;
				scaledWidth = (int) (((double)videoWidth / (double)videoHeight) * scaledHeight);
			}

			zoomLevel = zoomLevelValue;

			// The compound assignment truncates back to int, so 607 * 1.5 = 910.5 becomes 910.
			scaledWidth *= zoomLevelValue;
			scaledHeight *= zoomLevelValue;
		}

		Log.d(TAG, "video size in videoView w: " + scaledWidth + " h: " + scaledHeight);

		showZoomLevel();
	}

	/**
	 * Used while the zoom slider moves. It keeps the current view centered by spreading the size
	 * change evenly over both margins, then clamps so a larger picture covers the display and a
	 * smaller one is centered.
	 */
	private void updateVideoMargins() {
		FrameLayout.LayoutParams layout = ((FrameLayout.LayoutParams) videoView.getLayoutParams());
		int left = layout.leftMargin;
		int right = layout.rightMargin;
		int top = layout.topMargin;
		int bottom = layout.bottomMargin;

		// Half the gap between the current margin box and the new size; with display 1080, margins
		// 0/0 and scaledWidth 1620 it is -270, giving left = right = -270, which together are 1080
		// - 1620.
		int horizOffset = (displayWidth - right - left - scaledWidth) / 2;
		int vertOffset = (displayHeight - bottom - top - scaledHeight) / 2;

		Log.d(TAG, "original size: " + (displayWidth - right - left) + "x" + (displayHeight - bottom - top));
		Log.d(TAG, "new size: " + scaledWidth + "x" + scaledHeight);
		Log.d(TAG, "offset: " + horizOffset + "x" + vertOffset);

		left = left + horizOffset;
		right = right + horizOffset;
		top = top + vertOffset;
		bottom = bottom + vertOffset;

		// If the picture is wider than the display, a positive margin would show a gap, so that
		// side goes to 0 and the other takes the whole overflow.
		if (scaledWidth > displayWidth) {
			if (left > 0) {
				left = 0;
				right = displayWidth - scaledWidth;
			}

			if (right > 0) {
				right = 0;
				left = displayWidth - scaledWidth;
			}
		} else if (scaledWidth <= displayWidth) {
			// A picture no wider than the display is centered, whatever the pan was before.
			left = (displayWidth - scaledWidth) / 2;
			right = left;
		}

		if (scaledHeight > displayHeight) {
			if (top > 0) {
				top = 0;
				bottom = displayHeight - scaledHeight;
			}

			if (bottom > 0) {
				bottom = 0;
				top = displayHeight - scaledHeight;
			}
		} else if (scaledHeight <= displayHeight) {
			top = (displayHeight - scaledHeight) / 2;
			bottom = top;
		}

		Log.d(TAG, "new params: " + left + " x " + top + " x " + right + " x " + bottom);

		layout.setMargins(left, top, right, bottom);

		videoView.setLayoutParams(layout);
	}

	/**
	 * Puts equal margins on opposite sides; they are negative when zoomed, so the overflow is
	 * split evenly, for example -270 each for 1620 on 1080.
	 */
	private void centerVideo() {
		FrameLayout.LayoutParams layout = ((FrameLayout.LayoutParams) videoView.getLayoutParams());
		int left = (displayWidth - scaledWidth) / 2;
		int top = (displayHeight - scaledHeight) / 2;

		layout.setMargins(left, top, left, top);

		videoView.setLayoutParams(layout);
	}

	private void showZoomLevel() {
		// Shows the zoom with one decimal, formatted in the default locale.
		String newZoomText = getString(R.string.zoom_level) + "\n" + "x " + String.format("%.1f", zoomLevel);

		zoomLevelTextView.setText(newZoomText);

		zoomLevelTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on each touch that reaches the parent view; scheduleHideControls restarts the hide
	 * timer each time.
	 */
	private void showControls() {
		showBannerAd();

		videoControlsView.setVisibility(View.VISIBLE);
		videoControlsView.setFocusable(true);
		videoControlsView.bringToFront();
		videoControlsView.requestLayout();

		zoomControlsView.setVisibility(View.VISIBLE);
		zoomControlsView.setFocusable(true);
		zoomControlsView.bringToFront();
		zoomControlsView.requestLayout();

		scheduleHideControls();
	}

	/**
	 * Current scrub mode; it starts as FULL and is changed only by the scrub mode button.
	 */
	private ScrubMode scrubMode = ScrubMode.FULL;

	/**
	 * Re-ranges the seek bar to the current mode's window, with the progress as the offset of the
	 * play position inside it. In HALF with totalTime 600000 and the position at 400000, the
	 * window is 250000..550000, the max is 300000 and the progress is 150000; at 100000 the window
	 * is pinned to 0..300000. Called from the update loop, seek completion, mode changes and
	 * onPrepared.
	 */
	private synchronized void updateSeekBar() {
		if (mediaPlayer == null) {
			return;
		}

		int totalTime = mediaPlayer.getDuration();
		int currentPlayPosition = mediaPlayer.getCurrentPosition();

		int startPosition = 0;
		int endPosition;

		switch (scrubMode) {
			case HALF:
				// check if we are outside of range (left)
				if (currentPlayPosition - (totalTime / 4) < 0) {
					endPosition = totalTime / 2;
					startPosition = 0;
				} else if (currentPlayPosition + (totalTime / 4) > totalTime) {
					// check if we are outside o range (right)
					startPosition = totalTime - totalTime / 2;
					endPosition = totalTime;
				} else {
					startPosition = currentPlayPosition - (totalTime / 4);
					endPosition = startPosition + totalTime / 2;
				}

				videoSeekBar.setMax(totalTime / 2);
				videoSeekBar.setProgress(currentPlayPosition - startPosition);

				break;

			case QUARTER:
				// check if we are outside of range (left)
				if (currentPlayPosition - (totalTime / 8) < 0) {
					startPosition = 0;
					endPosition = startPosition + totalTime / 4;
				} else if (currentPlayPosition + (totalTime / 8) > totalTime) {
					// check if we are outside of range (right)
					startPosition = totalTime - totalTime / 4;
					endPosition = totalTime;
				} else {
					startPosition = currentPlayPosition - (totalTime / 8);
					endPosition = startPosition + totalTime / 4;
				}

				videoSeekBar.setMax(totalTime / 4);
				videoSeekBar.setProgress(currentPlayPosition - startPosition);

				break;

			// Fixed windows: ten minutes centered with a five-minute half width, or one minute
			// with thirty seconds, pinned to the start or end near the edges.
			case TEN_MINUTES:
				// check if we are outside of range (left)
				if (currentPlayPosition - 5 * 60 * 1000 < 0) {
					startPosition = 0;
					endPosition = startPosition + 10 * 60 * 1000;
				} else if (currentPlayPosition + 5 * 60 * 1000 > totalTime) {
					// check if we are outside of range (right)
					startPosition = totalTime - 10 * 60 * 1000;
					endPosition = totalTime;
				} else {
					startPosition = currentPlayPosition - 5 * 60 * 1000;
					endPosition = startPosition + 10 * 60 * 1000;
				}

				videoSeekBar.setMax(10 * 60 * 1000);
				videoSeekBar.setProgress(currentPlayPosition - startPosition);

				break;

			case ONE_MINUTE:
				// check if we are outside of range (left)
				if (currentPlayPosition - 30 * 1000 < 0) {
					startPosition = 0;
					endPosition = startPosition + 60 * 1000;
				} else if (currentPlayPosition + 30 * 1000 > totalTime) {
					// check if we are outside of range (right)
					startPosition = totalTime - 60 * 1000;
					endPosition = totalTime;
				} else {
					startPosition = currentPlayPosition - 30 * 1000;
					endPosition = startPosition + 60 * 1000;
				}

				videoSeekBar.setMax(60 * 1000);
				videoSeekBar.setProgress(currentPlayPosition - startPosition);

				break;

			case FULL:
				startPosition = 0;
				endPosition = totalTime;

				videoSeekBar.setMax(totalTime);
				videoSeekBar.setProgress(currentPlayPosition);

				break;

			default:
				endPosition = 0;
				currentPlayPosition = 0;

				break;
		}

		// Edge labels show the window bounds and the center label shows the play position, all in
		// ms formatted by MediaUtils.
		seekBarStartTimeLabel.setText(MediaUtils.formatDuration(startPosition));
		seekBarEndTimeLabel.setText(MediaUtils.formatDuration(endPosition));

		currentPlayTimeLabel.setText(MediaUtils.formatDuration(currentPlayPosition));
	}

	/**
	 * Starts updates of layout elements every second
	 */
	private synchronized void startPositionUpdates() {
		// Removing the old runnable first keeps two refresh loops from running at once.
		if (positionUpdater != null) {
			positionHandler.removeCallbacks(positionUpdater);
		}

		positionUpdater = new Runnable() {
			@Override
			public void run() {
				updateSeekBar();

				// The loop goes on only by reposting itself, so removing the pending post stops
				// it.
				positionHandler.postDelayed(positionUpdater, 1000);
			}
		};

		// The first refresh comes after 100 ms rather than a full second.
		positionHandler.postDelayed(positionUpdater, 100);
	}

	/**
	 * Stops updates of layout elements every second
	 */
	private synchronized void stopPositionUpdates() {
		// Removes the pending post; nothing is posted when the loop has never started.
		if (positionUpdater != null) {
			positionHandler.removeCallbacks(positionUpdater);
		}
	}

	/**
	 * Schedule hiding of controls
	 */
	private synchronized void scheduleHideControls() {
		// Cancelling the previous task makes each interaction restart the full delay.
		if (hideControlsRunnable != null) {
			hideHandler.removeCallbacks(hideControlsRunnable);
		}

		hideControlsRunnable = new Runnable() {
			@Override
			public void run() {
				if (bannerHidesWithControls) {
					hideBannerAd();
				}
				videoControlsView.setVisibility(View.INVISIBLE);
				zoomControlsView.setVisibility(View.INVISIBLE);
				zoomLevelTextView.setVisibility(View.INVISIBLE);

				// The system clears this navigation flag on the next user interaction, so it is
				// set again each time the hide task runs.
				parentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		};

		// The controls hide after controlsHideDelay ms unless this method is called again before
		// then.
		hideHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
	}

	@Override
	public void onSeek(int newPosition) {
		if (! autoHideControls) {
			scheduleHideControls();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Stops the refresh loop before the dialog so the seek bar is no longer updated once
		// playback has ended.
		stopPositionUpdates();

		// Ad-free users finish at once. Otherwise a dialog comes first, and the listener finishes
		// when the interstitial fails to load or its callback fires; with no ad loaded to show,
		// the dialog's OK finishes.
		if (! billingHelper.isAdFree()) {
			new AlertDialog.Builder(this).
					setTitle(getString(R.string.interstitial_ad_showing_title)).
					setMessage(getString(R.string.interstitial_ad_showing_message)).
					setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (!showInterstitialAd(new AdListener() {
								@Override
								public void onAdFailedToLoad(int i) {
									super.onAdFailedToLoad(i);

									finish();
								}

								@Override
								public void onAdClosed() {
									super.onAdClosed();

									finish();
								}
							})) {
								finish();
							}
						}
					}).
					show();
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		rotation = display.getRotation();

		// Fullscreen is requested only when the display is rotated by 90 or 270 degrees.
		if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.activity_zpvideoplayer);

		videoView = (ZPVideoView) findViewById(R.id.videoView);

		// listen for completion event of the videoView
		videoView.setOnCompletionListener(this);

		// listen for start of playback so that we can capture video dimensions
		videoView.setOnPreparedListener(this);

		videoView.setSeekEventListener(this);

		parentView = findViewById(R.id.parentView);

		parentView.setOnTouchListener(this);

		gestureDetector  = new GestureDetector(this, new GestureListener());

		zoomLevelTextView = (TextView) findViewById(R.id.zoomLevelTextView);
		zoomLevelTextView.setVisibility(View.INVISIBLE);

		zoomControlsView = (LinearLayout) findViewById(R.id.zoomControlsView);
		zoomControlsView.setVisibility(View.INVISIBLE);

		zoomLevelSeekBar = (VerticalSeekBar) findViewById(R.id.zoomLevelSeekBar);

		// set the default zoom values for the SeekBar
		updateZoomSeekBar(zoomLevel);

		// The max follows maxZoom; the billing callback raises it when extended zoom is bought.
		zoomLevelSeekBar.setMax((int)((maxZoom - 1) * 10));
		zoomLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Inverse of updateZoomSeekBar: progress 5 gives 1.5. fromUser is not checked
				// here.
				double newZoomLevel = 1.0 + (progress / 10f);

				applyZoom(newZoomLevel);
				// The margins are adjusted around the current view instead of recentered, so a pan
				// is kept while the zoom changes.
				updateVideoMargins();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				scheduleHideControls();
			}
		});

		ImageButton button1xZoom = (ImageButton) findViewById(R.id.button1xZoom);

		button1xZoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				applyZoom(1);

				updateZoomSeekBar(1);
				centerVideo();

				scheduleHideControls();
			}
		});

		ImageButton buttonMaxZoom = (ImageButton) findViewById(R.id.buttonMaxZoom);
		buttonMaxZoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				applyZoom(maxZoom);

				updateZoomSeekBar(maxZoom);
				centerVideo();

				scheduleHideControls();
			}
		});

		// video seek / play controls

		videoControlsView = (LinearLayout) findViewById(R.id.videoControlsView);

		videoSeekBar = (SeekBar) findViewById(R.id.videoSeekBar);
		videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek, once the media is prepared. The periodic setProgress calls
				// from updateSeekBar would otherwise trigger seeks.
				if (! fromUser || mediaPlayer == null) {
					return;
				}

				int totalTime = mediaPlayer.getDuration();
				int currentPlayPosition = mediaPlayer.getCurrentPosition();

				// Same window start that updateSeekBar computes for each mode; in FULL it stays 0,
				// so the progress is the time itself.
				int fromTime = 0;

				switch (scrubMode) {
					case HALF:
						// check if we are outside of range (left)
						if (currentPlayPosition - (totalTime / 4) < 0) {
							fromTime = 0;
						} else if (currentPlayPosition + (totalTime / 4) > totalTime) {
							// check if we are outside o range (right)
							fromTime = totalTime - totalTime / 2;
						} else {
							fromTime = currentPlayPosition - (totalTime / 4);
						}

						break;

					case QUARTER:
						// check if we are outside of range (left)
						if (currentPlayPosition - (totalTime / 8) < 0) {
							fromTime = 0;
						} else if (currentPlayPosition + (totalTime / 8) > totalTime) {
							// check if we are outside of range (right)
							fromTime = totalTime - totalTime / 4;
						} else {
							fromTime = currentPlayPosition - (totalTime / 8);
						}

						break;

					case TEN_MINUTES:
						// check if we are outside of range (left)
						if (currentPlayPosition - 5 * 60 * 1000 < 0) {
							fromTime = 0;
						} else if (currentPlayPosition + 5 * 60 * 1000 > totalTime) {
							// check if we are outside of range (right)
							fromTime = totalTime - 10 * 60 * 1000;
						} else {
							fromTime = currentPlayPosition - 5 * 60 * 1000;
						}

						break;

					case ONE_MINUTE:
						// check if we are outside of range (left)
						if (currentPlayPosition - 30 * 1000 < 0) {
							fromTime = 0;
						} else if (currentPlayPosition + 30 * 1000 > totalTime) {
							// check if we are outside of range (right)
							fromTime = totalTime - 60 * 1000;
						} else {
							fromTime = currentPlayPosition - 30 * 1000;
						}

						break;
				}

				// The target is the window start plus the progress. In QUARTER with totalTime
				// 800000 and the position at 400000, the start is 300000, so progress 50000 seeks
				// to 350000.
				videoView.seekTo(fromTime + progress);

				scheduleHideControls();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				scheduleHideControls();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				scheduleHideControls();
			}
		});

		seekBarStartTimeLabel = (TextView) findViewById(R.id.seekBarStartTimeLabel);
		seekBarEndTimeLabel = (TextView) findViewById(R.id.seekBarEndTimeLabel);
		currentPlayTimeLabel = (TextView) findViewById(R.id.currentPlayTimeLabel);

		playPauseButton = (ImageButton)findViewById(R.id.playPauseButton);
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting or pausing also starts or stops the refresh loop, and the icon is
				// updated from the player's new state.
				if (!videoView.isPlaying()) {
					videoView.start();

					startPositionUpdates();
				} else {
					videoView.pause();

					stopPositionUpdates();
				}

				updatePlayPauseIcon();

				scheduleHideControls();
			}
		});

		seekForwardButton = (ImageButton) findViewById(R.id.seekForwardButton);
		seekForwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Moves by the mode's step, for example 10000 ms in QUARTER.
				videoView.seekTo(videoView.getCurrentPosition() + scrubMode.seekStep());

				scheduleHideControls();
			}
		});

		seekBackwardButton = (ImageButton) findViewById(R.id.seekBackwardButton);
		seekBackwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				videoView.seekTo(videoView.getCurrentPosition() - scrubMode.seekStep());

				scheduleHideControls();
			}
		});

		scrubModeButton = (Button) findViewById(R.id.scrubModeButton);
		scrubModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The duration decides which fine modes are offered; updateSeekBar then re-ranges
				// the bar at once.
				scrubMode = scrubMode.nextMode(videoView.getDuration());

				scrubModeButton.setText(scrubMode.label());

				updateSeekBar();

				scheduleHideControls();
			}
		});

		// Billing setup runs first, then the inventory query. Only after that are ads shown or
		// loaded and extended zoom applied, so until then isAdFree decides with whatever state the
		// helper holds.
		billingHelper = new BillingHelper(this, new PurchaseHelper.SetupFinishedListener() {
			@Override
			public void onSetupFinished(SetupResult setupResult) {
				billingHelper.queryInventory(new PurchaseHelper.QueryInventoryListener() {
					@Override
					public void onQueryInventoryFinished(SetupResult setupResult, Inventory inventory) {
						showBannerAd();

						loadInterstitialAd();

						// Extended zoom raises the bounds to 4.0 and 2.0 and the slider max to 30.
						if (billingHelper.hasExtendedZoom()) {
							maxZoom = 4.0;
							doubleTapZoom = 2.0;

							zoomLevelSeekBar.setMax((int)((maxZoom - 1) * 10));
						}
					}
				});
			}
		});

		Intent intent = getIntent();

		// Without an intent, or without a usable source, control falls through to the error dialog
		// below.
		if (intent != null) {
			videoPath = intent.getStringExtra(ZPMainActivity.VIDEO_PATH);

			// The file path extra is used only when it names an existing file; otherwise the
			// intent data URI is used, and the position is kept under the URI's path.
			if (videoPath == null || videoPath.length() <= 0 || !new File(videoPath).isFile()) {
				videoPath = null;
				videoUri = intent.getData();

				if (videoUri != null) {
					Log.d(TAG, videoUri.getPath());

					videoView.setVideoURI(videoUri);
				}
			} else {
				videoView.setVideoPath(videoPath);
			}

			if (videoPath != null || videoUri != null) {
				// A saved position is restored by seeking before playback. restoredFromState makes
				// onResume start without the resume prompt, and autoHideControls is cleared.
				if (savedInstanceState != null) {
					int currentPosition = savedInstanceState.getInt("net.selvevik.android.zoomplayer.ZPMainActivity.STATE_CURRENT_POSITION");

					videoView.seekTo(currentPosition);

					restoredFromState = true;
					autoHideControls = false;
				}

				// Returning here skips the error dialog once a source is set.
				return;
			}
		}


		// Shown when no video source could be found; closing it finishes the activity.
		new AlertDialog.Builder(this).
				setTitle(getString(R.string.could_not_find_video_title)).
				setMessage(getString(R.string.could_not_find_video_message)).
				setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				}).
				show();
	}

	@Override
	protected void onDestroy() {
		// Releases the billing helper and the banner and stops the refresh loop.
		if (billingHelper != null) {
			billingHelper.dispose();
		}

		if (bannerAd != null) {
			bannerAd.destroy();
		}

		stopPositionUpdates();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (bannerAd != null) {
			bannerAd.pause();
		}

		// The loop stops while the activity is paused; onResume or the play button starts it
		// again.
		stopPositionUpdates();

		int currentPosition = videoView.getCurrentPosition();
		int duration = videoView.getDuration();

		Log.d(TAG, "current position: " + currentPosition + "; duration: " + duration);

		// A position is kept only when more than resumeThreshold remains. For example, at 595000
		// of 600000 only 5000 ms are left, so 0 is written and the next open starts from the
		// beginning. Before the media is prepared its duration is unknown, and nothing is written.
		if (duration > 0) {
			if ((duration - currentPosition) <= resumeThreshold) {
				currentPosition = 0;
			}

			if (videoPath != null) {
				// The file path is the key when there is one; otherwise the URI's path is used,
				// the same key onResume reads.
				PlaybackStore.getInstance(this).saveLastPosition(videoPath, currentPosition);
			} else if (videoUri != null) {
				PlaybackStore.getInstance(this).saveLastPosition(videoUri.getPath(), currentPosition);
			}
		}

		super.onPause();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Kept for the seek bar, the scrubbing and the play icon, all of which do nothing while it
		// is null.
		this.mediaPlayer = mediaPlayer;

		// Refreshing on seek completion updates the labels without waiting for the next tick.
		this.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				updateSeekBar();
			}
		});

		// These sizes are 0 until this point, and applyZoom and all margin math depend on them.
		displayWidth = parentView.getWidth();
		displayHeight = parentView.getHeight();

		videoWidth = mediaPlayer.getVideoWidth();
		videoHeight = mediaPlayer.getVideoHeight();

		videoViewWidth =  videoView.getWidth();
		videoViewHeight = videoView.getHeight();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		rotation = display.getRotation();

		Log.d(TAG, "display size w: " + displayWidth + " h: " + displayHeight);
		Log.d(TAG, "video w: " + videoWidth + " h: " + videoHeight);
		Log.d(TAG, "videoView w: " + videoViewWidth + " h: " + videoViewHeight);

		// default zoom
		applyZoom(1);
		// Resetting to 1x and centering gives each prepared video a fitted, centered start.
		updateZoomSeekBar(1);

		centerVideo();
		updateSeekBar();

		startPositionUpdates();

		// In portrait the banner no longer hides with the controls.
		if (displayWidth < displayHeight) {
			bannerHidesWithControls = false;
		}

		scheduleHideControls();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (bannerAd != null) {
			bannerAd.resume();
		}

		// Stays 0 when there is no source, so playback just starts.
		int lastPlayPosition = 0;

		if (videoPath != null) {
			lastPlayPosition = (int)PlaybackStore.getInstance(this).getLastPosition(videoPath);
		} else if (videoUri != null) {
			lastPlayPosition = (int)PlaybackStore.getInstance(this).getLastPosition(videoUri.getPath());
		}

		Log.d(TAG, "Last Play Position: " + lastPlayPosition);

		// A restore, or a saved position at or below resumeThreshold (for example 5000), starts at
		// once; 120000 would open the resume dialog instead.
		if (restoredFromState || lastPlayPosition <= resumeThreshold) {
			videoView.start();

			startPositionUpdates();

			updatePlayPauseIcon();
		} else {
			final int resumeAt = lastPlayPosition;

			new AlertDialog.Builder(this).
					setTitle(getString(R.string.resume_playback_title)).
					setMessage(getString(R.string.resume_playback_message) + "\n\n" + getString(R.string.last_play_position) + ": " + MediaUtils.formatDuration(lastPlayPosition)).
					setPositiveButton(getString(R.string.resume), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Resume seeks to the saved position, starts playback and the refresh
							// loop, updates the icon and clears autoHideControls.
							videoView.seekTo(resumeAt);

							videoView.start();

							startPositionUpdates();

							updatePlayPauseIcon();

							autoHideControls = false;
						}
					}).
					setNegativeButton(getString(R.string.from_beginning), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Starts playback without seeking to the saved position.
							videoView.start();
						}
					}).
					show();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Same key onCreate reads when the activity is recreated.
		outState.putInt("net.selvevik.android.zoomplayer.ZPMainActivity.STATE_CURRENT_POSITION", videoView.getCurrentPosition());

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		// Stops the loop here as well, for stops that come after a resume.
		stopPositionUpdates();

		super.onStop();
	}

	private synchronized void updatePlayPauseIcon() {
		// The player is null until onPrepared, so the icon is left as it is before then.
		if (mediaPlayer == null || playPauseButton == null) {
			return;
		}

		// isPlaying throws IllegalStateException when the player is in an invalid state; the
		// exception is only printed.
		try {
			if (mediaPlayer.isPlaying()) {
				playPauseButton.setBackgroundResource(R.drawable.ic_action_pause);
			} else {
				playPauseButton.setBackgroundResource(R.drawable.ic_action_play);
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Each touch on the parent view first shows the controls and restarts their hide timer.
		showControls();

		// The detector's result is returned, so the down event is consumed through onDown and the
		// following moves reach onScroll.
		return gestureDetector.onTouchEvent(motionEvent);
	}
}
