/*
 * Process-wide SQLiteOpenHelper for the times.db database at schema version 1. It is handed out by
 * getInstance, and table creation and upgrade are delegated to TimeFormatter.
 */
package com.fenredor.ktimer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DbHelper extends SQLiteOpenHelper {

    private volatile static DbHelper instance;

    // the application context, so TimeRecorder can notify the list of a recorded use
    final Context context;

    private DbHelper(Context context) {
        super(context, "times.db", null, 1);
        this.context = context;
    }

    /**
     * Synchronized lazy singleton. The first caller's context is reduced to its application
     * context, and later calls ignore their argument.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            context = context.getApplicationContext();
            instance = new DbHelper(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        TimeFormatter.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TimeFormatter.upgradeTable(db, oldVersion, newVersion);
    }
}
