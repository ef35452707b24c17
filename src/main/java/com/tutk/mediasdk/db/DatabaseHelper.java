/*
 * Defines the schema of the local SQLite file "MediaSDK.db" at version 1. onCreate builds three
 * tables, history, notification and self, running one CREATE statement for each in turn. onUpgrade
 * is empty, so raising the version later leaves the existing tables and rows unchanged.
 */
package com.tutk.mediasdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Package-private, so it is only created from this package, where DatabaseManager.init holds the
 * single instance.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // A null cursor factory means the default cursors are used; version 1 is compared with the
        // stored file version to decide whether onCreate or onUpgrade runs.
        super(context, "MediaSDK.db", null, 1);
    }

    /**
     * Empty body: a version bump neither alters nor drops any table, so new columns would have to
     * be added here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Runs only when the database file does not exist yet. The table and column names written here
     * must match the string literals in DatabaseManager, or its getColumnIndex lookups fail.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder create_table_history = new StringBuilder();
        create_table_history.append("CREATE TABLE ");
        create_table_history.append("history");
        create_table_history.append("(");
        create_table_history.append("_id");
        create_table_history.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
        create_table_history.append("account_id");
        create_table_history.append(" VARCHAR(20) NULL,");
        create_table_history.append("uid");
        create_table_history.append(" VARCHAR(20) NULL,");
        // LONG is not a SQLite keyword type and contains none of INT, CHAR, TEXT, BLOB, REAL or
        // DOUB, so the column gets NUMERIC affinity and Java long values are stored as integers.
        create_table_history.append("start_time");
        create_table_history.append(" LONG,");
        create_table_history.append("during_time");
        create_table_history.append(" LONG,");
        create_table_history.append("meeting_info");
        create_table_history.append(" VARCHAR(150) NULL,");
        create_table_history.append("call_type");
        create_table_history.append(" INTEGER,");
        create_table_history.append("answer_type");
        create_table_history.append(" INTEGER");
        create_table_history.append(");");
        db.execSQL(create_table_history.toString());

        // Holds the no-answer counter, which DatabaseManager keeps as a single row.
        StringBuilder create_table_notification = new StringBuilder();
        create_table_notification.append("CREATE TABLE ");
        create_table_notification.append("notification");
        create_table_notification.append("(");
        create_table_notification.append("_id");
        create_table_notification.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
        create_table_notification.append("count");
        create_table_notification.append(" INTEGER");
        create_table_notification.append(");");
        db.execSQL(create_table_notification.toString());

        // Holds the local account id and uid, which DatabaseManager keeps in one row.
        StringBuilder create_table_self = new StringBuilder();
        create_table_self.append("CREATE TABLE ");
        create_table_self.append("self");
        create_table_self.append("(");
        create_table_self.append("_id");
        create_table_self.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
        create_table_self.append("account_id");
        create_table_self.append(" VARCHAR(20) NULL,");
        create_table_self.append("uid");
        create_table_self.append(" VARCHAR(20) NULL");
        create_table_self.append(");");
        db.execSQL(create_table_self.toString());
    }
}
