/*
 * Runs AdCollectionActivity, the search results screen, against the stub site, which is started
 * once for the class, and reads back the rows it shows. A search comes either from a real UI path,
 * such as the home search button, the browse tab or an ad's more-ads row, whose started intent is
 * opened here, or from a SearchCriteria bundle built directly. open waits until the progress view
 * is GONE. rows forces a layout so that every result row exists before titles and fields are read.
 * Some tests change a preference or drop a file into the stub server's data directory, and they
 * remove the file in finally.
 */
package com.drabetix.clapp.ui.adlist;

import static com.drabetix.clapp.ui.home.HomeScreen.dialogTexts;
import static com.drabetix.clapp.ui.home.HomeScreen.idle;
import static com.drabetix.clapp.ui.ad.AdPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapp.ui.ad.AdActivity;
import com.drabetix.clapp.ui.ad.AdPages;
import com.drabetix.clapp.ui.fragments.SearchTabTest;
import com.drabetix.clapp.ui.home.HomeActivity;
import com.drabetix.clapp.ui.home.HomeScreen;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.Categories;
import com.drabetix.clapplib.SearchArea;
import com.drabetix.clapplib.SearchCriteria;
import com.drabetix.clapplib.StubSite;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The results screen on the stub site's listings (stubs/server/data/listings.json). Bikes with
 * "bike" in the east bay and San Francisco are the Trek (2 hours old) and the kids' bike (26
 * hours): the pedals lack the word, the fixie is deleted, the Cannondale is in Seattle.
 */
@RunWith(RobolectricTestRunner.class)
public class AdCollectionActivityTest {
    /**
     * The expected titles, in display order, for the bike search across the two bay areas.
     */
    static final List<String> BIKES = Arrays.asList("Trek road bike 56cm", "Kids bike with training wheels");

    /**
     * Runs once before any test in the class, and every search in the class goes to this server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubSite.start();
    }

    static SearchArea area(String name, String site, String area) {
        // The host is the site name followed by the site's domain. area is the sub-area code,
        // which the boston test leaves empty to search the whole site.
        return new SearchArea().setName(name).setHostName(site + ".craigslist.org").setArea(area);
    }

    static SearchCriteria bikesInTheBay() {
        // bikeSearch already brings the east bay area, as SearchTabTest checks, and san francisco
        // is added as the second area.
        return HomeScreen.bikeSearch("bike").addSearchArea(area("san francisco", "sfbay", "sfc"));
    }

    /** The results screen as HomeActivity or the ad screen starts it, once its search has ended. */
    public static AdCollectionActivity open(Intent intent) throws Exception {
        // visible attaches the window so that views can be measured and clicked. The search runs
        // after setup returns, which is why the method waits on the progress view.
        AdCollectionActivity results = Robolectric.buildActivity(AdCollectionActivity.class, intent).setup().visible().get();
        waitFor(() -> results.findViewById(R.id.results_progress).getVisibility() == View.GONE);
        return results;
    }

