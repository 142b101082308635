/*
 * Flattens a tree of SearchLocations into a RecyclerView list. shownLocations holds the visible
 * nodes in display order, starting with the children of id 0. Expanding inserts a node's children
 * right after it, and collapsing removes its descendants, each with a matching range notification.
 * Row holders call back here to toggle expansion and to read or change selection. Selection state
 * itself lives in the listener, which may refuse a change.
 */
package com.drabetix.clapp.ui.searcharea.tree;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.drabetix.clapp.dataAccess.SearchLocation;
import com.drabetix.clapp.dataAccess.SearchLocations;

import java.util.ArrayList;
import java.util.List;

public class TreeAdapter extends RecyclerView.Adapter<TreeViewHolder> {
    /**
     * These are the view types returned by getItemViewType and handled in onCreateViewHolder.
     */
    private static final int TOP_LEVEL_VIEW = 0;
    private static final int GROUP_VIEW = 1;
    private static final int LEAF_VIEW = 2;

    public interface OnTreeSelectionChangedListener {
        /**
         * @param id        selected ID
         * @param selected  true if item is checked
         * @return          true if selection allowed
         */
        boolean selectLocation(int id, boolean selected);

        /**
         * @param id        search location id
         * @return          true if id is selected
         */
        boolean isSelected(int id);
    }

    private SearchLocations searchLocations;
    private OnTreeSelectionChangedListener listener;
    /**
     * This list is the adapter's data. Positions in it are RecyclerView positions, and a child
     * always follows its parent.
     */
    private List<SearchLocation> shownLocations = new ArrayList<SearchLocation>();

    public TreeAdapter(SearchLocations searchLocations, OnTreeSelectionChangedListener listener) {

        this.searchLocations = searchLocations;
        this.listener = listener;
        shownLocations = new ArrayList<SearchLocation>();
        // Top-level locations are the children of id 0.
        shownLocations.addAll(this.searchLocations.getChildrenOf(0));
    }

    /**
     * Expands the whole parent chain so the location becomes listed, then returns its position.
     * indexOf gives -1 if it is still not shown.
     */
    public int getSearchLocationPosition(SearchLocation searchLocation) {
        // Top-level locations have no parent and are always listed.
        SearchLocation parent = searchLocations.getParentOf(searchLocation.getId());
        if (parent != null) expand(parent);
        return shownLocations.indexOf(searchLocation);
    }

    @Override
    public TreeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TreeViewHolder viewHolder = null;
        switch (viewType) {
            case TOP_LEVEL_VIEW:
                viewHolder = new TopLevelViewHolder(parent, this);
                break;
            case GROUP_VIEW:
                viewHolder = new GroupViewHolder(parent, this);
                break;
            case LEAF_VIEW:
                viewHolder = new LeafViewHolder(parent, this);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(TreeViewHolder holder, int position) {
        holder.bind(shownLocations.get(position));
    }

    @Override
    public int getItemCount() {
        return shownLocations.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A parent id of 0 gives a top-level row, an empty host gives a group row, and anything
        // else gives a leaf. For example, parent 7 with host "x" is a leaf.
        return shownLocations.get(position).getParentId() == 0 ? TOP_LEVEL_VIEW
                : TextUtils.isEmpty(shownLocations.get(position).getHost()) ? GROUP_VIEW : LEAF_VIEW;
    }

    /**
     * A node counts as expanded when its first child is listed. A null child list counts as
     * collapsed.
     */
    boolean isExpanded(SearchLocation location) {
        List<SearchLocation> children = searchLocations.getChildrenOf(location.getId());
        return children != null && shownLocations.contains(children.get(0));
    }

    void onExpandCollapsePressed(TreeViewHolder viewHolder) {
        // Rows without children ignore clicks.
        if (viewHolder.getLocation().getChildCount() == 0) { return; }

        if (isExpanded(viewHolder.getLocation())) {
            collapse(viewHolder.getLocation());
            // The holder updates its own arrow, because its row is not rebound by this change.
            viewHolder.onSetExpanded(false);
        } else {
            expand(viewHolder.getLocation());
            viewHolder.onSetExpanded(true);
        }
    }

    private void collapse(SearchLocation searchLocation) {
        List<SearchLocation> children = searchLocations.getChildrenOf(searchLocation.getId());
        if (isExpanded(searchLocation) && children != null) {
            // Children are collapsed first so that deeper descendants are removed too. If they
            // were not, those rows would stay listed with no parent shown.
            for (SearchLocation child : children) {
                collapse(child);
            }
            // pos is read after the nested collapses, so the children sit at pos+1 onwards. For
            // example, a parent at 3 with 2 children removes rows 4 and 5.
            int pos = shownLocations.indexOf(searchLocation);
            if (shownLocations.removeAll(children)) {
                notifyItemRangeRemoved(pos + 1, children.size());
            }
        }
    }

    private void expand(SearchLocation searchLocation) {
        List<SearchLocation> children = searchLocations.getChildrenOf(searchLocation.getId());
        if (!isExpanded(searchLocation) && children != null) {
            // An unlisted node has its parent chain expanded first so that indexOf below finds it.
            if (!shownLocations.contains(searchLocation)) {
                expand(searchLocations.getParentOf(searchLocation.getId())); // make sure parent is shown
            }
            int pos = shownLocations.indexOf(searchLocation);
            // The children go right after the parent. With the parent at 2 and 3 children, they
            // take rows 3 to 5.
            if (shownLocations.addAll(pos + 1, children)) {
                notifyItemRangeInserted(pos + 1, children.size());
            }
        }
    }

    /**
     * @param viewHolder    CheckBox viewHolder connected to selected node
     * @param selected      true iff node is now selected
     * @return              true if selection was allowed
     */
    boolean setSelection(TreeViewHolder viewHolder, boolean selected) {
        // The listener decides whether the change is allowed. Its answer is returned to the
        // holder.
        boolean result = listener.selectLocation(viewHolder.getLocation().getId(), selected);
        if (result && viewHolder.getLocation().getChildCount() > 0 ) {
            notifyDataSetChanged(); // children's check boxes depend on this node's selection
        }
        return result;
    }

    boolean isSelected(int id) {
        // Selection is kept by the listener, and the adapter only asks it.
        return listener.isSelected(id);
    }
}
