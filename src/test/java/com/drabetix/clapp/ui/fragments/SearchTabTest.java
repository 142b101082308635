/*
 * Drives the search form on the home screen's first tab, the category list and the saved-search
 * edit screen, and checks what each of them stores through Searches and the content provider. The
 * static helpers find a view by its visible label and climb to the GenericSelector that owns it,
 * so the tests tap rows the way a user does. AdCollectionActivityTest uses tapSelector too. Each
 * change to the form is written to the default search as it happens. The tests read that back
 * directly or by starting the home screen again.
 */
package com.drabetix.clapp.ui.fragments;

import static com.drabetix.clapp.ui.home.HomeScreen.bookmarks;
import static com.drabetix.clapp.ui.home.HomeScreen.dialogTexts;
import static com.drabetix.clapp.ui.home.HomeScreen.idle;
import static com.drabetix.clapp.ui.home.HomeScreen.texts;
import static com.drabetix.clapp.ui.ad.AdPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapp.ui.activities.CategoryListActivity;
import com.drabetix.clapp.ui.activities.SearchDetailActivity;
import com.drabetix.clapp.ui.home.HomeActivity;
import com.drabetix.clapp.ui.home.HomeScreen;
import com.drabetix.clapp.ui.widgets.GenericSelector;
import com.drabetix.clapplib.Categories;
import com.drabetix.clapplib.Category;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.SearchArea;
import com.drabetix.clapplib.SearchCriteria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Search tab's form (SearchFragment) on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchTabTest {

    /** The first text view (a row's label) that reads the given text. */
    static View row(View root, String label) {
        // A depth-first search in child order. contentEquals compares the label with the view's
        // CharSequence text, whether or not that text is a String.
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when no text view under root reads the label.
        return null;
    }

    /** Taps a GenericSelector row (the category row, a category in the list ...) by its label. */
    public static void tapSelector(View root, String label) {
        // Climbs from the label to its enclosing GenericSelector. A label that is not found leaves
        // view null, and the loop then fails with an exception instead of tapping a wrong row.
        View view = row(root, label);
        while (!(view instanceof GenericSelector)) {
            view = (View) view.getParent();
        }
        view.findViewById(R.id.criteria_selector).performClick();
        // idle runs the work the click posted, such as starting the category list.
        idle();
    }

    /** Picks a category the way the user does: the category row opens the list, a tap returns it. */
    public static void pickCategory(Activity host, String current, String category) {
        tapSelector(host.getWindow().getDecorView(), current);
        // Tapping the current category's row requests the list with startActivityForResult. The
        // recorded request is read here because the list activity is not actually launched.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(CategoryListActivity.class.getName(), request.intent.getComponent().getClassName());
        CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class, request.intent).setup().visible().get();
        idle();
        tapSelector(list.getWindow().getDecorView(), category);
        assertTrue(list.isFinishing());
        // The result code and intent of the finished list are delivered to the host as if the list
        // had returned them.
        shadowOf(host).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
    }

    @Test
    public void theFormKeepsItsCriteriaAsTheDefaultSearch() {
        Searches.setDefault(HomeScreen.bikeSearch(""));
        HomeActivity home = HomeScreen.start(0).get();

        EditText terms = home.findViewById(R.id.criteria_searchterm_edit);
        terms.setText("trek");
        // Picking Cars & Trucks sets category cta, which the saved default is checked for below.
        pickCategory(home, "Bikes", "Cars & Trucks");
        // The new category brings its own filters: price range and the cars' attributes.
        View form = home.findViewById(R.id.search_criteria_viewholder);
        assertTrue(texts(form), texts(form).contains("Transmission"));
        ((CompoundButton) ((View) row(form, "Pictures Only").getParent()).findViewById(R.id.criteria_checkbox)).setChecked(true);

        // No save action is pressed: the default search already holds each change.
        SearchCriteria saved = Searches.getDefault();
        assertEquals("trek", saved.getSearchTerms());
        assertEquals("cta", saved.getCategoryCode());
        assertTrue(saved.hasImages());
        // The area that bikeSearch brought survives the category change.
        assertEquals("east bay", saved.getSearchArea(0).getName());

        // The next start shows the same search.
        HomeActivity again = HomeScreen.start(0).get();
        assertEquals("trek", ((EditText) again.findViewById(R.id.criteria_searchterm_edit)).getText().toString());
        assertTrue(texts(again.findViewById(R.id.search_criteria_viewholder)).contains("Cars & Trucks"));
    }

    @Test
    public void searchingWithoutALocationAsksForOne() {
        // The criteria have terms but no search area.
        Searches.setDefault(new SearchCriteria().setSearchTerms("bike"));
        HomeActivity home = HomeScreen.start(0).get();

        home.findViewById(R.id.action_search).performClick();
        idle();

        // Nothing is started, and the screen shows the select-location text.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(texts(home.getWindow().getDecorView()).contains(home.getString(R.string.select_location)));
    }

    static SearchFragment searchForm(HomeActivity home) {
        // Returns the first SearchFragment among the home activity's fragments, or null when there
        // is none.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchFragment) {
                return (SearchFragment) fragment;
            }
        }
        return null;
    }

    /** Each area searched gets its own recent-locations row, counted per search. */
    @Test
    public void searchingRemembersEachAreaAsARecentLocation() throws Exception {
        // One history entry for san francisco gives one recent-location row with count 1.
        Searches.saveHistory(new SearchCriteria(new SearchArea().setName("san francisco").setHostName("sfbay.craigslist.org").setArea("sfc")));
        waitFor(() -> recentLocations().size() == 1);
        Searches.setDefault(HomeScreen.bikeSearch("bike").addSearchArea(
                new SearchArea().setName("san francisco").setHostName("sfbay.craigslist.org").setArea("sfc")));
        HomeActivity home = HomeScreen.start(0).get();

        home.findViewById(R.id.action_search).performClick();
        // Searching east bay and san francisco adds east bay with count 1 and raises san francisco
        // to 2. The wait ends only when the old count of 1 is gone.
        waitFor(() -> recentLocations().size() == 2 && !recentLocations().contains("san francisco sfc 1"));

        assertEquals("[east bay eby 1, san francisco sfc 2]", recentLocations().toString());
    }

    /**
     * Each row reads as name, area and search_count, sorted so the result does not depend on the
     * provider's order.
     */
    static List<String> recentLocations() {
        List<String> rows = new ArrayList<>();
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ClappContract.RecentLocations.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndex("name")) + " " + cursor.getString(cursor.getColumnIndex("area"))
                    + " " + cursor.getInt(cursor.getColumnIndex("search_count")));
        }
        cursor.close();
        Collections.sort(rows);
        return rows;
    }

    /**
     * Bookmarking as recurring stores a recurring search while the form's own criteria stay as they
     * were; the Bookmarks tab lists it and its Edit opens the search in the edit form.
     */
    @Test
    public void aBookmarkedSearchIsListedAndEdited() throws Exception {
        Searches.setDefault(HomeScreen.bikeSearch("trek"));
        HomeActivity home = HomeScreen.start(0).get();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // Saving from the form asks whether to bookmark the search as recurring, and POSITIVE
        // accepts.
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        assertTrue(dialogTexts().contains("Bookmark as a recurring search?"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(searchForm(home).getSearchCriteria().isRecurring());

        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        // Tab index 1 lists the bookmarks. It fills after the page change, and a search that has
        // never run reads as never searched.
        waitFor(() -> bookmarks(home).contains("trek"));
        assertTrue(bookmarks(home).contains("never searched"));
        ((RecyclerView) home.findViewById(R.id.searches_view)).getChildAt(0).performLongClick();
        // The long click selects the first bookmark, and idle lets the toolbar take its edit
        // action.
        idle();
        toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        // The edit screen is built from the intent recorded for the result request.
        SearchDetailActivity detail = Robolectric.buildActivity(SearchDetailActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().visible().get();
        idle();

        View form = detail.findViewById(R.id.search_criteria_viewholder);
        // The edit form hides the search action, and its notify checkbox is on because the
        // bookmark was saved as recurring.
        assertFalse(detail.findViewById(R.id.action_search).isShown());
        assertTrue(((CompoundButton) ((View) row(form, "Notify me of new items").getParent()).findViewById(R.id.criteria_checkbox)).isChecked());
        ((EditText) detail.findViewById(R.id.criteria_searchterm_edit)).setText("trek 56cm");
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);

        // A successful save finishes the edit screen, and the bookmarks list then shows the new
        // terms.
        assertTrue(detail.isFinishing());
        waitFor(() -> bookmarks(home).contains("trek 56cm"));
    }

    /** An edit that would duplicate another saved search is refused, and the edit screen stays. */
    @Test
    public void aFailedSaveKeepsTheEditScreenOpen() {
        // Two saved searches that differ only in their terms. The edit screen loads schwinn
        // through the content URI that saveSearch returned.
        Searches.saveSearch(HomeScreen.bikeSearch("trek"), false);
        Uri schwinn = Searches.saveSearch(HomeScreen.bikeSearch("schwinn"), false);
        SearchDetailActivity detail = Robolectric.buildActivity(SearchDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchDetailActivity.class).setData(schwinn)).setup().visible().get();
        idle();

        ((EditText) detail.findViewById(R.id.criteria_searchterm_edit)).setText("trek");
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        idle();

        // Changing schwinn's terms to trek would equal the other saved search. The save is
        // refused, a message is shown and the screen stays open.
        assertFalse(detail.isFinishing());
        assertTrue(texts(detail.getWindow().getDecorView()).contains("Unable to save changes, result would duplicate another search."));
    }

    /** On a short screen the category list opens scrolled to the current category. */
    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void theCategoryListOpensAtTheCurrentCategory() {
        // On a 240dp-high screen only a few rows fit, so the cta row is among the shown texts only
        // if the list starts at or near it.
        CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CategoryListActivity.class).putExtra("categoryCode", "cta")).setup().visible().get();
        idle();

        assertTrue(texts(list.findViewById(android.R.id.list)).contains("Cars & Trucks"));
    }

    /**
     * Filters the form has no row for (an unsearchable date, an unknown type) are passed over, and
     * numbers past the int range are taken without a crash, then or at the next start.
     */
    @Test
    public void theFormTakesOddFiltersAndHugeNumbers() {
        Category apartments = Categories.getCategory("apa");
        // Changes the apartments category in place before the form is built: movein_date becomes
        // unsearchable and pets_cat gets the type range.
        apartments.findAttributeById("movein_date").mSearchable = false;
        apartments.findAttributeById("pets_cat").mType = "range";
        Searches.setDefault(HomeScreen.bikeSearch("").setCategory(apartments));
        HomeActivity home = HomeScreen.start(0).get();

        ViewGroup filters = home.findViewById(R.id.filter_header).findViewById(R.id.criteria_header);
        // Three filter rows remain. 99999999999 is larger than Integer.MAX_VALUE, 2147483647, so
        // the min filter in child 0 stores -1 instead of an overflowed value.
        assertEquals(3, filters.getChildCount());
        ((EditText) filters.getChildAt(0).findViewById(R.id.criteria_value)).setText("99999999999");
        ((EditText) filters.getChildAt(2).findViewById(R.id.criteria_value)).setText("99999999999");
        assertEquals(-1, Searches.getDefault().getMin());

        HomeActivity again = HomeScreen.start(0).get();
        filters = again.findViewById(R.id.filter_header).findViewById(R.id.criteria_header);
        // After a restart, child 2 shows the same digits, so that filter keeps the large value as
        // text and restoring it does not crash.
        assertEquals("99999999999", ((EditText) filters.getChildAt(2).findViewById(R.id.criteria_value)).getText().toString());
    }
}
