/*
 * Shows a search-ad banner as a full-width item in the staggered ad list. The constructor inflates
 * the item layout, makes it span every column, creates a SearchAdView and appends it to the item
 * view. bind then builds a DynamicHeightSearchAdRequest whose colours follow the app's dark or
 * light theme and whose query comes from the search criteria. If a load fails, the listener logs
 * the error code and queues removal of the view. After that adView is null and bind requests
 * nothing.
 */
package com.drabetix.clapp.ui.adlist;

import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest;
import com.google.android.gms.ads.search.SearchAdView;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapplib.Categories;
import com.drabetix.clapplib.Category;
import com.drabetix.clapplib.SearchCriteria;

import timber.log.Timber;

public class SearchAdViewHolder extends ViewHolder {

    // the group that contains our ad view and posting view
    ViewGroup postingsAdView;

    // the ad container for our searchAds
    SearchAdView adView;

    /**
     * The cast below assumes the parent RecyclerView uses a StaggeredGridLayoutManager, since
     * inflating with the parent gives the item the layout params of that manager.
     */
    SearchAdViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_searchad, parent, false));

        postingsAdView = ButterKnife.findById(itemView, R.id.posting_view);

        StaggeredGridLayoutManager.LayoutParams layoutParams =
                (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();

        // Full span makes the ad take a whole row across all columns instead of a single cell.
        layoutParams.setFullSpan(true);

        // set up the adView
        // Create an ad.
        adView = new SearchAdView(parent.getContext());
        adView.setAdSize(AdSize.SEARCH);
        adView.setAdUnitId("ms-app-pub-0000000000000000");
        adView.setVisibility(View.VISIBLE);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();

            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                // log the error and drop the view
                if (adView != null) {

                    // Error codes other than these four fall through without being logged.
                    switch (i) {
                        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                            Timber.e("Ads: Internal Error");
                            break;

                        case AdRequest.ERROR_CODE_INVALID_REQUEST:
                            Timber.e("Ads: Invalid Request");
                            break;

                        case AdRequest.ERROR_CODE_NETWORK_ERROR:
                            Timber.e("Ads: Network Error");
                            break;

                        case AdRequest.ERROR_CODE_NO_FILL:
                            Timber.e("Ads: No Fill");
                            break;
                    }

                    // The removal runs later from the view's message queue. The inner null check
                    // stops a second queued removal from calling destroy on a view that has
                    // already been cleared.
                    adView.post(new Runnable() {
                        @Override
                        public void run() {

                            // now lets get rid of the view since its already broken
                            if (adView != null) {
                                adView.setVisibility(View.GONE);
                                adView.destroy();
                                adView = null;
                            }
                        }
                    });
                }
            }
        });

        // Add the AdView to the view hierarchy with
        // MATCH_PARENT width, and wrap_content height:
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ((ViewGroup) itemView).addView(adView, params);
    }

    /**
     * Binds the current search criteria to the adView so it knows what ads
     * to present
     *
     * @param searchCriteria
     */
    public void bind(SearchCriteria searchCriteria) {

        // adView is null once a failed load has been cleaned up, and then no request is made.
        if (adView != null) {
            DynamicHeightSearchAdRequest.Builder builder = new DynamicHeightSearchAdRequest.Builder();
            // Asks for one test ad. A dark theme gets background #1E1E1E with text, border and
            // annotation #F1F1F1, and a light theme gets the reverse. Link colours are the same in
            // both.
            builder.setNumber(1)
                    .setDetailedAttribution(false)
                    .setIsPlusOnesEnabled(true)
                    .setIsTitleBold(true)
                    .setAdTest(true)
                    .setLongerHeadlines(true)
                    .setColorBackground(Clapp.getAppTheme().isDark() ? "#1E1E1E" : "#F1F1F1")
                    .setColorText(Clapp.getAppTheme().isDark() ? "#F1F1F1" : "#1E1E1E")
                    .setColorBorder(Clapp.getAppTheme().isDark() ? "#F1F1F1" : "#1E1E1E")
                    .setColorAnnotation(Clapp.getAppTheme().isDark() ? "#F1F1F1" : "#1E1E1E")
                    .setColorTitleLink("#FF5722")
                    .setColorDomainLink("#FF5722")
                    .setIsLocationEnabled(true);

            // now we specify the query term
            if (searchCriteria != null) {

                String query;

                // The query is the explicit search terms when present. Otherwise it is the
                // keywords of the category matching the criteria's code, and if no category
                // matches, the stored category name.
                if (TextUtils.isEmpty(searchCriteria.getSearchTerms())) {

                    Category category = Categories.getCategory(searchCriteria.getCategoryCode());

                    if (category != null) {
                        query = category.keywords();
                    } else {
                        query = searchCriteria.getCategoryName();
                    }
                } else {
                    query = searchCriteria.getSearchTerms();
                }

                // When the criteria are null, no query is set and the request is built without
                // one.
                builder.setQuery(query);
            }

            // now we bind to it
            adView.loadAd(builder.build());
        }
    }
}
