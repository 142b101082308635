/*
 * Starts UrlHandlerActivity with craigslist links and checks where it sends them. An ad link leads
 * to AdActivity, and a search link leads to AdCollectionActivity with the link's criteria. With
 * the "redirect" extra false, the link goes to an installed browser instead. The first two tests
 * wait for the handler to finish before reading the intent it started, and then build the target
 * screen from that intent. The search test writes an extra listing that the @After method deletes.
 */
package com.drabetix.clapp.ui.activities;

import static com.drabetix.clapp.ui.ad.AdPages.TREK;
import static com.drabetix.clapp.ui.ad.AdPages.installApp;
import static com.drabetix.clapp.ui.ad.AdPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import com.drabetix.clapp.R;
import com.drabetix.clapp.ui.ad.AdActivity;
import com.drabetix.clapp.ui.adlist.AdCollectionActivity;
import com.drabetix.clapp.ui.adlist.AdCollectionActivityTest;
import com.drabetix.clapplib.SearchCriteria;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Links: a craigslist link from another app opens the app's own screen; "redirect" false opens the browser. */
@RunWith(RobolectricTestRunner.class)
public class UrlHandlerActivityTest {
    /**
     * A JSON file holding one extra Seattle listing; it is written only by the search-link test.
     */
    private final File touring = new File("stubs/server/data/test-touring.json");

    @After
    public void dropExtraListing() {
        touring.delete();
    }

    @Test
    public void craigslistAdLinkFromOutsideLandsOnTheAdScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(TREK))
                .setClass(RuntimeEnvironment.getApplication(), UrlHandlerActivity.class);
        final UrlHandlerActivity handler = Robolectric.buildActivity(UrlHandlerActivity.class, link).setup().get();
        // The handler starts its next screen only when it finishes, so the started intent is read
        // only after isFinishing turns true.
        waitFor(handler::isFinishing);
        Intent next = shadowOf(handler).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), next.getComponent().getClassName());

        // The ad screen is built from the handler's intent and must load the Trek ad's title.
        AdActivity page = Robolectric.buildActivity(AdActivity.class, next).setup().get();
        waitFor(() -> page.findViewById(R.id.title) != null);
        assertTrue(((TextView) page.findViewById(R.id.title)).getText().toString().startsWith("Trek road bike 56cm"));
    }

    /** Seattle's bikes are the Cannondale (stubs/server/data/listings.json) and this touring bike. */
    @Test
    public void craigslistSearchLinkOpensTheResultsScreen() throws Exception {
        Files.write(touring.toPath(), ("{\"listings\": [{\"id\": 7012349201, \"site\": \"seattle\", \"area\": \"see\","
                + " \"category\": \"bia\", \"title\": \"Surly touring bike\", \"price\": 900, \"hood\": \"fremont\","
                + " \"posted\": \"1h\", \"images\": [\"0b2b2_cannondale1\"], \"body\": \"Racks and fenders.\"}]}").getBytes(StandardCharsets.UTF_8));
        // The link carries the area "see", the category "bia", the query "touring" and hasPic=1,
        // and each of these must come back in the criteria below.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://seattle.craigslist.org/search/see/bia?query=touring&hasPic=1"))
                .setClass(RuntimeEnvironment.getApplication(), UrlHandlerActivity.class);
        final UrlHandlerActivity handler = Robolectric.buildActivity(UrlHandlerActivity.class, link).setup().get();
        waitFor(handler::isFinishing);
        Intent next = shadowOf(handler).getNextStartedActivity();
        assertEquals(AdCollectionActivity.class.getName(), next.getComponent().getClassName());
        // The criteria are rebuilt from the started intent's extras, so the link was turned into a
        // SearchCriteria bundle.
        SearchCriteria criteria = SearchCriteria.fromBundle(next.getExtras());
        assertEquals("bia", criteria.getCategory().code());
        assertEquals("see", criteria.getSearchArea(0).getArea());
        assertEquals("touring", criteria.getSearchTerms());
        assertTrue(criteria.hasImages());
        // Only the Surly listing matches the query "touring", so the results hold exactly that
        // title and not the Cannondale.
        assertEquals(Arrays.asList("Surly touring bike"), AdCollectionActivityTest.titles(AdCollectionActivityTest.open(next)));
    }

    @Test
    public void linkWithoutRedirectOpensInTheBrowser() {
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        // Registers a pretend browser for https VIEW intents, so the handler has an app to hand
        // the link to.
        installApp("browser", web);
        Intent link = new Intent(RuntimeEnvironment.getApplication(), UrlHandlerActivity.class)
                .setData(Uri.parse(TREK)).putExtra("redirect", false);
        UrlHandlerActivity handler = Robolectric.buildActivity(UrlHandlerActivity.class, link).setup().get();
        Intent next = shadowOf(handler).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(TREK, next.getDataString());
        // The outgoing intent is tied to the installed browser's package, com.example.browser.
        assertEquals("com.example.browser", next.getPackage());
        // No waitFor is needed here: the hand-off and finish happen during setup.
        assertTrue(handler.isFinishing());
    }
}
