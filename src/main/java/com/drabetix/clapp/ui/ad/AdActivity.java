package com.drabetix.clapp.ui.ad;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.AdCollection;

import java.security.InvalidParameterException;

import timber.log.Timber;

/**
 * An activity that shows a single ad, or a collection of ads as a swipeable strip of pages.
 */
public class AdActivity extends AppCompatActivity implements AdFragment.AdFragmentListener {

    public static final int ACTIVITY_ID = 1000;

    public static final int RESULT_AD_SHOWN = 2000;
    /**
     * Result code set for the caller once any favorite is toggled; later toggles set the same code
     * again.
     */
    public static final int RESULT_FAVORITE_CHANGED = 2001;

    static int CONTENT_VIEW_ID = 10000;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up.
        Clapp.setActivityTheme(this);

        // NOTE: a window feature request needs to be made before setContentView is called
        requestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

        // now initialize
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_ad_new);

        // Without extras the pager never gets an adapter, so the screen stays empty and only an
        // error is logged.
        if (getIntent().getExtras() == null) {
            Timber.e("Arguments to activity NOT specified!");
        } else {

            Ad ad = null;
            AdCollection ads = null;

            // The extras describe the ad that was opened. When they also carry a searchId, they
            // name a cached collection to page through.
            ad = Ad.fromBundle(this, getIntent().getExtras());

            if (getIntent().getExtras().containsKey("searchId")) {

                int searchId = getIntent().getExtras().getInt("searchId", -1);
                // The collection may be missing from the cache. In that case only the single ad is
                // shown.
                ads = Clapp.getCollectionFromCache(searchId);

            }

            // At least one of the two is needed, otherwise no page can be built.
            if (ads == null && ad == null) {
                throw new InvalidParameterException("Arguments to activity NOT specified!");
            }

            int adIndex = 0;

            // if we have a collection of ads, we need to find the correct
            // instance, otherwise we default to the first
            if (ads != null && ad != null) {
                // Postings are matched by id so the pager opens on the ad that was tapped. If
                // nothing matches, adIndex stays 0 and the first page is shown.
                for (int i = 0; i < ads.size(); i++) {
                    if (ads.get(i).postingId() == ad.postingId()) {
                        adIndex = i;
                        break;
                    }
                }

                if (adIndex >= ads.size()) {
                    adIndex = 0;
                }
            }

            ViewPager adPager = (ViewPager) findViewById(R.id.pager);

            // One page on either side is kept alive so a swipe shows the neighbouring page at
            // once.
            adPager.setOffscreenPageLimit(1);
            adPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.page_margin));

            // we are using a state adapter to retain the instances
            FragmentStatePagerAdapter adapter = ads != null ? new AdListFragmentAdapter(ads) : new AdListFragmentAdapter(ad);
            adPager.setAdapter(adapter);
            // This must follow setAdapter, because before that the pager has no pages to select.
            adPager.setCurrentItem(adIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                this.onBackPressed();
                return true;

            default:
                break;

        }

        return false;
    }


    @Override
    public void onBackPressed() {
        // pass on...
        super.onBackPressed();
    }

    @Override
    public void onFavoriteChanged(Ad ad, boolean isFavorite) {
        // Only the result code is reported; the caller is not told which ad changed or to what
        // state.
        AdActivity.this.setResult(RESULT_FAVORITE_CHANGED);
    }


    /***
     * An implementation of a pager adapter that is used when viewing a list of ads as a swipe
     * strip. A state adapter is used so that fragments of pages that are off screen are not kept.
     */
    class AdListFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * Exactly one of ads and ad is set, chosen by the constructor. getItem and getCount test
         * ad first.
         */
        AdCollection ads;
        Ad ad;

        public AdListFragmentAdapter(AdCollection ads) {
            super(getSupportFragmentManager());
            this.ads = ads;
            this.ad = null;
        }

        public AdListFragmentAdapter(Ad ad) {
            super(getSupportFragmentManager());
            this.ads = null;
            this.ad = ad;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built from the ad's bundle on every call, so pages dropped by the
            // state adapter can be rebuilt at any time.
            Fragment fragment = new AdFragment();

            if (ad != null) {
                // we have a single ad only
                fragment.setArguments(ad.toBundle());
            } else {
                // otherwise we set the ad based on the position
                fragment.setArguments(ads.get(position).toBundle());
            }

            return fragment;
        }

        @Override
        public int getCount() {

            if (ad != null)
                return 1;
            else
                return ads.size();
        }
    }
}
