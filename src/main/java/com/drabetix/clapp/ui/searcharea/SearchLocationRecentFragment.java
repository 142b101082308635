/*
 * Lists recent search locations as checkable rows over the shared SelectionManager. onCreateView
 * registers this fragment with the manager before building the adapter through createAdapter,
 * which the Nearest tab overrides to list other locations; onDestroyView unregisters, and each
 * selection change redraws every row.
 */
package com.drabetix.clapp.ui.searcharea;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabetix.clapp.dataAccess.SearchLocation;
import com.drabetix.clapp.dataAccess.SearchLocations;

/**
 * The "Recent" tab: the locations of recent searches, each with a check box.
 */
public class SearchLocationRecentFragment extends Fragment implements SearchLocations.SearchAreaSelectionListener {
    private SearchLocations.SelectionManager selectionManager;
    private RecyclerView.Adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SearchLocationInterface data = (SearchLocationInterface) getActivity();
        selectionManager = data.getSelectionManager();
        selectionManager.addListener(this);
        // Runs after selectionManager is set, since the base createAdapter passes that field.
        adapter = createAdapter(data);

        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    /**
     * The rows of this tab; the "Nearest" tab lists other locations the same way.
     */
    SearchLocationAdapter createAdapter(SearchLocationInterface data) {
        // No origin, so these rows show no distance.
        return new SearchLocationAdapter(data.getRecentSearchLocations(), selectionManager, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        selectionManager.removeListener(this);
    }

    @Override
    public void onSelectionChanged(SearchLocation sa, boolean selected) {
        // Rebinds all rows, so ticks made in other tabs appear here too.
        adapter.notifyDataSetChanged();
    }
}
