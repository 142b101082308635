/*
 * Checks the favourites flow from end to end. It stars an ad from its page, adds a second
 * favourite whose listing the stub no longer has, and hosts FavoritesFragment in a bare activity.
 * It then checks that a refresh keeps only the live ad with its stored page, and that tapping the
 * row opens the favourites pager on that ad. The list loads off the main thread, so every check on
 * it goes through waitFor.
 */
package com.drabetix.clapp.ui.activities;

import static com.drabetix.clapp.ui.ad.AdPages.DELETED;
import static com.drabetix.clapp.ui.ad.AdPages.TREK;
import static com.drabetix.clapp.ui.ad.AdPages.click;
import static com.drabetix.clapp.ui.ad.AdPages.open;
import static com.drabetix.clapp.ui.ad.AdPages.partialAd;
import static com.drabetix.clapp.ui.ad.AdPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.TextView;

import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Favorites;
import com.drabetix.clapp.ui.home.FavoritesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Favourites: the ad page's star, the Favorites tab, its refresh, and paging through favourites. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void starAddsTheAdToTheFavoritesTabAndRefreshDropsRemovedOnes() throws Exception {
        Favorites.loadFavorites();
        click(open(partialAd(TREK)).findViewById(R.id.action_favorite));
        // starred while it was still up; the site has removed it since
        Favorites.addFavorite(partialAd(DELETED));

        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FavoritesFragment tab = new FavoritesFragment();
        // commitNow attaches the fragment synchronously, so its list view can be found on the next
        // line.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        final RecyclerView list = home.findViewById(R.id.favorites_view);
        // Both favourites show before the refresh: the starred one and the one added directly.
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        tab.onRefresh();
        // The adapter count alone could drop before layout. The child count also has to reach 1 so
        // that getChildAt(0) below has a row to click.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        Cursor favorites = Favorites.getFavorites();
        assertTrue(favorites.moveToFirst());
        assertEquals(TREK, favorites.getString(favorites.getColumnIndex("url")));
        // The remaining favourite keeps its url and non-empty page HTML in the database.
        assertFalse(TextUtils.isEmpty(favorites.getString(favorites.getColumnIndex("html"))));
        favorites.close();

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        // The intent the row click started is used to build the favourites pager, which must show
        // the ad's title once it loads.
        FavoriteAdActivity pager = Robolectric.buildActivity(FavoriteAdActivity.class, opened).setup().get();
        waitFor(() -> pager.findViewById(R.id.title) != null);
        assertTrue(((TextView) pager.findViewById(R.id.title)).getText().toString().startsWith("Trek road bike 56cm"));
    }
}
