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
import com.drabetix.clapplib.SearchCriteria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Links: a craigslist link from another app opens the app's own screen; "redirect" false opens the browser. */
@RunWith(RobolectricTestRunner.class)
public class UrlHandlerActivityTest {

    @Test
    public void craigslistAdLinkFromOutsideLandsOnTheAdScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(TREK))
                .setClass(RuntimeEnvironment.getApplication(), UrlHandlerActivity.class);
        final UrlHandlerActivity handler = Robolectric.buildActivity(UrlHandlerActivity.class, link).setup().get();
        waitFor(handler::isFinishing);
        Intent next = shadowOf(handler).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), next.getComponent().getClassName());

        AdActivity page = Robolectric.buildActivity(AdActivity.class, next).setup().get();
        waitFor(() -> page.findViewById(R.id.title) != null);
        assertTrue(((TextView) page.findViewById(R.id.title)).getText().toString().startsWith("Trek road bike 56cm"));
    }

    @Test
    public void craigslistSearchLinkOpensTheResultsScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sfbay.craigslist.org/search/eby/bia?hasPic=1"))
                .setClass(RuntimeEnvironment.getApplication(), UrlHandlerActivity.class);
        final UrlHandlerActivity handler = Robolectric.buildActivity(UrlHandlerActivity.class, link).setup().get();
        waitFor(handler::isFinishing);
        Intent next = shadowOf(handler).getNextStartedActivity();
        assertEquals(AdCollectionActivity.class.getName(), next.getComponent().getClassName());
        SearchCriteria criteria = SearchCriteria.fromBundle(next.getExtras());
        assertEquals("bia", criteria.getCategory().code());
        assertEquals("eby", criteria.getSearchArea(0).getArea());
        assertTrue(criteria.hasImages());
    }

    @Test
    public void linkWithoutRedirectOpensInTheBrowser() {
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        installApp("browser", web);
        Intent link = new Intent(RuntimeEnvironment.getApplication(), UrlHandlerActivity.class)
                .setData(Uri.parse(TREK)).putExtra("redirect", false);
        UrlHandlerActivity handler = Robolectric.buildActivity(UrlHandlerActivity.class, link).setup().get();
        Intent next = shadowOf(handler).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(TREK, next.getDataString());
        assertEquals("com.example.browser", next.getPackage());
        assertTrue(handler.isFinishing());
    }
}
