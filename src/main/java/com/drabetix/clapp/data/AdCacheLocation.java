/*
 * Names where ad data is cached, each with a fixed integer code; for example, ExternalStorage
 * gives "2" from getStringValue.
 */
package com.drabetix.clapp.data;

public enum AdCacheLocation {
    InternalStorage(1),
    ExternalStorage(2);

    private int value;

    public int getValue() {
        return value;
    }
    public String getStringValue() {
        return Integer.toString(value);
    }

    AdCacheLocation(int value) {
        this.value = value;
    }
}
