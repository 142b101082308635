/*
 * Keeps the user's favorite ads in the favorites content provider and mirrors them in a static map
 * from posting id to provider row id, so membership checks need no query. The map is built lazily
 * by loadFavorites on the first isFavorite, addFavorite or removeFavorite call. Add and remove
 * change the map only when their provider write succeeds. Every operation is a static method, and
 * the singleton has no instance state.
 */
package com.drabetix.clapp.dataAccess;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.drabetix.clapp.ClappApp;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.ClappContract;

import java.util.HashMap;
import java.util.HashSet;

public class Favorites {
    private static Favorites mInstance;
    /**
     * Posting id to favorites row id, taken from the insert URI or the _id column; null until
     * loadFavorites runs.
     */
    private static HashMap<Long,Long> mFavoritesMap;


    public static Favorites getInstance() {
        return mInstance;
    }

    private Favorites() {

    }

    static {
        mInstance = new Favorites();
    }

    public static Cursor getFavorites() {
        return ClappApp.getInstance().getContentResolver().query(ClappContract.Favorites.CONTENT_URI, null, null, null, null);
    }

    public static boolean isFavorite(Ad ad) {
        return isFavorite(ad.postingId());
    }

    public static boolean isFavorite(long postingId) {
        if (mFavoritesMap==null) {
            loadFavorites();
        }

        return mFavoritesMap.containsKey(postingId);
    }

    /**
     * Inserts the ad's favorite values and reports whether the provider returned a URI; the map is
     * left as it is.
     */
    public static boolean updateFavorite(Ad ad) {
        ContentValues values = ad.toContentValues(Ad.Source.Favorite);
        Uri insertedUri = ClappApp.getInstance().getContentResolver().insert(ClappContract.Favorites.CONTENT_URI, values);

        return insertedUri != null;
    }

    /**
     * A posting already in the map returns true without a second insert. For a new row the id is
     * parsed from the returned URI, e.g. .../favorites/12 stores 12 under the posting id.
     */
    public static boolean addFavorite(Ad ad) {
        if (mFavoritesMap == null) {
            loadFavorites();
        }

        boolean success = true;
        if (!mFavoritesMap.containsKey(ad.postingId())) {
            ContentValues values = ad.toContentValues(Ad.Source.Favorite);
            Uri insertedUri = ClappApp.getInstance().getContentResolver().insert(ClappContract.Favorites.CONTENT_URI, values);

            success = (insertedUri != null);
            if (success) {
                long id = ContentUris.parseId(insertedUri);
                mFavoritesMap.put(ad.postingId(), id);
            }
        }

        return success;
    }

    public static boolean removeFavorite(Ad ad) {
        return removeFavorite(ad.postingId());
    }

    /**
     * Returns true when the posting is not a favorite. Otherwise it deletes the row by its stored
     * id, counts success only when exactly one row was deleted, and only then drops the map entry.
     */
    public static boolean removeFavorite(long postingId) {
        boolean success = true;
        if (mFavoritesMap == null) {
            loadFavorites();
        }

        if (mFavoritesMap.containsKey(postingId)) {
            long id = mFavoritesMap.get(postingId);
            Uri deleteUri = ContentUris.withAppendedId(ClappContract.Favorites.CONTENT_URI, id);
            int rows = ClappApp.getInstance().getContentResolver().delete(deleteUri, null, null);
            success = (rows==1);
            if (success) {
                mFavoritesMap.remove(postingId);
            }
        }

        return success;
    }

    /**
     * Replaces the map on every call. Rows that Ad.fromCursor cannot turn into an ad are gathered
     * and deleted after the cursor is closed, not while it is being iterated.
     */
    public static void loadFavorites() {
        final HashSet<Integer> badIds = new HashSet<>();
        mFavoritesMap = new HashMap<>();
        Cursor c = getFavorites();
        int idIndex = c.getColumnIndex("_id");
        while (c.moveToNext()) {
            Ad item = Ad.fromCursor(c, Ad.Source.Favorite);
            if (item != null) {
                mFavoritesMap.put(item.postingId(), c.getLong(idIndex));
            } else {
                badIds.add(c.getInt(idIndex));
            }
        }
        c.close();

        // rows that could not be read as ads are removed
        if (badIds.size()>0) {
            for (int id : badIds) {
                Uri uri = ContentUris.withAppendedId(ClappContract.Favorites.CONTENT_URI, id);
                ClappApp.getInstance().getContentResolver().delete(uri, null, null);
            }
        }
    }

}
