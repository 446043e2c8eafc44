package com.bravotra.android.core.utils;

import android.graphics.Point;

public class SizeUtils {

	private static final int[][] BANNER_SIZES = {{320, 50}, {300, 50}, {468, 60}, {728, 90}, {970, 90},
			{320, 100}, {300, 250}, {970, 250}, {160, 600}, {300, 600}};
	private static final int[][] INTERSTITIAL_SIZES = {{320, 480}, {480, 320}, {768, 1024}, {1024, 768}};

	/**
	 * The standard ad size that fits best in the given one: the largest that fits inside it, or,
	 * when none fits, the one nearest to it.
	 */
	public static Point getNearestFitSupported(Point size, boolean isInterstitial) {
		int[] best = null;
		long bestScore = Long.MAX_VALUE;
		for (int[] s : isInterstitial ? INTERSTITIAL_SIZES : BANNER_SIZES) {
			boolean fits = s[0] <= size.x && s[1] <= size.y;
			// a fitting size always beats one that doesn't; among them the larger area wins
			long score = fits ? -(long) s[0] * s[1] : Math.abs(s[0] - size.x) + Math.abs(s[1] - size.y);
			if (score < bestScore) {
				bestScore = score;
				best = s;
			}
		}
		return new Point(best[0], best[1]);
	}
}
