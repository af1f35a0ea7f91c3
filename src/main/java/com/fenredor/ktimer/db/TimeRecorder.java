/*
 * Records one use of a timer on a background AsyncTask, writing straight to the database through
 * the given helper. A trimmed, non-empty name selects that named row. If none matches, or no name
 * was given, an unnamed row with the same duration is looked up instead. A match gets its use
 * count raised and last_used set to now; otherwise a new unnamed row with this duration is
 * inserted with one use. Afterwards, a DbHelper's context notifies observers of the provider's
 * table URI.
 */
package com.fenredor.ktimer.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.provider.BaseColumns;

public class TimeRecorder {

    /**
     * Returns at once, and the lookup and write run on the task. AsyncTask requires execute to be
     * called on the main thread.
     */
    public static void record(SQLiteOpenHelper dbHelper, String name, int duration) {

        RecordRequest request = new RecordRequest(dbHelper, name, duration);
        new RecordTask().execute(request);
    }

    private static class RecordTask extends AsyncTask<RecordRequest, Void, Integer> {

        /**
         * The column order fixes the indexes read below: 0 is _id and 1 is num_uses.
         */
        private final static String[] PROJECTION = new String[]{BaseColumns._ID, "num_uses"};

        /**
         * An id of -1 means insert, and the new row gets a null name and the given duration.
         * Otherwise only num_uses and last_used change and duration is ignored. Returns the new
         * row id or the updated-row count, which the caller discards.
         */
        private static long writeRecord(SQLiteDatabase db, long idOfRecord, int numUses, long lastUsed, int duration) {
            long result;
            ContentValues values = new ContentValues();
            values.put("num_uses", numUses);
            values.put("last_used", lastUsed);
            if (idOfRecord == -1) {
                values.putNull("name");
                values.put("duration", duration);
                result = db.insert("times", null, values);
            } else {
                result = db.update("times", values, BaseColumns._ID + "=?", new String[]{Long.toString(idOfRecord)});
            }
            return result;
        }

        @Override
        protected Integer doInBackground(RecordRequest... recordRequests) {

            // Starts at 1 for a new row. A found row replaces it with its stored count plus one,
            // e.g. 4 becomes 5.
            int numUses = 1;
            String timerName = null;
            SQLiteDatabase db = null;

            // Only the first request is used. With no request, or no helper, nothing is recorded.
            if (recordRequests.length == 0 || recordRequests[0] == null || recordRequests[0].helper == null) {
                return null;
            }

            // A failed open leaves db null, and the task ends without writing.
            try {
                db = recordRequests[0].helper.getWritableDatabase();
            } catch (SQLiteException ignored) {
            }

            if (db == null) {
                return null;
            }

            // Names are trimmed before the lookup, so " Tea " matches a row named Tea, and blank
            // names are treated as anonymous.
            if (recordRequests[0].name != null) {
                timerName = recordRequests[0].name.trim();
                if (timerName.equals("")) {
                    timerName = null;
                }
            }

            long idOfRecordToUse = -1;

            if (timerName != null) {

                SQLiteQueryBuilder timerRecordBuilder = new SQLiteQueryBuilder();
                timerRecordBuilder.setTables("times");
                // name is a UNIQUE column, so at most one row can match, and moveToFirst takes it.
                Cursor cursor = timerRecordBuilder.query(db, PROJECTION, "name=?", new String[]{timerName}, null, null, null);

                if (cursor.getCount() != 0) {

                    cursor.moveToFirst();
                    idOfRecordToUse = cursor.getLong(0);
                    numUses = cursor.getInt(1);
                    ++numUses;
                }

                cursor.close();
            }

            // Also reached when a name was given but not found; the row written then carries no
            // name.
            if (idOfRecordToUse == -1) {
                // no applicable timer record, try to query for an anonymous timer record with the same duration
                SQLiteQueryBuilder timerRecordBuilder = new SQLiteQueryBuilder();
                timerRecordBuilder.setTables("times");
                Cursor cursor = timerRecordBuilder.query(db, PROJECTION, "name IS NULL AND duration=?", new String[]{Integer.toString(recordRequests[0].duration)}, null, null, null);

                // A null cursor closes the database and ends the task without writing.
                if (cursor == null) {
                    db.close();
                    return null;
                }

                if (cursor.getCount() != 0) {

                    cursor.moveToFirst();
                    idOfRecordToUse = cursor.getLong(0);
                    numUses = cursor.getInt(1);
                    ++numUses;
                }

                cursor.close();
            }

            // insert/update
            writeRecord(db, idOfRecordToUse, numUses, System.currentTimeMillis(), recordRequests[0].duration);

            db.close();
            // The write bypasses the provider, so its observers (the times list) are told here.
            if (recordRequests[0].helper instanceof DbHelper) {
                ((DbHelper) recordRequests[0].helper).context.getContentResolver().notifyChange(DbTimesContentProvider.CONTENT_URI, null);
            }
            // The result is always null, and no onPostExecute step follows.
            return null;
        }
    }

    /**
     * Bundles the arguments of record so they reach doInBackground as one object.
     */
    private static class RecordRequest {
        private SQLiteOpenHelper helper;
        private String name;
        private int duration;

        RecordRequest(SQLiteOpenHelper helper, String name, int duration) {
            this.helper = helper;
            this.name = name;
            this.duration = duration;
        }
    }
}
