/*
 * Names the two feed kinds, each carrying a fixed integer code readable as an int or a string.
 */
package com.drabetix.clapplib;

public enum AdFeedSource {
    RSS(1),
    HTML(2);

    private int value;

    public int getValue() {
        return value;
    }
    public String getStringValue() {
        return Integer.toString(value);
    }

    AdFeedSource(int value){
        this.value = value;
    }

}
