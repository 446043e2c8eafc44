/*
 * Wraps android.util.Log so that debug, info, verbose, warn and wtf output is dropped when the
 * build type is "release", in any case. e() and release() always log; release() writes at warning
 * level with a "(Rel) " prefix.
 */
package com.bravotra.android.core;

import android.util.Log;

public class DLog {
	
	public static final String MAIN_TAG = "BravotraSDK"; //For regular usages
	//For release version
	public static void release(String tag, String txt) {
		Log.w(tag, "(Rel) " + txt);
	}
	
	/**
	 * Reads the generated BuildConfig on each call; no state is cached.
	 */
	private static boolean okToLog() {
		boolean res = true;
		if (BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {
			res = false;
		}
		return res;
	}
	
	public static void e(String tag, String txt) {
		Log.e(tag, txt);
	}
	
	public static void d(String tag, String txt) {
		if (!okToLog()){
			return;
		}
		Log.d(tag, txt);
	}

	public static void i(String tag, String txt) {
		if (!okToLog()){
			return;
		}
		Log.i(tag, txt);
	}

	public static void v(String tag, String txt) {
		if (!okToLog()){
			return;
		}
		Log.v(tag, txt);
	}

	public static void w(String tag, String txt) {
		if (!okToLog()){
			return;
		}
		Log.w(tag, txt);
	}
	
	public static void wtf(String tag, String txt) {
		if (!okToLog()){
			return;
		}
		Log.wtf(tag, txt);
	}
}
