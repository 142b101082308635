/*
 * Drives the older location picker end to end under Robolectric: it opens the picker from the
 * Browse tab of the home screen, ticks areas in the picker's Nearest and region lists, and hands
 * the result back to check the Browse tab's label. Areas prepares shared state before each test
 * and clears it after, and waitFor polls while lists load asynchronously. The tap helper clicks a
 * row's criteria_selector, which is where this picker binds ticking and opening. The second test
 * checks that picks survive the activity being recreated.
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
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drabetix.clapp.R;
import com.drabetix.clapp.service.DeviceLocation;
import com.drabetix.clapp.ui.home.BrowseFragment;
import com.drabetix.clapp.ui.home.HomeActivity;
import com.drabetix.clapp.ui.widgets.MultiSelectionSpinner;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.GsonUtil;
import com.drabetix.clapplib.SearchArea;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** The older picker (setting "ExperimentalLocationSelection" off), opened from the Browse tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class LocationSelectionActivityTest {

    /**
     * Areas.forget runs after every test, so state that Areas.start set up does not leak into the
     * next test.
     */
    @After
    public void tearDown() throws Exception {
        Areas.forget();
    }

    @Test
    public void picksUpToFiveAreasForTheBrowseTab() throws Exception {
        // Passing false is what the assertion below relies on: the Browse tab must start
        // LocationSelectionActivity rather than the tabbed picker.
        Areas.start(false);
        // The device location is set before HomeActivity is built, so the Nearest list can later
        // rank sites around San Francisco.
        DeviceLocation.setLocation(Areas.sanFrancisco());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(3);
        // The pager switch is settled first, so the Browse fragment exists and has a view before
        // fragment() looks it up.
        Areas.settle();
        BrowseFragment browse = fragment(home, BrowseFragment.class);
        browse.getView().findViewById(R.id.location_selector).findViewById(R.id.criteria_selector).performClick();
        // The picker is not launched for real; the captured intent is used below to build it by
        // hand, so the preset area travels with it.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LocationSelectionActivity.class.getName(), started.intent.getComponent().getClassName());

        // the Browse tab's area (the default one) comes in preset
        LocationSelectionActivity picker = Robolectric.buildActivity(LocationSelectionActivity.class, started.intent).setup().get();
        MultiSelectionSpinner chosen = picker.findViewById(R.id.selected_locations);
        assertEquals("san francisco", chosen.getItemAtPosition(0));
        RecyclerView list = picker.findViewById(android.R.id.list);
        // Regions load asynchronously, so waitFor polls until both top-level regions are present.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("US West", "US East"), labels(list));

        // Nearest: the sites around the device's place, nearest first
        picker.findViewById(R.id.nearest_locations).findViewById(R.id.criteria_selector).performClick();
        // Nearest replaces the two regions with more rows; the preset san francisco leads, and the
        // three taps below bring the picks to four.
        waitFor(() -> list.getAdapter().getItemCount() > 2);
        assertEquals(Arrays.asList("san francisco", "SF Bay Area", "east bay", "peninsula"), labels(list).subList(0, 4));
        for (String area : new String[]{"east bay", "peninsula", "south bay"}) {
            tap(row(list, area));
        }

        // back to the top, down into a region and a site
        picker.onBackPressed();
        // Back returns from Nearest to the two-region top level.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        tap(row(list, "US West"));
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        tap(row(list, "Portland"));
        // Portland is the fifth pick: one preset, three nearest and Portland.
        assertEquals(5, chosen.getCount());
        CheckBox seattle = row(list, "Seattle").findViewById(R.id.checkbox);
        seattle.performClick();
        // Seattle would be a sixth pick, so the click is refused: the box stays unticked and the
        // count stays at five.
        assertFalse(seattle.isChecked());
        assertEquals(5, chosen.getCount());

        // with five held, a ticked row can still be unticked by a tap
        CheckBox portland = row(list, "Portland").findViewById(R.id.checkbox);
        tap(row(list, "Portland"));
        assertFalse(portland.isChecked());
        // Unticking is still allowed at the cap, so the count drops to four; the next tap re-adds
        // Portland and returns it to five.
        assertEquals(4, chosen.getCount());
        tap(row(list, "Portland"));
        assertTrue(portland.isChecked());

        ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        // Done sets RESULT_OK and puts the picks in the result as a JSON array of SearchArea under
        // "searchAreas".
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(5, GsonUtil.getSharedInstance().fromJson(
                shadowOf(picker).getResultIntent().getStringExtra("searchAreas"), SearchArea[].class).length);

        // The picker's result is fed back into the home activity as if the picker had returned,
        // after which the Browse label must name every pick.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        String row = ((TextView) browse.getView().findViewById(R.id.location_selector).findViewById(R.id.criteria_label)).getText().toString();
        for (String name : Arrays.asList("san francisco", "east bay", "peninsula", "south bay", "Portland")) {
            assertTrue(name, row.contains(name));
        }
    }

    /** The areas picked so far survive the screen being recreated, as on a rotation. */
    @Test
    public void picksSurviveARotation() throws Exception {
        Areas.start(false);
        // The intent carries only the Locations content URI and no preset area, so Portland ends
        // up the only pick.
        ActivityController<LocationSelectionActivity> picker = Robolectric.buildActivity(LocationSelectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocationSelectionActivity.class).setData(ClappContract.Locations.CONTENT_URI)).setup();
        RecyclerView list = picker.get().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        tap(row(list, "US West"));
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        tap(row(list, "Portland"));

        // recreate destroys and rebuilds the activity; the spinner is looked up again on the new
        // instance, which must still hold Portland.
        picker.recreate();
        MultiSelectionSpinner chosen = picker.get().findViewById(R.id.selected_locations);
        assertEquals(1, chosen.getCount());
        assertEquals("Portland", chosen.getItemAtPosition(0));
    }

    /**
     * Clicks the criteria_selector inside the row rather than the row itself, since this picker
     * binds its tap there.
     */
    static void tap(View row) {
        row.findViewById(R.id.criteria_selector).performClick();
    }
}
