/*
 * Describes a search either as one fixed URL or as SearchCriteria spanning several areas, and runs
 * it. search() visits each area index; for RSS it fetches pages through one RssHandler, and for
 * HTML it calls JsoupHandler once, storing each area's items under its index in SearchResults.
 * Per-area starting indexes advance as pages arrive so getSearchUrl yields the next page, and the
 * first error ends the whole search.
 */
package com.drabetix.clapplib;

import android.annotation.SuppressLint;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;

import okhttp3.HttpUrl;

import timber.log.Timber;

@SuppressLint({ "UseSparseArrays"})
public class SearchRequest {
	private SearchCriteria mSearchCriteria;
	private HttpUrl searchUrl;
	private AdFeedSource mFeedSource;
	// One paging offset per search area, all starting at 0; the URL constructor has a single slot.
	private int[] mStartingIndexes;
	
	public SearchRequest(String searchUrlString) {
		this.searchUrl = HttpUrl.parse(searchUrlString);
		this.mSearchCriteria = null;
		this.mFeedSource = AdFeedSource.HTML;
		this.mStartingIndexes = new int[] {0};
	}
	
	public SearchRequest(SearchCriteria searchCriteria) {
		this.mSearchCriteria = searchCriteria;
		this.mFeedSource = AdFeedSource.RSS;
		this.mStartingIndexes = new int[searchCriteria.getSearchAreaCount()];
	}
	
	public AdFeedSource getFeedSource() {
		return mFeedSource;
	}

	public SearchRequest setFeedSource(AdFeedSource feedSource) {
		// For a fixed URL, RSS appends format=rss to the URL and any other source falls back to
		// HTML; with criteria, the source is only recorded and applied when URLs are built.
		if (this.searchUrl != null) {
			if (feedSource == AdFeedSource.RSS) {
				this.searchUrl = this.searchUrl.newBuilder()
						.addQueryParameter("format", "rss")
						.build();
				this.mFeedSource = feedSource;
			} else {
				this.mFeedSource = AdFeedSource.HTML;
			}
		} else {
			this.mFeedSource = feedSource;
		}
		return this;
	}
	
	public Category getSearchCategory() {
		return (mSearchCriteria != null) ? mSearchCriteria.getCategory() : null;
	}
	
	public SearchArea getSearchArea(int locationIndex) {
		return (mSearchCriteria != null) ? mSearchCriteria.getSearchArea(locationIndex) : null;
	}
	
	public HttpUrl getSearchUrl(int locationIndex) {
		// Criteria build the URL from the source, the area and its current offset; a fixed URL
		// ignores the index.
		return (mSearchCriteria != null) ? mSearchCriteria.getSearchUrl(mFeedSource, locationIndex, mStartingIndexes[locationIndex]) : searchUrl;
	}
	
	public int getSearchCount() {
		return (mSearchCriteria != null) ? mSearchCriteria.getSearchAreaCount() : 1;
	}

	public SearchRequest addSearchLocation(int locationIndex, int startingIndex) {
		mStartingIndexes[locationIndex] = startingIndex;
		return this;
	}
	
	public int getStartingIndex(int locationIndex) {
		return mStartingIndexes[locationIndex];
	}
	
	public SearchRequest setStartingIndex(int locationIndex, int startingIndex) {
		mStartingIndexes[locationIndex] = startingIndex;
		return this;
	}

	public SearchResults search() {
		SearchResults results = new SearchResults();

		AdFeedSource source;
		int maxResults = 100;

		for (int ii = 0; ii < getSearchCount(); ++ii) {

			HttpUrl url = getSearchUrl(ii);
			if (url != null) {
				String searchUrl = url.toString();
				Timber.i(searchUrl);

				try {
					// An IllegalArgumentException from analytics logging is swallowed so it cannot
					// stop the search.
					Answers.getInstance().logSearch(new SearchEvent()
							.putQuery(searchUrl));
				} catch (IllegalArgumentException e) {
				}

				Throwable error = null;
				AdCollection items;

				source = getFeedSource();
				if (source != AdFeedSource.HTML) {
					RssHandler rssHandler = new RssHandler();
					items = new AdCollection();
					// Pages are fetched until 100 items are gathered, and a page of fewer than 25
					// is taken as the last. With pages of 25 the offset moves 0, 25, 50, 75 and
					// the loop ends at 100.
					while (items.size() < maxResults) {
						AdCollection newItems = rssHandler.search(url);
						error = rssHandler.getError();
						if (error != null) {
							break;
						}
						items.addAll(newItems);
						if (newItems.size() < 25) break;

						// grab more results
						setStartingIndex(ii, getStartingIndex(ii) + newItems.size());
						url = getSearchUrl(ii);
					}
				} else {
					JsoupHandler htmlHandler = new JsoupHandler();
					items = htmlHandler.search(url);
					error = htmlHandler.getError();
				}

				// An error from any area replaces all results, including those of areas already
				// collected.
				if (error != null) {
					results.setError(error);
					return results;
				}

				results.addResult(ii, items);
			}
		}

		return results;
	}

	@Override
	public String toString() {
		return "Search Request: " + mFeedSource.toString() + ": " + (mSearchCriteria != null ? mSearchCriteria.toString() : searchUrl);
	}
}
