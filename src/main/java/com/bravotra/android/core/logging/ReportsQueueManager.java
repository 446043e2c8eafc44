/*
 * Keeps one process-wide writer for the reports queue. getInstance lazily creates the singleton.
 * initAnalyticsSession must run first: it opens ReportsQueueDB on the application context and
 * stores one session row, whose id the later calls reuse. addEventLog and addCrashLog each build a
 * small JSON object and append it to that row's logs or crashes. Every instance method is
 * synchronized on the singleton, so the database handle and the row id are read and written under
 * one lock.
 */
package com.bravotra.android.core.logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.bravotra.android.core.Constants;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.utils.DateAndTimeUtils;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Writes this run's reports: one session row in ReportsQueueDB, to which event logs and crash
 * items are appended. Nothing is written before initAnalyticsSession has opened the queue.
 */
public class ReportsQueueManager {

    private static ReportsQueueManager instance = null;

    private ReportsQueueDB mDB = null;
    /**
     * Stays at -1 until the session row exists. mDB is assigned only after the row id, so if
     * opening or inserting throws, the manager stays closed and a later call may try again.
     */
    private long mSessionRowId = -1;

    public static synchronized ReportsQueueManager getInstance() {
        if (instance == null) {
            instance = new ReportsQueueManager();
        }
        return instance;
    }

    /** Opens the queue and creates the session row, once; invh is the ad unit that opened it. */
    public synchronized void initAnalyticsSession(Context context, String invh, String platform) {
        // A null context is ignored. Once a session exists, the invh and platform of later calls
        // are dropped.
        if (mDB != null || context == null) {
            return;
        }
        try {
            Context app = context.getApplicationContext();
            ReportsQueueDB db = new ReportsQueueDB(app).open();
            sReportsFlatItem item = new sReportsFlatItem();
            long now = System.currentTimeMillis();
            item.sessionGUID = UUID.randomUUID().toString();
            // The same instant is stored twice: as formatted text and as epoch milliseconds in
            // sessionUTC.
            item.sessionStartTime = DateAndTimeUtils.getTimeFormat(now);
            item.sessionUTC = now;
            item.sessionAppID = app.getPackageName();
            item.sessionAppName = String.valueOf(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()));
            PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            item.sessionAppVer = pkg.versionName;
            item.sessionSdkVer = Constants.BRAVOTRA_SDK_VERSION;
            item.sessionUserAgent = BravoTraReport.getUserAgent(app);
            // BravoTraReport and BravoTraRunnable pass null, so their sessions get the default
            // platform.
            item.sessionPlatform = platform != null ? platform : "android";
            mSessionRowId = db.createReportItem(item);
            mDB = db;
            DLog.v(DLog.MAIN_TAG, "Reports session opened for " + invh);
        } catch (Exception e) {
            DLog.e(DLog.MAIN_TAG, "Unable to open the reports session: " + e.getMessage());
        }
    }

    /**
     * Each call appends one object holding message, group, line and the time of the call. A JSON
     * or database failure is logged, and that event is lost.
     */
    public synchronized void addEventLog(String message, String group, int line) {
        if (mDB == null) {
            return;
        }
        try {
            JSONObject item = new JSONObject();
            item.put("message", message);
            item.put("group", group);
            item.put("line", line);
            item.put("time", DateAndTimeUtils.getTimeFormat());
            mDB.addLogItemToMessage(mSessionRowId, item);
        } catch (Exception e) {
            DLog.e(DLog.MAIN_TAG, "Unable to log an event: " + e.getMessage());
        }
    }

    public synchronized void addCrashLog(Throwable t) {
        if (mDB == null) {
            return;
        }
        try {
            JSONObject item = new JSONObject();
            item.put("message", String.valueOf(t));
            item.put("group", ReportsQueueDB.REPORT_GROUP_CRASH);
            // The full stack trace text gets its own field, next to the throwable's toString in
            // message.
            item.put("stack", Log.getStackTraceString(t));
            item.put("time", DateAndTimeUtils.getTimeFormat());
            mDB.addCrashItemToMessage(mSessionRowId, item);
        } catch (Exception e) {
            DLog.e(DLog.MAIN_TAG, "Unable to log a crash: " + e.getMessage());
        }
    }

    /** The line of the code that calls this. */
    public static int getLineNumber() {
        // Index 0 of the stack is this method itself, so index 1 is its caller. A caller frame
        // without line information yields a negative number.
        return new Throwable().getStackTrace()[1].getLineNumber();
    }
}
