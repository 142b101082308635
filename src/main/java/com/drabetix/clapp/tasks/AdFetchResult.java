/*
 * Carries the outcome of an ad fetch: the updated ad or the exception that stopped it, plus the
 * linkified description text the loader attaches afterwards when the description is non-empty.
 */
package com.drabetix.clapp.tasks;

import android.text.Spanned;

import com.drabetix.clapplib.Ad;

public class AdFetchResult
{
    private Ad ad;
    private Spanned spanned;
    private Exception error;


    public AdFetchResult(Ad ad)
    {
        this.ad = ad;
        this.error = null;
    }


    public AdFetchResult(Exception ex)
    {
        this.ad = null;
        this.error = ex;
    }

    public Ad ad()
    {
        return this.ad;
    }

    public Spanned spanned()
    {
        return this.spanned;
    }

    public void spanned(Spanned spanned)
    {
        this.spanned = spanned;
    }

    public Exception error()
    {
        return this.error;
    }

    public void error(Exception ex)
    {
        this.error = ex;
    }
}
