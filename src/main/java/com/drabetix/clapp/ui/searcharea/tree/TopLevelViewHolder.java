/*
 * Row for a top-level tree node: a name and an arrow. The arrow shows only for nodes with children
 * and flips between the expand-more and chevron icons as the TreeAdapter reports expansion; a tap
 * asks the adapter to expand or collapse.
 */
package com.drabetix.clapp.ui.searcharea.tree;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.SearchLocation;
import com.drabetix.clapp.ui.widgets.TintImageView;

/**
 * Row for a top-level location (a region). Tapping it toggles expansion.
 */
public class TopLevelViewHolder extends TreeViewHolder {
    TextView textView;
    TintImageView arrowView;

    public TopLevelViewHolder(ViewGroup parent, TreeAdapter treeAdapter) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_area_top_level, parent, false), treeAdapter);

        textView = (TextView) itemView.findViewById(R.id.node_value);
        arrowView = (TintImageView) itemView.findViewById(R.id.arrow_icon);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTreeAdapter().onExpandCollapsePressed(TopLevelViewHolder.this);
            }
        });
    }

    @Override
    public void bind(SearchLocation location) {
        super.bind(location);

        textView.setText(location.getName());
        // INVISIBLE rather than GONE keeps the arrow's space, so names stay aligned.
        arrowView.setVisibility(location.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
        // Expansion lives in the adapter, so a reused holder takes the state of the node now
        // bound.
        onSetExpanded(getTreeAdapter().isExpanded(location));
    }

    @Override
    public void onSetExpanded(boolean expanded) {
        arrowView.setImageResource(expanded ? R.drawable.ic_action_expand_more : R.drawable.ic_chevron_right_24dp);
    }
}
