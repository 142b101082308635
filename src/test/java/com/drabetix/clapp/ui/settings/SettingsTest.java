/*
 * Covers the Settings screen opened for a result from the home drawer: summaries reflect stored
 * preferences, a new theme reaches the home toolbar once the result returns, and the clear-history
 * and clear-cache entries empty their stores. Helpers find the SettingsFragment by id, read a
 * preference's summary and call its click listener directly. Stored data is created first, and
 * waitFor polls for the asynchronous effects.
 */
package com.drabetix.clapp.ui.settings;

import static com.drabetix.clapp.ui.home.HomeScreen.bikeSearch;
import static com.drabetix.clapp.ui.home.HomeScreen.bookmarks;
import static com.drabetix.clapp.ui.home.HomeScreen.drawer;
import static com.drabetix.clapp.ui.home.HomeScreen.idle;
import static com.drabetix.clapp.ui.home.HomeScreen.start;
import static com.drabetix.clapp.ui.home.HomeScreen.storedSearches;
import static com.drabetix.clapp.ui.ad.AdPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapp.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

/** The Settings screen, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsShowTheirCurrentValuesAndANewThemeShowsOnReturnHome() {
        // Values are committed before the screen opens, so the summaries read them at setup;
        // CacheMax 16384 shows as 16 megabytes, that is 16384 / 1024.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DistanceUnit", "1").putString("CacheMax", "16384").putString("CacheLocation", "1").commit();
        ActivityController<HomeActivity> home = start(0);
        drawer(home.get(), "Settings");
        // Settings is started for a result, and its intent is captured to build the activity and
        // later to route the result home.
        IntentForResult request = shadowOf(home.get()).getNextStartedActivityForResult();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup();

        assertEquals("Kilometers", summary(settings, "DistanceUnit"));
        assertEquals("16 megabyte(s)", summary(settings, "CacheMax"));
        assertEquals("Internal Storage", summary(settings, "CacheLocation"));
        // Only the start of the feed source summary is checked.
        assertTrue(summary(settings, "FeedSource2").startsWith("RSS Feed"));
        // Theme was not stored above, so its summary shows the default.
        assertEquals("Grey Light", summary(settings, "Theme"));

        ListPreference theme = (ListPreference) fragment(settings).findPreference("Theme");
        // what the list dialog does on a choice: ask the change listener, then store
        if (theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "6")) {
            theme.setValue("6");
        }
        // Idling lets the summary refresh before it is read.
        idle();
        assertEquals("Teal Light", summary(settings, "Theme"));
        settings.get().onBackPressed();
        // The result code Settings set on back is returned to home, which must then apply the new
        // theme.
        shadowOf(home.get()).receiveResult(request.intent, shadowOf(settings.get()).getResultCode(), null);
        idle();

        // The toolbar's background is a ColorDrawable, and its color must match the teal resource.
        int toolbar = ((ColorDrawable) home.get().findViewById(R.id.toolbar).getBackground()).getColor();
        assertEquals(ContextCompat.getColor(home.get(), R.color.material_teal), toolbar);
    }

    @Test
    public void clearHistoryEmptiesTheBookmarksHistory() throws Exception {
        // One bookmark and one history entry are stored; waitFor holds until both are saved, so
        // the clear runs on both.
        Searches.saveSearch(bikeSearch("trek"), false);
        Searches.saveHistory(bikeSearch("schwinn"));
        waitFor(() -> storedSearches() == 2);

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        click(settings, "ClearHistory");

        HomeActivity home = start(1).get();
        // The bookmark survives the clear while the history entry is gone, so only history is
        // emptied.
        waitFor(() -> bookmarks(home).contains("trek"));
        assertFalse(bookmarks(home).contains("schwinn"));
    }

    @Test
    public void clearCacheEmptiesTheImageCache() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images/cached.jpg");
        image.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so the assert confirms the cache
        // holds a fresh file.
        assertTrue(image.createNewFile());
        click(Robolectric.buildActivity(SettingsActivity.class).setup(), "ClearCache");
        // The cache is cleared asynchronously, so the test polls until the file is gone.
        waitFor(() -> !image.exists());
    }

    private static SettingsFragment fragment(ActivityController<SettingsActivity> settings) {
        return (SettingsFragment) settings.get().getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    private static String summary(ActivityController<SettingsActivity> settings, String key) {
        // String.valueOf turns a null summary into "null" instead of throwing, so a missing
        // summary fails as a mismatch.
        return String.valueOf(fragment(settings).findPreference(key).getSummary());
    }

    private static void click(ActivityController<SettingsActivity> settings, String key) {
        Preference preference = fragment(settings).findPreference(key);
        // Calls the listener directly, as AboutTest does, with no need to find the preference's
        // row.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }
}
