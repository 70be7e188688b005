/*
 * Opens "AdformTrackingSdk.db" and hands schema creation and upgrades to both table classes.
 */
package com.ixridor.adformtrackingsdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

@Deprecated
public class DatabaseHelper extends SQLiteOpenHelper {

    @SuppressWarnings("unused")
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "AdformTrackingSdk.db";
    /**
     * Raising this makes the next open call onUpgrade, which drops and recreates both tables.
     */
    public static final int DATABASE_VERSION = 3;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase database) {
        DataTable.onCreate(database);
        FbEventTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {
        DataTable.onUpgrade(database, oldVersion, newVersion);
        FbEventTable.onUpgrade(database, oldVersion, newVersion);
    }
}
