/*
 * Exposes the data SearchLocationActivity loads, the full location list, the device location,
 * recent locations and the shared selection state, to code holding only this interface.
 */
package com.drabetix.clapp.ui.searcharea;

import android.location.Location;

import com.drabetix.clapp.dataAccess.SearchLocation;
import com.drabetix.clapp.dataAccess.SearchLocations;

import java.util.List;

public interface SearchLocationInterface  {
	SearchLocations getSearchLocations();
	Location getMyLocation();
	List<SearchLocation> getRecentSearchLocations();
	SearchLocations.SelectionManager getSelectionManager();
}
