/*
 * Fetches ad pages from the stub site, which is started once before the class. It checks the
 * parsed Ad, the AdRemovedException reason for each removed posting, and the BlockedIPException
 * raised when the site answers 403. The working directory must be the project root, because the
 * data paths are relative.
 */
package com.drabetix.clapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabetix.clapplib.exceptions.AdRemovedException;
import com.drabetix.clapplib.exceptions.BlockedIPException;

import java.io.File;

import okhttp3.HttpUrl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ad pages and blocked answers of the stub site (stubs/server/data/listings.json).
 */
@RunWith(RobolectricTestRunner.class)
public class PageFetchTest {
    private static final SearchArea EAST_BAY = new SearchArea().setName("east bay").setHostName("sfbay.craigslist.org").setArea("eby");

    @BeforeClass
    public static void startServer() throws Exception {
        StubSite.start();
    }

    @Test
    public void fetchAdFillsTheAdFromItsPage() throws Exception {
        Ad ad = CraigslistUrl.fetchAd(HttpUrl.get("https://sfbay.craigslist.org/eby/bia/7012340001.html"),
                Categories.getCategory("bia"), EAST_BAY);

        assertTrue(ad.title(), ad.title().startsWith("Trek road bike 56cm"));
        assertEquals("$450", ad.price());
        assertEquals("oakland", ad.location());
        // The page carries both a posting time and an update time, and the update must come out
        // later.
        assertTrue(ad.dateUpdated().isAfter(ad.datePosted()));
        assertTrue(ad.attributes(), ad.attributes().contains("Bicycle type: road"));
        assertEquals(37.8105, ad.latitude(), 1e-6);
        assertEquals(-122.2471, ad.longitude(), 1e-6);
        // Index 1 is the second picture, at the 600x450 size the ad page links its thumbnails to.
        assertEquals("http://images.craigslist.org/00a0a_trekroad2_600x450.jpg", ad.imageUrls().get(1).toString());
        assertTrue(ad.textDescription(), ad.textDescription().contains("Shimano Sora groupset"));
        // The page links to /search/sss?userid=... as a relative path; the Ad must hold it as a
        // full http URL on the fetched page's host.
        assertEquals("http://sfbay.craigslist.org/search/sss?userid=u-eby-dana", ad.moreAdsUrl().toString());
    }

    @Test
    public void fetchAdThrowsAdRemovedExceptionForARemovedAd() throws Exception {
        // Each row is a posting URL and the name of the reason expected from e.why().
        String[][] removed = {
                {"https://sfbay.craigslist.org/eby/bia/7012340020.html", "Deleted"},
                {"https://sfbay.craigslist.org/sfc/fua/7012340021.html", "Expired"},
                {"https://sfbay.craigslist.org/pen/ela/7012340022.html", "Flagged"}};
        for (String[] posting : removed) {
            try {
                CraigslistUrl.fetchAd(HttpUrl.get(posting[0]), null, EAST_BAY);
                fail(posting[0]);
            } catch (AdRemovedException e) {
                assertEquals(posting[1], e.why().name());
            }
        }
    }

    @Test
    public void fetchHtmlTurnsA403IntoBlockedIPException() throws Exception {
        File blocked = new File("stubs/server/data/BLOCKED");
        // The assertion fails if a BLOCKED file is left from an earlier run. While the file
        // exists, the stub answers 403 to every craigslist host except the image host.
        assertTrue(blocked.createNewFile());
        try {
            HtmlUtils.fetchHtml("https://sfbay.craigslist.org/search/sss", HttpConnectionHelper.Caching.Disabled, 4000);
            fail();
        } catch (BlockedIPException e) {
            assertEquals("blocks-b1107@craigslist.org", e.getRespondToEmail());
        } finally {
            // Deleted in finally, because a leftover file would block every later test that uses
            // the stub site.
            blocked.delete();
        }
    }
}
