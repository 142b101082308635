package com.drabetix.clapp.ui.home;

import static com.drabetix.clapp.ui.ad.AdPages.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapplib.Categories;
import com.drabetix.clapplib.SearchArea;
import com.drabetix.clapplib.SearchCriteria;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the home, settings, about and posting tests share. */
public final class HomeScreen {
    private HomeScreen() {
    }

    /** The launcher screen for a user past the onboarding, opened on the given tab. */
    public static ActivityController<HomeActivity> start(int tab) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("OnboardingSeen", true).putInt("CurrentTab", tab).commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup().visible();
        idle();
        return home;
    }

    /** A search for bikes in the east bay (SF Bay Area). */
    public static SearchCriteria bikeSearch(String terms) {
        return new SearchCriteria().setSearchTerms(terms)
                .setCategory(Categories.getCategory("bia"))
                .addSearchArea(new SearchArea().setName("east bay").setHostName("sfbay.craigslist.org").setArea("eby"));
    }

    /** The texts a user sees in a view tree, one per line. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The texts of the dialog shown last, or "" when none is showing. */
    public static String dialogTexts() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** Taps the drawer entry with that text. */
    public static void drawer(HomeActivity home, String entry) {
        ListView list = home.findViewById(R.id.left_drawer_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(((HomeActivity.DrawerItem) list.getAdapter().getItem(i)).Text)) {
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + entry);
    }

    /** How many searches (saved, recurring, history) are stored. */
    public static int storedSearches() {
        try (Cursor searches = Searches.getSearches()) {
            return searches.getCount();
        }
    }

    /** The search cards on the Bookmarks tab. */
    public static String bookmarks(HomeActivity home) throws Exception {
        waitFor(() -> home.findViewById(R.id.searches_view) != null);
        idle();
        return texts(home.findViewById(R.id.searches_view));
    }
}
