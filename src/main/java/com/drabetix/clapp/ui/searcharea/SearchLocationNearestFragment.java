package com.drabetix.clapp.ui.searcharea;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.drabetix.clapp.dataAccess.SearchLocation;
import com.drabetix.clapp.dataAccess.SearchLocations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The "Nearest" tab: the 20 locations nearest to the device's place, nearest first, each with its
 * distance and a check box.
 */
public class SearchLocationNearestFragment extends Fragment implements SearchLocations.SearchAreaSelectionListener {
    private static final int NEAREST_COUNT = 20;
    private SearchLocations.SelectionManager selectionManager;
    private RecyclerView.Adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SearchLocationInterface data = (SearchLocationInterface) getActivity();
        Location myLocation = data.getMyLocation();
        final LatLng me = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

        List<SearchLocation> nearest = new ArrayList<>();
        for (SearchLocation location : data.getSearchLocations()) {
            if (!TextUtils.isEmpty(location.getHost())) nearest.add(location);
        }
        Collections.sort(nearest, new Comparator<SearchLocation>() {
            @Override
            public int compare(SearchLocation a, SearchLocation b) {
                return Double.compare(SphericalUtil.computeDistanceBetween(me, a.getLatLng()),
                        SphericalUtil.computeDistanceBetween(me, b.getLatLng()));
            }
        });
        if (nearest.size() > NEAREST_COUNT) nearest = nearest.subList(0, NEAREST_COUNT);

        selectionManager = data.getSelectionManager();
        selectionManager.addListener(this);
        adapter = new SearchLocationAdapter(nearest, selectionManager, myLocation);

        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        selectionManager.removeListener(this);
    }

    @Override
    public void onSelectionChanged(SearchLocation sa, boolean selected) {
        adapter.notifyDataSetChanged();
    }
}
