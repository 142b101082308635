/*
 * Drives the tabbed location picker from the Search tab of the home screen through its Nearest,
 * Recent, List and Map tabs, and checks that the tabs share one selection capped at five. A recent
 * location is inserted through the content resolver first so the Recent tab has a known row. Picks
 * made in one tab show as ticked in the others and as check boxes in a bottom sheet; the sheet,
 * the marker alpha and the List tab's boxes are all read to follow the selection. The result goes
 * back to the home activity, whose Search label must then name each pick. A second test recreates
 * the picker while it is still loading.
 */
package com.drabetix.clapp.ui.searcharea;

import static com.drabetix.clapp.ui.searcharea.Areas.fragment;
import static com.drabetix.clapp.ui.searcharea.Areas.labels;
import static com.drabetix.clapp.ui.searcharea.Areas.row;
import static com.drabetix.clapp.ui.ad.AdPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabetix.clapp.R;
import com.drabetix.clapp.ui.fragments.SearchFragment;
import com.drabetix.clapp.ui.home.HomeActivity;
import com.drabetix.clapp.ui.widgets.RightCheckBox;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.GsonUtil;
import com.drabetix.clapplib.SearchArea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tabbed picker (setting "ExperimentalLocationSelection" on), opened from the Search tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SearchLocationActivityTest {

    @Test
    public void picksUpToFiveAreasForTheSearchTab() throws Exception {
        // Passing true makes the Search tab start SearchLocationActivity, as asserted below.
        Areas.start(true);
        ContentValues seattle = new ContentValues();
        seattle.put("name", "Seattle");
        seattle.put("url", "seattle.craigslist.org");
        seattle.put("area", "");
        // The row is inserted before the home screen is built, so the Recent tab lists exactly
        // this one location.
        RuntimeEnvironment.getApplication().getContentResolver().insert(ClappContract.RecentLocations.CONTENT_URI, seattle);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SearchFragment search = fragment(home, SearchFragment.class);
        // Here the location_selector itself takes the click, unlike the Browse tab's nested
        // criteria_selector.
        search.getView().findViewById(R.id.location_selector).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SearchLocationActivity.class.getName(), started.intent.getComponent().getClassName());

        SearchLocationActivity picker = Robolectric.buildActivity(SearchLocationActivity.class, started.intent).setup().get();
        TabLayout tabs = picker.findViewById(R.id.tabs);
        // Tabs appear only after the areas load, so their titles are read only once some exist.
        waitFor(() -> tabs.getTabCount() > 0);
        String titles = "";
        // Each title is followed by a space, hence the trailing space in the expected string.
        for (int i = 0; i < tabs.getTabCount(); i++) titles += tabs.getTabAt(i).getText() + " ";
        assertEquals("Nearest Recent List Map ", titles);

        // Nearest: the sites around the geo-IP place come first; a tap ticks one
        RecyclerView nearest = (RecyclerView) fragment(picker, SearchLocationNearestFragment.class).getView();
        assertEquals(Arrays.asList("san francisco", "SF Bay Area", "east bay"), labels(nearest).subList(0, 3));
        row(nearest, "san francisco").findViewById(R.id.criteria_selector).performClick();

        // Recent: the areas of recent searches
        ViewPager pager = picker.findViewById(R.id.view_pager);
        // Page 1 is the Recent tab; ticking Seattle makes it the second pick.
        pager.setCurrentItem(1);
        RecyclerView recent = (RecyclerView) fragment(picker, SearchLocationRecentFragment.class).getView();
        assertEquals(Arrays.asList("Seattle"), labels(recent));
        row(recent, "Seattle").findViewById(R.id.criteria_selector).performClick();

        // List: a region opens to its sites, a site to its sub-areas
        pager.setCurrentItem(2);
        RecyclerView list = (RecyclerView) fragment(picker, SearchLocationListFragment.class).getView();
        assertEquals(Arrays.asList("US West", "US East"), labels(list));
        // In the List tab, clicking a row expands it, while ticking goes through the row's
        // separate selected check box.
        row(list, "US West").performClick();
        row(list, "SF Bay Area").performClick();
        assertEquals(Arrays.asList("US West", "SF Bay Area", "san francisco", "east bay", "peninsula", "south bay",
                "Seattle", "Portland"), labels(list).subList(0, 8));
        // Picks made in other tabs show as ticked here, so every tab reads one shared selection.
        assertTrue(((CheckBox) row(list, "san francisco").findViewById(R.id.selected)).isChecked());
        assertTrue(((CheckBox) row(list, "Seattle").findViewById(R.id.selected)).isChecked());
        for (String area : new String[]{"east bay", "peninsula"}) {
            // east bay and peninsula become the third and fourth picks.
            row(list, area).findViewById(R.id.selected).performClick();
        }

        // Map: a marker per location with a host, at its place; a tap ticks the fifth
        pager.setCurrentItem(3);
        ViewGroup map = (ViewGroup) fragment(picker, SearchLocationMapFragment.class).getView();
        // settle lets the map lay out its markers; each child is a TextView named for a location,
        // 15 in all.
        Areas.settle();
        assertEquals(15, map.getChildCount());
        TextView boston = markerOf(map, "Boston");
        assertEquals("lat/lng: (42.36,-71.06)", boston.getContentDescription().toString());
        // Boston is the fifth pick; an alpha of 1 marks a picked marker and 0.5 an unpicked one.
        boston.performClick();
        assertEquals(1f, boston.getAlpha(), 0);

        // the sheet holds the five; a sixth is refused
        LinearLayout sheet = picker.findViewById(R.id.check_box_container);
        assertEquals(5, sheet.getChildCount());
        TextView portland = markerOf(map, "Portland");
        // Portland would be a sixth pick, so it stays at 0.5 and the sheet keeps five boxes.
        portland.performClick();
        assertEquals(0.5f, portland.getAlpha(), 0);
        assertEquals(5, sheet.getChildCount());

        // unticking in the sheet frees a place; tapping Portland adds it, again removes it, once more adds it
        RightCheckBox box = (RightCheckBox) sheet.getChildAt(1);
        assertEquals("Seattle", box.getText().toString());
        box.performClick();
        // Trace: unticking Seattle leaves four, Portland makes five, a second tap removes it
        // (four) and a third adds it back (five).
        portland.performClick();
        assertEquals(1f, portland.getAlpha(), 0);
        portland.performClick();
        assertEquals(0.5f, portland.getAlpha(), 0);
        assertEquals(Arrays.asList("san francisco", "east bay", "peninsula", "Boston"), labelsOf(sheet));
        portland.performClick();
        assertEquals(Arrays.asList("san francisco", "east bay", "peninsula", "Boston", "Portland"), labelsOf(sheet));
        // Unticking in the sheet also clears Seattle's box in the List tab.
        assertFalse(((CheckBox) row(list, "Seattle").findViewById(R.id.selected)).isChecked());

        picker.findViewById(R.id.done_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        SearchArea[] areas = GsonUtil.getSharedInstance().fromJson(
                shadowOf(picker).getResultIntent().getStringExtra("searchAreas"), SearchArea[].class);
        // Each pick carries its location's category set of 1, not the default 0.
        assertEquals(5, areas.length);
        for (SearchArea area : areas) {
            // the location's category set (1), not 0
            assertEquals(1, area.getCategorySet());
        }

        // The result goes back to the home activity, whose Search label must then name every pick.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        String row = ((TextView) search.getView().findViewById(R.id.location_selector)).getText().toString();
        for (String name : Arrays.asList("san francisco", "east bay", "peninsula", "Boston", "Portland")) {
            assertTrue(name, row.contains(name));
        }
    }

    /** Recreated (a rotation) while the areas still load, the picker loads them again. */
    @Test
    public void aRotationWhileLoadingLoadsAgain() throws Exception {
        Areas.start(true);
        ActivityController<SearchLocationActivity> picker = Robolectric.buildActivity(SearchLocationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchLocationActivity.class)).setup();
        // The recreate comes straight after setup, before the areas finish loading; the tabs still
        // appear, so the rebuilt activity loads them itself.
        picker.recreate();

        TabLayout tabs = picker.get().findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() > 0);
    }

    /**
     * Reads each sheet child as a TextView, in display order.
     */
    static List<String> labelsOf(LinearLayout sheet) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < sheet.getChildCount(); i++) labels.add(((TextView) sheet.getChildAt(i)).getText().toString());
        return labels;
    }

    /**
     * A linear scan by marker text; the AssertionError names the missing marker, so a failure
     * shows which one.
     */
    static TextView markerOf(ViewGroup map, String name) {
        for (int i = 0; i < map.getChildCount(); i++) {
            if (((TextView) map.getChildAt(i)).getText().toString().equals(name)) return (TextView) map.getChildAt(i);
        }
        throw new AssertionError("no marker " + name);
    }
}
