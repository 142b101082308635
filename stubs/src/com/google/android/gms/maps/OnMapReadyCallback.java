// Stand-in for Google Play services maps (an outside map service): plain stand-in.
// Called by SupportMapFragment.getMapAsync with the fragment's map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
