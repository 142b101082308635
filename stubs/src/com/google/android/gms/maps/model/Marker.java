// Stand-in for Google Play services maps (an outside map service): plain stand-in.
// A marker that GoogleMap.addMarker put on the map, shown by a view of the map's placeholder.
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {
    private final View view;

    public Marker(View view) {
        this.view = view;
    }

    public void setAlpha(float alpha) {
        view.setAlpha(alpha);
    }
}
