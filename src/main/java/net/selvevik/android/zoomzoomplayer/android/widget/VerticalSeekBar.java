/*
 * Makes a SeekBar work upright by swapping width and height when measuring and on size changes,
 * rotating the canvas before drawing, and mapping the touch's y coordinate to progress itself
 * instead of using the base touch handling.
 */
package net.selvevik.android.zoomzoomplayer.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and touched upright: 0 at the bottom, max at the top.
 */
public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener changeListener = null;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The bar is laid out lying down, so its track runs along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The base measured the track along the height, and swapping the results back gives the
		// view its upright size.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		// After the -90 degree turn, shifting by -height along the turned x axis puts the bar's
		// start at the bottom edge and its end at the top.
		canvas.translate(-getHeight(), 0);

		super.onDraw(canvas);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		// Kept so that onTouchEvent can call onStopTrackingTouch itself.
		this.changeListener = listener;
		super.setOnSeekBarChangeListener(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// The top of the view is max and the bottom is 0; setProgress clamps to that range.
				setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
				refresh();

				// Only the lift ends tracking; onStartTrackingTouch is never called from here.
				if (event.getAction() == MotionEvent.ACTION_UP && changeListener != null) {
					changeListener.onStopTrackingTouch(this);
				}
				break;
		}

		return true;
	}

	/**
	 * Redraws the thumb at the current progress, which setProgress alone leaves where it was.
	 */
	public void refresh() {
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
