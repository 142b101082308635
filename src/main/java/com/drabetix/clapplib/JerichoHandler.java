/*
 * Runs one listing search over the uncached HTTP client and turns the returned HTML into an
 * AdCollection by walking the page's tags with Jericho. Each tag whose class is exactly "row"
 * becomes one Ad, built from its links, spans, first time element and latitude and longitude
 * attributes. The walk stops at the first "ban nearby" tag. search returns null on any failure and
 * leaves the cause in the error field, which is cleared at the start of every search, so read
 * getError right after the call that failed.
 */
package com.drabetix.clapplib;

import android.text.TextUtils;

import com.drabetix.clapplib.exceptions.BlockedIPException;
import com.drabetix.clapplib.exceptions.UnexpectedResponseException;

import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import timber.log.Timber;

public class JerichoHandler implements AdSearchInterface {

    private static final String TAG = "JerichoHandler";

    /**
     * Captured once in the constructor. Rows without a time element get this instant, so a
     * long-lived handler dates them at its own creation.
     */
    private DateTime mToday;
    private boolean mCancel = false;
    private Throwable mError = null;
    /**
     * Fallback pattern for timestamps that put a space, not ISO's 'T', between the date and the
     * time.
     */
    private static DateTimeFormatter kindaIsoFormat =  DateTimeFormat.forPattern("YYYY-MM-dd HH:mm");

    private static final int CONNECT_TIMEOUT = 8000;

    public JerichoHandler() {
        mToday = DateTime.now();
    }

    public void setError(Throwable error) {
        mError = error;
    }

    public Throwable getError() {
        return mError;
    }

    public void cancel() {
        this.mCancel = true;
    }

    public boolean isCancelled() {
        return this.mCancel;
    }

    /**
     * Turns a missing attribute into an empty string so callers can use length, equalsIgnoreCase
     * and startsWith without null checks.
     */
    private static String getAttribute(Element element, String attribute) {
        String value = element.getAttributeValue(attribute);
        if (value == null) value = "";
        return value;
    }

    /**
     * Tries the full ISO-8601 parser first and the space-separated pattern second. If both reject
     * the value, it falls back to the current time, so a malformed timestamp never stops a search.
     */
    public static DateTime toDate(String iso8601string){

        DateTime date;
        try{
            date = ISODateTimeFormat.dateTimeParser().parseDateTime(iso8601string);
        } catch(IllegalArgumentException e) {
            try {
                date = kindaIsoFormat.parseDateTime(iso8601string);
            }catch(IllegalArgumentException e2){
                date = DateTime.now();
            }
        }
        return date;
    }

