package com.drabetix.clapp.ui.searcharea;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.drabetix.clapp.dataAccess.SearchLocation;
import com.drabetix.clapp.dataAccess.SearchLocations;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Map" tab: a marker for every location with a host, placed on the map by its position.
 * Tapping a marker selects or deselects that location.
 */
public class SearchLocationMapFragment extends SupportMapFragment implements SearchLocations.SearchAreaSelectionListener {
    private SearchLocations.SelectionManager selectionManager;
    private final List<CheckBox> markers = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup map = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        SearchLocationInterface data = (SearchLocationInterface) getActivity();
        selectionManager = data.getSelectionManager();
        selectionManager.addListener(this);

        markers.clear();
        for (final SearchLocation location : data.getSearchLocations()) {
            if (TextUtils.isEmpty(location.getHost())) continue;

            final CheckBox marker = new CheckBox(inflater.getContext());
            marker.setTag(location);
            marker.setText(location.getName());
            marker.setChecked(selectionManager.isSelected(location.getId()));
            marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box has already flipped; it flips back when the selection is refused.
                    if (!selectionManager.setSelected(location.getId(), marker.isChecked())) {
                        marker.setChecked(!marker.isChecked());
                    }
                }
            });
            markers.add(marker);
            map.addView(marker, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        map.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                placeMarkers(right - left, bottom - top);
            }
        });
        return map;
    }

    /**
     * Spreads the markers over the view: longitude across, latitude down, the outermost positions
     * at the edges.
     */
    private void placeMarkers(int width, int height) {
        double north = -90, south = 90, east = -180, west = 180;
        for (CheckBox marker : markers) {
            LatLng position = ((ClusterItem) marker.getTag()).getPosition();
            north = Math.max(north, position.latitude);
            south = Math.min(south, position.latitude);
            east = Math.max(east, position.longitude);
            west = Math.min(west, position.longitude);
        }
        for (CheckBox marker : markers) {
            LatLng position = ((ClusterItem) marker.getTag()).getPosition();
            marker.setTranslationX((float) ((position.longitude - west) / Math.max(east - west, 1e-6) * (width - marker.getWidth())));
            marker.setTranslationY((float) ((north - position.latitude) / Math.max(north - south, 1e-6) * (height - marker.getHeight())));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        selectionManager.removeListener(this);
    }

    @Override
    public void onSelectionChanged(SearchLocation sa, boolean selected) {
        for (CheckBox marker : markers) {
            marker.setChecked(selectionManager.isSelected(((SearchLocation) marker.getTag()).getId()));
        }
    }
}
