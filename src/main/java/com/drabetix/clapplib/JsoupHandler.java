/*
 * Runs the same listing search as the Jericho-based handler but parses the page with Jsoup. Each
 * "result-row" element inside the "sortable-results" container becomes one Ad with a posting id,
 * link, title, images, price, neighbourhood and date. Non-200 responses and any thrown exception
 * end in a null result with the cause in the error field. Unlike the Jericho version, nothing
 * clears that field at the start of a search.
 */
package com.drabetix.clapplib;

import android.text.TextUtils;

import com.drabetix.clapplib.exceptions.BlockedIPException;
import com.drabetix.clapplib.exceptions.UnexpectedResponseException;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Same contract as JerichoHandler, using Jsoup; exceptions are reported with one generic message.
 */
public class JsoupHandler implements AdSearchInterface {
    private boolean mCancel = false;
    private Throwable mError = null;

    private static DateTimeFormatter kindaIsoFormat =  DateTimeFormat.forPattern("YYYY-MM-dd HH:mm");

    /**
     * Passed to Jsoup.parse, which then decodes the body bytes with this charset instead of
     * detecting one from the page.
     */
    private static String CHAR_SET = "ISO-8859-1";

    public void setError(Throwable error) { mError = error; }

    public Throwable getError() {
        return mError;
    }

    /**
     * Tries the space-separated pattern first and full ISO-8601 second, the reverse of
     * JerichoHandler's order. It falls back to the current time, so a malformed value never
     * becomes an exception.
     */
    public static DateTime toDate(String dateString){

        DateTime date;
        try{
            date = kindaIsoFormat.parseDateTime(dateString);
        } catch(IllegalArgumentException e) {
            try {
                date = ISODateTimeFormat.dateTimeParser().parseDateTime(dateString);
            }catch(IllegalArgumentException e2){
                date = DateTime.now();
            }
        }
        return date;
    }

    public void cancel() {
        this.mCancel = true;
    }

    public boolean isCancelled() {
        return this.mCancel;
    }

    public AdCollection search(HttpUrl searchUrl) {

        AdCollection items = new AdCollection(100);
        Request request = new Request.Builder().url(searchUrl).build();
        try {
            Response response = HttpConnectionHelper.getClient(HttpConnectionHelper.Caching.Disabled).newCall(request).execute();
            // The status handling matches JerichoHandler: a 403 gives a BlockedIPException
            // carrying the first email found in the body, and any other non-200 code gives an
            // UnexpectedResponseException. Either way the result is null.
            if (response.code() != 200) {
                switch (response.code()) {
                    case 403: {

                        String html = response.body().string();
                        List<String> emails = HtmlUtils.findEmails(html);
                        if (emails.size() > 0) {
                            setError(new BlockedIPException(emails.get(0)));
                        } else {
                            setError(new BlockedIPException(""));
                        }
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
            else {

                // With an empty base URI, relative hrefs stay relative, which is why the ad URL is
                // built from the search host below.
                final Document doc = Jsoup.parse(response.body().byteStream(), CHAR_SET, "");
                
                // getElementById returns null when the container is absent. The next line then
                // throws, and the outer catch returns null.
                final Element sortableResults = doc.getElementById("sortable-results");
                Elements resultItems = sortableResults.getElementsByClass("result-row");
                // Taken once per search, unlike JerichoHandler, which uses the time the handler
                // was constructed.
                DateTime defaultDate = DateTime.now();

                for (Element row : resultItems) {
                    String ad_title = "";
                    String ad_price = "";
                    // -1 marks a row without a data-pid attribute. A non-numeric value makes
                    // Long.parseLong throw, which fails the whole search.
                    long ad_postingId = -1;
                    HttpUrl ad_postUrl = null;
                    List<HttpUrl> ad_images = new ArrayList<>();
                    DateTime ad_postDate = defaultDate;
                    DateTime ad_updated = null;
                    String ad_location = "";

                    String temp = row.attr("data-pid");
                    if (!TextUtils.isEmpty(temp)) ad_postingId = Long.parseLong(temp);

                    Elements linkItems = row.getElementsByClass("result-title");
                    // The title and link are read only when exactly one result-title element
                    // exists. Zero or several leave the defaults.
                    if (linkItems.size() == 1) {
                        Element linkItem = linkItems.first();
                        String temp_url = linkItem.attr("href");
                        // A protocol-relative href makes the method return the rows gathered so
                        // far, so this row and every later row are dropped.
                        if (temp_url.startsWith("//")){
                            response.close();
                            return items; // we are at the end of the list.
                        }
                        ad_postUrl = HttpUrl.parse("https://" + searchUrl.host() + temp_url);
                        ad_title = linkItem.text();
                    }

                    HttpUrl ad_image = null;
                    linkItems = row.getElementsByClass("result-image");
                    if (linkItems.size() == 1) {
                        Element linkItem = linkItems.first();
                        // Ids are rewritten as in JerichoHandler: one with a "0:" or "1:" prefix
                        // becomes "<id>_300x300.jpg" on the image host.
                        String images = linkItem.attr("data-ids");
                        if (!TextUtils.isEmpty(images)) {
                            String[] ids = images.split(",");
                            for (String id : ids) {
                                if (id.startsWith("0:") || id.startsWith("1:")){
                                    id = id.substring(2) + "_300x300.jpg";
                                }
                                HttpUrl imgUrl = new HttpUrl.Builder().scheme("http").host("images.craigslist.org").addPathSegment(id).build();
                                ad_images.add(imgUrl);
                            }
                            // The size check leaves the main image null when split yields no ids,
                            // for example when the value holds only commas.
                            if (ad_images.size() > 0) {
                                ad_image = ad_images.get(0);
                            }
                        }
                    }

                    Elements span_elements = row.getElementsByTag("span");
                    // Elements can overlap, this is a bad structure.
                    String class_string;
                    for (Element span : span_elements) {
                        class_string = span.attr("class");
                        // A later result-price span overwrites an earlier one, unlike
                        // JerichoHandler, which joins distinct prices.
                        if (class_string.equalsIgnoreCase("result-price")) {
                            ad_price = span.text().trim();
                        } else  if (class_string.equalsIgnoreCase("result-hood")) {
                            // Entities are decoded first, then the parentheses are stripped, so
                            // "(downtown)" becomes "downtown".
                            ad_location = HtmlUtils.unescapeHTML(span.text().trim());
                            ad_location = ad_location.replace("(", "");
                            ad_location = ad_location.replace(")", "");

                        }
                    }

                    Elements dateElements = row.getElementsByTag("time");
                    if (dateElements != null && dateElements.size() > 0) {
                        Element dateElement = dateElements.get(0);
                        class_string = dateElement.attr("datetime");
                        ad_postDate = toDate(class_string);
                        ad_updated = ad_postDate;
                    }

                    // Unlike JerichoHandler, this sets the posting id and reads no coordinates.
                    Ad ad = new Ad.Builder()
                            .postingId(ad_postingId)
                            .adUrl(ad_postUrl)
                            .title(ad_title)
                            .price(ad_price)
                            .location(ad_location)
                            .datePosted(ad_postDate)
                            .dateUpdated(ad_updated)
                            .imageUrl(ad_image)
                            .imageUrls(ad_images)
                            .build();
                    items.add(ad);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            setError(new Throwable("Unable to successfully contact Craigslist, the network may be unavailable."));
            items = null;
        }

        return items;
    }


}
