/*
 * Parser contract: search returns the ads found at a URL, and getError reports the failure behind
 * a search.
 */
package com.drabetix.clapplib;

import okhttp3.HttpUrl;

public interface AdSearchInterface {

    public AdCollection search(HttpUrl searchUrl);

    Throwable getError();
}
