/*
 * Checks FoundItemsActivity, which lists rows of the FoundItems table for the searchId in its
 * intent. Rows are inserted straight through the content resolver. Then the activity is set up,
 * the main looper is drained, and the table is read back to see what the activity changed. Pausing
 * the list clears the new flag of the rows it shows. Refresh asks the stub site about each ad and
 * deletes the rows whose ad has been removed.
 */
package com.drabetix.clapp.ui.adlist;

import static com.drabetix.clapp.ui.ad.AdPages.DELETED;
import static com.drabetix.clapp.ui.ad.AdPages.TREK;
import static com.drabetix.clapp.ui.ad.AdPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.drabetix.clapp.R;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.StubSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The found-items list on found rows of two searches (stub listings: a live bike, a deleted one). */
@RunWith(RobolectricTestRunner.class)
public class FoundItemsActivityTest {

    /**
     * Inserts a minimal found row: the title is the last path segment of the URL, the other text
     * columns are empty, both times are 0 and new is true.
     */
    private static void found(int searchId, String url) {
        ContentValues row = new ContentValues();
        row.put("_searchId", searchId);
        row.put("url", url);
        // For example, a URL ending in /7012340001.html gives the title 7012340001.html.
        row.put("title", url.substring(url.lastIndexOf('/') + 1));
        row.put("location", "");
        row.put("price", "");
        row.put("description", "");
        row.put("status", "");
        row.put("posted", 0L);
        row.put("updated", 0L);
        row.put("new", true);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ClappContract.FoundItems.CONTENT_URI, row);
    }

    private static String newFlags() {
        StringBuilder flags = new StringBuilder();
        // Ordering by _searchId gives a fixed order, for example 1=0 2=1 for searches 1 and 2.
        Cursor found = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ClappContract.FoundItems.CONTENT_URI, null, null, null, "_searchId");
        while (found.moveToNext()) {
            // new is read back as an int, so true shows as 1 and false as 0.
            flags.append(found.getInt(found.getColumnIndex("_searchId"))).append('=')
                    .append(found.getInt(found.getColumnIndex("new"))).append(' ');
        }
        found.close();
        return flags.toString();
    }

    private static FoundItemsActivity open(ActivityController<FoundItemsActivity> controller) {
        controller.setup();
        // Runs the work that setup posted to the main looper, so the list holds its rows before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void leavingOneSearchsListMarksOnlyItsAdsSeen() {
        found(1, TREK);
        found(2, DELETED);
        ActivityController<FoundItemsActivity> controller = Robolectric.buildActivity(FoundItemsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FoundItemsActivity.class).putExtra("searchId", 1));
        RecyclerView rows = open(controller).findViewById(R.id.found_list);
        // Only the row of search 1 is listed.
        assertEquals(1, rows.getChildCount());

        // Pausing clears new only for the rows of the listed search, so the row of search 2 stays
        // 1.
        controller.pause();
        assertEquals("1=0 2=1 ", newFlags());
    }

    @Test
    public void refreshDropsTheAdsTheSiteRemoved() throws Exception {
        // Refresh fetches each ad from the stub site, so the site must be running.
        StubSite.start();
        found(1, TREK);
        found(1, DELETED);
        FoundItemsActivity activity = open(Robolectric.buildActivity(FoundItemsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FoundItemsActivity.class).putExtra("searchId", -1)));
        RecyclerView rows = activity.findViewById(R.id.found_list);
        assertEquals(2, rows.getChildCount());

        // onRefresh finishes in the background, so the test waits until the adapter count drops to
        // 1.
        activity.onRefresh();
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals(1, rows.getAdapter().getItemCount());
        // The removed ad is deleted from the table as well, not only hidden from the list.
        Cursor left = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ClappContract.FoundItems.CONTENT_URI, null, null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals(TREK, left.getString(left.getColumnIndex("url")));
        left.close();
    }
}
