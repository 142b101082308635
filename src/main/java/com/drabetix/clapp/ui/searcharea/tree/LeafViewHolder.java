/*
 * Shows one leaf row of the search-area tree, a location that has a host and a non-zero parent.
 * bind sets the name and picks an icon from the parent id and the area. It also sets the arrow and
 * the check box from the adapter's expansion and selection state. Clicking the row toggles
 * expansion through the adapter. Check changes go to setSelection, and a refused change is undone
 * on the box.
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

public class LeafViewHolder extends TreeViewHolder implements CompoundButton.OnCheckedChangeListener {
    @BindView(R.id.node_value)      TextView textView;
    @BindView(R.id.node_value_2)    TextView textView2;
    @BindView(R.id.icon)            TintImageView iconView;
    @BindView(R.id.arrow_icon)      TintImageView arrowView;
    @BindView(R.id.selected)        CheckBox checkBox;

    public LeafViewHolder(ViewGroup parent, TreeAdapter treeAdapter) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_area, parent, false), treeAdapter);

        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTreeAdapter().onExpandCollapsePressed(LeafViewHolder.this);
            }
        });
        // textView2 is hidden once here, and bind never shows it.
        textView2.setVisibility(View.GONE);
    }

    @Override
    public void bind(SearchLocation location) {
        super.bind(location);
        textView.setText(location.getName());
        // A parent id of 1 gets the map icon. Otherwise an empty area gets the city icon, and any
        // other area gets the neighborhood icon.
        if (location.getParentId() == 1) {
            iconView.setImageResource(R.drawable.ic_action_map);
        } else if (TextUtils.isEmpty(location.getArea())) {
            iconView.setImageResource(R.drawable.ic_city_24dp);
        } else {
            iconView.setImageResource(R.drawable.ic_neighborhood_24dp);
        }
        // The arrow is shown only for nodes with children. INVISIBLE keeps its width.
        arrowView.setVisibility(location.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
        onSetExpanded(getTreeAdapter().isExpanded(location));

        // The listener is detached while the box is set from the adapter, so setSelection is not
        // called for rebinding.
        checkBox.setOnCheckedChangeListener(null);
        if (getTreeAdapter().isSelected(location.getId())) {
            checkBox.setChecked(true);
            checkBox.setEnabled(true);
        } else if (getTreeAdapter().isSelected(location.getParentId())) {
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
        } else {
            checkBox.setChecked(false);
            checkBox.setEnabled(true);
        }
        checkBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onSetExpanded(boolean expanded) {
        arrowView.setImageResource(expanded ? R.drawable.ic_action_expand_more : R.drawable.ic_chevron_right_24dp);
    }

    /**
     * The listener is only attached when bind finishes and after a refused change is undone, so
     * this reacts to the user's own taps.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // When refused, the box is flipped back with the listener detached, so the listener is not
        // asked about the flip.
        if (!getTreeAdapter().setSelection(this, b)) {
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(!b);
            checkBox.setOnCheckedChangeListener(this);
        }
    }
}
