/*
 * Base row holder for the tree list. It holds the adapter the row reports to and the location last
 * bound, which the adapter reads back through getLocation on clicks and check changes.
 */
package com.drabetix.clapp.ui.searcharea.tree;

import android.support.annotation.CallSuper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drabetix.clapp.dataAccess.SearchLocation;

public abstract class TreeViewHolder extends RecyclerView.ViewHolder {

    private TreeAdapter adapter;
    private SearchLocation location;

    public TreeViewHolder(View itemView, TreeAdapter treeAdapter) {
        super(itemView);
        adapter = treeAdapter;
    }

    /**
     * Subclasses must call this so that getLocation returns the row's current location.
     */
    @CallSuper
    public void bind(SearchLocation searchLocation) {
        location = searchLocation;
    }

    TreeAdapter getTreeAdapter() {
        return adapter;
    }

    SearchLocation getLocation() {
        return location;
    }

    /**
     * The adapter calls this after toggling a node so the row can update its arrow.
     */
    public abstract void onSetExpanded(boolean expanded);
}
