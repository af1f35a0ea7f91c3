/*
 * ContentProvider over the times table in DbHelper's database, serving the whole table and single
 * rows addressed by id. A UriMatcher maps the two URI forms to codes 10 and 20. For code 20,
 * query, update and delete narrow to the row whose _id equals the last path segment, while insert
 * accepts only the table URI. Writes notify observers of the affected URI, and queries register
 * their cursor for the request URI. SQLiteExceptions are swallowed, so callers get null or a zero
 * count instead.
 */
package com.fenredor.ktimer.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

public class DbTimesContentProvider extends ContentProvider {

    /**
     * Table URI; row URIs are built by appending the numeric id, as insert does.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.fenredor.ktimer/times");
    private static final UriMatcher URI_MATCHER = buildUriMatcher();

    private DbHelper dbHelper;

    /**
     * Code 10 matches the times path and code 20 matches times/ followed by a number, e.g.
     * times/7. Any other URI yields NO_MATCH, which every method treats as unknown.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI("com.fenredor.ktimer", "times", 10);     // URI to all records
        matcher.addURI("com.fenredor.ktimer", "times/#", 20);   // URI to a record
        return matcher;
    }

    /**
     * A null projection passes and selects all columns. Otherwise every requested name must be one
     * of the five table columns: {name, duration} passes, {name, color} fails.
     */
    private boolean isValidProjection(String[] projection) {
        if (projection != null) {
            String[] requestedColumns = new String[]{"name", "duration", "last_used", "num_uses", BaseColumns._ID};
            HashSet<String> requestedColumnSet = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> validColumnSet = new HashSet<String>(Arrays.asList(requestedColumns));
            if (!validColumnSet.containsAll(requestedColumnSet)) {
                return false;
            }
        }
        return true;
    }


    // delete records (returns the number of deleted records)
    // supports URIs of type "times" and "times/#"
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int matchResult = URI_MATCHER.match(uri);
        int numDeletedRecords = 0;

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Returns 0 without touching the table when no open database is available.
            if (db == null || !db.isOpen()) {
                return numDeletedRecords;
            }

            switch (matchResult) {
                case 10:    //delete on multiple records, return the number of changed rows
                    numDeletedRecords = db.delete("times", selection, selectionArgs);
                    break;
                case 20:    //delete on a single record, return the number of changed rows
                    String idToDelete = uri.getLastPathSegment();
                    // For times/7 with no selection the where clause is _id=7. A caller's
                    // selection is ANDed after it, and its arguments are kept.
                    if (TextUtils.isEmpty(selection)) {
                        numDeletedRecords = db.delete("times", BaseColumns._ID + "=" + idToDelete, null);
                    } else {
                        numDeletedRecords = db.delete("times", BaseColumns._ID + "=" + idToDelete + " and " + selection, selectionArgs);
                    }
                    break;
                default:
                    // IllegalArgumentException is not an SQLiteException, so it reaches the caller
                    // instead of yielding 0.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }

            // Notifies even when no row matched. It is skipped if an SQLiteException was thrown,
            // and 0 is then returned.
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (SQLiteException ignored) {
        }

        return numDeletedRecords;
    }


    @Override
    public String getType(Uri uri) {
        return null;
    }


    // insert records and return the uri to the inserted record
    // supports URI of type "times"
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Uri resultUri = null;
        int matchResult = URI_MATCHER.match(uri);
        // SQLiteDatabase.insert returns -1 on failure, so -1 doubles as the not-inserted marker.
        long insertResult = -1;

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null || !db.isOpen()) {
                return resultUri;
            }

            switch (matchResult) {
                case 10:    // insert
                    insertResult = db.insert("times", null, values);
                    break;
                default:
                    // The row form times/# is refused for insert: null is returned and nothing is
                    // notified.
                    return resultUri;
            }
        } catch (SQLiteException ignored) {
        }

        // An SQLiteException leaves insertResult at -1, so the method returns null.
        if (insertResult != -1) {
            // The returned and notified URI is CONTENT_URI plus the id, so observers of the table
            // hear of the new row.
            resultUri = Uri.withAppendedPath(CONTENT_URI, Long.toString(insertResult));
            getContext().getContentResolver().notifyChange(resultUri, null);
        }

        return resultUri;
    }


    //init content provider
    @Override
    public boolean onCreate() {
        // Reuses the process-wide helper. The database file itself opens only on the first
        // getWritableDatabase or getReadableDatabase call.
        dbHelper = DbHelper.getInstance(getContext());
        return dbHelper != null;
    }


    // query the db and return a cursor
    // supports URIs of type "times" and "times/#"
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String whereClause = null;

        // An invalid projection returns null without reaching the database.
        if (isValidProjection(projection)) {

            builder.setTables("times");

            switch (URI_MATCHER.match(uri)) {
                // Case 20 falls through to case 10 after adding the id restriction. A row query is
                // therefore the table query plus _id=<id>, which the builder ANDs with any caller
                // selection.
                case 20 :
                    whereClause = BaseColumns._ID + "=" + uri.getLastPathSegment();
                    builder.appendWhere(whereClause);
                case 10:
                    break;
                default:
                    return cursor;
            }

            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                if (db == null || !db.isOpen()) {
                    return null;
                }

                cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                // Because the cursor watches the request URI and its descendants, a cursor on the
                // table URI also hears the row-URI notifications that insert sends.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            } catch (SQLiteException ignored) {
            }
        }

        return cursor;
    }


    // update records (returns the number of changed records)
    // supports URIs of type "times" and "times/#"
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int matchResult = URI_MATCHER.match(uri);
        int numChangedRecords = 0;

        try {

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null || !db.isOpen()) {
                return numChangedRecords;
            }

            switch (matchResult) {
                case 10:        //update multiple records, return the number of changed rows
                    numChangedRecords = db.update("times", values, selection, selectionArgs);
                    break;
                case 20:        //update single record, return the number of changed rows
                    String idToUpdate = uri.getLastPathSegment();
                    // Uses the same id-and-selection composition as delete. For example, times/3
                    // with selection num_uses>0 changes row 3 only if it also matches that
                    // condition.
                    if (TextUtils.isEmpty(selection)) {
                        numChangedRecords = db.update("times", values, BaseColumns._ID + "=" + idToUpdate, null);
                    } else {
                        numChangedRecords = db.update("times", values, BaseColumns._ID + "=" + idToUpdate + " and " + selection, selectionArgs);
                    }
                    break;
                default:
                    // Unknown URIs throw here too, rather than returning 0.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            // Notifies even when no row changed, but not after a swallowed SQLiteException.
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (SQLiteException ignored) {
        }

        return numChangedRecords;
    }




}
