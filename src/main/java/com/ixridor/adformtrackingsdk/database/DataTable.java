/*
 * Defines the track-point table: its column names, the projection ALL_COLUMNS, and the CREATE
 * statement. Its static create and upgrade hooks are called by DatabaseHelper. An upgrade drops
 * the table and recreates it, so stored rows are lost on any version change.
 */
package com.ixridor.adformtrackingsdk.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

@Deprecated
public class DataTable implements BaseColumns {
    public static final String TABLE_NAME = "datatable";
    public static final String DATA_NAME = "data_name";
    public static final String TYPE = "type";
    /**
     * The constant name and the column name differ; the column is "track_point_id" and is declared
     * not null, so an insert without it fails.
     */
    public static final String TRACKING_PIXEL_ID = "track_point_id";
    public static final String APPLICATION_NAME = "app_name";
    public static final String SECTION_NAME = "section_name";
    public static final String CUSTOMS_PARAMETERS_NAME = "parameters_name";
    public static final String LOG_TIME = "log_time";
    public static final String UI = "ui";
    public static final String PARAMETERS = "parameters";

    /**
     * Projection used when reading rows; its order differs from the table's column order, so
     * cursor readers should go by this order or by column name.
     */
    public static final String[] ALL_COLUMNS = new String[] { _ID, DATA_NAME, TRACKING_PIXEL_ID, TYPE, APPLICATION_NAME, SECTION_NAME, CUSTOMS_PARAMETERS_NAME, LOG_TIME, UI, PARAMETERS };

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "("
            + _ID + " integer primary key autoincrement, "
            + TRACKING_PIXEL_ID + " text not null, "
            + DATA_NAME + " text, "
            + TYPE + " integer, "
            + APPLICATION_NAME + " text, "
            + SECTION_NAME + " text, "
            + CUSTOMS_PARAMETERS_NAME + " text, "
            + LOG_TIME + " integer, "
            + UI + " text, "
            + PARAMETERS + " blob "
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Both version numbers are ignored; every upgrade discards all rows of this table.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
