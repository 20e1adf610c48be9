/*
 * Overrides seekTo to run the base seek first and then pass the requested time to an optional
 * listener.
 */
package net.selvevik.android.zoomzoomplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its listener of each seek, so that the player can re-arm the timer that
 * hides its controls.
 */
public class ZPVideoView extends VideoView {

	public interface SeekEventListener {
		void onSeek(int newPosition);
	}

	private SeekEventListener seekEventListener = null;

	public ZPVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSeekEventListener(SeekEventListener listener) {
		this.seekEventListener = listener;
	}

	@Override
	public void seekTo(int msec) {
		super.seekTo(msec);

		if (seekEventListener != null) {
			// The listener gets the requested millisecond value, not a position read back from the
			// player. With no listener set, seeks still happen.
			seekEventListener.onSeek(msec);
		}
	}
}
