/*
 * Runs off the UI thread to re-check saved found items. It fetches each item's page with caching
 * off and deletes any item whose page shows one of three removal notices. The deletion goes
 * through the content resolver by row id. When the scan ends, even early, the UI-thread callback
 * notifies the listener, but only if that listener is still reachable.
 */
package com.drabetix.clapp.tasks;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.drabetix.clapp.ClappApp;
import com.drabetix.clapp.dataAccess.FoundItems;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.HtmlUtils;
import com.drabetix.clapplib.HttpConnectionHelper;
import com.drabetix.clapplib.exceptions.BlockedIPException;
import com.drabetix.clapplib.exceptions.UnexpectedResponseException;

import java.lang.ref.WeakReference;

public class UpdateFoundTask extends AsyncTask<Void, Void, Void> {
    /**
     * Held weakly so a running task does not keep its listener alive; if it has been collected,
     * completion is silently skipped.
     */
    WeakReference<UpdateFoundTaskListener> listenerWeakReference;

    public interface UpdateFoundTaskListener {
        void onCompleted();
    }

    public UpdateFoundTask(UpdateFoundTaskListener listener) {
        listenerWeakReference = new WeakReference<>(listener);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // An IllegalStateException thrown during the scan is swallowed, so onPostExecute still
        // runs and the listener is still told the task completed.
        try {
            updateFound();
        } catch (IllegalStateException e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (listenerWeakReference.get() != null) {
            listenerWeakReference.get().onCompleted();
        }
    }

    public void updateFound() {
        Cursor cur = FoundItems.getAllFoundItems(false);
        // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
        // runs.
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            String url = cur.getString(cur.getColumnIndex("url"));
            int id = cur.getInt(cur.getColumnIndex("_id"));

            String html = null;
            try {
                // A BlockedIPException ends the whole scan. An UnexpectedResponseException leaves
                // html null, so the item is kept. Any other exception skips to the next item.
                html = HtmlUtils.fetchHtml(url, HttpConnectionHelper.Caching.Disabled, 4000);
            } catch (BlockedIPException ex) {
                // stop checking the remaining items
                break;
            } catch (UnexpectedResponseException unex) { // ignore
            } catch (Exception ex) {
                continue;
            }

            // Null or empty html never deletes anything; an item is removed only when its page
            // text contains a removal notice.
            if (!TextUtils.isEmpty(html)) {
                if (    html.contains("This posting has been deleted by its author")
                    ||  html.contains("This posting has expired")
                    ||  html.contains("This posting has been flagged for removal")) {

                    // The row's _id is appended to the found-items content URI to address that
                    // single row, e.g. id 12 becomes CONTENT_URI/12.
                    Uri uriItem = ContentUris.withAppendedId(ClappContract.FoundItems.CONTENT_URI, id);
                    ClappApp.getInstance().getContentResolver().delete(uriItem, null, null);
                }
            }
        }
        // Reached after a break as well, so the cursor is closed however the loop ends.
        cur.close();
    }

}
