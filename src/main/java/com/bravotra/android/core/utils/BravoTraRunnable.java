package com.bravotra.android.core.utils;

import android.content.Context;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.logging.ReportsQueueManager;

/**
 * A Runnable whose failure is recorded as a crash item in the reports queue instead of taking the
 * app down.
 */
public abstract class BravoTraRunnable implements Runnable {

	protected Context mContext;

	public BravoTraRunnable(Context context) {
		mContext = context;
	}

	public abstract void bravoTraRun() throws Exception;

	@Override
	public void run() {
		try {
			bravoTraRun();
		} catch (Throwable t) {
			DLog.e(DLog.MAIN_TAG, "BravoTraRunnable failed: " + t);
			ReportsQueueManager.getInstance().initAnalyticsSession(mContext, null, null);
			ReportsQueueManager.getInstance().addCrashLog(t);
		}
	}
}
