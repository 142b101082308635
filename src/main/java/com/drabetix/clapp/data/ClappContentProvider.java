/*
 * Exposes the app's SQLite database to other components through content URIs under the
 * com.drabetix.clapp authority. Every entry point first resolves the URI to a UriContentType
 * through the static matcher. It then switches on that type to pick a table and a row filter taken
 * from the path; queries also get a projection map and a default sort. Writes notify the affected
 * content URIs, so cursors registered by query are told to reload. Changes to found items also
 * notify the searches URI, because search rows carry counts computed from found rows. The nested
 * OpenHelper builds and upgrades the schema from SQL scripts in the app's assets.
 */
package com.drabetix.clapp.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.drabetix.clapplib.ClappContract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class ClappContentProvider extends ContentProvider {
    /**
     * Maps each registered path pattern to the ordinal of a UriContentType constant; filled once
     * in the static block and read by getUriType.
     */
    private static final UriMatcher sUriMatcher;
    /**
     * Projection maps hand SQLiteQueryBuilder the allowed output columns per table; a requested
     * name is replaced by its mapped expression, which lets some keys expand into counting
     * subqueries.
     */
    private static HashMap<String, String> sLocationsProjectionMap;
    private static HashMap<String, String> sSearchesProjectionMap;
    private static HashMap<String, String> sItemNoteProjectionMap;
    private static HashMap<String, String> sFavoritesProjectionMap;
    private static HashMap<String, String> sFoundItemsProjectionMap;
    private static HashMap<String, String> sRecentLocationsProjectionMap;
    private static HashMap<String, String> sRecentCategoriesProjectionMap;
    private static HashMap<String, String> sHiddenProjectionMap;
    /**
     * File name SQLiteOpenHelper uses for the database in the app's private storage.
     */
    private static final String DB_NAME = "craigslist.sqlite";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file and calls
     * onUpgrade with the old value when the stored one is lower.
     */
    private static final int DATABASE_VERSION = 19;
    /**
     * Created in onCreate; the database itself is opened lazily on the first getWritableDatabase
     * or getReadableDatabase call.
     */
    private OpenHelper _openHelper;

    /**
     * The URI matcher stores each constant's ordinal as its match code, and getUriType turns that
     * code back with values(). Any constant therefore names exactly one URI shape, and two
     * patterns may share a constant, as LOCATION does.
     */
    public enum UriContentType {
        ROOTLOCATIONS,
        LOCATIONS,
        CLOSE_LOCATIONS,
        CLOSEST_LOCATION,
        LOCATION,
        SEARCHES,
        SEARCH,
        FAVORITES,
        FAVORITE,
        UNIQUEFOUNDITEMS,
        FOUNDITEMS,
        FOUNDITEM,
        RECENTCATEGORIES,
        RECENTCATEGORY,
        RECENTLOCATIONS,
        RECENTLOCATION,
        NOTE,
        HIDDEN,
        HIDE
    }

    /**
     * Returns true without opening the database, so provider start-up stays cheap and schema
     * creation or upgrade happens on first access.
     */
    @Override
    public boolean onCreate() {
        _openHelper = new OpenHelper(getContext());
        return true;
    }

    /**
     * Deletes rows for the matched URI and returns how many were removed from the primary table.
     * Returns -1 when the database or content resolver is unavailable, and 0 for URI types this
     * switch does not handle.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = _openHelper.getWritableDatabase();
        if (database == null || getContext() == null || getContext().getContentResolver() == null) {
            return -1;
        }

        ContentResolver contentResolver = getContext().getContentResolver();
        String itemKey;
        int countDeleted = 0;
        // Collection URIs pass the caller's selection through, while single-row URIs ignore it and
        // filter only by the id or key in the path.
        switch (getUriType(uri)) {
            case RECENTCATEGORIES:
                countDeleted = database.delete("recent_categories", selection, selectionArgs);
                contentResolver.notifyChange(ClappContract.RecentCategories.CONTENT_URI, null);
                break;
            case RECENTLOCATIONS:
                countDeleted = database.delete("recent_locations", selection, selectionArgs);
                contentResolver.notifyChange(ClappContract.RecentLocations.CONTENT_URI, null);
                break;
            // parseId reads the last path segment, for example favorites/42 gives 42, so only that
            // favorite row is deleted.
            case FAVORITE:
                long favoriteId = ContentUris.parseId(uri);
                countDeleted = database.delete("favorites", "_id=" + favoriteId, null);
                contentResolver.notifyChange(uri, null);
                break;
            case SEARCHES:
                countDeleted = database.delete("searches", selection, selectionArgs);
                contentResolver.notifyChange(ClappContract.Searches.CONTENT_URI, null);
                break;
            // Deleting a search also removes its found items. The returned count covers only the
            // searches table, so deleting searches/7 with 30 matching found rows still returns 1.
            case SEARCH:
                long searchId = ContentUris.parseId(uri);
                countDeleted = database.delete("searches", "_id=" + searchId, null);
                // Runs outside any transaction, so the search row stays deleted even if this
                // second delete fails.
                database.delete("found", "_searchId=" + searchId, null);
                contentResolver.notifyChange(uri, null);
                contentResolver.notifyChange(ClappContract.FoundItems.CONTENT_URI, null);
                break;
            // Searches are notified too because their newfounditems and founditems columns are
            // subqueries over the found table.
            case FOUNDITEMS:
                countDeleted = database.delete("found", selection, selectionArgs);
                contentResolver.notifyChange(ClappContract.FoundItems.CONTENT_URI, null);
                contentResolver.notifyChange(ClappContract.Searches.CONTENT_URI, null);
                break;
            case FOUNDITEM:
                long foundItemId = ContentUris.parseId(uri);
                countDeleted = database.delete("found", "_id=" + foundItemId, null);
                contentResolver.notifyChange(uri, null);
                contentResolver.notifyChange(ClappContract.Searches.CONTENT_URI, null);
                break;
            case NOTE:
                itemKey = uri.getPathSegments().get(1);
                countDeleted = database.delete("notes", "id= ?", new String[]{itemKey});
                contentResolver.notifyChange(ClappContract.Notes.CONTENT_URI, null);
                break;
            case HIDDEN:
                countDeleted = database.delete("hidden", selection, selectionArgs);
                contentResolver.notifyChange(ClappContract.Hidden.CONTENT_URI, null);
                break;
            case HIDE:
                long hiddenId = ContentUris.parseId(uri);
                countDeleted = database.delete("hidden", "_id=" + hiddenId, null);
                contentResolver.notifyChange(uri, null);
                break;
        }

        return countDeleted;
    }

    /**
     * Returns a directory MIME type for collection URIs and an item type for single-row URIs.
     * Unknown URIs never reach the default branch, because getUriType has already thrown for them.
     */
    @Override
    public String getType(Uri uri) {
        switch (getUriType(uri)) {
            case ROOTLOCATIONS:
            case LOCATIONS:
            case CLOSE_LOCATIONS:
                return "vnd.android.cursor.dir/vnd.drabetix.location";
            case CLOSEST_LOCATION:
            case LOCATION:
                return "vnd.android.cursor.item/vnd.drabetix.location";
            case SEARCHES:
                return "vnd.android.cursor.dir/vnd.drabetix.search";
            case SEARCH:
                return "vnd.android.cursor.item/vnd.drabetix.search";
            case FAVORITES:
                return "vnd.android.cursor.dir/vnd.drabetix.favorite";
            case FAVORITE:
                return "vnd.android.cursor.item/vnd.drabetix.favorite";
            case UNIQUEFOUNDITEMS:
            case FOUNDITEMS:
                return "vnd.android.cursor.dir/vnd.drabetix.found";
            case FOUNDITEM:
                return "vnd.android.cursor.item/vnd.drabetix.found";
            case RECENTCATEGORIES:
                return "vnd.android.cursor.dir/vnd.drabetix.recentcategory";
            case RECENTCATEGORY:
                return "vnd.android.cursor.item/vnd.drabetix.recentcategory";
            case RECENTLOCATIONS:
                return "vnd.android.cursor.dir/vnd.drabetix.recentlocation";
            case RECENTLOCATION:
                return "vnd.android.cursor.item/vnd.drabetix.recentlocation";
            case NOTE:
                return "vnd.android.cursor.item/vnd.drabetix.note";
            case HIDDEN:
                return "vnd.android.cursor.dir/vnd.drabetix.hidden";
            case HIDE:
                return "vnd.android.cursor.item/vnd.drabetix.hidden";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts one row and returns its content URI with the new row id appended. Returns null when
     * the insert fails (rowId -1) or when the URI type is not one of the collection types handled
     * here.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase database = _openHelper.getWritableDatabase();
        Uri resultUri = null;

        // Notifications are sent only when a row was actually written, so failed inserts do not
        // make observers requery.
        switch (getUriType(uri)) {
            // Passing BaseColumns._ID as the null-column hack lets an empty ContentValues still
            // insert a row, with NULL for _id.
            case RECENTCATEGORIES: {
                long rowId = database.insert("recent_categories", BaseColumns._ID, values);
                if (-1 != rowId) {
                    resultUri = ContentUris.withAppendedId(ClappContract.RecentCategories.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(ClappContract.RecentCategories.CONTENT_URI, null);
                }
            }
            break;
            case RECENTLOCATIONS: {
                long rowId = database.insert("recent_locations", BaseColumns._ID, values);
                if (-1 != rowId) {
                    resultUri = ContentUris.withAppendedId(ClappContract.RecentLocations.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(ClappContract.RecentLocations.CONTENT_URI, null);
                }
            }
            break;
            case SEARCHES: {
                long rowId = database.insert("searches", BaseColumns._ID, values);
                if (-1 != rowId) {
                    resultUri = ContentUris.withAppendedId(ClappContract.Searches.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(ClappContract.Searches.CONTENT_URI, null);
                }
            }
            break;
            // Found items, notes, hidden entries and favorites go through replace, the SQLite
            // INSERT OR REPLACE form. A row that hits a uniqueness conflict replaces the existing
            // one instead of failing.
            case FOUNDITEMS: {
                // Searches are notified as well, since their found-item counts change with this
                // table.
                long rowId = database.replace("found", null, values);
                if (-1 != rowId) {
                    resultUri = ContentUris.withAppendedId(ClappContract.FoundItems.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(ClappContract.FoundItems.CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(ClappContract.Searches.CONTENT_URI, null);
                }
            }
            break;
            // Inserting through notes/<key> adds the row from the supplied values; the key in the
            // path is not added to them.
            case NOTE: {
                long rowId = database.replace("notes", null, values);
                if (-1 != rowId) {
                    resultUri = ContentUris.withAppendedId(ClappContract.Notes.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(ClappContract.Notes.CONTENT_URI, null);
                }
            }
            break;
            case HIDDEN: {
                long rowId = database.replace("hidden", null, values);
                if (-1 != rowId) {
                    resultUri = ContentUris.withAppendedId(ClappContract.Hidden.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(ClappContract.Hidden.CONTENT_URI, null);
                }
            }
            break;
            case FAVORITES: {
                long rowId = database.replace("favorites", null, values);
                if (-1 != rowId) {
                    resultUri = ContentUris.withAppendedId(ClappContract.Favorites.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(ClappContract.Favorites.CONTENT_URI, null);
                }
            }
            break;
        }

        return resultUri;
    }

    /**
     * Only FOUNDITEMS is handled; any other URI returns 0 without touching the database. The whole
     * batch runs in one transaction, so either every row is written or none is.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase database = _openHelper.getWritableDatabase();
        int numInserted = 0;
        switch (getUriType(uri)) {
            case FOUNDITEMS: {
                try {
                    // One transaction for the loop also avoids a separate journal commit per row,
                    // which matters for large result batches.
                    database.beginTransaction();

                    // The loop counter doubles as the result, so after a full pass over 25 values
                    // it returns 25.
                    for (numInserted = 0; numInserted < values.length; numInserted++) {
                        database.replaceOrThrow("found", null, values[numInserted]);
                    }

                    database.setTransactionSuccessful();
                } catch (Exception ex) {
                    Timber.e("Bulk insert failed");
                    numInserted = 0;
                } finally {
                    database.endTransaction();
                    getContext().getContentResolver().notifyChange(ClappContract.FoundItems.CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(ClappContract.Searches.CONTENT_URI, null);
                }
            }
            break;
        }

        return numInserted;
    }

    /**
     * Updates rows for the matched URI and returns the number changed. Single-row URIs build their
     * WHERE clause from the path id and ignore the caller's selection. Types not listed here
     * return 0 and send no notification.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = _openHelper.getWritableDatabase();
        ContentResolver contentResolver = getContext().getContentResolver();
        int changeCount = 0;
        String itemKey;
        switch (getUriType(uri)) {
            // Notifies only the item URI; observers registered on the favorites collection URI
            // with descendant notification enabled also receive it.
            case FAVORITE: {
                long favoriteId = ContentUris.parseId(uri);
                changeCount = database.update("favorites", values, "_id=" + favoriteId, null);
                contentResolver.notifyChange(uri, null);
            }
            break;
            case SEARCH: {
                long searchId = ContentUris.parseId(uri);
                changeCount = database.update("searches", values, "_id=" + searchId, null);
                contentResolver.notifyChange(uri, null);
            }
            break;
            // Bulk updates of found items, such as clearing the new flag, change the counts shown
            // on searches, hence the second notification.
            case FOUNDITEMS: {
                changeCount = database.update("found", values, selection, selectionArgs);
                contentResolver.notifyChange(ClappContract.FoundItems.CONTENT_URI, null);
                contentResolver.notifyChange(ClappContract.Searches.CONTENT_URI, null);
            }
            break;
            // Found-item updates also notify searches, because a change to a row's new flag alters
            // the newfounditems count.
            case FOUNDITEM: {
                long foundItemId = ContentUris.parseId(uri);
                changeCount = database.update("found", values, "_id=" + foundItemId, null);
                contentResolver.notifyChange(uri, null);
                contentResolver.notifyChange(ClappContract.Searches.CONTENT_URI, null);
            }
            break;
            // Key from notes/<key>, bound as an argument, so a key containing quotes needs no
            // escaping.
            case NOTE: {
                itemKey = uri.getPathSegments().get(1);
                changeCount = database.update("notes", values, "id= ?", new String[]{itemKey});
                contentResolver.notifyChange(uri, null);
            }
            break;
            case HIDE: {
                long hiddenId = ContentUris.parseId(uri);
                changeCount = database.update("hidden", values, "_id=" + hiddenId, null);
                contentResolver.notifyChange(uri, null);
            }
            break;
            case FAVORITES: {
                changeCount = database.update("favorites", values, selection, selectionArgs);
                contentResolver.notifyChange(ClappContract.Favorites.CONTENT_URI, null);
            }
            break;
            case RECENTCATEGORY: {
                long categoryId = ContentUris.parseId(uri);
                changeCount = database.update("recent_categories", values, "_id=" + categoryId, null);
                contentResolver.notifyChange(uri, null);
            }
            break;
            case RECENTLOCATION: {
                long locationId = ContentUris.parseId(uri);
                changeCount = database.update("recent_locations", values, "_id=" + locationId, null);
                contentResolver.notifyChange(uri, null);
            }
            break;
        }

        return changeCount;
    }

    /**
     * Throws IllegalArgumentException for any URI the matcher does not know, so every caller
     * switch sees a valid constant. The match code is an enum ordinal, so values()[code] returns
     * the constant it was registered with.
     */
    public static UriContentType getUriType(Uri uri) {
        int typeIndex = sUriMatcher.match(uri);
        if (typeIndex == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return UriContentType.values()[typeIndex];
    }

    /**
     * Double.parseDouble throws NumberFormatException for non-numeric text and accepts "NaN" or
     * "Infinity". This check rejects those two as well, so only finite numbers reach the ORDER BY
     * expression.
     */
    private static double parseCoordinate(String value) {
        double coordinate = Double.parseDouble(value);
        if (Double.isNaN(coordinate) || Double.isInfinite(coordinate)) {
            throw new IllegalArgumentException("Invalid coordinate: " + value);
        }
        return coordinate;
    }

    /**
     * Removes one locale marker from a location name, for example "city.en.example" becomes
     * "city.example"; String.replace changes every occurrence of ".en.".
     */
    private String fixLocationName(String locationName) {
        if (locationName.contains(".en.")) {
            return locationName.replace(".en.", ".");
        } else {
            return locationName;
        }
    }

    /**
     * Builds the table, projection map, row filter, default order, grouping and limit for the
     * matched URI. It then runs the query on the readable database. A caller-supplied sortOrder
     * wins over the default, except for the two nearby-location cases, which overwrite it.
     */
    @Override
    public Cursor query(Uri providerUri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Uri queryUri = providerUri;
        UriContentType queryType = getUriType(providerUri);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String queryGroupBy = null;
        String queryLimit = null;
        String queryOrder;
        switch (queryType) {
            case RECENTCATEGORIES:
                queryBuilder.setTables("recent_categories");
                queryBuilder.setProjectionMap(sRecentCategoriesProjectionMap);
                queryOrder = BaseColumns._ID + " ASC";
                break;
            case RECENTLOCATIONS:
                queryBuilder.setTables("recent_locations");
                queryBuilder.setProjectionMap(sRecentLocationsProjectionMap);
                queryOrder = BaseColumns._ID + " ASC";
                break;
            case SEARCHES:
                queryBuilder.setTables("searches");
                queryBuilder.setProjectionMap(sSearchesProjectionMap);
                queryOrder = BaseColumns._ID + " ASC";
                break;
            case SEARCH:
                queryBuilder.setTables("searches");
                queryBuilder.setProjectionMap(sSearchesProjectionMap);
                queryOrder = BaseColumns._ID + " ASC";
                // Single-row URIs restrict by _id taken from path segment 1; the matcher's #
                // pattern only accepts digits there.
                queryBuilder.appendWhere(BaseColumns._ID + " = " + providerUri.getPathSegments().get(1));
                break;
            case FOUNDITEMS:
                queryBuilder.setTables("found");
                queryBuilder.setProjectionMap(sFoundItemsProjectionMap);
                // Newest updates first, with the posting time breaking ties between rows updated
                // at the same moment.
                queryOrder = "updated DESC, posted DESC";
                break;
            case FOUNDITEM:
                queryBuilder.setTables("found");
                queryBuilder.setProjectionMap(sFoundItemsProjectionMap);
                queryOrder = "updated DESC, posted DESC";
                queryBuilder.appendWhere(BaseColumns._ID + " = " + providerUri.getPathSegments().get(1));
                break;
            // appendWhere and appendWhereEscapeString together produce id = 'key', with quotes
            // inside the key doubled.
            case NOTE:
                String itemKey = providerUri.getPathSegments().get(1);
                queryBuilder.setTables("notes");
                queryBuilder.setProjectionMap(sItemNoteProjectionMap);
                queryOrder = BaseColumns._ID + " ASC";
                // The where fragment is completed by the escaped key on the next call, so these
                // two calls must stay in this order.
                queryBuilder.appendWhere("id = ");
                queryBuilder.appendWhereEscapeString(itemKey);
                break;
            case HIDDEN:
                queryBuilder.setTables("hidden");
                queryBuilder.setProjectionMap(sHiddenProjectionMap);
                queryOrder = BaseColumns._ID + " ASC";
                break;
            case HIDE:
                queryBuilder.setTables("hidden");
                queryBuilder.setProjectionMap(sHiddenProjectionMap);
                queryOrder = BaseColumns._ID + " ASC";
                queryBuilder.appendWhere(BaseColumns._ID + " = " + providerUri.getPathSegments().get(1));
                break;
            // Top-level locations are those whose _parentid is 0.
            case ROOTLOCATIONS:
                queryBuilder.setTables("locations");
                queryBuilder.setProjectionMap(sLocationsProjectionMap);
                queryBuilder.appendWhere("_parentid = 0");
                queryOrder = BaseColumns._ID + " ASC";
                break;
            case LOCATIONS:
                queryBuilder.setTables("locations");
                queryBuilder.setProjectionMap(sLocationsProjectionMap);
                // The numeric segment from locations/# is the parent id, so locations/12 lists the
                // direct children of location 12.
                queryBuilder.appendWhere("_parentid = " + providerUri.getPathSegments().get(1));
                queryOrder = BaseColumns._ID + " ASC";
                break;
            // Only locations with a non-empty url are candidates. Distance is the sum of absolute
            // differences in latitude and longitude, not a geographic distance. With a limit of 1,
            // the result is the single nearest row.
            case CLOSEST_LOCATION:
                List<String> pathSegments = providerUri.getPathSegments();
                queryBuilder.setTables("locations");
                queryBuilder.setProjectionMap(sLocationsProjectionMap);
                queryBuilder.appendWhere("url <> ''");
                // For path locations/closest/40.7/-74.0 the order becomes abs(lat - (40.7)) +
                // abs(long - (-74.0)). The parentheses keep negative values valid SQL, and
                // Locale.US keeps the decimal point a dot.
                sortOrder = String.format(Locale.US, "abs(%s - (%s)) + abs(%s - (%s))",
                        "lat", String.valueOf(parseCoordinate(pathSegments.get(2))),
                        "long", String.valueOf(parseCoordinate(pathSegments.get(3))));
                queryOrder = sortOrder;
                // Taking the top row of the distance-sorted list yields the closest location.
                queryLimit = "1";
                break;
            case CLOSE_LOCATIONS:
                pathSegments = providerUri.getPathSegments();
                queryBuilder.setTables("locations");
                queryBuilder.setProjectionMap(sLocationsProjectionMap);
                queryBuilder.appendWhere("url <> ''");
                sortOrder = String.format(Locale.US, "abs(%s - (%s)) + abs(%s - (%s))",
                        "lat", String.valueOf(parseCoordinate(pathSegments.get(2))),
                        "long", String.valueOf(parseCoordinate(pathSegments.get(3))));
                queryOrder = sortOrder;
                // Same distance ordering as the closest case, capped at the 20 nearest locations.
                queryLimit = "20";
                break;
            case FAVORITES:
                queryBuilder.setTables("favorites");
                queryBuilder.setProjectionMap(sFavoritesProjectionMap);
                queryOrder = "posted DESC";
                break;
            case LOCATION:
                queryBuilder.setTables("locations");
                queryBuilder.setProjectionMap(sLocationsProjectionMap);
                // The first segment is URL-decoded and normalized by fixLocationName before it is
                // compared with the url column.
                String locationUrl = fixLocationName(Uri.decode(providerUri.getPathSegments().get(1)));
                // The value "all" adds no filter and returns every location.
                if (!locationUrl.equals("all")) {
                    String locationQuery = "url = " + DatabaseUtils.sqlEscapeString(locationUrl);
                    if (providerUri.getPathSegments().size() > 2) {
                        // Optional second segment filters by area. Single quotes are doubled by
                        // hand, so an area of O'Hare becomes 'O''Hare' inside the literal.
                        String area = Uri.decode(providerUri.getPathSegments().get(2)).replace("'", "''");
                        locationQuery += " AND area = '" + area + "'";
                    }
                    queryBuilder.appendWhere(locationQuery);
                }
                queryOrder = BaseColumns._ID + " ASC";
                break;
            case RECENTCATEGORY:
                queryBuilder.setTables("recent_categories");
                queryBuilder.setProjectionMap(sRecentCategoriesProjectionMap);
                queryOrder = BaseColumns._ID + " ASC";
                queryBuilder.appendWhere(BaseColumns._ID + " = " + providerUri.getPathSegments().get(1));
                break;
            case RECENTLOCATION:
                queryBuilder.setTables("recent_locations");
                queryBuilder.setProjectionMap(sRecentLocationsProjectionMap);
                queryOrder = BaseColumns._ID + " ASC";
                queryBuilder.appendWhere(BaseColumns._ID + " = " + providerUri.getPathSegments().get(1));
                break;
            // Unique found items are the found rows grouped by url, so a listing matched by
            // several searches appears once.
            case UNIQUEFOUNDITEMS:
                queryBuilder.setTables("found");
                queryBuilder.setProjectionMap(sFoundItemsProjectionMap);
                queryOrder = "updated DESC, posted DESC";
                // When a group holds several rows, SQLite picks which row's non-aggregated columns
                // are returned, not the sort order.
                queryGroupBy = "url";
                // The cursor watches the plain found URI, because every write to found items
                // notifies that URI and never found/unique.
                queryUri = ClappContract.FoundItems.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Unhandled queryType: " + queryType.toString() + " URI: " + providerUri);
        }

        // If no sort order is specified use the default
        String orderBy = sortOrder;
        // TextUtils.isEmpty treats null and "" alike, so both fall back to the per-type default.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = queryOrder;
        }

        // Get the database and run the query
        SQLiteDatabase database = _openHelper.getReadableDatabase();
        // The groupBy and limit set only by some cases stay null, meaning no grouping and no row
        // cap, for all other types.
        Cursor returnCursor = queryBuilder.query(database, projection, selection, selectionArgs, queryGroupBy, null, orderBy, queryLimit);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        returnCursor.setNotificationUri(getContext().getContentResolver(), queryUri);
        return returnCursor;
    }

    /**
     * Creates and upgrades the schema by running SQL scripts bundled as assets, one statement per
     * line.
     */
    public static class OpenHelper extends SQLiteOpenHelper {
        private final Context myContext;
        private SQLiteDatabase myDataBase;

        /**
         * Passes the fixed file name and schema version to SQLiteOpenHelper and keeps the context
         * for asset access.
         */
        OpenHelper(Context context) {
            super(context, DB_NAME, null, DATABASE_VERSION);
            myContext = context;
        }

        /**
         * Executes each non-blank line not starting with "--" inside one transaction and returns
         * true on success. A statement spanning several lines would be split and fail. An
         * IOException while reading rolls back everything run so far and returns false. An
         * SQLException from execSQL propagates after the finally block rolls the transaction back.
         */
        private boolean runSQLCommands(SQLiteDatabase db, BufferedReader reader) {
            String line = null;
            try {
                // run all commands within a transaction
                db.beginTransaction();
                // Lines are trimmed first, so indented comments and whitespace-only lines are
                // skipped as well.
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("--")) {
                        db.execSQL(line);
                    }
                }
                db.setTransactionSuccessful();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // endTransaction commits only if setTransactionSuccessful ran; every other path
                // rolls back.
                db.endTransaction();
            }

            return true;
        }

        // Executes each non-comment line of the given asset as an SQL statement
        public void runSQLCommands(SQLiteDatabase db, String sqlAssetName) {
            BufferedReader reader = null;
            try {
                // A missing or unreadable asset is caught here and only logged, so schema setup
                // goes on with the next script.
                final InputStreamReader inputReader = new InputStreamReader(myContext.getAssets().open(sqlAssetName));
                reader = new BufferedReader(inputReader);
                runSQLCommands(db, reader);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /**
         * Runs the table script. It is called on every upgrade as well as on create, so tables
         * added in later versions appear in older databases.
         */
        public void createMissingTables(SQLiteDatabase db) {
            runSQLCommands(db, "craigslist.sql");
        }

        public void createMissingIndexes(SQLiteDatabase db) {
            runSQLCommands(db, "craigslist.indexes.sql");
        }

        /**
         * Runs the locations data script on both create and every upgrade, refreshing the location
         * rows with the shipped list.
         */
        public void addUpdateLocations(SQLiteDatabase db) {
            runSQLCommands(db, "craigslist.locations.sql");
        }

        /**
         * Runs tables, then indexes, then location data; indexes and rows need the tables to exist
         * first.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Timber.v("openHelper: onCreate()");
            createMissingTables(db);
            createMissingIndexes(db);
            addUpdateLocations(db);
        }

        /**
         * Upgrades by running the table script, then each ALTER block whose threshold is at least
         * oldVersion, then the index and location scripts. For example oldVersion 8 runs the
         * blocks for 9, 10, 13 and 15 in that order, while oldVersion 14 runs only the block for
         * 15.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Timber.v("openHelper: onUpgrade(): %s", Integer.toString(oldVersion));

            // Runs before the ALTER blocks, so any table that the blocks alter but that is missing
            // gets created first.
            createMissingTables(db);

            // Each block has its own transaction. An SQLException from any ALTER in it skips
            // setTransactionSuccessful, so the whole block is rolled back and the upgrade
            // continues with the next block.
            if (oldVersion <= 5) {
                db.beginTransaction();
                try {
                    db.execSQL("ALTER TABLE 'locations' ADD COLUMN 'area' TEXT DEFAULT '';");
                    db.execSQL("ALTER TABLE 'locations' ADD COLUMN 'category_set_id' INTEGER NOT NULL DEFAULT 1;");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'area' TEXT DEFAULT '';");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'category_set_id' INTEGER NOT NULL DEFAULT 1;");
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                db.endTransaction();
            }

            if (oldVersion <= 6) {
                db.beginTransaction();
                try {
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'flags' INTEGER NOT NULL DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'search_count' INTEGER NOT NULL DEFAULT 1;");
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                db.endTransaction();
            }

            if (oldVersion <= 7) {
                db.beginTransaction();
                try {
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'location_name_2' TEXT NOT NULL DEFAULT '';");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'location_code_2' TEXT NOT NULL DEFAULT '';");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'area_2' TEXT NOT NULL DEFAULT '';");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'category_set_id_2' INTEGER NOT NULL DEFAULT 1;");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'location_name_3' TEXT NOT NULL DEFAULT '';");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'location_code_3' TEXT NOT NULL DEFAULT '';");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'area_3' TEXT NOT NULL DEFAULT '';");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'category_set_id_3' INTEGER NOT NULL DEFAULT 1;");
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                db.endTransaction();
            }

            if (oldVersion <= 9) {
                db.beginTransaction();
                try {
                    db.execSQL("ALTER TABLE 'found' ADD COLUMN 'long' NUMERIC DEFAULT '0';");
                    db.execSQL("ALTER TABLE 'found' ADD COLUMN 'lat' NUMERIC DEFAULT '0';");
                    db.execSQL("ALTER TABLE 'favorites' ADD COLUMN 'long' NUMERIC DEFAULT '0';");
                    db.execSQL("ALTER TABLE 'favorites' ADD COLUMN 'lat' NUMERIC DEFAULT '0';");
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                db.endTransaction();
            }

            if (oldVersion <= 10) {
                db.beginTransaction();
                try {
                    // found modified
                    db.execSQL("ALTER TABLE 'found' ADD COLUMN 'updated' DATETIME;");
                    db.execSQL("ALTER TABLE 'found' ADD COLUMN 'image_url' TEXT DEFAULT '';");
                    db.execSQL("ALTER TABLE 'favorites' ADD COLUMN 'updated' DATETIME;");
                    db.execSQL("ALTER TABLE 'favorites' ADD COLUMN 'image_url' TEXT DEFAULT '';");

                    // searches
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'location_name_4' TEXT NOT NULL DEFAULT '';");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'location_code_4' TEXT NOT NULL DEFAULT '';");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'area_4' TEXT NOT NULL DEFAULT '';");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'category_set_id_4' INTEGER NOT NULL DEFAULT 1;");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'location_name_5' TEXT NOT NULL DEFAULT '';");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'location_code_5' TEXT NOT NULL DEFAULT '';");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'area_5' TEXT NOT NULL DEFAULT '';");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'category_set_id_5' INTEGER NOT NULL DEFAULT 1;");

                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                db.endTransaction();
            }

            if (oldVersion <= 13) {
                db.beginTransaction();
                try {
                    // locations
                    db.execSQL("ALTER TABLE 'locations' ADD COLUMN 'postingID' TEXT DEFAULT NULL;");

                    // found
                    db.execSQL("ALTER TABLE 'found' ADD COLUMN 'html' TEXT DEFAULT '';");
                    db.execSQL("ALTER TABLE 'favorites' ADD COLUMN 'html' TEXT DEFAULT '';");

                    // searches
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'attributes' TEXT DEFAULT '';");
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'image_url' TEXT DEFAULT '';");

                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                db.endTransaction();
            }

            if (oldVersion <= 15) {
                db.beginTransaction();
                try {
                    // searches
                    db.execSQL("ALTER TABLE 'searches' ADD COLUMN 'only_today' INTEGER NOT NULL DEFAULT 0;");
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                db.endTransaction();
            }

            // Indexes and location data run after all column changes, so they see the upgraded
            // tables.
            createMissingIndexes(db);
            addUpdateLocations(db);
          }

        /**
         * Closes myDataBase when it is set, then lets SQLiteOpenHelper close the database it
         * manages.
         */
        @Override
        public synchronized void close() {
            if(myDataBase != null) {
                myDataBase.close();
            }

            super.close();
        }
    }

    static {
        // Patterns map to enum ordinals that getUriType converts back. UriMatcher tries a node's
        // children in the order they were added, so the exact words close and closest are checked
        // before the wildcards.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A bare locations path is the list of root locations.
        sUriMatcher.addURI("com.drabetix.clapp", "locations", UriContentType.ROOTLOCATIONS.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "locations/close/*/*", UriContentType.CLOSE_LOCATIONS.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "locations/closest/*/*", UriContentType.CLOSEST_LOCATION.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "locations/#", UriContentType.LOCATIONS.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "locations/*", UriContentType.LOCATION.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "locations/*/*", UriContentType.LOCATION.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "searches", UriContentType.SEARCHES.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "searches/#", UriContentType.SEARCH.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "favorites", UriContentType.FAVORITES.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "favorites/#", UriContentType.FAVORITE.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "found", UriContentType.FOUNDITEMS.ordinal());
        // The literal segment unique resolves to UNIQUEFOUNDITEMS, and numeric ids go to
        // FOUNDITEM.
        sUriMatcher.addURI("com.drabetix.clapp", "found/unique", UriContentType.UNIQUEFOUNDITEMS.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "found/#", UriContentType.FOUNDITEM.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "recentlocations", UriContentType.RECENTLOCATIONS.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "recentlocations/#", UriContentType.RECENTLOCATION.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "recentcategories", UriContentType.RECENTCATEGORIES.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "recentcategories/#", UriContentType.RECENTCATEGORY.ordinal());
        // Notes accept any text key, so only the single-row form exists and there is no notes
        // collection URI.
        sUriMatcher.addURI("com.drabetix.clapp", "notes/*", UriContentType.NOTE.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "hidden", UriContentType.HIDDEN.ordinal());
        sUriMatcher.addURI("com.drabetix.clapp", "hidden/#", UriContentType.HIDE.ordinal());

        // Column maps below mostly map a name to itself. That limits query projections to these
        // columns and lets SQLiteQueryBuilder substitute the derived ones.
        sItemNoteProjectionMap = new HashMap<String, String>();
        sItemNoteProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        sItemNoteProjectionMap.put("id", "id");
        sItemNoteProjectionMap.put("note", "note");

        sLocationsProjectionMap = new HashMap<String, String>();
        sLocationsProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        sLocationsProjectionMap.put("_parentid", "_parentid");
        sLocationsProjectionMap.put("name", "name");
        sLocationsProjectionMap.put("url", "url");
        sLocationsProjectionMap.put("lat", "lat");
        sLocationsProjectionMap.put("long", "long");
        sLocationsProjectionMap.put("area", "area");
        sLocationsProjectionMap.put("category_set_id", "category_set_id");
        // child_count is a correlated subquery counting rows whose _parentid is this location's
        // _id; it is 0 for leaf locations.
        sLocationsProjectionMap.put(
                "child_count", "(SELECT COUNT(*) FROM locations"
                        + " as l2 WHERE l2._parentid = "
                        + "locations." + BaseColumns._ID + ") AS child_count"
        );

        sFavoritesProjectionMap = new HashMap<String, String>();
        sFavoritesProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        sFavoritesProjectionMap.put("title", "title");
        sFavoritesProjectionMap.put("url", "url");
        sFavoritesProjectionMap.put("posted", "posted");
        sFavoritesProjectionMap.put("price", "price");
        sFavoritesProjectionMap.put("location", "location");
        sFavoritesProjectionMap.put("category_name", "category_name");
        sFavoritesProjectionMap.put("category_class", "category_class");
        sFavoritesProjectionMap.put("description", "description");
        sFavoritesProjectionMap.put("status", "status");
        sFavoritesProjectionMap.put("long", "long");
        sFavoritesProjectionMap.put("lat", "lat");
        sFavoritesProjectionMap.put("updated", "updated");
        sFavoritesProjectionMap.put("image_url", "image_url");
        sFavoritesProjectionMap.put("html", "html");

        sSearchesProjectionMap = new HashMap<String, String>();
        sSearchesProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        sSearchesProjectionMap.put("terms", "terms");
        sSearchesProjectionMap.put("sort", "sort");
        sSearchesProjectionMap.put("location_name", "location_name");
        sSearchesProjectionMap.put("location_code", "location_code");
        sSearchesProjectionMap.put("category_name", "category_name");
        sSearchesProjectionMap.put("category_code", "category_code");
        sSearchesProjectionMap.put("category_class", "category_class");
        sSearchesProjectionMap.put("min_amount", "min_amount");
        sSearchesProjectionMap.put("max_amount", "max_amount");
        sSearchesProjectionMap.put("showhasimages", "showhasimages");
        sSearchesProjectionMap.put("onlytitle", "onlytitle");
        sSearchesProjectionMap.put("create_date", "create_date");
        sSearchesProjectionMap.put("recurring", "recurring");
        sSearchesProjectionMap.put("last_search_date", "last_search_date");
        sSearchesProjectionMap.put("area", "area");
        sSearchesProjectionMap.put("category_set_id", "category_set_id");
        sSearchesProjectionMap.put("flags", "flags");
        sSearchesProjectionMap.put("search_count", "search_count");
        sSearchesProjectionMap.put("location_name_2", "location_name_2");
        sSearchesProjectionMap.put("location_code_2", "location_code_2");
        sSearchesProjectionMap.put("area_2", "area_2");
        sSearchesProjectionMap.put("category_set_id_2", "category_set_id_2");
        sSearchesProjectionMap.put("location_name_3", "location_name_3");
        sSearchesProjectionMap.put("location_code_3", "location_code_3");
        sSearchesProjectionMap.put("area_3", "area_3");
        sSearchesProjectionMap.put("category_set_id_3", "category_set_id_3");
        sSearchesProjectionMap.put("location_name_4", "location_name_4");
        sSearchesProjectionMap.put("location_code_4", "location_code_4");
        sSearchesProjectionMap.put("area_4", "area_4");
        sSearchesProjectionMap.put("category_set_id_4", "category_set_id_4");
        sSearchesProjectionMap.put("location_name_5", "location_name_5");
        sSearchesProjectionMap.put("location_code_5", "location_code_5");
        sSearchesProjectionMap.put("area_5", "area_5");
        sSearchesProjectionMap.put("category_set_id_5", "category_set_id_5");
        sSearchesProjectionMap.put("attributes", "attributes");
        sSearchesProjectionMap.put("image_url", "image_url");
        sSearchesProjectionMap.put("only_today", "only_today");
        // Counts found rows for this search whose new flag is non-zero; founditems below counts
        // all of them.
        sSearchesProjectionMap.put("newfounditems", "(SELECT COUNT(*) FROM found WHERE searches." + BaseColumns._ID + " = found._searchid AND found.new <> 0) AS newfounditems");
        sSearchesProjectionMap.put("founditems", "(SELECT COUNT(*) FROM found WHERE searches." + BaseColumns._ID + " = found._searchid) AS founditems");

        // Shared by found, found/# and found/unique queries.
        sFoundItemsProjectionMap = new HashMap<String, String>();
        sFoundItemsProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        sFoundItemsProjectionMap.put("_searchId", "_searchId");
        sFoundItemsProjectionMap.put("title", "title");
        sFoundItemsProjectionMap.put("url", "url");
        sFoundItemsProjectionMap.put("posted", "posted");
        sFoundItemsProjectionMap.put("price", "price");
        sFoundItemsProjectionMap.put("location", "location");
        sFoundItemsProjectionMap.put("category_name", "category_name");
        sFoundItemsProjectionMap.put("category_class", "category_class");
        sFoundItemsProjectionMap.put("found", "found");
        sFoundItemsProjectionMap.put("new", "new");
        sFoundItemsProjectionMap.put("description", "description");
        sFoundItemsProjectionMap.put("status", "status");
        sFoundItemsProjectionMap.put("long", "long");
        sFoundItemsProjectionMap.put("lat", "lat");
        sFoundItemsProjectionMap.put("updated", "updated");
        sFoundItemsProjectionMap.put("image_url", "image_url");
        sFoundItemsProjectionMap.put("html", "html");

        // Recent locations and categories expose search_count and last_search_date alongside their
        // identifying fields.
        sRecentLocationsProjectionMap = new HashMap<String, String>();
        sRecentLocationsProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        sRecentLocationsProjectionMap.put("name", "name");
        sRecentLocationsProjectionMap.put("url", "url");
        sRecentLocationsProjectionMap.put("area", "area");
        sRecentLocationsProjectionMap.put("category_set_id", "category_set_id");
        sRecentLocationsProjectionMap.put("search_count", "search_count");
        sRecentLocationsProjectionMap.put("last_search_date", "last_search_date");

        sRecentCategoriesProjectionMap = new HashMap<String, String>();
        sRecentCategoriesProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        sRecentCategoriesProjectionMap.put("class", "class");
        sRecentCategoriesProjectionMap.put("code", "code");
        sRecentCategoriesProjectionMap.put("name", "name");
        sRecentCategoriesProjectionMap.put("search_count", "search_count");
        sRecentCategoriesProjectionMap.put("last_search_date", "last_search_date");

        // Hidden entries keep only a url and creation date beside _id.
        sHiddenProjectionMap = new HashMap<String, String>();
        sHiddenProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        sHiddenProjectionMap.put("url", "url");
        sHiddenProjectionMap.put("create_date", "create_date");
    }
}
