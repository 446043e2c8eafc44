/*
 * Converts dp to pixels by screen density, rounded: 50 dp at 1.5 gives 75.
 */
package com.bravotra.android.core.utils;

import android.content.Context;

public class LayoutUtils {

	public static int convertDpToPixel(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
