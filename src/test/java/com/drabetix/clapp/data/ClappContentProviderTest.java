/*
 * Checks the database built from the SQL assets, reaching it both through the data-access helpers
 * and directly through the content resolver with the contract URIs. The tests cover the seeded
 * location tree and nearest-area lookup, how saved searches and favourites avoid duplicates, notes
 * addressed by key path, updates by selection arguments, and found items counted per search. The
 * counts asserted depend on the seed assets and on the rows each test adds itself. The helpers
 * criteria, ad and found build those rows, and count reads a cursor's size and closes it.
 */
package com.drabetix.clapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.drabetix.clapp.ClappApp;
import com.drabetix.clapp.dataAccess.Favorites;
import com.drabetix.clapp.dataAccess.FoundItems;
import com.drabetix.clapp.dataAccess.SearchAreas;
import com.drabetix.clapp.dataAccess.SearchLocation;
import com.drabetix.clapp.dataAccess.SearchLocations;
import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.SearchArea;
import com.drabetix.clapplib.SearchCriteria;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's database, created from the SQL assets and served by the content provider. */
@RunWith(RobolectricTestRunner.class)
public class ClappContentProviderTest {

    @Test
    public void locationsFormATreeOfSitesWithTheirAreas() {
        Cursor roots = ClappApp.getInstance().getContentResolver()
                .query(ClappContract.Locations.CONTENT_URI, null, null, null, null);
        List<String> rootNames = new ArrayList<>();
        while (roots.moveToNext()) {
            // Each root reads as name:child_count, for example "US West:4".
            rootNames.add(roots.getString(roots.getColumnIndex("name")) + ":" + roots.getInt(roots.getColumnIndex("child_count")));
        }
        roots.close();
        // The order and counts come from the seed SQL assets, so editing those assets changes this
        // expectation.
        assertEquals("[US West:4, US East:2]", rootNames.toString());

        SearchLocations locations = SearchLocations.getSearchLocations().toBlocking().first();
        // The host name with an empty area gives the site row itself rather than one of its
        // sub-areas.
        SearchLocation bayArea = locations.findSearchArea("sfbay.craigslist.org", "");
        assertEquals("SF Bay Area", bayArea.getName());
        List<String> areas = new ArrayList<>();
        for (SearchLocation area : locations.getChildrenOf(bayArea.getId())) {
            areas.add(area.getArea() + " " + area.getName());
        }
        assertEquals("[sfc san francisco, eby east bay, pen peninsula, sby south bay]", areas.toString());
        // Checked to within 0.01 degrees.
        assertEquals(47.61, SearchAreas.findLocationLatLng("seattle.craigslist.org", "est").latitude, 0.01);
    }

    @Test
    public void closestAreaToTheDeviceIsTheNearestSiteOrSubArea() {
        Location here = new Location("test");
        here.setLatitude(37.78);
        here.setLongitude(-122.41);
        // The point 37.78, -122.41 resolves to the sfc sub-area of the sfbay site, so sub-areas
        // take part in the distance comparison as well as sites.
        SearchArea closest = SearchAreas.closestToLocation(here);
        assertEquals("sfbay.craigslist.org", closest.getHostName());
        assertEquals("sfc", closest.getArea());

        here.setLatitude(42.3);
        here.setLongitude(-71.1);
        assertEquals("boston.craigslist.org", SearchAreas.closestToLocation(here).getHostName());
    }

    @Test
    public void aSearchIsStoredOnceAndCannotBeEditedIntoADuplicate() {
        Uri bikes = Searches.saveSearch(criteria("bike"));
        // Saving equal criteria again returns the first row's URI instead of adding a row.
        assertEquals(bikes, Searches.saveSearch(criteria("bike")));
        Uri helmets = Searches.saveSearch(criteria("helmet"));

        Cursor searches = Searches.getSearches();
        assertEquals(2, searches.getCount());
        searches.moveToFirst();
        // After three saves, two rows exist, and the first row's search_count reads 2.
        assertEquals(2, searches.getInt(searches.getColumnIndex("search_count")));
        searches.close();

        // Turning helmets into a copy of bike is refused with false, and the reads below show the
        // row unchanged, area included.
        assertFalse(Searches.updateSearch(helmets, criteria("bike")));
        SearchCriteria saved = Searches.getSavedSearch(helmets);
        assertEquals("helmet", saved.getSearchTerms());
        assertEquals("sfbay.craigslist.org", saved.getSearchArea(0).getHostName());
    }

