// Stand-in for Google Play services ads (an outside ad service): plain stand-in.
// A plain empty view that serves no ad: loading a request shows nothing and calls no listener.
package com.google.android.gms.ads.search;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class SearchAdView extends View {

    public SearchAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(DynamicHeightSearchAdRequest request) {
    }

    public void destroy() {
    }
}
