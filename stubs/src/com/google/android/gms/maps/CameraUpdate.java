// Stand-in for Google Play services maps (an outside map service): plain stand-in.
// Where GoogleMap.moveCamera puts the camera: its target only.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
