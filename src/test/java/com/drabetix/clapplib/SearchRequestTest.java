/*
 * Runs the same east bay search through both feed sources, and through a request built from that
 * search's own URL. Each must give the same two titles in the same order.
 */
package com.drabetix.clapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Searches of the stub site (stubs/server/data/listings.json). For sale in the east bay between
 * $100 and $1000 gives the bike and the table, newest first: the pedals cost too little, the
 * truck too much, the fixie is deleted and the flat is housing.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRequestTest {
    private static final List<String> EXPECTED = Arrays.asList("Trek road bike 56cm", "Oak dining table and 4 chairs");

    @BeforeClass
    public static void startServer() throws Exception {
        StubSite.start();
    }

    private static SearchRequest eastBayForSale() {
        SearchArea eastBay = new SearchArea().setName("east bay").setHostName("sfbay.craigslist.org").setArea("eby");
        return new SearchRequest(new SearchCriteria(eastBay)
                .setCategory(Categories.getCategory("sss"))
                .setMin(100)
                .setMax(1000));
    }

    private static List<String> titles(SearchResults results) {
        // The error is checked first, so a failed fetch shows as that error rather than as missing
        // titles.
        assertNull(results.getError());
        List<String> titles = new ArrayList<>();
        for (Ad ad : results.getItems(0)) {
            titles.add(ad.title());
        }
        return titles;
    }

    @Test
    public void searchReadsTheMatchingListingsFromRss() {
        SearchResults results = eastBayForSale().search();

        assertEquals(EXPECTED, titles(results));
        Ad bike = results.getItems(0).get(0);
        assertEquals("$450", bike.price());
        assertEquals("oakland", bike.location());
        // The RSS feed carries one image per ad, the first, at 300x300.
        assertEquals("http://images.craigslist.org/00a0a_trekroad1_300x300.jpg", bike.imageUrl().toString());
    }

    @Test
    public void searchReadsTheMatchingListingsFromHtml() {
        SearchResults results = eastBayForSale().setFeedSource(AdFeedSource.HTML).search();

        assertEquals(EXPECTED, titles(results));
        Ad bike = results.getItems(0).get(0);
        assertEquals("$450", bike.price());
        assertEquals("oakland", bike.location());
        // The HTML results list every image id of a row, two for the bike, where RSS gives only
        // one.
        assertEquals(2, bike.imageUrls().size());
    }

    @Test
    public void aRequestForALinkSearchesThatPage() {
        // This is the URL of the HTML search's first page. A request built from it must search
        // that page and name its source as HTML in toString.
        String url = eastBayForSale().setFeedSource(AdFeedSource.HTML).getSearchUrl(0).toString();
        SearchRequest request = new SearchRequest(url);

        assertEquals(EXPECTED, titles(request.search()));
        assertEquals("Search Request: HTML: " + url, request.toString());
    }
}
