/*
 * Loader that begins an ad post: it requests the home page of the posting item's host, then
 * downloads the posting form and hands its content to PostInputExtractor.parseFormInfo. Each
 * request goes through get, which sends it once for its status and again for the body only on a
 * 200. Failures are logged, and loadInBackground always returns null, so the client receives a
 * null PostResponse.
 */
package com.drabetix.clapp.tasks;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.drabetix.clapp.data.PostInputExtractor;
import com.drabetix.clapp.data.PostResponse;
import com.drabetix.clapplib.HttpConnectionHelper;
import com.drabetix.clapplib.PostingItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;

import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class AdPostLoader extends AsyncTaskLoader<PostResponse>
{
    static class LocalResponse
    {
        /**
         * Status and body of one request; Content stays null unless the status was 200.
         */
        int ResponseCode;
        String ResponseMessage;
        String Content;
    }

    static final String CHAR_SET = "Windows-1252";

    PostingItem mPostingItem;


    public AdPostLoader(Context context, PostingItem adPost)
    {
        super(context);

        mPostingItem = adPost;
    }


    @Override
    public PostResponse loadInBackground()
    {
        Timber.d("loadInBackground");

        if (mPostingItem == null)
        {
        }

        postAd();
        return null;
    }


    LocalResponse get(URL url) throws IOException
    {
        Request request = new Request.Builder().url(url).build();
        Response response = HttpConnectionHelper.getClient(HttpConnectionHelper.Caching.Disabled).newCall(request).execute();

        new Request.Builder()
            .url(url)
            .headers(response.headers())
            .build();

        LocalResponse loc = new LocalResponse();
        loc.ResponseCode = response.code();
        loc.ResponseMessage = response.message();
        // The first response is closed once its code and message are read; its body is not read.
        response.close();

        if (response.code() == 200)
        {
            StringBuilder html = new StringBuilder();
            Response getResponse;
            try
            {
                // The same request is sent a second time to read the body; timeouts and other I/O
                // errors are logged with the URL and rethrown to postAd.
                getResponse = HttpConnectionHelper.getClient(HttpConnectionHelper.Caching.Disabled).newCall(request).execute();
            }
            catch (SocketTimeoutException ex)
            {
                Timber.e(ex, "Download timed out for %s: %s", url.toString(), ex.getMessage());
                throw ex;
            }
            catch (IOException ex)
            {
                Timber.e("Download failed for %s: %s", url.toString(), ex.toString());
                throw ex;
            }
            loc.Content = getResponse.body().string();
        }

        return loc;
    }


    void postAd()
    {
        try
        {
            LocalResponse postResponse;

            get(new URL("https://" + mPostingItem.location().getHostName()));

            // fetch the posting form and parse its form info
            URL postUrl = new URL("https://post.craigslist.org/c/min?lang=en");
            // If the form page does not answer 200, its Content is null when passed to
            // parseFormInfo.
            postResponse = get(postUrl);

            PostInputExtractor.parseFormInfo(postResponse.Content);
        }
        catch (Exception ex)
        {
            // Every exception in the sequence, including a malformed URL, ends the attempt here
            // and is only logged.
            Timber.e(ex, "Post Failed!: %s", ex.getMessage());
        }
    }



    @Override
    public void deliverResult(PostResponse results)
    {
        super.deliverResult(results);
    }



    @Override
    protected void onStartLoading()
    {
        Timber.d("onStartLoading: forceLoad");
        forceLoad();
    }

    @Override
    protected void onStopLoading()
    {
        Timber.d("onStopLoading");
        cancelLoad();
    }

    @Override
    protected void onReset()
    {
        super.onReset();
        Timber.d("onReset");

        onStopLoading();
    }
}
