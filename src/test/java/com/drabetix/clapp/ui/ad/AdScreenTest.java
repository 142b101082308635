/*
 * Drives AdActivity and AdMapActivity under Robolectric against the stub server's listings, using
 * the AdPages helpers to open an ad, click views and wait for background work. An ad is opened
 * either from a search result list cached under a searchId passed in the intent, or as a single
 * partial ad whose page the activity fetches itself. The test that needs an extra listing writes a
 * JSON file into the stub server's data directory and deletes it in finally. Outside apps are
 * faked with installApp. Geocoding is replaced by the OaklandGeocoder shadow only in the test
 * whose Config names it.
 */
package com.drabetix.clapp.ui.ad;

import static com.drabetix.clapp.ui.ad.AdPages.TREK;
import static com.drabetix.clapp.ui.ad.AdPages.click;
import static com.drabetix.clapp.ui.ad.AdPages.installApp;
import static com.drabetix.clapp.ui.ad.AdPages.open;
import static com.drabetix.clapp.ui.ad.AdPages.partialAd;
import static com.drabetix.clapp.ui.ad.AdPages.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.IntentActions;
import com.drabetix.clapp.ui.activities.AdMapActivity;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.AdCollection;
import com.drabetix.clapplib.HtmlUtils;
import com.drabetix.clapplib.HttpConnectionHelper;
import com.drabetix.clapplib.SearchRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The ad screen on the stub server's listings: details, paging, removal, reply, flag, map. */
@RunWith(RobolectricTestRunner.class)
public class AdScreenTest {

    /**
     * Reads the text of the TextView with that id under root. The cast throws if the id belongs to
     * another kind of view, and a missing id ends in NullPointerException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * instantiateItem hands back the fragment that the adapter holds for that position. Its view
     * stays null until the fragment has been created, so callers wait for a non-null view before
     * reading from it.
     */
    static View page(ViewPager pager, int position) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    @Test
    public void adFromTheResultsShowsItsPageAndPagingMovesToTheNextResult() throws Exception {
        // Runs a real search on the stub server's bia listing and takes its first page of items,
        // index 0.
        AdCollection results = new SearchRequest("https://sfbay.craigslist.org/search/bia").search().getItems(0);
        // Finds the position of TREK by URL. If the search did not return it, the loop runs off
        // the end with an IndexOutOfBoundsException.
        int found = 0;
        while (!results.get(found).url().toString().equals(TREK)) found++;
        final int trek = found;
        // The id 5 must match the searchId extra below, because AdActivity reads the pager's list
        // back from the cache under that id.
        Clapp.addCollectionToCache(5, results);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class)
                .putExtras(results.get(trek).toBundle()).putExtra("searchId", 5);
        AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        final ViewPager pager = activity.findViewById(R.id.pager);
        // The page counts as ready once its fragment view exists and its progress bar is GONE,
        // which is when the fetched ad has been bound.
        waitFor(() -> page(pager, pager.getCurrentItem()) != null
                && page(pager, pager.getCurrentItem()).findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The pager must open on the position of the ad passed in the extras, not on 0.
        View shown = page(pager, trek);
        assertEquals(trek, pager.getCurrentItem());
        assertEquals("Trek road bike 56cm", text(shown, R.id.title));
        assertEquals("$450", text(shown, R.id.price));
        assertTrue(text(shown, R.id.description).contains("Shimano Sora groupset"));
        assertTrue(text(shown, R.id.attributes).contains("Condition: good"));
        // Two images give both the photos label and the image counter the value 2.
        assertEquals("2 Photos", text(shown, R.id.photos));
        assertEquals("2", text(shown, R.id.image_count));

        // Paging one step on shows the next search result, so this check requires that TREK is not
        // the last item in results.
        pager.setCurrentItem(trek + 1);
        waitFor(() -> page(pager, trek + 1) != null);
        assertEquals(results.get(trek + 1).title(), text(page(pager, pager.getCurrentItem()), R.id.title));

        // The cached results alone, with no ad in the extras, open on the first result.
        AdActivity byId = Robolectric.buildActivity(AdActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AdActivity.class).putExtra("searchId", 5)).setup().get();
        assertEquals(0, ((ViewPager) byId.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void removedAdSaysSo() throws Exception {
        // DELETED is a listing that the stub server serves as removed. The screen shows the
        // message container with the site's text and hides the message button.
        AdActivity activity = open(partialAd(AdPages.DELETED));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_container).getVisibility());
        assertEquals("This posting has been deleted by its author", text(activity.getWindow().getDecorView(), R.id.message_text));
        assertEquals(View.GONE, activity.findViewById(R.id.message_button).getVisibility());
    }

    @Test
    public void replyOffersThePostersPhoneAndEmailAndEachOpensItsApp() throws Exception {
        // Registers three fake apps that accept dial, sms view and plain-text send intents, so
        // each contact action resolves to a known component the test can compare against.
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addDataScheme("tel");
        ComponentName dialer = installApp("dialer", dial);
        IntentFilter sms = new IntentFilter(Intent.ACTION_VIEW);
        sms.addDataScheme("sms");
        ComponentName messages = installApp("messages", sms);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        ComponentName mail = installApp("mail", send);

        AdActivity activity = open(partialAd(TREK));
        View root = activity.getWindow().getDecorView();
        // Tapping reply fetches the reply details, and the email row turns VISIBLE only once they
        // have arrived.
        click(activity.findViewById(R.id.reply_container));
        waitFor(() -> activity.findViewById(R.id.email_container).getVisibility() == View.VISIBLE);

        // The reply also opens a dialog whose list items are MenuItems. Their titles are joined
        // one per line so that a failing assertion prints all the offered options.
        ListView sheet = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        StringBuilder offered = new StringBuilder();
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            offered.append(((MenuItem) sheet.getAdapter().getItem(i)).getTitle()).append('\n');
        }
        assertTrue(offered.toString(), offered.toString().contains("dana.rides@example.com"));
        // stripSeparators drops formatting such as dashes, spaces and parentheses, so the check
        // holds for any display format as long as the number ends in these ten digits.
        assertTrue(PhoneNumberUtils.stripSeparators(text(root, R.id.call)).endsWith("5105550142"));
        assertEquals("dana.rides@example.com", text(root, R.id.email));

