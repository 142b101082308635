/*
 * Queries the locations and recent-locations content providers for search areas and keeps the
 * app's default search area. Row data is copied into SearchArea or SearchLocation objects, and
 * each cursor is closed before the method returns. The default is the provider's closest location
 * to a device position. It is held in a static field and also written to default shared
 * preferences as JSON.
 */
package com.drabetix.clapp.dataAccess;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.service.DeviceLocation;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.SearchArea;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class SearchAreas {
    /**
     * Column order matters. The methods below read these by index: name at 1, url at 2, area at 3
     * and category_set_id at 4. SearchLocation also reads LOCATIONS_PROJECTION by fixed index.
     */
    private static final String[] RECENT_LOCATIONS_PROJECTION = new String[]
            {"_id", "name", "url", "area", "category_set_id"};

    private static final String[] LOCATIONS_PROJECTION = new String[]
            {"_id", "name", "url", "area", "category_set_id", "child_count", "lat", "long", "_parentid"};

    private static SearchArea mDefault;


    private SearchAreas() {

    }

    /**
     * Segments are appended as already encoded, so hostName and area go into the path as given,
     * e.g. .../host/area. Returns the first row's lat and long, or null when there is no cursor or
     * no row.
     */
    public static LatLng findLocationLatLng(String hostName, String area) {
        LatLng retVal = null;

        Uri queryUri = ClappContract.Locations.CONTENT_URI
                .buildUpon().appendEncodedPath(hostName)
                .appendEncodedPath(area)
                .build();

        Cursor c = Clapp.getApplicationContext().getContentResolver()
                .query(queryUri, LOCATIONS_PROJECTION, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                double latitude = c.getDouble(c.getColumnIndex("lat"));
                double longitude = c.getDouble(c.getColumnIndex("long"));
                retVal = new LatLng(latitude, longitude);
            }
            c.close();
        }

        return retVal;
    }

    public static SearchArea closestToLocation(Location location) {
        SearchArea searchArea = null;

        if (location != null) {
            // Coordinates go in the path, e.g. latitude 47.5 and longitude -122.25 give
            // .../closest/47.5/-122.25.
            Uri queryUri = ClappContract.Locations.CONTENT_URI
                    .buildUpon().appendPath("closest")
                    .appendPath(Double.toString(location.getLatitude()))
                    .appendPath(Double.toString(location.getLongitude()))
                    .build();

            Cursor c = Clapp.getApplicationContext().getContentResolver()
                    .query(queryUri, LOCATIONS_PROJECTION, null, null, null);

            if (c != null) {
                // No row (no location with a host) leaves the result null.
                if (c.moveToFirst()) {
                    // The url column becomes the host name; the row's id is not copied.
                    searchArea = new SearchArea()
                            .setName(c.getString(1))
                            .setHostName(c.getString(2))
                            .setArea(c.getString(3))
                            .setCategorySet(c.getInt(4));
                }

                c.close();
            }
        }

        return searchArea;
    }

    public static Observable<List<SearchArea>> getRecentLocationsObservable() {
        // defer postpones the query until subscription, so it runs on the subscriber's scheduler
        // and runs again for each subscriber.
        return Observable.defer(new Func0<Observable<List<SearchArea>>>() {
            @Override
            public Observable<List<SearchArea>> call() {
                return Observable.just(getRecentSearchAreas());
            }
        });
    }

    public static List<SearchArea> getRecentSearchAreas() {
        Timber.i("SearchAreas: getRecentSearchAreas: thread %s", Thread.currentThread().getName());


        Uri queryUri = ClappContract.RecentLocations.CONTENT_URI;


        // Rows come sorted by _id ascending; a null cursor yields an empty list.
        Cursor c = Clapp.getApplicationContext().getContentResolver()
                .query(queryUri, RECENT_LOCATIONS_PROJECTION, null, null, "_id ASC");

        List<SearchArea> list = new ArrayList<>();

        if (c != null) {
            while (c.moveToNext()) {
                SearchArea searchArea = new SearchArea()
                        .setId(c.getInt(0))
                        .setName(c.getString(1))
                        .setHostName(c.getString(2))
                        .setArea(c.getString(3))
                        .setCategorySet(c.getInt(4));

                list.add(searchArea);
            }


            c.close();
        }

        return list;
    }


    /**
     * Reads every location from the provider's "all" path in _id order, one SearchLocation per
     * row.
     */
    public static List<SearchLocation> getAllLocations() {
        Timber.i("SearchAreas: getAllLocations: thread %s", Thread.currentThread().getName());

        Uri queryUri = ClappContract.Locations.CONTENT_URI.buildUpon().appendPath("all").build();

        Cursor c = Clapp.getApplicationContext().getContentResolver()
                .query(queryUri, LOCATIONS_PROJECTION, null, null, "_id ASC");

        ArrayList<SearchLocation> list = new ArrayList<>();
        while (c.moveToNext()) {
            list.add(SearchLocation.fromCursor(c));
        }

        c.close();

        return list;
    }

    public static SearchArea getDefaultSearchArea() {
        return mDefault;
    }

    /**
     * Sets the default search area from the device location, if one is known.
     */
    public static void setDefaultSearchArea() {
        // Does nothing while no device location is known, leaving any earlier default in place.
        if (DeviceLocation.getLocation() != null) {
            setDefaultFromLocation(DeviceLocation.getLocation());
        }
    }


    /**
     * A null location or no closest row leaves mDefault null, and putString with null removes the
     * saved key. apply writes the preference asynchronously.
     */
    public static void setDefaultFromLocation(Location location) {
        mDefault = SearchAreas.closestToLocation(location);

        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(Clapp.getApplicationContext());

        sharedPrefs.edit().putString("SearchArea", mDefault == null ? null : mDefault.toJson()).apply();
    }
}
