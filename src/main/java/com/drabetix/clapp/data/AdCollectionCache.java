/*
 * An in-memory least-recently-used cache of ad collections keyed by integer, with its capacity
 * given at construction.
 */
package com.drabetix.clapp.data;

import android.support.v4.util.LruCache;

import com.drabetix.clapplib.AdCollection;

public class AdCollectionCache extends LruCache<Integer, AdCollection> {

    public AdCollectionCache(int maxSize) {
        super(maxSize);
    }

}
