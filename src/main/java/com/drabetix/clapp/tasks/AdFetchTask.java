/*
 * Loader that downloads an ad's page off the UI thread and turns it into an AdFetchResult: a
 * removal error when the page shows one of the known removal notices, otherwise the ad updated
 * from the HTML with a linkified description. The last result is kept in fetchResult so
 * onStartLoading can redeliver it, and a new fetch runs only when there is none or the content has
 * changed.
 */
package com.drabetix.clapp.tasks;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.Spanned;
import android.text.TextUtils;

import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.HtmlUtils;
import com.drabetix.clapplib.HttpConnectionHelper;
import com.drabetix.clapplib.exceptions.AdRemovedException;

public class AdFetchTask extends AsyncTaskLoader<AdFetchResult>
{
    static final String TAG = "AdFetchTask";

    /**
     * Passed to HtmlUtils.fetchHtml as its timeout.
     */
    static final int CONNECT_TIMEOUT = 8000;


    Ad ad;
    boolean useCaches;
    HtmlUtils.OnClickLinkHandler clickHandler;
    AdFetchResult fetchResult;

    public AdFetchTask(Context context, Ad ad, boolean useCaches, HtmlUtils.OnClickLinkHandler clickHandler)
    {
        super(context);

        this.ad = ad;
        this.useCaches = useCaches;
        this.clickHandler = clickHandler;
        fetchResult = null;
    }


    @Override
    protected void onStartLoading()
    {
        // Deliver any previously loaded data immediately.
        if (fetchResult != null)
            deliverResult(fetchResult);

        // A cached result is still refetched when onContentChanged was called while stopped;
        // takeContentChanged also clears that flag.
        if ((takeContentChanged()) || (fetchResult == null))
            forceLoad();
    }


    @Override
    protected void onStopLoading()
    {
        cancelLoad();
    }

    @Override
    public void onCanceled(AdFetchResult adFetchResult)
    {
        super.onCanceled(adFetchResult);
    }

    @Override
    protected void onReset()
    {
        onStopLoading();
        // Dropping the result makes the next start fetch again.
        fetchResult = null;
    }


    @Override
    public void deliverResult(AdFetchResult adFetchResult)
    {
        if (isReset())
        {
            // The Loader has been reset; ignore the result and invalidate the data.
            fetchResult = null;
        }
        else
        {
            // Keep the result so it can be redelivered when loading starts again.
            fetchResult = adFetchResult;

            // If the Loader is started, deliver the results to the client.
            if (isStarted())
                super.deliverResult(fetchResult);
        }
    }



    @Override
    public AdFetchResult loadInBackground()
    {
        String html;
        AdFetchResult result;

        try
        {
            html = HtmlUtils.fetchHtml(ad.url(), useCaches ? HttpConnectionHelper.Caching.Enabled : HttpConnectionHelper.Caching.Disabled, CONNECT_TIMEOUT);
            if (TextUtils.isEmpty(html))
            {
            }

        } catch (Exception err)
        {
            // Any fetch failure is returned as the result's error rather than thrown.
            return new AdFetchResult(err);
        }

        // The removal notices are checked in order (deleted, expired, flagged), and each maps to
        // its own AdRemovedException reason.
        if (html.contains("This posting has been deleted by its author"))
        {
            return new AdFetchResult(new AdRemovedException(AdRemovedException.Why.Deleted));
        }
        else if (html.contains("This posting has expired"))
        {
            return new AdFetchResult((new AdRemovedException(AdRemovedException.Why.Expired)));
        }
        else if (html.contains("This posting has been flagged for removal"))
        {
            return new AdFetchResult(new AdRemovedException(AdRemovedException.Why.Flagged));
        }
        else if (!TextUtils.isEmpty(html))
        {
            Ad updatedAd = ad.buildUpon().updateFromAdHtml(html).build();
            result = new AdFetchResult(updatedAd);

            // Only a non-empty description is formatted, together with the posting id and
            // clickHandler.
            if (updatedAd.description().length() > 0)
            {
                Spanned linkedHtml = HtmlUtils.formatAndLinkifyHtml(updatedAd.description(),
                        Long.toString(ad.postingId()), clickHandler);
                result.spanned(linkedHtml);
            }
        }
        else
        {
            // Empty HTML yields the original ad unchanged, with no spanned text.
            result = new AdFetchResult(ad);
        }

        return result;
    }
}
