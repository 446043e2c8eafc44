/*
 * Checks the local queue that holds one report row per session and the path by which event logs
 * and crashes reach it. The first test creates a row, appends log and crash JSON to it, reads it
 * back through a cursor and deletes it. The second forces a schema upgrade through the private
 * open helper, which it reaches by reflection. The third starts a session, registers the crash
 * reporter and raises two exceptions, one uncaught on a thread and one inside a BravoTraRunnable.
 * It then expects both crashes and one event log in a single row.
 */
package com.bravotra.android.core.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravotra.android.SdkTestCase;
import com.bravotra.android.core.utils.BravoTraRunnable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

public class ReportsTest extends SdkTestCase {

    @Test
    public void queueRowsTakeLogAndCrashItemsAndAreDeleted() throws Exception {
        ReportsQueueDB db = new ReportsQueueDB(context).open();
        sReportsFlatItem item = new sReportsFlatItem();
        item.sessionGUID = "s1";
        long row = db.createReportItem(item);
        assertTrue(row > 0);
        assertTrue(db.addLogItemToMessage(row, new JSONObject("{\"message\":\"m1\"}")));
        assertTrue(db.addLogItemToMessage(row, new JSONObject("{\"message\":\"m2\"}")));
        assertTrue(db.addCrashItemToMessage(row, new JSONObject("{\"message\":\"c1\"}")));
        // Only one row exists here, so row + 1 (2 when row is 1) names no row, and the append must
        // report false.
        assertFalse(db.addLogItemToMessage(row + 1, new JSONObject()));

        try (Cursor cursor = db.fetchAllReportItems()) {
            assertTrue(ReportsQueueDB.TryMoveToFirst(cursor));
            assertEquals("s1", cursor.getString(cursor.getColumnIndex(ReportsQueueDB.KEY_SESSION_GUID)));
            JSONArray logs = new JSONArray(cursor.getString(cursor.getColumnIndex(ReportsQueueDB.KEY_LOGS_ARRAY)));
            // Index 1 holds m2, so log items keep the order in which they were appended.
            assertEquals("m2", logs.getJSONObject(1).getString("message"));
            assertEquals(1, new JSONArray(cursor.getString(cursor.getColumnIndex(ReportsQueueDB.KEY_CRASHES_ARRAY))).length());
            // The single row created above is the only one in the queue.
            assertFalse(ReportsQueueDB.TryMoveToNext(cursor));
        }
        assertTrue(db.deleteMessageItem(row));
        // A second delete of the same row removes nothing and reports false.
        assertFalse(db.deleteMessageItem(row));
        db.createReportItem(new sReportsFlatItem());
        db.createReportItem(new sReportsFlatItem());
        assertTrue(db.deleteAllReports());
        // With the table already empty, deleting all reports removes nothing and reports false.
        assertFalse(db.deleteAllReports());
        db.close();
    }

    /** An app update that raises the database version drops the queue table and makes it anew. */
    @Test
    public void upgradeRecreatesTheQueueTable() throws Exception {
        ReportsQueueDB db = new ReportsQueueDB(context).open();
        db.createReportItem(new sReportsFlatItem());
        Field helperField = ReportsQueueDB.class.getDeclaredField("dbHelper");
        helperField.setAccessible(true);
        SQLiteOpenHelper helper = (SQLiteOpenHelper) helperField.get(db);
        // Calls onUpgrade from version 1 to 2 directly on the live database, so the row added
        // above should be gone afterwards.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        try (Cursor cursor = db.fetchAllReportItems()) {
            assertEquals(0, cursor.getCount());
        }
        // The recreated table must accept new rows.
        assertTrue(db.createReportItem(new sReportsFlatItem()) > 0);
        db.close();
    }

    @Test
    public void eventLogsAndCrashesLandInTheSessionRow() throws Exception {
        // The session is started before anything is logged, so the log and crash items have a
        // session row to land in.
        ReportsQueueManager.getInstance().initAnalyticsSession(context, "inv", null);
        BravoTraReport.register(context);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("uncaught");
        });
        crashing.start();
        // join returns only after the thread ends, and the uncaught handler runs on that thread
        // first, so the crash is stored before the check.
        crashing.join();
        // The third argument, 12, is stored as the log's line field.
        ReportsQueueManager.getInstance().addEventLog("onBannerShown", "banner", 12);
        // run() must return without throwing here, or the test would fail, even though bravoTraRun
        // throws.
        new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {
                throw new IllegalStateException("boom");
            }
        }.run();
        try (Cursor cursor = new ReportsQueueDB(context).open().fetchAllReportItems()) {
            // One row means the log and both crashes share the session row.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(context.getPackageName(), cursor.getString(cursor.getColumnIndex(ReportsQueueDB.KEY_SESSION_APP_ID)));
            JSONObject log = new JSONArray(cursor.getString(cursor.getColumnIndex(ReportsQueueDB.KEY_LOGS_ARRAY))).getJSONObject(0);
            assertEquals("onBannerShown", log.getString("message"));
            assertEquals(12, log.getInt("line"));
            String crashes = cursor.getString(cursor.getColumnIndex(ReportsQueueDB.KEY_CRASHES_ARRAY));
            // The crash JSON is passed as the assertion message, so a failure prints what was
            // stored.
            assertTrue(crashes, crashes.contains("boom") && crashes.contains("uncaught"));
        }
    }
}
