package com.drabetix.clapp.ui.searcharea.tree;

import static org.junit.Assert.assertEquals;

import com.drabetix.clapp.dataAccess.SearchLocations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Finding a location in the List tab's tree expands its ancestors; a region needs none. */
@RunWith(RobolectricTestRunner.class)
public class TreeAdapterTest {

    @Test
    public void positionOfARegionAndOfASubArea() {
        SearchLocations locations = SearchLocations.getSearchLocations().toBlocking().single();
        TreeAdapter tree = new TreeAdapter(locations, new TreeAdapter.OnTreeSelectionChangedListener() {
            @Override
            public boolean selectLocation(int id, boolean selected) {
                return true;
            }

            @Override
            public boolean isSelected(int id) {
                return false;
            }
        });

        assertEquals(1, tree.getSearchLocationPosition(locations.get(2)));   // US East
        assertEquals(2, tree.getSearchLocationPosition(locations.get(11)));  // US West > SF Bay Area > san francisco
        assertEquals(10, tree.getItemCount());
    }
}
