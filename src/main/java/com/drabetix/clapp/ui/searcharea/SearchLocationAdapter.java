/*
 * Binds a fixed list of locations to checkable GenericSelector rows. Each ViewHolder remembers its
 * location, shows the stored selection on bind, and on a tick asks the shared SelectionManager to
 * apply it, undoing the tick when the manager answers false.
 */
package com.drabetix.clapp.ui.searcharea;

import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.SearchLocation;
import com.drabetix.clapp.dataAccess.SearchLocations;
import com.drabetix.clapp.ui.widgets.GenericSelector;

import java.util.List;

/**
 * Check rows for a list of locations (the Nearest and Recent tabs). Ticks go to the selection
 * manager, which may refuse them; with an origin each row also shows its distance.
 */
class SearchLocationAdapter extends RecyclerView.Adapter<SearchLocationAdapter.ViewHolder> {
    private final List<SearchLocation> locations;
    private final SearchLocations.SelectionManager selectionManager;
    /**
     * Null means no distance on the rows; the Nearest tab passes the device location.
     */
    private final Location origin;

    SearchLocationAdapter(List<SearchLocation> locations, SearchLocations.SelectionManager selectionManager, Location origin) {
        this.locations = locations;
        this.selectionManager = selectionManager;
        this.origin = origin;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout's root must be a GenericSelector, as ViewHolder casts it.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.criteria_select, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(locations.get(position));
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements GenericSelector.OnCheckedChangeListener {
        final GenericSelector selector;
        SearchLocation location;

        ViewHolder(View itemView) {
            super(itemView);
            selector = (GenericSelector) itemView;
            selector.setCheckable(true, this);
            selector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the row acts as a tick of its box.
                    selector.toggle();
                }
            });
        }

        void bind(SearchLocation searchLocation) {
            // Kept so onCheckedChanged knows which location the row holds after recycling.
            location = searchLocation;
            selector.setLabel(location.getName());
            // Distance text from origin to the location via Clapp.distanceShort; null when there
            // is no origin.
            selector.setValue(origin == null ? null
                    : Clapp.distanceShort(new LatLng(origin.getLatitude(), origin.getLongitude()), location.getLatLng()));
            // The check state comes from the manager, not the row, so a recycled row shows its new
            // location's state.
            selector.setChecked(selectionManager.isSelected(location.getId()));
        }

        @Override
        public void onCheckedChanged(GenericSelector view, boolean checked) {
            // A refused change is rolled back on the row, e.g. a tick the manager rejects is
            // unticked at once.
            if (!selectionManager.setSelected(location.getId(), checked)) {
                view.setChecked(!checked);
            }
        }
    }
}
