/*
 * Defines the FB event table: column names, the projection ALL_COLUMNS and the CREATE statement,
 * with static create and upgrade hooks that DatabaseHelper calls. EVENT_NAME is not null, so
 * inserts without it fail. An upgrade drops and recreates the table, losing all stored events.
 */
package com.ixridor.adformtrackingsdk.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

@Deprecated
public class FbEventTable implements BaseColumns {
    public static final String TABLE_NAME = "fb_event_table";
    public static final String EVENT_NAME = "event_name";
    public static final String VALUE_TO_SUM = "value_to_sum"; //number - valueToSum
    public static final String LOG_TIME = "log_time";
    public static final String UI = "ui";
    public static final String PARAMETERS = "parameters";

    /**
     * Unlike DataTable, this projection follows the table's column order.
     */
    public static final String[] ALL_COLUMNS = new String[] {
            _ID, EVENT_NAME, VALUE_TO_SUM, LOG_TIME, UI, PARAMETERS
    };

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "("
            + _ID + " integer primary key autoincrement, "
            + EVENT_NAME + " text not null, "
            + VALUE_TO_SUM + " integer, "
            + LOG_TIME + " integer, "
            + UI + " text, "
            + PARAMETERS + " BLOB "
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Version numbers are ignored; any upgrade discards all events.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
