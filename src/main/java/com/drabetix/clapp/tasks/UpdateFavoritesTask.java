/*
 * Walks the saved favorites in the background while the network is connected, refetching each ad's
 * page. A 404 or a removal notice deletes the favorite through the content resolver, any other
 * page updates the stored ad, and a failed fetch leaves it alone. The cursor is then closed and
 * Favorites reloaded; afterwards, on the UI thread, the listener is told if its weak reference
 * still holds it.
 */
package com.drabetix.clapp.tasks;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.ClappApp;
import com.drabetix.clapp.dataAccess.Favorites;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.HtmlUtils;
import com.drabetix.clapplib.HttpConnectionHelper;
import com.drabetix.clapplib.exceptions.UnexpectedResponseException;

import java.lang.ref.WeakReference;

public class UpdateFavoritesTask extends AsyncTask<Void, Void, Void>
{
    UpdateFavoritesTaskListener listener;
    WeakReference<UpdateFavoritesTaskListener> listenerWeakReference;

    public interface UpdateFavoritesTaskListener
    {
        void onCompleted();
    }


    public UpdateFavoritesTask(UpdateFavoritesTaskListener listener)
    {
        // Only a weak reference is kept, so a pending task does not keep the listener alive.
        listenerWeakReference = new WeakReference<UpdateFavoritesTaskListener>(listener);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        expireFavorites();
        return null;
    }


    @Override
    protected void onPostExecute(Void response)
    {
        if (listenerWeakReference.get() != null)
            listenerWeakReference.get().onCompleted();
    }





    public void expireFavorites()
    {
        // With no connection nothing is fetched or reloaded, though onPostExecute still notifies
        // the listener.
        if (Clapp.isNetworkConnected())
        {
            Cursor favorites = Favorites.getFavorites();
            favorites.moveToFirst();

            while (!favorites.isAfterLast())
            {
                Ad ad = Ad.fromCursor(favorites, Ad.Source.Favorite);
                String html = "";
                int httpCode = 200;
                try
                {
                    // 2000 is passed as fetchHtml's timeout; an UnexpectedResponseException
                    // supplies the HTTP code and leaves html empty.
                    html = HtmlUtils.fetchHtml(ad.url(), HttpConnectionHelper.Caching.Disabled, 2000);
                } catch (UnexpectedResponseException ex)
                {
                    httpCode = ex.responseCode();
                } catch (Exception err)
                {
                    // leave this favorite untouched when it could not be fetched
                    favorites.moveToNext();
                    continue;
                }

                // The row's _id is appended to the favorites content URI to address this one
                // favorite for delete or update.
                int colIndex = favorites.getColumnIndex("_id");
                int adId = favorites.getInt(colIndex);
                Uri adUri = ContentUris.withAppendedId(ClappContract.Favorites.CONTENT_URI, adId);

                if (httpCode == 404)
                {
                    ClappApp.getInstance().getContentResolver().delete(adUri, null, null);
                }
                else
                {

                    // if the ad's post text shows it was deleted, remove it from the list of favorites
                    if (!TextUtils.isEmpty(html) && (html.contains("This posting has been deleted by its author")
                            || html.contains("This posting has expired")
                            || html.contains("This posting has been flagged for removal.")))
                    {
                        ClappApp.getInstance().getContentResolver().delete(adUri, null, null);
                    }
                    else
                    {
                        // A non-404 error response arrives here with html still empty, and the ad
                        // is updated from that empty string.
                        Ad updatedAd = ad.buildUpon().updateFromAdHtml(html).build();
                        Favorites.updateFavorite(updatedAd);
                    }
                }
                favorites.moveToNext();
            }

            favorites.close();
            // Runs after the cursor is closed, once every deletion and update has been made.
            Favorites.loadFavorites();
        }
    }
}
