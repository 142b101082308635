/*
 * Reads and updates the found-items content provider, whose rows carry a new flag that the mark
 * methods clear. Queries return the provider's cursor for the caller to close. Updates and deletes
 * target every row, the rows of one search, or one row by its id appended to the URI.
 */
package com.drabetix.clapp.dataAccess;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.drabetix.clapp.ClappApp;
import com.drabetix.clapplib.ClappContract;

public class FoundItems {
    private static FoundItems ourInstance = new FoundItems();

    public static FoundItems getInstance() {
        return ourInstance;
    }

    private FoundItems() {
    }

    public static Cursor getNewFoundItems() {
        // Builds the selection "new <> 0", which matches rows whose flag is still set.
        String filter = String.format("%s <> 0", "new");
        return ClappApp.getInstance()
                .getContentResolver()
                .query(ClappContract.FoundItems.CONTENT_URI,
                        null, filter, null, null);
    }

    public static Cursor getAllFoundItems(boolean unique) {
        Uri uri = ClappContract.FoundItems.CONTENT_URI;
        // The unique variant adds a "unique" path segment for the provider to act on.
        if (unique) {
            uri = uri.buildUpon().appendPath("unique").build();
        }

        return ClappApp.getInstance()
                .getContentResolver()
                .query(uri,
                        null, null, null, null);
    }

    public static void markAllFoundAsSeen() {
        ContentValues values = new ContentValues();
        // With no selection, the flag is cleared on every found row.
        values.put("new", false);

        ClappApp.getInstance()
                .getContentResolver()
                .update(ClappContract.FoundItems.CONTENT_URI, values, null, null);
    }

    public static void markFoundAsSeen(int searchId) {
        ContentValues values = new ContentValues();
        values.put("new", false);

        // E.g. searchId 7 gives the selection "_searchId = 7".
        String filter = String.format("%s = %d", "_searchId", searchId);
        ClappApp.getInstance()
                .getContentResolver()
                .update(ClappContract.FoundItems.CONTENT_URI, values, filter, null);
    }

    public static void markAsSeen(int adId) {
        // The row id goes in the URI path, so no selection is needed.
        Uri cursorUri = ContentUris.withAppendedId(ClappContract.FoundItems.CONTENT_URI, adId);
        ContentValues values = new ContentValues();
        values.put("new", false);

        ClappApp.getInstance()
                .getContentResolver()
                .update(cursorUri, values, null, null);

    }

    public static void delete(int adId) {
        Uri cursorUri = ContentUris.withAppendedId(ClappContract.FoundItems.CONTENT_URI, adId);
        ClappApp.getInstance()
                .getContentResolver()
                .delete(cursorUri, null, null);
    }

}
