/*
 * Formats epoch milliseconds as ISO-style local time with milliseconds and a numeric zone offset
 * such as +0100, using US locale digits.
 */
package com.bravotra.android.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateAndTimeUtils {

	public static String getTimeFormat() {
		return getTimeFormat(System.currentTimeMillis());
	}

	public static String getTimeFormat(long timeMillis) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(timeMillis));
	}
}
