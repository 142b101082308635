// Stand-in for Google Play services maps (an outside map service): plain stand-in.
// The map of a SupportMapFragment, drawing nothing: each marker is a TextView with its title in the
// fragment's placeholder view (its content description the marker's position), and a tap on it
// calls the marker click listener; the camera's target becomes the placeholder's content
// description. The nested listener interfaces are here because android-maps-utils' MarkerManager
// implements them.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    private final ViewGroup view;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(ViewGroup view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        TextView label = new TextView(view.getContext());
        label.setText(options.getTitle());
        label.setContentDescription(options.getPosition().toString());
        final Marker marker = new Marker(label);
        label.setOnClickListener(v -> {
            if (markerClickListener != null) {
                markerClickListener.onMarkerClick(marker);
            }
        });
        view.addView(label);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        view.setContentDescription(update.target.toString());
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
