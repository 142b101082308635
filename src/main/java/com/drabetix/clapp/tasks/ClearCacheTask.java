/*
 * Runs Clapp.clearCache on a background thread and swallows any exception it throws; the
 * constructor's context is not kept.
 */
package com.drabetix.clapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.drabetix.clapp.Clapp;

public class ClearCacheTask extends AsyncTask<Void, Void, Void>
{

    public ClearCacheTask(Context context)
    {
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            Clapp.clearCache();

        } catch (Exception err)
        {

        }

        return null;
    }
}