    @Test
    public void aFavoriteIsKeptOncePerAdAndUpdatedInPlace() {
        // Both calls return true; the second changes the price in the existing row instead of
        // adding one, as the count of 1 shows.
        assertTrue(Favorites.addFavorite(ad(6100000001L, "$50")));
        assertTrue(Favorites.updateFavorite(ad(6100000001L, "$40")));

        Cursor favorites = Favorites.getFavorites();
        assertEquals(1, favorites.getCount());
        favorites.moveToFirst();
        assertEquals("$40", favorites.getString(favorites.getColumnIndex("price")));
        favorites.close();
        assertTrue(Favorites.isFavorite(6100000001L));
    }

    @Test
    public void aNoteIsReachedByItsKeyAndFavoritesBySelectionArguments() {
        // A note is addressed by its key appended to the notes URI, here the posting id.
        Uri note = Uri.withAppendedPath(ClappContract.Notes.CONTENT_URI, "6100000001");
        ContentValues values = new ContentValues();
        values.put("id", "6100000001");
        values.put("note", "call after 5");
        ClappApp.getInstance().getContentResolver().insert(note, values);
        // Query, update and delete each touch exactly one row through the same keyed URI.
        assertEquals(1, count(ClappApp.getInstance().getContentResolver().query(note, null, null, null, null)));
        assertEquals(1, ClappApp.getInstance().getContentResolver().update(note, values, null, null));
        assertEquals(1, ClappApp.getInstance().getContentResolver().delete(note, null, null));

        Favorites.addFavorite(ad(6100000001L, "$50"));
        values = new ContentValues();
        values.put("price", "$40");
        // The plain table URI with a selection and its argument; the one favourite added with $50
        // is the single row updated.
        assertEquals(1, ClappApp.getInstance().getContentResolver().update(ClappContract.Favorites.CONTENT_URI, values,
                "price = ?", new String[]{"$50"}));
    }

    @Test
    public void foundItemsAreKeptPerSearchAndCountedOnTheirSearch() {
        Uri search = Searches.saveSearch(criteria("bike"));
        // The search id is the last path segment of the URI that saveSearch returned.
        int searchId = (int) Long.parseLong(search.getLastPathSegment());
        // Four rows: the same posting twice under this search with different prices, a second
        // posting, and the first posting again under another search id.
        ClappApp.getInstance().getContentResolver().bulkInsert(ClappContract.FoundItems.CONTENT_URI, new ContentValues[]{
                found(ad(6100000001L, "$50"), searchId),
                found(ad(6100000001L, "$45"), searchId),
                found(ad(6100000002L, "$70"), searchId),
                found(ad(6100000001L, "$45"), searchId + 1)});

        // The argument changes the count from 3 to 2; the 3 rows are what remains after the
        // repeated posting replaced its earlier row under this search.
        assertEquals(3, count(FoundItems.getAllFoundItems(false)));
        assertEquals(2, count(FoundItems.getAllFoundItems(true)));

        // One row matches, so the $45 insert replaced the $50 row for the same posting rather than
        // sitting beside it.
        Cursor replaced = ClappApp.getInstance().getContentResolver().query(ClappContract.FoundItems.CONTENT_URI, null,
                "_searchId = ? AND price = ?", new String[]{Integer.toString(searchId), "$45"}, null);
        assertEquals(1, replaced.getCount());
        replaced.moveToFirst();
        // Marking one item seen lowers the new count from 2 to 1 while the total stays 2; the row
        // stored under searchId + 1 is not counted on this search.
        FoundItems.markAsSeen(replaced.getInt(replaced.getColumnIndex("_id")));
        replaced.close();
        Cursor searches = Searches.getSearches();
        // This test saves only one search, so the first row is that search.
        searches.moveToFirst();
        assertEquals(2, searches.getInt(searches.getColumnIndex("founditems")));
        assertEquals(1, searches.getInt(searches.getColumnIndex("newfounditems")));
        searches.close();
    }

    private static SearchCriteria criteria(String terms) {
        // All criteria share one area, so two searches differ only by their terms, and equal terms
        // make a duplicate.
        return new SearchCriteria(new SearchArea(-1, "san francisco", "sfbay.craigslist.org", "sfc", 1))
                .setSearchTerms(terms);
    }

    private static Ad ad(long postingId, String price) {
        // Ads differ only in the posting id carried in the URL and in the price; the fixed date
        // keeps rows otherwise equal.
        return new Ad.Builder()
                .adUrl("https://sfbay.craigslist.org/sfc/bik/" + postingId + ".html")
                .title("Road bike")
                .price(price)
                .datePosted(new DateTime(2026, 1, 1, 12, 0))
                .build();
    }

    private static ContentValues found(Ad ad, int searchId) {
        // The found-item form of the ad, plus the search it belongs to and the new flag that the
        // search's newfounditems column counts.
        ContentValues values = ad.toContentValues(Ad.Source.FoundItem);
        values.put("_searchId", searchId);
        values.put("new", true);
        return values;
    }

    private static int count(Cursor cursor) {
        // The cursor is closed here, so callers can pass a query inline.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
