/*
 * Reuses the Recent tab but fills it with the hosted locations closest to the device.
 * createAdapter sorts them by spherical distance from getMyLocation, keeps the first NEAREST_COUNT
 * and passes the device location so rows show distances.
 */
package com.drabetix.clapp.ui.searcharea;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.drabetix.clapp.dataAccess.SearchLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The "Nearest" tab: the 20 locations nearest to the device's place, nearest first, each with its
 * distance and a check box.
 */
public class SearchLocationNearestFragment extends SearchLocationRecentFragment {
    private static final int NEAREST_COUNT = 20;

    @Override
    SearchLocationAdapter createAdapter(SearchLocationInterface data) {
        // getMyLocation must return a location here; there is no fallback for null.
        Location myLocation = data.getMyLocation();
        final LatLng me = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

        List<SearchLocation> nearest = new ArrayList<>();
        for (SearchLocation location : data.getSearchLocations()) {
            if (!TextUtils.isEmpty(location.getHost())) nearest.add(location);
        }
        Collections.sort(nearest, new Comparator<SearchLocation>() {
            @Override
            public int compare(SearchLocation a, SearchLocation b) {
                // Distances in metres, recomputed at every comparison.
                return Double.compare(SphericalUtil.computeDistanceBetween(me, a.getLatLng()),
                        SphericalUtil.computeDistanceBetween(me, b.getLatLng()));
            }
        });
        // E.g. 35 hosted locations shrink to the first 20; shorter lists are kept whole.
        if (nearest.size() > NEAREST_COUNT) nearest = nearest.subList(0, NEAREST_COUNT);

        return new SearchLocationAdapter(nearest, data.getSelectionManager(), myLocation);
    }
}
