/*
 * A process-wide singleton over a SQLite table keyed by package name. update writes a whole row,
 * replacing any row for the same package, and getWhiteList reads every row back as WhiteProcess
 * objects. All access is synchronized on the manager, and the helper is created on first use from
 * the application context.
 */
package com.vellelix.cleanmyphone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vellelix.cleanmyphone.model.ProcessInfo;
import com.vellelix.cleanmyphone.model.WhiteProcess;

import java.util.ArrayList;

/**
 * Keeps the boost whitelist in SQLite. Each package has one row saying whether it is whitelisted
 * (1) or explicitly not (0), so a system app taken off the list stays off.
 */
public class WhiteListManager {
    private static final String DB_NAME = "whitelist.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "white_list";
    private static final String COLUMN_PACKAGE = "package_name";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_WHITELISTED = "whitelisted";

    private static WhiteListManager instance;
    private DbHelper helper;

    private WhiteListManager() {
    }

    public static synchronized WhiteListManager getInstance() {
        if (instance == null) {
            instance = new WhiteListManager();
        }
        return instance;
    }

    private synchronized SQLiteDatabase getDatabase(Context context) {
        if (helper == null) {
            // The application context, because the helper lives as long as the singleton, longer
            // than any caller's context.
            helper = new DbHelper(context.getApplicationContext());
        }
        // The helper keeps the open database, so later calls reuse it.
        return helper.getWritableDatabase();
    }

    /**
     * Every stored entry, whitelisted or not.
     */
    public synchronized ArrayList<WhiteProcess> getWhiteList(Context context) {
        ArrayList<WhiteProcess> list = new ArrayList<WhiteProcess>();
        // No selection and no order: every row comes back in SQLite's order, unsorted. The column
        // indexes below follow this projection.
        Cursor cursor = getDatabase(context).query(TABLE,
                new String[]{COLUMN_PACKAGE, COLUMN_NAME, COLUMN_WHITELISTED},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                WhiteProcess wp = new WhiteProcess();
                wp.packageName = cursor.getString(0);
                wp.name = cursor.getString(1);
                // Any stored value but 1 reads as not whitelisted.
                wp.whitelisted = cursor.getInt(2) == 1;
                list.add(wp);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Stores the package of info as whitelisted (1) or not whitelisted (0).
     */
    public synchronized void update(Context context, ProcessInfo info, int whitelisted) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGE, info.packageName);
        values.put(COLUMN_NAME, info.name);
        // Any value but 1 is stored as 0, so the column only ever holds 0 or 1.
        values.put(COLUMN_WHITELISTED, whitelisted == 1 ? 1 : 0);
        // The package is the primary key, so with CONFLICT_REPLACE a second update for the same
        // package overwrites its name and flag instead of adding a row.
        getDatabase(context).insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_PACKAGE + " TEXT PRIMARY KEY, "
                    + COLUMN_NAME + " TEXT, " + COLUMN_WHITELISTED + " INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
