/*
 * Checks rules of the Ad model that the ad screen depends on, fetching listing pages from the stub
 * server through CraigslistUrl. Each test starts from AdPages.partialAd(TREK), which holds little
 * more than the URL. The tests fill that ad in either by fetching its page or by feeding HTML to
 * its builder, then read back the fields that the screen uses.
 */
package com.drabetix.clapp.ui.ad;

import static com.drabetix.clapp.ui.ad.AdPages.TREK;
import static com.drabetix.clapp.ui.ad.AdPages.partialAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.CraigslistUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the ad that the ad screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    @Test
    public void fetchedAdKeepsItsPageSoItIsNotFetchedAgain() throws Exception {
        // fetchAd loads the listing page for the partial ad, and html() must hold the page body,
        // here recognised by a phrase from the description.
        Ad fetched = CraigslistUrl.fetchAd(partialAd(TREK));
        assertTrue(fetched.html().contains("Shimano Sora groupset"));
        // An ad that already carries its page must come back from fetchCompleteAd as the very same
        // instance, which assertSame checks by reference. single() also fails if the observable
        // emits no item or several.
        assertSame(fetched, CraigslistUrl.fetchCompleteAd(fetched).toBlocking().single());
    }

    @Test
    public void flagUrlNamesTheAdsCategory() throws Exception {
        // The cat query parameter of the flag URL is the category of the ad's URL, bia here.
        assertEquals("bia", CraigslistUrl.fetchAd(partialAd(TREK)).getFlagUrl().queryParameter("cat"));
    }

    @Test
    public void rootRelativeReplyAndContactLinksGetOneSlash() {
        // The hrefs start with a slash, so the builder must join each one to the host of the ad's
        // URL.
        Ad ad = partialAd(TREK).buildUpon().updateFromAdHtml("<body>"
                + "<a id=\"replylink\" href=\"/reply/sfo/bia/7012340001\">reply</a>"
                + "<a class=\"showcontact\" href=\"/fb/sfo/bia/7012340001\">show contact info</a></body>").build();
        // The bundle that carries the ad between screens holds its reply and contact links.
        String carried = ad.toBundle().getString("cl-ad");
        assertTrue(carried.contains("\"http://sfbay.craigslist.org/reply/sfo/bia/7012340001\""));
        assertTrue(carried.contains("\"http://sfbay.craigslist.org/fb/sfo/bia/7012340001\""));
        // Joining a host that ends in a slash to a path that starts with one would leave //reply
        // or //fb in the carried links.
        assertFalse(carried.contains("//reply") || carried.contains("//fb"));
    }
}
