/*
 * Holds one row of the locations provider as a map cluster item, positioned at the row's latitude
 * and longitude. fromCursor wraps the private constructor, and the SerializedName annotations fix
 * the JSON field names Gson uses.
 */
package com.drabetix.clapp.dataAccess;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;

public class SearchLocation implements ClusterItem {
    /**
     * Column indexes matching LOCATIONS_PROJECTION in SearchAreas; a cursor with another column
     * order fills the wrong fields.
     */
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_NAME = 1;
    private static final int COLUMN_URL = 2;
    private static final int COLUMN_AREA = 3;
    private static final int COLUMN_CATEGORY_SET = 4;
    private static final int COLUMN_CHILDCOUNT = 5;
    private static final int COLUMN_LAT = 6;
    private static final int COLUMN_LONG = 7;
    private static final int COLUMN_PARENT = 8;

    @SerializedName("id")
    int id;

    @SerializedName("parentId")
    int parentId;

    @SerializedName("latLng")
    LatLng latLng;

    @SerializedName("name")
    String name;

    @SerializedName("area")
    String area;

    @SerializedName("host")
    String host;

    @SerializedName("childCount")
    int childCount;

    @SerializedName("categorySet")
    int categorySet;

    /**
     * Reads the cursor's current row without moving the cursor; the url column is stored as host.
     */
    private SearchLocation(Cursor c) {
        id = c.getInt(COLUMN_ID);
        parentId = c.getInt(COLUMN_PARENT);
        latLng = new LatLng(c.getDouble(COLUMN_LAT), c.getDouble(COLUMN_LONG));
        name = c.getString(COLUMN_NAME);
        area = c.getString(COLUMN_AREA);
        host = c.getString(COLUMN_URL);
        childCount = c.getInt(COLUMN_CHILDCOUNT);
        categorySet = c.getInt(COLUMN_CATEGORY_SET);
    }

    public static SearchLocation fromCursor(final Cursor cursor) {
        return new SearchLocation(cursor);
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public String getArea() {
        return area;
    }

    public int getChildCount() {
        return childCount;
    }

    public int getCategorySet() {
        return categorySet;
    }

    /**
     * The clustering library places the item at this position, which is the same value as
     * getLatLng.
     */
    @Override
    public LatLng getPosition() {
        return latLng;
    }
}
