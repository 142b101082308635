package com.drabetix.clapp.tasks;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.drabetix.clapplib.SearchRequest;
import com.drabetix.clapplib.SearchResults;

import java.security.InvalidParameterException;

import timber.log.Timber;

/**
 * Runs a SearchRequest and keeps the results so they can be delivered again when the loader
 * restarts.
 */
public class SearchLoader extends AsyncTaskLoader<SearchResults>
{
        // We hold a reference to the Loader's data here.
        SearchResults mResults = null;

        /**
         * Not used by the load itself. It is stored only for clients to read through
         * isLookForNewItems.
         */
        boolean mLookForNewItems = false;

        SearchRequest mSearchRequest;

        public SearchLoader(Context context, SearchRequest searchRequest, boolean lookforNewItems)
        {
            super(context);

            mSearchRequest = searchRequest;
            mLookForNewItems = lookforNewItems;
        }


        public SearchRequest getSearchRequest()
        {
            return mSearchRequest;
        }

        public SearchResults getSearchResults()
        {
            return mResults;
        }

        public boolean isLookForNewItems()
        {
            return mLookForNewItems;
        }

        /**
         * This is where the bulk of our work is done.  This function is called in a background thread
         * and should generate a new set of data to be published to the UI thread.
         */

        @Override
        public SearchResults loadInBackground()
        {
            SearchResults outData;

            Timber.d("loadInBackground");

            if (mSearchRequest == null)
            {
                // A missing request yields results that carry an error, rather than an exception.
                outData = new SearchResults(new InvalidParameterException("No search criteria was specified."));
            }
            else
            {
                // Once results are kept, a forced reload returns them again without searching.
                if (mResults != null)
                {
                    // use the previously-fetched results
                    outData = mResults;
                }
                else
                {
                    outData = mSearchRequest.search();
                    System.gc();
                }
            }

            return outData;
        }

        /**
         * Called when there is new data to deliver to the client.  The super class will take care of
         * delivering it; the implementation here just adds a little more logic.
         */
        @Override
        public void deliverResult(SearchResults results)
        {
            if (results == null)
                Timber.d("deliverResult: results: null");
            else if (results.getError() != null)
                Timber.d("deliverResult: results: %s, ", results.getError().getMessage());
            else
                Timber.d("deliverResult: results: items valid");


            // Results that arrive after a reset are dropped and not kept.
            if (isReset())
            {
                Timber.d("deliverResult: isReset/ignored");
                return;
            }

            // Keep the results so they can be redelivered when loading starts again.
            mResults = results;
            super.deliverResult(results);
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading()
        {
            if (mResults != null)
            {
                Timber.d("onStartLoading: deliverResults");
                // Kept results are delivered again before deciding whether to reload.
                deliverResult(mResults);
            }

            // A search is forced only when nothing is kept or the content changed.
            if (mResults == null || takeContentChanged())
            {
                Timber.d("onStartLoading: forceLoad");
                forceLoad();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        protected void onStopLoading()
        {
            Timber.d("onStopLoading");
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override
        protected void onReset()
        {
            // The base reset runs before the load is cancelled. mResults is not cleared here.
            super.onReset();

            Timber.d("onReset");

            // Ensure the loader is stopped
            onStopLoading();
        }
    }