        click(activity.findViewById(R.id.call_container));
        // getNextStartedActivity removes the intent it returns, so each of the three checks sees
        // only the intent its own tap started.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(dialer, call.getComponent());
        assertTrue(PhoneNumberUtils.stripSeparators(call.getData().getSchemeSpecificPart()).endsWith("5105550142"));

        click(activity.findViewById(R.id.email_container));
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(mail, email.getComponent());
        // The address travels in EXTRA_EMAIL as a one-element array.
        assertArrayEquals(new String[] {"dana.rides@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(activity.findViewById(R.id.text_container));
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals(messages, text.getComponent());
        assertEquals("sms", text.getData().getScheme());
        // the text row goes through the chooser, which remembers the app for the text button
        assertTrue(IntentActions.hasDefaultAction(IntentActions.Action.ContactText));
    }

    @Test
    public void flagMarksTheListingFlaggedOnTheSite() throws Exception {
        // Adds one portland listing to the stub server's data for this test only.
        File extra = new File("stubs/server/data/test-ad-flag.json");
        Files.write(extra.toPath(), ("[{\"id\": 7012349901, \"site\": \"portland\", \"category\": \"sof\","
                + " \"title\": \"Flag test posting\", \"posted\": \"1h\", \"body\": \"Guaranteed income!\"}]")
                .getBytes(StandardCharsets.UTF_8));
        // The finally block removes the file even when an assertion fails, so the extra listing
        // never reaches other tests.
        try {
            final Ad ad = partialAd("https://portland.craigslist.org/sof/7012349901.html");
            AdActivity activity = open(ad);
            // Tapping flag opens a confirmation dialog, and its positive button sends the flag to
            // the site.
            click(activity.findViewById(R.id.flag_container));
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            // Polls the listing page with caching disabled until the server's page reports the
            // posting flagged. A cached copy would keep returning the page as it was before the
            // flag.
            waitFor(() -> HtmlUtils.fetchHtml(ad.url(), HttpConnectionHelper.Caching.Disabled, 4000)
                    .contains("This posting has been flagged for removal"));
        } finally {
            extra.delete();
        }
    }

    @Test
    public void mapScreenNamesTheAdsPlace() throws Exception {
        AdActivity activity = open(partialAd(TREK));
        // Tapping the location row starts AdMapActivity, built below from the started intent.
        click(activity.findViewById(R.id.location_container));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdMapActivity.class.getName(), started.getComponent().getClassName());

        AdMapActivity map = Robolectric.buildActivity(AdMapActivity.class, started).setup().get();
        // With no address extra, the place label shows the ad's own coordinates in lat/lng text
        // form.
        assertEquals("lat/lng: (37.8105,-122.2471)", ((TextView) map.findViewById(R.id.place)).getText().toString());
        assertTrue(((Toolbar) map.findViewById(R.id.toolbar)).getTitle().toString().startsWith("Trek road bike 56cm"));
        assertMarker(map, "lat/lng: (37.8105,-122.2471)");
    }

    /** A Geocoder finding every address at one place in Oakland (ShadowGeocoder leaves bounded look-ups to the missing service). */
    @Implements(Geocoder.class)
    public static class OaklandGeocoder {
        /**
         * Replaces the bounded overload of getFromLocationName. It ignores the name, the limit and
         * the bounds, and returns one US address at fixed coordinates, so the test can predict
         * where the marker goes.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double south, double west, double north, double east) {
            Address found = new Address(Locale.US);
            found.setLatitude(37.8044);
            found.setLongitude(-122.2712);
            return Collections.singletonList(found);
        }
    }

    @Test
    @Config(shadows = OaklandGeocoder.class)
    public void mapScreenPutsTheMarkerAtTheAddressTheGeocoderFinds() throws Exception {
        // The title set here becomes the toolbar title, and assertMarker compares the marker text
        // with that title.
        Ad ad = partialAd("https://sfbay.craigslist.org/eby/bia/7012340002.html").buildUpon().title("Shimano SPD pedals").build();
        // With an address extra, the marker must land on the geocoder's result, 37.8044,-122.2712,
        // rather than on the coordinates the ad carries.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdMapActivity.class)
                .putExtras(ad.toBundle()).putExtra("address", "1 Broadway");
        AdMapActivity map = Robolectric.buildActivity(AdMapActivity.class, intent).setup().get();
        // The lookup completes after setup, so the test waits until the map view has a child
        // before checking the marker.
        waitFor(() -> ((ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getChildCount() > 0);
        assertMarker(map, "lat/lng: (37.8044,-122.2712)");
    }

    /** The map holds one marker, titled with the ad's title, at the place, and the camera is there. */
    static void assertMarker(AdMapActivity map, String place) {
        // The map fragment's view holds one TextView per marker. Each marker's text is its title
        // and its content description is its position.
        ViewGroup view = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        TextView marker = (TextView) view.getChildAt(0);
        assertEquals(1, view.getChildCount());
        assertEquals(((Toolbar) map.findViewById(R.id.toolbar)).getTitle().toString(), marker.getText().toString());
        assertEquals(place, marker.getContentDescription().toString());
        // The container's own content description gives the camera position, which must equal the
        // marker's place.
        assertEquals(place, view.getContentDescription().toString());
    }
}
