/*
 * Shows every search location in a TreeAdapter and keeps it in step with the activity's shared
 * SelectionManager. The tree asks this fragment whether an id is selected and routes ticks through
 * it; the manager in turn notifies it of every change so the tree redraws. Registration happens in
 * onCreateView and is undone in onDestroyView.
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
import com.drabetix.clapp.ui.searcharea.tree.TreeAdapter;

import java.util.List;

/**
 * The "List" tab: every location as an expandable tree. It opens with a selected location, if
 * any, expanded into view.
 */
public class SearchLocationListFragment extends Fragment implements TreeAdapter.OnTreeSelectionChangedListener,
        SearchLocations.SearchAreaSelectionListener {
    private SearchLocations.SelectionManager selectionManager;
    private TreeAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must implement SearchLocationInterface.
        SearchLocationInterface data = (SearchLocationInterface) getActivity();
        selectionManager = data.getSelectionManager();
        selectionManager.addListener(this);
        adapter = new TreeAdapter(data.getSearchLocations(), this);

        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);

        List<SearchLocation> selected = selectionManager.getSelected();
        if (!selected.isEmpty()) {
            // Scrolls to the first selected location so it is in view when the tab opens.
            recyclerView.scrollToPosition(adapter.getSearchLocationPosition(selected.get(0)));
        }
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        selectionManager.removeListener(this);
    }

    @Override
    public boolean selectLocation(int id, boolean selected) {
        // Returns the manager's answer, false when it refuses the change.
        return selectionManager.setSelected(id, selected);
    }

    @Override
    public boolean isSelected(int id) {
        return selectionManager.isSelected(id);
    }

    @Override
    public void onSelectionChanged(SearchLocation sa, boolean selected) {
        // Redraws the whole tree whatever changed, including changes made from other tabs.
        adapter.notifyDataSetChanged();
    }
}
