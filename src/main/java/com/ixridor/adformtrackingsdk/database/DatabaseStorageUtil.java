/*
 * Reads and writes track points and FB events through the ContentResolver, using URIs from
 * ProviderUtils, so the provider's onCreate must already have set the authority. Errors are logged
 * and swallowed. Readers return null on failure and writers and deleters return nothing, so
 * callers cannot tell a failure from success.
 */
package com.ixridor.adformtrackingsdk.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.ixridor.adformtrackingsdk.Constants;
import com.ixridor.adformtrackingsdk.TrackPoint;
import com.ixridor.adformtrackingsdk.entities.FBEvent;
import com.ixridor.adformtrackingsdk.exceptions.TrackingHandlerException;
import com.ixridor.adformtrackingsdk.interfaces.CustomVars;
import com.ixridor.adformtrackingsdk.utils.Serializer;
import com.ixridor.adformtrackingsdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

@Deprecated
public class DatabaseStorageUtil {

    private Context context;

    public DatabaseStorageUtil(Context aContext) {
        context = aContext;
    }

    public TrackPoint getFirstTrackPoint() {
        Cursor cursor = null;
        try {
            // "LIMIT 1" is appended to the sort order, so only the row with the lowest _id, the
            // oldest inserted, comes back.
            cursor = context.getContentResolver().query(ProviderUtils.getUri(DataTable.TABLE_NAME), DataTable.ALL_COLUMNS, null, null, DataTable._ID + " ASC LIMIT 1");
            // The resolver returns null when no provider answers the URI; the exception is caught
            // below only to log this message.
            if (cursor == null) throw new TrackingHandlerException("No content provider found! Have you declared it in strings.xml and AndroidManifest.xml files? ");
            // An empty table also returns null, the same as an error.
            if (cursor.getCount() == 0) return null;
            cursor.moveToFirst();
            return new TrackPoint(cursor);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (TrackingHandlerException e) {
            Utils.e(e.getMessage());
        } catch (Exception e){
            if(e.getMessage() != null) Utils.d(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public ArrayList<FBEvent> getAllEvents() {
        ArrayList<FBEvent> events = new ArrayList<FBEvent>();
        Cursor cursor = null;
        try {
            // Ascending _id gives events in insertion order.
            cursor = context.getContentResolver().query(ProviderUtils.getUri(FbEventTable.TABLE_NAME), FbEventTable.ALL_COLUMNS, null, null, FbEventTable._ID + " ASC");

            if (cursor == null) throw new TrackingHandlerException("No content provider found! Have you declared it in strings.xml and AndroidManifest.xml files? ");
            while (cursor.moveToNext()) {
                events.add(new FBEvent(cursor));
            }
            // An empty table yields an empty list; null is returned only after an exception.
            return events;

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (TrackingHandlerException e) {
            Utils.e(e.getMessage());
        } catch (Exception e) {
            if(e.getMessage() != null) Utils.d(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public void delete(TrackPoint trackPoint) {
        // A track point whose id equals Constants.NO_ID has no row to match, so it is skipped.
        if (trackPoint != null && trackPoint.getId() != Constants.NO_ID) {
            try {
                context.getContentResolver().delete(ProviderUtils.getUri(DataTable.TABLE_NAME), DataTable._ID + " == " + trackPoint.getId(), null);
            } catch (Exception e) {
                Utils.d("Error deleting TrackPoint: " + e);
            }
        }
    }

    public void batchDelete(ArrayList<? extends CustomVars> events) {
        if (events == null || events.size() == 0) {
            return;
        }
        // One delete per event, each selecting its _id through a bound argument; all are sent
        // together by applyBatch.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (CustomVars event : events) {
            Utils.w("Marking for deletion: " + event);
            ops.add(ContentProviderOperation.newDelete(ProviderUtils.getUri(FbEventTable.TABLE_NAME))
                    .withSelection(FbEventTable._ID + "=?", new String[]{String.valueOf(event.getId())})
                    .build());
        }
        try {
            // The batch goes to ProviderUtils.AUTHORITY; its failures are printed rather than
            // logged through Utils.
            context.getContentResolver().applyBatch(ProviderUtils.AUTHORITY, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    public void write(TrackPoint trackPoint) {
        if (trackPoint != null) {
            try {
                // TrackPoint supplies its own column values for the insert.
                ContentValues values = trackPoint.getContentValues();
                context.getContentResolver().insert(ProviderUtils.getUri(DataTable.TABLE_NAME), values);
            } catch (Exception e) {
                Utils.d("Error writing TrackPoint: " + e);
            }
        }
    }

    public void write(String eventName, Double valueToSum, HashMap<String, Object> extras) {
        // A null event name or context skips the write without logging.
        if (eventName != null && context != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(FbEventTable.EVENT_NAME, eventName);
                // When valueToSum is null the column is left out and stays NULL.
                if (valueToSum != null) {
                    values.put(FbEventTable.VALUE_TO_SUM, valueToSum);
                }
                values.put(FbEventTable.LOG_TIME, System.currentTimeMillis() / 1000L);
                values.put(FbEventTable.UI, Utils.getApplicationName(context));
                // Extras are stored serialized in the blob column.
                values.put(FbEventTable.PARAMETERS, Serializer.serializeExtras(extras));
                context.getContentResolver().insert(ProviderUtils.getUri(FbEventTable.TABLE_NAME), values);
            } catch (Exception e) {
                Utils.d("Error writing FbEvent: " + e);
            }
        }
    }
}
