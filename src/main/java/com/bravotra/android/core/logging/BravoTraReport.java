/*
 * Gives the SDK a browser user-agent string and a process-wide crash hook. register runs under the
 * class lock and sets the flag before installing, so only the first call per process installs a
 * handler; later calls return at once.
 */
package com.bravotra.android.core.logging;

import android.content.Context;
import android.webkit.WebSettings;

public class BravoTraReport {

    private static boolean registered = false;

    /**
     * Prefers the WebView default user agent. If that call throws, falls back to the JVM
     * http.agent property, or to an empty string when the property is unset.
     */
    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            return System.getProperty("http.agent", "");
        }
    }

    /**
     * Installs, once, an uncaught-exception handler that records the crash in the reports queue and
     * then hands it on to the handler that was there before.
     */
    public static synchronized void register(final Context context) {
        if (registered) {
            return;
        }
        registered = true;
        // The handler in place before this one is captured first, so the chain can continue; when
        // there was none, the crash is only queued.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    // Opening the session here covers crashes that come before any ad opened it;
                    // initAnalyticsSession returns at once when the queue is already open. Any
                    // failure while recording is swallowed so the earlier handler still runs.
                    ReportsQueueManager.getInstance().initAnalyticsSession(context, null, null);
                    ReportsQueueManager.getInstance().addCrashLog(throwable);
                } catch (Throwable ignored) {
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
