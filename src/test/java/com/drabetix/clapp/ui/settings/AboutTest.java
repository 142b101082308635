/*
 * Opens the About screen and fires each of its preferences, checking that each shows the expected
 * dialog text, web page, mail intent or activity. The click helper calls a preference's click
 * listener directly, and assertStarted takes the next started activity, so every click's intent is
 * consumed in turn. A second test builds the open-source libraries screen from the intent About
 * started and waits for its list to fill.
 */
package com.drabetix.clapp.ui.settings;

import static com.drabetix.clapp.ui.ad.AdPages.waitFor;
import static com.drabetix.clapp.ui.home.HomeScreen.dialogTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.drabetix.clapp.R;
import com.drabetix.clapp.ui.activities.AboutActivity;
import com.drabetix.clapp.ui.dialog.WebpageDialog;
import com.drabetix.clapp.ui.onboarding.OnboardingActivity;
import com.mikepenz.aboutlibraries.ui.LibsActivity;
import com.mikepenz.aboutlibraries.ui.item.LibraryItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** About & Feedback: each entry opens what it names. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void eachEntryOpensWhatItNames() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        AboutFragment entries = (AboutFragment) about.getFragmentManager().findFragmentById(R.id.about_fragment);
        // The summary shows the app's version name with the version code in brackets.
        assertEquals("Version 1.0 (1)", entries.findPreference("aboutClapp").getSummary());

        // dialogTexts reads the texts of the dialog that is currently shown, so each check follows
        // its own click.
        click(entries, "aboutClapp");
        assertTrue(dialogTexts().contains("About Postings"));
        assertTrue(dialogTexts().contains("Postings: search Craigslist from your phone."));
        click(entries, "terms");
        assertTrue(dialogTexts().contains("End User License Agreement"));
        assertTrue(dialogTexts().contains("By using it you accept these terms."));
        click(entries, "privacy");
        assertTrue(dialogTexts().contains("Privacy Policy"));
        assertTrue(dialogTexts().contains("on your device only"));
        click(entries, "buyClapp");
        assertTrue(dialogTexts().contains("Coming soon"));

        click(entries, "aboutCraigslist");
        // The Craigslist entry opens a WebpageDialog whose WebView shadow records the last URL
        // loaded.
        WebView page = ((WebpageDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.webview);
        assertEquals("http://www.craigslist.org/about/terms.of.use", shadowOf(page).getLastLoadedUrl());

        click(entries, "support");
        // Support sends mail through ACTION_SENDTO with a mailto URI; the address is the URI's
        // scheme-specific part.
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@helpdesk.example", mail.getData().getSchemeSpecificPart());
        click(entries, "onboarding");
        // Each assertStarted pops the next started activity, so the order of clicks must match the
        // order of checks.
        assertStarted(about, OnboardingActivity.class);
        click(entries, "openSource");
        assertStarted(about, LibsActivity.class);
    }

    @Test
    public void openSourceLibrariesListsTheLibraries() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        click((AboutFragment) about.getFragmentManager().findFragmentById(R.id.about_fragment), "openSource");
        // LibsActivity is built from the intent the About screen started, as if it had been
        // launched for real.
        LibsActivity libs = Robolectric.buildActivity(LibsActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        ItemAdapter<?> list = (ItemAdapter<?>) ((RecyclerView) libs.findViewById(R.id.cardListView)).getAdapter();
        List<String> names = new ArrayList<>();
        // The library list fills asynchronously; the poll collects the library names from the
        // adapter until at least one LibraryItem shows up.
        waitFor(() -> {
            for (Object item : list.getAdapterItems()) {
                if (item instanceof LibraryItem) names.add(((LibraryItem) item).library.getLibraryName());
            }
            return !names.isEmpty();
        });
        assertTrue(names.toString(), names.contains("Google Maps Android API utility library"));
    }

    /**
     * Calls the click listener directly instead of clicking a list row, so the preference need not
     * be on screen.
     */
    private static void click(AboutFragment entries, String key) {
        Preference preference = entries.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /**
     * Compares class names, since the started intent names its target component only by class.
     */
    private static void assertStarted(Activity from, Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
