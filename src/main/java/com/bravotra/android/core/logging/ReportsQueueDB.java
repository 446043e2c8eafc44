/*
 * Persists queued reports in a local SQLite table, one row per session, with the session's
 * identity fields as text columns and its log and crash entries stored as JSON array strings. A
 * caller constructs it with a Context and calls open to get the writable database. It then inserts
 * rows with createReportItem and appends entries to a row by id; each append reads the stored
 * array, adds the item and writes the whole string back. fetchAllReportItems returns a cursor over
 * every row, the static TryMove helpers step through it while turning oversized-row errors into
 * false, and close releases the helper.
 */
package com.bravotra.android.core.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravotra.android.core.DLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsQueueDB {

    public static final String REPORT_GROUP_CRASH = "crash";
    public static final String REPORT_GROUP_BANNER = "banner";
    public static final String REPORT_GROUP_INTERSTITIAL = "interstitial";

    public static final String KEY_SESSION_GUID = "report_session_GUID";
    public static final String KEY_SESSION_START_TIME = "report_session_START_TIME";
    public static final String KEY_SESSION_UTC = "report_session_UTC";

    public static final String KEY_SESSION_APP_ID = "report_session_APP_ID";
    public static final String KEY_SESSION_APP_NAME = "report_session_APP_NAME";
    public static final String KEY_SESSION_APP_VER = "report_session_APP_VER";
    public static final String KEY_SESSION_SDK_VER = "report_session_SDK_VER";
    public static final String KEY_SESSION_UA = "report_session_UA";
    public static final String KEY_SESSION_PLATFORM = "report_session_PLATFORM";

    public static final String KEY_LOGS_ARRAY = "logs_array";

    public static final String KEY_CRASHES_ARRAY = "crashes_array";

    public static final String KEY_ROWID = "_id";

    private Context mCtx = null;

    /**
     * Raising DATABASE_VERSION makes onUpgrade run, which drops the table and every queued report.
     */
    private static final String DATABASE_NAME = "reports12_db";
    private static final String DATABASE_TABLE = "reports12_queue";
    private static final int DATABASE_VERSION = 1;

    /**
     * Every column except the UTC one is declared not null, so an insert that puts a null string
     * there is rejected. The autoincrement _id is the row id used by the delete and append
     * methods.
     */
    private static final String DATABASE_CREATE =
            "create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
                    + KEY_SESSION_GUID + " text not null,"
                    + KEY_SESSION_START_TIME + " text not null,"
                    + KEY_SESSION_UTC + " long,"

                    + KEY_SESSION_APP_ID + " text not null,"
                    + KEY_SESSION_APP_NAME + " text not null,"
                    + KEY_SESSION_APP_VER + " text not null,"
                    + KEY_SESSION_SDK_VER + " text not null,"
                    + KEY_SESSION_UA + " text not null,"
                    + KEY_SESSION_PLATFORM + " text not null,"

                    + KEY_LOGS_ARRAY + " text not null,"

                    + KEY_CRASHES_ARRAY + " text not null);";


    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    /**
     * SQLiteOpenHelper opens or creates the database file by name, and onCreate runs only when the
     * file has no schema yet.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DATABASE_CREATE);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Queued rows are discarded rather than migrated before the table is rebuilt.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    public ReportsQueueDB(Context ctx) {

        this.mCtx = ctx;
    }

    /**
     * Must be called before any access method, since db is assigned only here. It returns null
     * when there is no context, so the result needs a null check before chaining. An SQLException
     * is logged and rethrown as a generic Exception.
     */
    public ReportsQueueDB open() throws Exception {

        if (mCtx == null)
            return null;

        try {
            dbHelper = new DatabaseHelper(mCtx);
            db = dbHelper.getWritableDatabase();
            return this;
        } catch (SQLException sqlE) {
            if (sqlE != null && sqlE.getMessage() != null)
                DLog.v("ReportsQueueDB.Open", sqlE.getMessage());
            throw new Exception("Unable to open reports DB");
        }
    }

    /**
     * Closing the helper also closes db, and a later open call builds a fresh helper and database
     * handle.
     */
    public void close() {
        if (dbHelper != null)
            dbHelper.close();
    }

    /* ---------------------------------- database access ----------------------------------- */

    public long createReportItem(sReportsFlatItem rec) {

        rec.validate();

        ContentValues vals = new ContentValues();
        vals.put(KEY_SESSION_GUID, rec.sessionGUID);
        vals.put(KEY_SESSION_START_TIME, rec.sessionStartTime);
        vals.put(KEY_SESSION_UTC, rec.sessionUTC);

        vals.put(KEY_SESSION_APP_ID, rec.sessionAppID);
        vals.put(KEY_SESSION_APP_NAME, rec.sessionAppName);
        vals.put(KEY_SESSION_APP_VER, rec.sessionAppVer);
        vals.put(KEY_SESSION_SDK_VER, rec.sessionSdkVer);
        vals.put(KEY_SESSION_UA, rec.sessionUserAgent);
        vals.put(KEY_SESSION_PLATFORM, rec.sessionPlatform);

        vals.put(KEY_LOGS_ARRAY, rec.jsonArrayLogs);

        vals.put(KEY_CRASHES_ARRAY, rec.jsonArrayCrashes);

        // Returns the new row id, or -1 when SQLite rejects the insert, for example a null in a
        // not-null column.
        return db.insert(DATABASE_TABLE, null, vals);
    }

    public boolean deleteMessageItem(long rowId) {

        // rowId is a long, so the concatenated where clause is a plain numeric comparison, and the
        // result is true only if a row with that id existed.
        return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean deleteAllReports() {
        // A null where clause deletes every row, and the method returns false when the table was
        // already empty.
        return db.delete(DATABASE_TABLE, null, null) > 0;
    }

    /**
     * Returns null if the query throws. Otherwise the caller owns the cursor and must close it,
     * and _id is the last column of the projection.
     */
    public Cursor fetchAllReportItems() {

        Cursor ret = null;
        try {
            ret = db.query(DATABASE_TABLE, new String[]{KEY_SESSION_GUID,
                            KEY_SESSION_START_TIME, KEY_SESSION_UTC,
                            KEY_SESSION_APP_ID, KEY_SESSION_APP_NAME, KEY_SESSION_APP_VER, KEY_SESSION_SDK_VER, KEY_SESSION_UA, KEY_SESSION_PLATFORM,
                            KEY_LOGS_ARRAY,
                            KEY_CRASHES_ARRAY,
                            KEY_ROWID},
                    null, null, null, null, null, null);
        } catch (Exception e) {
            e.getMessage();
        }

        return ret;
    }

    /**
     * SQLiteBlobTooBigException is raised when a row does not fit in the cursor window. Here it is
     * logged and reported as false, so the caller sees "no row" instead of an exception.
     */
    public static boolean TryMoveToFirst(Cursor cur) {

        try {
            return cur.moveToFirst();
        }
        catch (SQLiteBlobTooBigException tbe) {
            DLog.e("BravotraSDK", "SQL blob too big error (move to first)");
            return  false;
        }
    }

    /**
     * Uses the same conversion as TryMoveToFirst, so a loop over TryMoveToNext stops at the first
     * oversized row and does not reach the rows after it.
     */
    public static boolean TryMoveToNext(Cursor cur) {

        try {
            return cur.moveToNext();
        }
        catch (SQLiteBlobTooBigException tbe) {
            DLog.e("BravotraSDK", "SQL blob too big error (move to next)");
            return  false;
        }
    }

    /**
     * Reads one row's logs column, parses the whole stored array, appends the item and writes the
     * full string back. For example, a stored [{"m":"a"}] plus {"m":"b"} becomes
     * [{"m":"a"},{"m":"b"}]. Returns true only if the update touched a row. A missing row, an
     * unreadable cursor or an exception in the parse or update step gives false, while an
     * exception from the initial query reaches the caller.
     */
    public boolean addLogItemToMessage(long rowId, JSONObject logItem) {

        boolean bRes = false;
        Cursor ret = db.query(DATABASE_TABLE, new String[]{KEY_LOGS_ARRAY, KEY_ROWID},
                KEY_ROWID + "=" + rowId, null, null, null, null, null);
        if (ret != null) {
            if (ret.getCount() > 0) {

                if(TryMoveToFirst(ret)) {

                    String logsArrayString = ret.getString(ret.getColumnIndex(KEY_LOGS_ARRAY));
                    // A null column value is treated as an empty array, so the first append still
                    // yields a one-element array.
                    if (logsArrayString == null)
                        logsArrayString = "[]";
                    try {
                        JSONArray old = new JSONArray(logsArrayString);
                        if (old != null) {
                            // add new item to array
                            old.put(logItem);
                            // update item
                            ContentValues vals = new ContentValues();
                            vals.put(KEY_LOGS_ARRAY, old.toString());
                            if (db.update(DATABASE_TABLE, vals, KEY_ROWID + "=" + rowId, null) > 0)
                                bRes = true;
                        }
                    }
                    catch(SQLiteBlobTooBigException tbe) {
                        DLog.e("BravotraSDK", "SQL blob too big error (update)");
                        // Each catch closes the cursor and nulls it, so the close after the block
                        // is skipped and the cursor is not closed twice.
                        ret.close();
                        ret = null;
                    }
                    catch (JSONException e) {
                        ret.close();
                        ret = null;
                    }
                    catch (Exception ee) {
                        ret.close();
                        ret = null;
                    }
                }
            }

            if (ret != null)
                ret.close();
        }
        return bRes;
    }

    /**
     * Runs the same read-append-write sequence as addLogItemToMessage, applied to the crashes
     * column. Exceptions from the parse and update are caught and give false, while a failure in
     * the initial query propagates to the caller.
     */
    public boolean addCrashItemToMessage(long rowId, JSONObject crashItem) throws Exception{

        boolean bRes = false;
        Cursor ret = db.query(DATABASE_TABLE, new String[]{KEY_CRASHES_ARRAY, KEY_ROWID},
                KEY_ROWID + "=" + rowId, null, null, null, null, null);
        if (ret != null) {
            if (ret.getCount() > 0) {

                if(TryMoveToFirst(ret)) {

                    String crashesArrayString = ret.getString(ret.getColumnIndex(KEY_CRASHES_ARRAY));
                    if (crashesArrayString == null)
                        crashesArrayString = "[]";
                    try {
                        JSONArray old = new JSONArray(crashesArrayString);
                        if (old != null) {
                            // add new item to array
                            old.put(crashItem);
                            // update item
                            ContentValues vals = new ContentValues();
                            vals.put(KEY_CRASHES_ARRAY, old.toString());
                            // The whole array string is rewritten on each call, so the row grows
                            // with every appended crash. Once it exceeds the cursor window,
                            // TryMoveToFirst returns false for this row and further appends report
                            // false.
                            if (db.update(DATABASE_TABLE, vals, KEY_ROWID + "=" + rowId, null) > 0)
                                bRes = true;
                        }
                    }
                    catch(SQLiteBlobTooBigException tbe) {
                        DLog.e("BravotraSDK", "SQL blob too big error (update)");
                        ret.close();
                        ret = null;
                    }
                    catch (JSONException e) {
                        ret.close();
                        ret = null;
                    }
                    catch (Exception ee) {
                        ret.close();
                        ret = null;
                    }
                }
            }

            if (ret != null)
                ret.close();
        }
        return bRes;
    }
}
