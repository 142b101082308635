/*
 * Turns listing-site URLs into app objects and loads ad pages. parseUri reads the path as either a
 * search or an ad and looks up the area in the app's Locations content provider by host and area
 * id. It then resolves the category and either fetches the ad over the network through fetchAd or
 * builds SearchCriteria from the query parameters. fetchAd downloads the ad HTML, turns known
 * removal notices into AdRemovedException, and otherwise rebuilds the Ad from the page. The
 * Observable wrappers defer this work until subscription and deliver any thrown exception as an
 * error.
 */
package com.drabetix.clapplib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapplib.exceptions.AdRemovedException;

import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;

import rx.Observable;
import rx.functions.Func0;

public class CraigslistUrl {

    /**
     * Query parameter names used in search URLs. parseUri matches QUERY, MIN, MAX, IMAGES_ONLY,
     * POSTED_TODAY and SEARCH_TYPE ignoring case.
     */
    public interface Parameters {
        String QUERY = "query";
        String START_INDEX = "s";
        String FORMAT = "format";
        String MIN = "minAsk";
        String MAX = "maxAsk";
        String IMAGES_ONLY = "hasPic";
        String POSTED_TODAY = "postedToday";
        String SORT = "sort";
        String SEARCH_TYPE = "srchType";
    }

    /**
     * Each flag carries a fixed integer code, read through getCode.
     */
    public enum Flag {
        Spam(15),
        Prohibited(28),
        Miscategorized(16),
        BestOf(9);

        private int code;

