/*
 * Robolectric test of the one-location picker, whose screens are built one at a time from content
 * URIs. The tall screen qualifier lets more rows be laid out, because the labels are read from
 * on-screen children. Each picked row starts a child screen for a result, and the test passes
 * those results back by hand, child to parent, since each screen is built on its own. The stub
 * site and a fixed device place give the lists known contents.
 */
package com.drabetix.clapp.ui.searcharea;

import static com.drabetix.clapp.ui.searcharea.Areas.labels;
import static com.drabetix.clapp.ui.searcharea.Areas.row;
import static com.drabetix.clapp.ui.ad.AdPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.drabetix.clapp.R;
import com.drabetix.clapp.service.DeviceLocation;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.GsonUtil;
import com.drabetix.clapplib.SearchArea;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** The one-location picker of the posting wizard's first step. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class LocationListActivityTest {

    @After
    public void tearDown() throws Exception {
        // Clears the static device place and default area so the next test does not inherit them.
        Areas.forget();
    }

    @Test
    public void picksOneLocationThroughNearestOrDrillDown() throws Exception {
        // Starts the stub site and keeps the experimental picker setting off.
        Areas.start(false);
        // A device place near San Francisco puts the nearby sites first in the Nearest list.
        DeviceLocation.setLocation(Areas.sanFrancisco());
        Activity root = open(ClappContract.Locations.CONTENT_URI);
        assertEquals(Arrays.asList("US West", "US East"), labels(list(root)));

        // Nearest Locations lists the sites around the device's place, nearest first
        root.findViewById(R.id.select_closest).findViewById(R.id.criteria_selector).performClick();
        // Each child screen opens on the data URI of the intent its parent started for a result.
        Activity nearest = open(shadowOf(root).getNextStartedActivityForResult().intent.getData());
        assertEquals(Arrays.asList("san francisco", "SF Bay Area", "east bay"), labels(list(nearest)).subList(0, 3));

        // drill down: region, site, sub-area
        row(list(root), "US West").findViewById(R.id.criteria_selector).performClick();
        ShadowActivity.IntentForResult toRegion = shadowOf(root).getNextStartedActivityForResult();
        Activity region = open(toRegion.intent.getData());
        assertEquals(Arrays.asList("SF Bay Area", "Seattle", "Portland", "Los Angeles"), labels(list(region)));
        row(list(region), "SF Bay Area").findViewById(R.id.criteria_selector).performClick();
        ShadowActivity.IntentForResult toSite = shadowOf(region).getNextStartedActivityForResult();
        Activity site = open(toSite.intent.getData());
        // A sub-area row shows a rough distance such as "~12mi".
        assertTrue(((TextView) row(list(site), "east bay").findViewById(R.id.criteria_value)).getText().toString().matches("~\\d+mi"));
        row(list(site), "east bay").findViewById(R.id.criteria_selector).performClick();

        // the pick goes back up through each level to the caller
        assertTrue(site.isFinishing());
        // The results are passed up by hand, site to region and then region to root, so each
        // parent can finish with the pick.
        shadowOf(region).receiveResult(toSite.intent, shadowOf(site).getResultCode(), shadowOf(site).getResultIntent());
        shadowOf(root).receiveResult(toRegion.intent, shadowOf(region).getResultCode(), shadowOf(region).getResultIntent());
        assertTrue(root.isFinishing());
        // RESULT_FIRST_USER is the code the root finishes with when a location was picked.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(root).getResultCode());
        SearchArea picked = GsonUtil.getSharedInstance().fromJson(shadowOf(root).getResultIntent().getStringExtra("searchArea"), SearchArea.class);
        // The pick arrives as JSON under "searchArea"; joining name, host, area and category set
        // lets one assertion compare them all.
        assertEquals("east bay sfbay.craigslist.org eby 1",
                picked.getName() + " " + picked.getHostName() + " " + picked.getArea() + " " + picked.getCategorySet());
    }

    static Activity open(Uri data) throws Exception {
        Activity activity = Robolectric.buildActivity(LocationListActivity.class, new Intent().setData(data)).setup().get();
        // Returns only once the list's adapter has at least one row, so the label checks see
        // loaded rows.
        waitFor(() -> list(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    static RecyclerView list(Activity activity) {
        // The picker's rows live in the list with the platform id android.R.id.list.
        return activity.findViewById(android.R.id.list);
    }
}
