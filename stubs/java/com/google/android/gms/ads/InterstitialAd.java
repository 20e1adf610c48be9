package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads SDK's interstitial, which is not served here and is not
 * rebuilt, and serves no ad units. isLoaded() tells whether an ad is loaded; show() shows it as a
 * full-screen placeholder, and closing that (a tap or back) tells the listener's onAdClosed().
 */
public class InterstitialAd {

	private Context context = null;
	private AdListener adListener = null;
	private boolean loaded = false;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Marks the ad loaded at once, with no request and no listener call, unlike the SDK, which
	 * loads asynchronously and reports through the listener.
	 */
	public void loadAd(AdRequest adRequest) {
		loaded = true;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		// An ad is shown once; another needs another loadAd.
		loaded = false;

		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		TextView placeholder = new TextView(context);
		placeholder.setText("Ad");
		placeholder.setTextSize(48);
		placeholder.setTextColor(Color.BLACK);
		placeholder.setBackgroundColor(Color.rgb(255, 235, 59));
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(placeholder);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (adListener != null) {
					adListener.onAdClosed();
				}
			}
		});
		dialog.show();
	}
}