        Flag(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
    /**
     * Defers the work, so nothing runs until subscription and each subscription decides again. An
     * ad with non-empty html is emitted as is. Otherwise fetchAd runs synchronously on the
     * subscribing thread, and its exception, such as AdRemovedException, becomes onError.
     */
    public static Observable<Ad> fetchCompleteAd(final Ad ad) {
        return Observable.defer(new Func0<Observable<Ad>>() {
            @Override
            public Observable<Ad> call() {
                Observable<Ad> observable = null;
                if(TextUtils.isEmpty(ad.html())) {
                    try {
                        observable = Observable.just(fetchAd(ad));
                    } catch (Exception e) {
                        observable = Observable.error(e);
                    }
                } else {
                    observable = Observable.just(ad);
                }
                return observable;
            }
        });
    }

    /**
     * An empty or null page returns the ad argument unchanged. The removal notices are checked in
     * the order deleted, expired, flagged, so a page holding more than one reports the first.
     * Otherwise the local is reassigned to the Ad built from the HTML, so callers must use the
     * return value.
     */
    public static Ad fetchAd(Ad ad) throws Exception {
        String adHtml = HtmlUtils.fetchHtml(
                ad.url(),
                HttpConnectionHelper.Caching.Enabled,
                10000);
        if(!TextUtils.isEmpty(adHtml)) {
            if (adHtml.contains("This posting has been deleted by its author")) {
                throw new AdRemovedException(AdRemovedException.Why.Deleted);
            } else if (adHtml.contains("This posting has expired")) {
                throw new AdRemovedException(AdRemovedException.Why.Expired);
            } else if (adHtml.contains("This posting has been flagged for removal")) {
                throw new AdRemovedException(AdRemovedException.Why.Flagged);
            } else {
                ad = ad.buildUpon().updateFromAdHtml(adHtml).build();
            }
        }
        return ad;
    }

    /**
     * Builds a bare Ad holding only the URL, category and area name, with empty text fields and
     * html, and then fills it from the downloaded page.
     */
    public static Ad fetchAd(HttpUrl url, Category category, SearchArea searchArea) throws Exception {
        Ad ad = new Ad.Builder()
                .adUrl(url, category)
                .location(searchArea.getName())
                .title("")
                .imageUrl(null)
                .datePosted(0L)
                .description("")
                .price("")
                .status("")
                .html("")
                .build();
        return fetchAd(ad);
    }

    /**
     * Catches Throwable, not only Exception, so any failure in parseUri reaches subscribers as
     * onError. This includes a NumberFormatException from a price parameter or a network failure
     * while loading an ad.
     */
    public static Observable<ParseResult> parseUriObservable(
            final HttpUrl parseUrl
    ) {
        return Observable.defer(new Func0<Observable<ParseResult>>() {
            @Override
            public Observable<ParseResult> call() {
                Observable<ParseResult> observable = null;
                try {
                    observable = Observable.just(parseUri(Clapp.getApplicationContext(), parseUrl));
                } catch (Throwable error) {
                    observable = Observable.error(error);
                }
                return observable;
            }
        });
    }

    @NonNull
    @WorkerThread
    public static ParseResult parseUri(Context context, HttpUrl url) throws Exception {
        Result result = Result.Other;

        String host = url.host();
        List<String> pathSegments = url.pathSegments();
        ParseResult parseResult;
        // No path at all yields an Other result without any lookup.
        if(pathSegments == null || pathSegments.size() == 0) {
            parseResult = new ParseResult();
        } else {
            // is search?
            String areaId;
            String categoryAbbrev;
            if(pathSegments.get(0).equalsIgnoreCase("search")) {
                result = Result.Search;
                if(pathSegments.size() >= 3) {
                    areaId = pathSegments.get(1);
                    categoryAbbrev = pathSegments.get(2);
                } else {
                    areaId = "";
                    categoryAbbrev = pathSegments.size() > 1 ? pathSegments.get(1) : "";
                }
            } else {
                // otherwise an ad, optionally prefixed by an area
                result = Result.Ad;
                if(pathSegments.size() >= 3) {
                    areaId = pathSegments.get(0);
                    categoryAbbrev = pathSegments.get(1);
                } else {
                    areaId = "";
                    categoryAbbrev = pathSegments.get(0);
                }
            }

            // find location
            SearchArea searchArea = null;

            // The lookup URI appends the encoded host and area id, so an empty area id from a
            // short path is still sent. No matching row means no SearchArea and therefore an Other
            // result.
            Uri uri = Uri.withAppendedPath(ClappContract.Locations.CONTENT_URI, Uri.encode(host));
            uri = Uri.withAppendedPath(uri, Uri.encode(areaId));
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex("name");
                String name = cursor.getString(nameIndex);
                // The cursor is closed in both branches, and only the name column of the first row
                // is used.
                cursor.close();
                searchArea = new SearchArea().setArea(areaId).setHostName(host).setName(name);
            } else if (cursor != null) {
                cursor.close();
            }

            Category category = Categories.getCategory(categoryAbbrev);

            // Both the area and the category must resolve. Otherwise the URL is reported as Other
            // even when its path looked like a search or an ad.
            if(searchArea != null && category != null) {
                if(result == Result.Ad) {
                    // Downloads the ad now; AdRemovedException and network errors propagate out of
                    // parseUri.
                    Ad ad = fetchAd(url, category, searchArea);
                    parseResult = new ParseResult(ad);
                } else {
                    SearchCriteria searchCriteria = new SearchCriteria()
                            .setCategory(category)
                            .addSearchArea(searchArea);
                    Set<String> parameters = url.queryParameterNames();
                    for (String param : parameters) {
                        String value = url.queryParameter(param);
                        if (param.equalsIgnoreCase(Parameters.QUERY)) {
                            searchCriteria.setSearchTerms(value);
                        } else if (param.equalsIgnoreCase(Parameters.IMAGES_ONLY)) {
                            // Presence alone turns this on, so hasPic=0 still sets it. The same
                            // holds for postedToday.
                            searchCriteria.setHasImages(true);
                        } else if (param.equalsIgnoreCase(Parameters.MIN)) {
                            // A non-numeric value such as minAsk=abc throws NumberFormatException
                            // out of parseUri.
                            searchCriteria.setMin(Integer.parseInt(value));
                        } else if (param.equalsIgnoreCase(Parameters.MAX)) {
                            searchCriteria.setMax(Integer.parseInt(value));
                        } else if (param.equalsIgnoreCase(Parameters.POSTED_TODAY)) {
                            searchCriteria.setOnlyToday(true);
                        } else if (param.equalsIgnoreCase(Parameters.SEARCH_TYPE)) {
                            // search title only: T
                            if ("T".equalsIgnoreCase(value)) {
                                searchCriteria.setInTitle(true);
                            }
                        } else {
                            // Any remaining name, such as s, format or sort from Parameters, is
                            // kept only if it equals a category attribute id ignoring case. It is
                            // then stored under the attribute's own spelling.
                            for (Category.Attribute attribute : category.attributes()) {
                                if (attribute.id().equalsIgnoreCase(param)) {
                                    searchCriteria.setSearchAttribute(attribute.id(), value);
                                }
                            }
                        }
                    }
                    parseResult = new ParseResult(searchCriteria);
                }
            } else {
                parseResult = new ParseResult();
            }
        }
        return parseResult;
    }

    /**
     * Carries the kind of match and at most one payload: the criteria for Search, the ad for Ad,
     * and neither for Other.
     */
    public static class ParseResult {
        Result result;
        SearchCriteria searchCriteria;
        Ad ad;
        public ParseResult(SearchCriteria searchCriteria) {
            this.result = Result.Search;
            this.searchCriteria = searchCriteria;
        }
        public ParseResult(Ad ad) {
            this.result = Result.Ad;
            this.ad = ad;
        }
        public ParseResult() {
            this.result = Result.Other;
        }
        public Result getResult() { return result; }
        public SearchCriteria getSearchCriteria() { return searchCriteria; }
        public Ad getAd() { return ad; }
    }

    /**
     * Two segments take the first and any other count takes the second, so /sss/1.html and
     * /abc/sss/1.html both give sss. A path with a single segment throws
     * IndexOutOfBoundsException.
     */
    public static String getCategoryCodeFromAdUrl(HttpUrl adHttpUrl) {
        List<String> segments = adHttpUrl.pathSegments();
        return segments.size() == 2 ? segments.get(0) : segments.get(1);
    }

    /**
     * Each result has a fixed integer code from 0 to 2, read through getCode.
     */
    public enum Result {
        Ad(0),
        Search(1),
        Other(2);

        private int code;
        Result(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
