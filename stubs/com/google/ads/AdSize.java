// Stand-in for the ad library's banner sizes: ad services are not rebuilt here.
package com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);

	final int mWidth;
	final int mHeight;

	private AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
}
