/*
 * Shows one group row of the search-area tree, a node that the adapter found to have a non-zero
 * parent and no host. Clicking the row asks the adapter to expand or collapse it, and the adapter
 * answers by inserting or removing child rows. bind copies the name, the arrow state and the check
 * state from the adapter. Changes to the check box go back to the adapter's setSelection.
 */
package com.drabetix.clapp.ui.searcharea.tree;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.SearchLocation;
import com.drabetix.clapp.ui.widgets.TintImageView;

public class GroupViewHolder extends TreeViewHolder implements CompoundButton.OnCheckedChangeListener {
    @BindView(R.id.node_value)      TextView textView;
    @BindView(R.id.icon)            TintImageView iconView;
    @BindView(R.id.arrow_icon)      TintImageView arrowView;
    @BindView(R.id.selected)        CheckBox checkBox;

    public GroupViewHolder(ViewGroup parent, TreeAdapter treeAdapter) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_area_group, parent, false), treeAdapter);

        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTreeAdapter().onExpandCollapsePressed(GroupViewHolder.this);
            }
        });
    }

    @Override
    public void bind(SearchLocation location) {
        super.bind(location);

        textView.setText(location.getName());
        // A location with an empty host shows no check box. INVISIBLE keeps the box's space so the
        // row stays aligned.
        checkBox.setVisibility(TextUtils.isEmpty(location.getHost()) ? View.INVISIBLE : View.VISIBLE);
        // The arrow appears only when the node has children.
        arrowView.setVisibility(location.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
        onSetExpanded(getTreeAdapter().isExpanded(location));

        // The listener is detached while the state is set from the adapter, so that rebinding is
        // not reported as a user change.
        checkBox.setOnCheckedChangeListener(null);
        if (getTreeAdapter().isSelected(location.getId())) {
            checkBox.setChecked(true);
            checkBox.setEnabled(true);
        } else if (getTreeAdapter().isSelected(location.getParentId())) {
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
        } else {
            checkBox.setChecked(false);
            checkBox.setEnabled(false);
        }
        checkBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onSetExpanded(boolean expanded) {
        arrowView.setImageResource(expanded ? R.drawable.ic_action_expand_more : R.drawable.ic_chevron_right_24dp);
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        getTreeAdapter().setSelection(this, b);
    }
}
