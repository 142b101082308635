// Stand-in for Google Play services ads (an outside ad service): plain stand-in, serves no ad.
package com.google.android.gms.ads;

public class AdSize {
    /** The size of a search ad. */
    public static final AdSize SEARCH = new AdSize();

    private AdSize() {
    }
}
