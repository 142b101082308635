/*
 * Pages through the favorites cursor, building one AdFragment per row, and opens on the row whose
 * url equals the favoriteUrl extra, or on the first row. Toggling a favorite on any page sets
 * RESULT_FAVORITE_CHANGED. Nothing resets that result, so the caller sees it once any change
 * happened.
 */
package com.drabetix.clapp.ui.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Favorites;
import com.drabetix.clapp.ui.ad.AdFragment;
import com.drabetix.clapp.ui.adapters.CursorFragmentStatePagerAdapter;
import com.drabetix.clapplib.Ad;

public class FavoriteAdActivity extends AppCompatActivity
                                implements AdFragment.AdFragmentListener {
    public static final int RESULT_FAVORITE_CHANGED = 2001;

    @Override
    public void onFavoriteChanged(Ad ad, boolean state) {
        // Set whatever the ad or new state; the caller learns only that something changed.
        setResult(RESULT_FAVORITE_CHANGED);
    }

    @Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
        Clapp.setActivityTheme(this);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Keeps one page built on each side of the visible one.
        pager.setOffscreenPageLimit(1);
        pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.page_margin));

        Cursor cursor = Favorites.getFavorites();
        int startingPosition = 0;

		//noinspection ConstantConditions
        if (getIntent().getExtras() != null) {
			String favoriteUrl = getIntent().getStringExtra("favoriteUrl");
            // Despite its name, idIndex holds the index of the url column.
            int idIndex = cursor.getColumnIndex("url");

            int position = 0;

            // Starting before the first row, position counts the rows ahead of the match. Example:
            // urls a, b, c with favoriteUrl b break with position 1.
            while (cursor.moveToNext()) {
                String url = cursor.getString(idIndex);

                if (favoriteUrl.equals(url)) {
                    break;
                }

                position++;
            }

            // The cursor is rewound to its first row before the pager adapter takes it.
            cursor.moveToFirst();

            // With no match the loop runs out with position equal to the row count, e.g. 3 for
            // three rows, and this resets it to the first page.
            if (position >= cursor.getCount()) {
                position = 0;
            }

            startingPosition = position;
		}

        FavoriteAdAdapter adapter = new FavoriteAdAdapter(FavoriteAdActivity.this, getSupportFragmentManager(), cursor);

        pager.setAdapter(adapter);		
    	pager.setCurrentItem(startingPosition);	
	}
	
    class FavoriteAdAdapter extends CursorFragmentStatePagerAdapter {
        public FavoriteAdAdapter(Context context, FragmentManager fm, Cursor cursor) {
            super(context, fm, cursor);
        }

        @Override
        public Fragment getItem(Context context, Cursor cursor) {
            // Built from the row at the cursor's current position and tagged as coming from
            // favorites.
            Ad ad = Ad.fromCursor(cursor, Ad.Source.Favorite);
            AdFragment fragment = new AdFragment();
            fragment.setArguments(ad.toBundle());

            return fragment;
        }
    }
}
