package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not served here and is not rebuilt: an ad's
 * size in dp.
 */
public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	/**
	 * The SDK's AdSize gives its size through getWidth() and getHeight(), not through public
	 * fields.
	 */
	public final int width;
	public final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
