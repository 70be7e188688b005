/*
 * Exposes the two SQLite tables of DatabaseHelper, the track-point table and the FB event table,
 * through a content provider. onCreate reads the authority from the string resource
 * "adform_content_provider_authorities". It stores the authority in the shared static
 * ProviderUtils.AUTHORITY, which DatabaseStorageUtil then uses to build URIs, and registers a
 * table pattern and a table/row-id pattern for each table. Every CRUD method matches the URI and
 * takes the table name from the first path segment. The parity of the match code then picks the
 * case: odd codes address a whole table, even codes one row. Changes notify the content resolver
 * with the caller's URI.
 */
package com.ixridor.adformtrackingsdk.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.ixridor.adformtrackingsdk.utils.Utils;

@Deprecated
public class AdformContentProvider extends ContentProvider {

    /**
     * Static and filled only in onCreate, so the patterns must be added before any call can match
     * a URI.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Opened in onCreate; it stays null if resource lookup fails there.
     */
    private DatabaseHelper database;

    // The incoming URI matches the events URI pattern
    private static final int EVENTS = 1;

    // The incoming URI matches the event ID URI pattern
    private static final int EVENTS_ID = 2;

    // The incoming URI matches the fb events URI pattern
    private static final int FB_EVENTS = 3;

    // The incoming URI matches the fb event ID URI pattern
    private static final int FB_EVENTS_ID = 4;

    /**
     * Any exception during setup is logged and makes the method return false, so the provider
     * reports a failed start instead of crashing.
     */
    public boolean onCreate() {
        try {
            ProviderUtils.AUTHORITY = getStringResourceByName("adform_content_provider_authorities");
            sUriMatcher.addURI(ProviderUtils.AUTHORITY, DataTable.TABLE_NAME, EVENTS);
            sUriMatcher.addURI(ProviderUtils.AUTHORITY, DataTable.TABLE_NAME + "/#", EVENTS_ID);

            sUriMatcher.addURI(ProviderUtils.AUTHORITY, FbEventTable.TABLE_NAME, FB_EVENTS);
            sUriMatcher.addURI(ProviderUtils.AUTHORITY, FbEventTable.TABLE_NAME + "/#", FB_EVENTS_ID);
            database = new DatabaseHelper(getContext());
            return true;
        } catch (Exception e) {
            Utils.e("adform_content_provider_authorities is not found in string.xml");
            return false;
        }
    }

    /**
     * getIdentifier returns 0 when no such string exists, and getString(0) then throws, which
     * onCreate catches.
     */
    private String getStringResourceByName(String name) {
        String packageName = getContext().getPackageName();
        int resId = getContext().getResources().getIdentifier(name, "string", packageName);
        return getContext().getString(resId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        int uriType = sUriMatcher.match(uri);
        if (uriType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Even match codes end in a row id, so restrict the query to that row
        if (uriType % 2 == 0) {
            // For ".../datatable/5" this adds "_id=5", which SQLiteQueryBuilder ANDs with the
            // caller's selection.
            queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
        }

        // After a successful match, the first segment is one of the two registered table names.
        queryBuilder.setTables(uri.getPathSegments().get(0));
        // Opening the database here also creates or upgrades the schema on first use.
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        // The caller owns the cursor and must close it.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are declared for either table.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sUriMatcher.match(uri);
        SQLiteDatabase db = database.getWritableDatabase();
        long id;
        if (uriType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Odd codes are whole-table URIs; a row-id URI such as ".../fb_event_table/7" is rejected.
        if(uriType % 2 == 1) { //Inserts only into a whole table, not into a row id URI
            // SQLiteDatabase.insert returns -1 on failure, in which case the returned URI ends in
            // "/-1".
            id = db.insert(uri.getPathSegments().get(0), null, values);
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // For a new row id 7 on ".../fb_event_table" this returns ".../fb_event_table/7".
        return Uri.parse(uri + "/" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sUriMatcher.match(uri);
        int rowsDeleted;
        SQLiteDatabase db = database.getWritableDatabase();
        String tableName = uri.getPathSegments().get(0);
        if (uriType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Even codes carry a row id as the last segment.
        if (uriType % 2 == 0) {
            String id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(selection)) {
                rowsDeleted = db.delete(tableName,
                        "_id=" + id,
                        null);
            } else {
                // With selection "type=?" and URI ".../datatable/5" the clause becomes "_id=5 and
                // (type=?)"; the parentheses stop an OR in the caller's selection from widening
                // the id restriction.
                rowsDeleted = db.delete(tableName,
                        "_id=" + id + " and (" + selection + ")",
                        selectionArgs);
            }
        } else {
            // A null selection here deletes every row in the table.
            rowsDeleted = db
                    .delete(tableName, selection, selectionArgs);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int uriType = sUriMatcher.match(uri);
        int rowsUpdated;
        SQLiteDatabase db = database.getWritableDatabase();
        String tableName = uri.getPathSegments().get(0);
        if (uriType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // If the call to update is to update a specific row id
        if (uriType % 2 == 0) {
            String id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(selection)) {
                rowsUpdated = db.update(tableName, values, "_id" + "=" + id,
                        null);
            } else {
                rowsUpdated = db.update(tableName,
                        values,
                        "_id" + "=" + id + " and (" + selection + ")",
                        selectionArgs);
            }
        } else {
            // A null selection updates every row of the table.
            rowsUpdated = db.update(tableName, values, selection, selectionArgs);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

}
