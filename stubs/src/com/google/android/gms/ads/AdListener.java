// Stand-in for Google Play services ads (an outside ad service): plain stand-in, serves no ad.
// Callbacks of an ad view; every method does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