    public AdCollection search(HttpUrl searchUrl) {

        Timber.i("search: %s", searchUrl.toString());
        // Clearing the field first keeps an error from an earlier search from being reported for
        // this one.
        setError(null);
        AdCollection items = new AdCollection(100);

        Request request = new Request.Builder().url(searchUrl).build();
        try {
            // The uncached client makes each search fetch a fresh page.
            Response response = HttpConnectionHelper.getClient(HttpConnectionHelper.Caching.Disabled).newCall(request).execute();
            if (response.code() == 200) {

                Source source = new Source(response.body().byteStream());
                String uString;
                DateTime defaultDate = mToday;

                // Iterating the Source also visits nested tags, so a row's inner tags come up
                // again after the row is handled. They add nothing unless their class matches one
                // of the values tested below.
                for (Segment segment : source) {
                    if (!(segment instanceof StartTag)) continue;

                    Element startElement = ((StartTag) segment).getElement();
                    String class_string = getAttribute(startElement, "class");
                    if (class_string.length() == 0) continue;
                    // The whole class attribute must equal "ban nearby", ignoring case. A class
                    // list with extra names does not match, and tags after the marker are never
                    // read.
                    if (class_string.equalsIgnoreCase("ban nearby")) break; // we've reached the end.

                    if (class_string.equalsIgnoreCase("ban")) continue;

                    if (class_string.equalsIgnoreCase("row")) {

                        // getAllElements collects only this row's descendants, so each ad's fields
                        // come from inside its own row.
                        List<Element> aElements = startElement.getAllElements("a");
                        String adTitle = "";
                        String adPrice = "";
                        HttpUrl ad_postUrl = null;
                        HttpUrl ad_image = null;
                        List<HttpUrl> ad_images = new ArrayList<>();
                        // Defaults for a row that lacks the matching markup: empty strings, null
                        // URLs, zero coordinates and the handler's creation time.
                        DateTime ad_postDate = defaultDate;
                        DateTime ad_updated = null;
                        String ad_location = "";
                        double ad_latitude = 0.0;
                        double ad_longitude = 0.0;

                        for (Element aElement : aElements) {
                            class_string = getAttribute(aElement, "class");
                            if (class_string.equalsIgnoreCase("hdrlnk")) {
                                adTitle =  aElement.getContent().getTextExtractor().toString().trim();
                                uString = getAttribute(aElement, "href");
                                if (!uString.startsWith("http")){
                                    uString = "http://" + searchUrl.host() + uString;
                                }
                                // HttpUrl.parse returns null for a string it cannot parse, which
                                // leaves the ad without a URL.
                                ad_postUrl = HttpUrl.parse(uString);
                            }
                            else if (class_string.contains("gallery")){
                                String[] ids = null;
                                // data-ids holds comma-separated ids. An id that starts with "0:"
                                // or "1:" loses those two characters and gains the 300x300 suffix,
                                // so "1:abc" becomes the path segment "abc_300x300.jpg". Other ids
                                // are used as they are.
                                String images = getAttribute(aElement, "data-ids");
                                if (!TextUtils.isEmpty(images)) {
                                    ids = images.split(",");
                                }
                                if (ids != null){
                                    for (String id : ids) {
                                        if (id.startsWith("0:") || id.startsWith("1:")){
                                            id = id.substring(2) + "_300x300.jpg";
                                        }
                                        HttpUrl imgUrl = new HttpUrl.Builder().scheme("http").host("images.craigslist.org").addPathSegment(id).build();
                                        ad_images.add(imgUrl);
                                    }
                                    ad_image = ad_images.get(0);
                                }
                                else ad_image = null;
                            }
                        }


                        List<Element> span_elements = startElement.getAllElements("span");
                        // Elements can overlap, this is a bad structure.
                        for (Element span : span_elements) {
                            class_string = getAttribute(span, "class");
                            if (class_string.equalsIgnoreCase("price")){
                                // Distinct prices are joined with a space, newest first, and a
                                // price already contained in the text is skipped. For example,
                                // "$10" then "$12" gives "$12 $10", and a second "$10" adds
                                // nothing.
                                String price = HtmlUtils.unescapeHTML(span.getContent().toString().trim());
                                if (!adPrice.contains(price)){
                                    if (adPrice.length() > 0) price = price + " " + adPrice;
                                    adPrice = price;
                                }
                            }
                            else if (class_string.equalsIgnoreCase("pnr")){
                                Element small = span.getFirstElement("small");
                                if (small != null){
                                    // Tags are stripped first, then the parentheses are removed
                                    // and entities decoded, so "(downtown)" yields "downtown".
                                    uString = HtmlUtils.stripHtml(small.getContent().toString().trim());
                                    uString = uString.replace("(", "");
                                    uString = uString.replace(")", "");
                                    ad_location = HtmlUtils.unescapeHTML(uString);
                                }
                            }
                        }

                        List<Element> dateElements = startElement.getAllElements("time");
                        if (dateElements != null && dateElements.size() > 0) {
                            // Only the first time element counts. Its datetime attribute goes
                            // through toDate, and the updated date is set to the same value.
                            Element dateElement = dateElements.get(0);
                            class_string = getAttribute(dateElement, "datetime");
                            ad_postDate = toDate(class_string);
                            ad_updated = ad_postDate;
                        }

                        class_string = getAttribute(startElement, "data-latitude");
                        // Double.parseDouble throws on a non-numeric value, and the outer catch
                        // then fails the whole search.
                        if (!TextUtils.isEmpty(class_string)) ad_latitude = Double.parseDouble(class_string);
                        class_string = getAttribute(startElement, "data-longitude");
                        if (!TextUtils.isEmpty(class_string)) ad_longitude = Double.parseDouble(class_string);

                        Ad ad = new Ad.Builder()
                                .adUrl(ad_postUrl).
                                        title(adTitle).
                                        price(adPrice).
                                        location(ad_location).
                                        datePosted(ad_postDate).
                                        dateUpdated(ad_updated).
                                        latitude(ad_latitude).
                                        longitude(ad_longitude).
                                        imageUrl(ad_image).
                                        imageUrls(ad_images)
                                .build();

                        // Titles of the form "Name - 30 m4w" are split at the last dash: "Name"
                        // becomes the title and "30 m4w" the price. This needs a '4' after that
                        // dash.
                        if (ad.category().isMixedPersonals()){
                            // lastIndexOf returns -1 when the character is absent, so both tests
                            // fail without a dash and a later '4'. The test dash_index > 0 also
                            // rejects a title that starts with the dash.
                            int dash_index = adTitle.lastIndexOf('-');
                            int for_index = adTitle.lastIndexOf('4');
                            if (dash_index > 0 && for_index > dash_index){
                                ad = ad.buildUpon().title(adTitle.substring(0, dash_index).trim()).price(adTitle.substring(dash_index+1).trim()).build();
                            }
                        }

                        items.add(ad);
                    }
                }
            } else {
                switch(response.code()) {
                    case 403: {

                        // The 403 body is read as text, and the first email address found in it
                        // becomes the BlockedIPException detail, or an empty detail when none is
                        // found.
                        String html = response.body().string();
                        List<String> emails = HtmlUtils.findEmails(html);
                        if (emails.size() > 0) {
                            setError(new BlockedIPException(emails.get(0)));
                        } else {
                            setError(new BlockedIPException(""));
                        }
                        // A null result, not an empty collection, tells the caller that the search
                        // failed, and getError holds the cause.
                        items = null;
                        break;
                    }
                    default:
                        response.close();
                        setError(new UnexpectedResponseException(response.code()));
                        items = null;
                        break;
                }
            }
        } catch (Throwable ex) {
            // Catching Throwable sends I/O failures, parse errors and runtime exceptions from the
            // row code to the same result: null plus an error.
            Timber.e(ex, "Exception Thrown");
            setError(ex);
            items = null;
        }

        return items;
    }

}
