/*
 * Pages through found ads and opens on the one whose url equals the adUrl extra. With a searchId
 * of zero or more the rows come from that search alone; otherwise they come from the content
 * provider's "unique" path over all found items. Toggling a favorite on any page sets
 * RESULT_FAVORITE_CHANGED for the caller.
 */
package com.drabetix.clapp.ui.activities;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.ui.ad.AdFragment;
import com.drabetix.clapp.ui.adapters.CursorFragmentStatePagerAdapter;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.ClappContract;

public class FoundAdActivity extends AppCompatActivity
                                implements AdFragment.AdFragmentListener {
    public static final int ACTIVITY_ID = 2020;
    public static final int RESULT_FAVORITE_CHANGED = 2001;

    @Override
    public void onFavoriteChanged(Ad ad, boolean state) {
        // Stays set for the rest of the activity once any page reports a favorite change.
        setResult(RESULT_FAVORITE_CHANGED);
    }

    @Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
        Clapp.setActivityTheme(this);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(1);
        pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.page_margin));

        // -1 is the default when the extra is missing and selects the "unique" query below.
        int searchId = getIntent().getIntExtra("searchId", -1);
		String adUrl = getIntent().getStringExtra("adUrl");

        Cursor cursor;

        if (searchId >=0) {
            // The id is formatted into the selection text, e.g. searchId 7 gives "_searchId = 7".
            String selection = String.format("%s = %d", "_searchId", searchId);
            cursor = getContentResolver().query(ClappContract.FoundItems.CONTENT_URI, null, selection, null, null);
        }
        else {
            // Appends the path segment "unique" to the found-items URI; which rows this returns is
            // decided by the provider.
            Uri uri = ClappContract.FoundItems.CONTENT_URI.buildUpon().appendPath("unique").build();

            cursor = getContentResolver().query(uri, null, null, null, null);
        }

        int position = 0;

		//noinspection ConstantConditions
        if (getIntent().getExtras() != null) {
            int idIndex = cursor.getColumnIndex("url");

            // Position counts the rows before the first url equal to adUrl, e.g. urls x, y, z and
            // adUrl z give position 2.
            while (cursor.moveToNext()) {
                String url = cursor.getString(idIndex);

                if (adUrl.equals(url)) {
                    break;
                }

                position++;
            }
            // Rewinds so the adapter starts from the first row.
            cursor.moveToFirst();

            // No match leaves position at the row count; it falls back to page 0.
            if (position >= cursor.getCount()) {
                position = 0;
            }
		}

        FoundAdAdapter adapter = new FoundAdAdapter(FoundAdActivity.this, getSupportFragmentManager(), cursor);

        pager.setAdapter(adapter);		
    	pager.setCurrentItem(position);	
	}
	
    class FoundAdAdapter extends CursorFragmentStatePagerAdapter {
        public FoundAdAdapter(Context context, FragmentManager fm, Cursor cursor) {
            super(context, fm, cursor);
        }

        @Override
        public Fragment getItem(Context context, Cursor cursor) {
            // Tagged as a found item, so each page's AdFragment knows where the ad came from.
            Ad ad = Ad.fromCursor(cursor, Ad.Source.FoundItem);
            AdFragment fragment = new AdFragment();
            fragment.setArguments(ad.toBundle());

            return fragment;
        }
    }
}
