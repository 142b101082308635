/*
 * Wraps a JSONObject with typed get and put helpers that catch JSONException instead of passing it
 * on. A failed read returns 0 for long and int or null for string, and a failed write is only
 * logged through Timber.
 */
package com.drabetix.clapp.dataAccess.importexport.importer;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class JSONBundle {
    private static final String LOG_TAG = JSONBundle.class.getSimpleName();

    /**
     * Held by reference, not copied, so puts change the caller's object and reads see any later
     * changes made to it.
     */
    private final JSONObject jsonObject;

    public JSONBundle(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public long getLong(final String name) {
        // A missing or unreadable key yields 0, so callers cannot tell it from a stored 0; getInt
        // behaves the same way.
        long rVal = 0;
        try {
            rVal = jsonObject.getLong(name);
        } catch (JSONException exc) {
            Timber.i(exc, "Cannot read %s as long", name);
        }
        return rVal;
    }

    public void putLong(final String name, long value) {
        try {
            jsonObject.put(name, value);
        } catch (JSONException exc) {
            Timber.i("Cannot write %s with long %d", name, value);
        }
    }

    public String getString(final String name) {
        // null signals a missing or unreadable value.
        String rVal = null;
        try {
            rVal = jsonObject.getString(name);
        } catch (JSONException exc) {
            Timber.i(exc, "Cannot read %s as string", name);
        }
        return rVal;
    }

    public void putString(final String name, String value) {
        try {
            jsonObject.put(name, value);
        } catch (JSONException exc) {
            Timber.i(exc, "Cannot write %s with string %s", name, value);
        }
    }

    public int getInt(final String name) {
        int rVal = 0;
        try {
            rVal = jsonObject.getInt(name);
        } catch (JSONException exc) {
            Timber.i(exc, "Cannot read %s as int", name);
        }
        return rVal;
    }

    public void putInt(final String name, int value) {
        try {
            jsonObject.put(name, value);
        } catch (JSONException exc) {
            Timber.i(exc, "Cannot write %s with int %d", name, value);
        }
    }
}
