/*
 * Puts a map marker on each hosted location and ties the markers to the shared SelectionManager.
 * Markers are created once the map is ready and kept in a marker-to-location map; a marker tap
 * flips that location's selection in the manager, and each selection change from any source
 * recolours all markers by alpha.
 */
package com.drabetix.clapp.ui.searcharea;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.drabetix.clapp.dataAccess.SearchLocation;
import com.drabetix.clapp.dataAccess.SearchLocations;

import java.util.HashMap;
import java.util.Map;

/**
 * The "Map" tab: a marker for every location with a host, placed on the map by its position.
 * Tapping a marker selects or deselects that location; a selected location's marker is opaque.
 */
public class SearchLocationMapFragment extends SupportMapFragment implements SearchLocations.SearchAreaSelectionListener,
        OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    private SearchLocations.SelectionManager selectionManager;
    /**
     * Filled in onMapReady and empty until then, so selection events before the map is ready
     * change nothing.
     */
    private final Map<Marker, SearchLocation> markers = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View map = super.onCreateView(inflater, container, savedInstanceState);
        SearchLocationInterface data = (SearchLocationInterface) getActivity();
        selectionManager = data.getSelectionManager();
        selectionManager.addListener(this);
        // onMapReady runs later, when the map can take markers.
        getMapAsync(this);
        return map;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Cleared first so markers from an earlier map do not linger in the lookup.
        markers.clear();
        for (SearchLocation location : ((SearchLocationInterface) getActivity()).getSearchLocations()) {
            // Locations without a host get no marker.
            if (TextUtils.isEmpty(location.getHost())) continue;

            markers.put(map.addMarker(new MarkerOptions().position(location.getPosition()).title(location.getName())), location);
        }
        // Sets the initial alpha; onSelectionChanged does not read its arguments.
        onSelectionChanged(null, false);
        map.setOnMarkerClickListener(this);
    }

    /**
     * Flips the location's selection; a refused selection leaves it as it was.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        int id = markers.get(marker).getId();
        selectionManager.setSelected(id, !selectionManager.isSelected(id));
        // Returning true consumes the click, so the map skips its default marker behaviour of
        // centring on it and opening the info window.
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        selectionManager.removeListener(this);
    }

    @Override
    public void onSelectionChanged(SearchLocation sa, boolean selected) {
        for (Map.Entry<Marker, SearchLocation> marker : markers.entrySet()) {
            // Selected locations are fully opaque, others half transparent.
            marker.getKey().setAlpha(selectionManager.isSelected(marker.getValue().getId()) ? 1f : 0.5f);
        }
    }
}
