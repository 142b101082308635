/*
 * Robolectric tests of the home activity covering the launcher entry, the onboarding redirect, the
 * Bookmarks tab, the drawer, the update check and the rating prompt. Most tests go through
 * HomeScreen.start, which writes the onboarding flag and the current tab to the default
 * preferences before the activity is built, so the activity reads them during setup. The tests
 * idle the main looper after each step, because posted work is otherwise not run. The back helper
 * sends the key and then steps frames, so the drawer's closing slide can finish before the next
 * check.
 */
package com.drabetix.clapp.ui.home;

import static com.drabetix.clapp.ui.home.HomeScreen.bikeSearch;
import static com.drabetix.clapp.ui.home.HomeScreen.bookmarks;
import static com.drabetix.clapp.ui.home.HomeScreen.drawer;
import static com.drabetix.clapp.ui.home.HomeScreen.idle;
import static com.drabetix.clapp.ui.home.HomeScreen.start;
import static com.drabetix.clapp.ui.home.HomeScreen.storedSearches;
import static com.drabetix.clapp.ui.ad.AdPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapp.ui.activities.AboutActivity;
import com.drabetix.clapp.ui.fragments.SearchFragment;
import com.drabetix.clapp.ui.onboarding.OnboardingActivity;
import com.drabetix.clapp.ui.settings.SettingsActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The home screen: start, onboarding, the Bookmarks tab, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void appStartsToTheHomeScreenWithFourTabs() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent comes from the package manager's launcher entry, so this checks what
        // the app actually starts on.
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        // start(0) marks onboarding as seen, so the home activity opens on the first tab and
        // starts no other activity, which the last assertion checks.
        HomeActivity home = start(0).get();
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertTrue(tabs.isShown());
        assertTrue(((ViewPager) home.findViewById(R.id.pager)).getCurrentItem() == 0);
        // The first fragment held is the search tab's fragment, matching pager item 0.
        assertTrue(home.getSupportFragmentManager().getFragments().get(0) instanceof SearchFragment);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void onboardingSkipMarksItSeenSoTheNextStartGoesHome() {
        // No preferences are written here, so OnboardingSeen is unset and the home activity
        // redirects to onboarding instead of staying.
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent onboarding = shadowOf(first).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

        // The recorded onboarding intent is reused so the activity gets the same data, and idling
        // runs posted layout work before its texts are read.
        OnboardingActivity intro = Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup().visible().get();
        idle();
        assertTrue(HomeScreen.texts(intro.getWindow().getDecorView()).contains("Terms of Use"));
        intro.findViewById(R.id.skip).performClick();
        assertTrue(intro.isFinishing());
        assertTrue(Clapp.getOnboardingSeen());

        // The skip click stored the flag, so a second home activity starts nothing.
        HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void bookmarksTabListsASavedSearchAndDeletesIt() throws Exception {
        // The search is stored before the activity starts, so the Bookmarks tab (index 1) loads it
        // on its first read.
        Searches.saveSearch(bikeSearch("trek"), false);
        HomeActivity home = start(1).get();
        waitFor(() -> bookmarks(home).contains("trek"));
        RecyclerView list = home.findViewById(R.id.searches_view);
        // One stored search gives exactly one card.
        assertEquals(1, list.getChildCount());

        // A long click selects the card; idling applies the toolbar menu change before the delete
        // action's visibility is checked.
        list.getChildAt(0).performLongClick();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        idle();
        assertTrue(toolbar.getMenu().findItem(R.id.action_delete).isVisible());
        // Delete opens a confirmation dialog, and only its positive button removes the search.
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // The adapter empties first; the stored count and the empty-list text are then checked
        // against it.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, storedSearches());
        assertTrue(home.findViewById(R.id.empty_list_text).isShown());
    }

    @Test
    public void eachDrawerEntryOpensItsScreenAndBackClosesTheDrawerThenReturnsToSearch() {
        HomeActivity home = start(0).get();
        ViewPager pager = home.findViewById(R.id.pager);
        String[] tabs = {"Search", "Bookmarks", "Favorites", "Browse"};
        // Each tab's index is its position in the array, so drawer entry "Favorites" must leave
        // the pager at 2.
        for (int tab = 0; tab < tabs.length; tab++) {
            drawer(home, tabs[tab]);
            assertEquals(tab, pager.getCurrentItem());
        }
        drawer(home, "Settings");
        // Reading the started-for-result intent consumes it, so the About check below sees only
        // the About start.
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        drawer(home, "About & Feedback");
        assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer open at once.
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes it, so the pager stays on Browse (3), the last
        // tab the loop picked.
        back(home);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(3, pager.getCurrentItem());
        // With the drawer closed, back returns to the Search tab instead of leaving.
        back(home);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void checkForUpdatesSaysTheAppIsCurrent() {
        HomeActivity home = start(0).get();
        drawer(home, "Check for Updates");
        // The update check reports its result in an alert dialog, whose message is read here.
        assertEquals("The app is up to date.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aRatingIsAskedOnTheFifteenthLaunchAfterThreeDaysAndLaterCountsAgain() {
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        // 4 * 24 * 60 * 60 * 1000 = 345,600,000 ms puts the first launch four days back; going by
        // the assertions, the count 13 becomes 14 at the first start (no prompt) and 15 at the
        // second (prompt).
        rater.edit().putLong("launch_count", 13)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
        start(0);
        assertFalse(HomeScreen.dialogTexts().contains("Rate Postings"));

        start(0);
        assertTrue(HomeScreen.dialogTexts().contains("Rate Postings"));
        // The prompt's text also carries a support contact address.
        assertTrue(HomeScreen.dialogTexts().contains("support@helpdesk.example"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        // The neutral button resets the launch count to 0; the default -1 would show a missing
        // key.
        assertEquals(0, rater.getLong("launch_count", -1));
    }

    /**
     * Sends back to the activity, then runs 60 frames of 16 ms (960 ms) of main-looper time,
     * calling computeScroll on the drawer layout each frame so its slide advances; without the
     * frames the drawer could still count as open.
     */
    static void back(HomeActivity home) {
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // frames pass while the drawer slides shut
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            home.findViewById(R.id.drawer_layout).computeScroll();
        }
    }
}