    static AdCollectionActivity open(SearchCriteria criteria) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), AdCollectionActivity.class).putExtras(criteria.asBundle()));
    }

    /** The rows shown, laid out on a tall screen so every one is on it. */
    static List<View> rows(AdCollectionActivity results) {
        RecyclerView list = results.findViewById(R.id.results_list);
        // RecyclerView creates children only for rows that fit. Measuring with EXACTLY specs and
        // calling layout directly lays the list out at once, at a height no result list here
        // reaches.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a title_text view are not result rows and are left out.
            if (list.getChildAt(i).findViewById(R.id.title_text) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    public static List<String> titles(AdCollectionActivity results) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(results)) {
            titles.add(((TextView) row.findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    static String message(AdCollectionActivity results) {
        TextView message = results.findViewById(R.id.results_message);
        // A hidden message reads as the empty string, so text left in a GONE view is never
        // reported.
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : "";
    }

    @Test
    public void theSearchButtonListsTheMatchingAdsAndOpensOneAmongThem() throws Exception {
        // The home search button searches the saved default criteria, so setting them first fixes
        // what is searched.
        Searches.setDefault(bikesInTheBay());
        HomeActivity home = HomeScreen.start(0).get();
        home.findViewById(R.id.action_search).performClick();
        // The click only records the intent, and the results activity is built from it by open.
        Intent started = shadowOf(home).getNextStartedActivity();

        AdCollectionActivity results = open(started);

        assertEquals(BIKES, titles(results));
        View trek = rows(results).get(0);
        assertEquals("$450", ((TextView) trek.findViewById(R.id.price_text)).getText().toString());
        assertEquals("oakland", ((TextView) trek.findViewById(R.id.location_text)).getText().toString());

        // The second row is the kids' bike, and its click must start AdActivity with that ad in
        // the extras.
        rows(results).get(1).performClick();
        Intent adIntent = shadowOf(results).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), adIntent.getComponent().getClassName());
        assertEquals("Kids bike with training wheels", Ad.fromBundle(results, adIntent.getExtras()).title());
        // AdActivity pages through the same results, read from the cache under "searchId".
        List<String> cached = new ArrayList<>();
        for (Ad ad : Clapp.getCollectionFromCache(adIntent.getIntExtra("searchId", -1))) {
            cached.add(ad.title());
        }
        assertEquals(BIKES, cached);
    }

    @Test
    public void theHtmlFeedListsTheSameAds() throws Exception {
        // Stores FeedSource2 as 2 with commit, which writes synchronously, before
        // getUpdatedPreferences makes the app read the preferences again.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("FeedSource2", "2").commit();
        Clapp.getUpdatedPreferences();

        assertEquals(BIKES, titles(open(bikesInTheBay())));
    }

    /**
     * For sale in the two areas from $30 to $500 with pictures: the pedals have no picture, the
     * truck costs more.
     */
    @Test
    public void aPriceRangeAndPicturesOnlyNarrowTheResults() throws Exception {
        // Clearing the terms and switching to category sss widens the search to every for-sale ad
        // in the two areas, five of them in the stub data.
        SearchCriteria forSale = bikesInTheBay().setSearchTerms("").setCategory(Categories.getCategory("sss"));
        assertEquals(5, titles(open(forSale)).size());

        // The setters return the criteria, so the same object is narrowed and then searched again.
        forSale.setMin(30).setMax(500).setHasImages(true);
        assertEquals(Arrays.asList("Trek road bike 56cm", "Oak dining table and 4 chairs", "Kids bike with training wheels"),
                titles(open(forSale)));
    }

    @Test
    public void noMatchSaysSo() throws Exception {
        assertEquals("No ads found", message(open(bikesInTheBay().setSearchTerms("unicycle"))));
    }

    @Test
    public void aBlockedAnswerShowsTheBlockedIpDialog() throws Exception {
        // While the BLOCKED file exists, the stub server answers as blocked. finally removes it
        // even if opening the screen throws.
        Path blocked = Paths.get("stubs/server/data/BLOCKED");
        AdCollectionActivity results;
        try {
            Files.createFile(blocked);
            results = open(bikesInTheBay());
        } finally {
            Files.deleteIfExists(blocked);
        }

        // The blocked answer leaves no rows and shows a dialog whose texts include the blocked
        // title string.
        assertTrue(titles(results).isEmpty());
        assertTrue(dialogTexts(), dialogTexts().contains(results.getString(R.string.craigslist_blocked_title)));
    }

    /** A class-1 RSS title with no place that ends in its price loses only the price. */
    @Test
    public void anRssTitleEndingInItsPriceKeepsItsLastLetter() throws Exception {
        // An extra boston listing whose title has no place and whose price is 900. The empty area
        // searches the whole site.
        Path extra = Paths.get("stubs/server/data/test-search-title.json");
        AdCollectionActivity results;
        try {
            Files.write(extra, ("[{\"id\": 7012349901, \"site\": \"boston\", \"category\": \"bia\", "
                    + "\"title\": \"Brompton folding bike\", \"price\": 900, \"posted\": \"1h\"}]").getBytes());
            results = open(new SearchCriteria(area("boston", "boston", "")).setCategory(Categories.getCategory("bia")));
        } finally {
            Files.deleteIfExists(extra);
        }

        // The row keeps the full name, last letter included, while the price goes to its own field
        // as $900.
        View row = rows(results).get(0);
        assertEquals("Brompton folding bike", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        assertEquals("$900", ((TextView) row.findViewById(R.id.price_text)).getText().toString());
    }

    @Test
    public void theViewAsMenuSwitchesTheRows() throws Exception {
        AdCollectionActivity results = open(bikesInTheBay());
        // The default layout gives each row a preview image view.
        assertTrue(rows(results).get(0).findViewById(R.id.list_image) != null);

        // Choosing view-as none through the menu stores ListNoPreview as the results layout. idle
        // lets the list rebind its rows before they are read again.
        shadowOf(results).clickMenuItem(R.id.action_viewas_none);
        idle();

        assertEquals(Clapp.ViewAs.ListNoPreview, Clapp.getResultsLayout());
        assertEquals(BIKES, titles(results));
        assertTrue(rows(results).get(0).findViewById(R.id.list_image) == null);
    }

    /** Browse: For Sale, Bikes, its preset search "Road bikes", in the areas of the search form. */
    @Test
    public void browseReachesACategorysResults() throws Exception {
        Searches.setDefault(bikesInTheBay());
        // Tab index 3 is the one whose android.R.id.list holds the browse rows. The areas of the
        // search come from the default set just above.
        HomeActivity home = HomeScreen.start(3).get();
        View browse = home.findViewById(android.R.id.list);
        // Each tap goes one level deeper: the category group, the category, then its preset
        // search.
        for (String row : new String[] {"For Sale", "Bikes", "Bikes - Road bikes"}) {
            SearchTabTest.tapSelector(browse, row);
        }

        AdCollectionActivity results = open(shadowOf(home).getNextStartedActivity());
        // The message is the assertion text, so a failure shows what the screen reported.
        assertEquals(message(results), Arrays.asList("Trek road bike 56cm"), titles(results));
    }

    /** The ad page's "more ads by this poster" lists the poster's ads (the Trek's seller also sells pedals). */
    @Test
    public void anAdsPosterHasTheirOtherAdsListed() throws Exception {
        AdActivity ad = AdPages.open(AdPages.partialAd(AdPages.TREK));
        // The more-ads row starts the results screen with a searchUrl extra in place of criteria.
        ad.findViewById(R.id.more_container).performClick();
        Intent started = shadowOf(ad).getNextStartedActivity();
        assertTrue(started.hasExtra("searchUrl"));

        // The poster's other ad, the pedals, is listed after TREK.
        assertEquals(Arrays.asList("Trek road bike 56cm", "Shimano SPD pedals"), titles(open(started)));
    }
}
