package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not served here and is not rebuilt: told when
 * an ad fails to load, and by onAdClosed() when a shown ad is closed. Both do nothing unless
 * overridden.
 */
public abstract class AdListener {

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
