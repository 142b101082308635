/*
 * Resolves content URIs under its authority to one of three content kinds and reports a MIME type
 * for each. A static UriMatcher maps path patterns to the ordinal of UriContentType. getUriType
 * turns the match code back into the enum for getType and query, and an unmatched URI raises
 * IllegalArgumentException. Insert, update and delete change nothing and return null or zero.
 */
package com.drabetix.clapp.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class CraigslistProvider extends ContentProvider {

    public static final String AUTHORITY = "com.drabetix.craigslist";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/api");
    public static final String CONTENT_TYPE_AD_IMAGE = "vnd.android.cursor.ad/vnd.drabetix.ad-image";
    public static final String CONTENT_TYPE_AD = "vnd.android.cursor.ad/vnd.drabetix.ad";
    public static final String CONTENT_TYPE_AD_SEARCH = "vnd.android.cursor.dir/vnd.drabetix.ad";

    /**
     * The ordinals serve as matcher codes, so reordering these constants changes which kind each
     * registered pattern yields.
     */
    public static enum UriContentType {
        AD_IMAGE,
        AD_CONTENT,
        AD_SEARCH
    }

    /**
     * Paths that hit no pattern get NO_MATCH, which is -1.
     */
    static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "*" matches any one segment and "#" only digits, so ad/sfbay/12345 yields AD_CONTENT,
        // while ad/sfbay/abc matches nothing.
        sUriMatcher.addURI(AUTHORITY, "ad/*/#", UriContentType.AD_CONTENT.ordinal()); // get ad
        sUriMatcher.addURI(AUTHORITY, "ad/*/*/#", UriContentType.AD_CONTENT.ordinal());
        // An image path may carry one, two or three segments after image, and the two longer forms
        // end in a number.
        sUriMatcher.addURI(AUTHORITY, "image/*", UriContentType.AD_IMAGE.ordinal()); // get image
        sUriMatcher.addURI(AUTHORITY, "image/*/#", UriContentType.AD_IMAGE.ordinal());
        sUriMatcher.addURI(AUTHORITY, "image/*/*/#", UriContentType.AD_IMAGE.ordinal());
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; returning true reports a successful load.
        return true;
    }

    public CraigslistProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        String type = "";
        UriContentType uriType = getUriType(uri);
        switch (uriType) {
            case AD_IMAGE:
                type = CONTENT_TYPE_AD_IMAGE;
                break;
            case AD_CONTENT:
                type = CONTENT_TYPE_AD;
                break;
            case AD_SEARCH:
                type = CONTENT_TYPE_AD_SEARCH;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        String[] supportedColumns = new String[] {
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.MIME_TYPE
        };

        MatrixCursor extrasCursor = new MatrixCursor(supportedColumns);
        // Ties the cursor to this URI so that it is notified of changes reported for it.
        extrasCursor.setNotificationUri(getContext().getContentResolver(), uri);
        UriContentType queryType = getUriType(uri);
        Cursor retCursor = null;

        switch (queryType) {

        }

        return retCursor;
    }

    private File getImageFile(long adId) {
        // Builds <app external files dir>/<adId>.png; for example, ad 42 maps to 42.png.
        return new File(getContext().getExternalFilesDir(null), Long.toString(adId) + ".png");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }


    /**
     * Throws before indexing values(), since -1 would be out of range.
     */
    public static UriContentType getUriType(Uri uri) {
        int code = sUriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
        return UriContentType.values()[code];
    }

}
