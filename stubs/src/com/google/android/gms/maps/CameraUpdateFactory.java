// Stand-in for Google Play services maps (an outside map service): plain stand-in.
// Makes CameraUpdates; the zoom is not kept, as the placeholder map draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng);
    }
}
