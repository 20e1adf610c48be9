package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads SDK's banner, which is not served here and is not rebuilt:
 * a plain placeholder of the banner's size that shows "Ad" once an ad is loaded. It serves no ad
 * units, and resume(), pause() and destroy() have nothing to do for it.
 */
public class AdView extends TextView {

	public AdView(Context context) {
		super(context);

		setBackgroundColor(Color.rgb(255, 235, 59));
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		float density = getResources().getDisplayMetrics().density;

		setMinWidth((int) (adSize.width * density));
		setMinHeight((int) (adSize.height * density));
	}

	/**
	 * Sets fixed text at once, where the SDK's AdView requests an ad over the network.
	 */
	public void loadAd(AdRequest adRequest) {
		setText("Ad");
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
