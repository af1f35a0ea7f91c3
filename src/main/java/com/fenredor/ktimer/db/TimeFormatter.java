/*
 * Text formatting for the times columns shown to users, plus the SQL that creates and rebuilds the
 * times table for DbHelper. formatUses, formatLastUsed and formatDuration render null as ?, and
 * formatName substitutes a placeholder.
 */
package com.fenredor.ktimer.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.DateFormat;
import java.util.Date;

public final class TimeFormatter {

    /**
     * Short date and short time in the default locale.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    public static String formatUses(Integer numUses) {

        String result;

        if (numUses == null) {
            result = "?";
        } else {
            // Above 10000 the count is shown in whole thousands, truncated: 10001 gives 10K and
            // 25999 gives 25K, while 10000 prints in full.
            if (numUses > 10000) {
                numUses /= 1000;
                result = Integer.toString(numUses) + "K";
            } else {
                result = Integer.toString(numUses);
            }
        }

        return result;
    }


    public static String formatLastUsed(Long lastUsed) {

        String result;

        if (lastUsed == null) {
            result = "?";
        } else if (lastUsed == -1) {
            result = "<never used>";
        } else {
            result = DATE_FORMAT.format(new Date(lastUsed));
        }

        return result;
    }

    public static String formatName(String name) {
        // Whitespace-only names count as empty. Other names are returned untrimmed.
        if (name == null || name.trim().equals("")) {
            name = "<no name>";
        }
        return name;
    }

    static void createTable(SQLiteDatabase db) {
        try {
            // A name is unique with REPLACE on conflict, so inserting an existing name replaces
            // that row. NULL names do not collide, which allows many anonymous rows. Defaults are
            // duration 1, last_used -1 and num_uses 0.
            db.execSQL(
                    "CREATE TABLE times(_id INTEGER PRIMARY KEY AUTOINCREMENT , name TEXT UNIQUE ON CONFLICT REPLACE ,duration INTEGER NOT NULL DEFAULT 1,last_used INTEGER NOT NULL DEFAULT -1,num_uses INTEGER NOT NULL DEFAULT 0);"
            );
        } catch (SQLiteException ignored) {
        }
    }

    static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Whatever the two versions are, this drops every stored timer and recreates an empty
        // table.
        db.execSQL("DROP TABLE IF EXISTS times");
        createTable(db);
    }

    public static String formatDuration(Integer duration) {
        String result;
        if (duration == null) {
            result = "?";
        } else {
            int minutes = duration / 60;
            int seconds = duration % 60;

            // Under an hour the result is m:ss, e.g. 125 gives 2:05. From 3600 up, leftover
            // seconds round the minutes up and the result is hours h minutes: 3661 gives 62
            // minutes, then 1h02.
            if (minutes < 60) {
                result = Integer.toString(minutes) + ":" + (seconds < 10 ? "0" : "") + Integer.toString(seconds);
            } else {
                if (seconds > 0) {
                    ++minutes;
                }
                int hours = minutes / 60;
                minutes %= 60;
                result = Integer.toString(hours) + "h" + (minutes < 10 ? "0" : "") + Integer.toString(minutes);
            }
        }
        return result;
    }
}
