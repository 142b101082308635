/*
 * Represents one classified posting and converts it between database rows (fromCursor and
 * toContentValues), Android bundles holding a JSON string, and the posting's own HTML page.
 * Instances come from the nested Builder: adUrl(...) derives the category and posting id from the
 * URL path, updateFromAdHtml fills most other fields from page HTML, and build() rejects a result
 * with no posting id, URL or category. An existing Ad is changed by calling buildUpon(), editing
 * the builder, then calling build() again. updateReplyContact is the network step: it fetches the
 * reply page and any contact page found while parsing, then stores the merged contact methods on
 * the Ad.
 */
package com.drabetix.clapplib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import okhttp3.HttpUrl;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import timber.log.Timber;

public class Ad
{
    private int id;
    /**
     * Numeric posting id taken from the URL file name; build() refuses 0.
     */
    private long postingId;

    private HttpUrl adUrl;
    private String title;

    private DateTime datePosted;
    private DateTime dateUpdated;

    private String price;
    private String location;

    private String categoryCode;
    /**
     * Never null on an Ad made by build(), so getFlagUrl and updateReplyContact can call
     * category.code() on such an Ad.
     */
    Category category;
    private String attributes;

    private double lat;
    private double lng;
    /**
     * -1 when the page's map element carries no parseable accuracy.
     */
    private int mapAccuracy;

    private String description;
    /**
     * Plain-text cache of description, filled lazily by textDescription().
     */
    private String textDescription;

    private String status;
    private HttpUrl imageUrl;
    private List<HttpUrl> imageUrls;
    private HttpUrl moreAdsUrl;

    private String adHtml;
    private boolean newFlag;

    private CraigslistHtml.Contact contact;
    /**
     * contactUrl and replyUrl are set only by updateFromAdHtml and read by updateReplyContact.
     */
    private HttpUrl contactUrl;
    private HttpUrl replyUrl;

    Source contentSource;
    long sourceId;

    public enum Source { Favorite, FoundItem, ListContent, AdContent }
    
    /**
     * Defaults for an instance made without the Builder, which is reachable only reflectively, for
     * example by Gson in fromBundle; the Builder path uses the other constructor.
     */
    private Ad()
    {
        imageUrls = new ArrayList<>();

        title = "";
        adUrl = null;
        datePosted = DateTime.now();
        dateUpdated = DateTime.now();

        price = null;
        location = null;

        categoryCode = "sss";
        category = null;

        description = null;

        status = "";
        textDescription = null;

        imageUrl = null;
        postingId = 0;

        lat = 0.0;
        lng = 0.0;

        newFlag = false;
        adHtml = "";
        imageUrls = null;
        attributes = null;
        mapAccuracy = -1;
        moreAdsUrl = null;

        contact = null;
    }

    /**
     * Copies the builder's fields as they are; validation and the dateUpdated fallback happen
     * afterwards in Builder.build().
     */
    private Ad(Builder builder)
    {
        adUrl = builder.adUrl;
        category = builder.category;
        
        datePosted = builder.datePosted;
        dateUpdated = builder.dateUpdated;
        
        title = builder.title;
        postingId = builder.postingId;
        
        status = builder.status;
        imageUrl = builder.imageUrl;

        lat = builder.lat;
        lng = builder.lng;

        price = builder.price;
        location = builder.location;

        description = builder.description;
        textDescription = builder.textDescription;

        newFlag = builder.newFlag;
        imageUrls = builder.imageUrls;
        attributes = builder.attributes;
        mapAccuracy = builder.mapAccuracy;
        moreAdsUrl = builder.moreAdsUrl;
        contactUrl = builder.contactUrl;
        replyUrl = builder.replyUrl;
        contact = builder.contact;
        adHtml = builder.adHtml;
        id = builder.id;
    }
    
    /**
     * Reads the current row only, without moving the cursor, and returns null when the url column
     * is empty. Favorite rows never read the "new" column and always get newFlag false; other rows
     * treat any nonzero value as new. A null or empty image_url becomes "", which HttpUrl.parse
     * turns into a null imageUrl.
     */
    public static Ad fromCursor(Cursor c, Source contentSource)
    {
        Ad ad = null;

        if (contentSource == Source.Favorite) {
            String url = c.getString(c.getColumnIndex("url"));
            if (!TextUtils.isEmpty(url)) {
                String img_url = c.getString(c.getColumnIndex("image_url"));
                if (img_url == null) img_url = "";

                ad = new Builder()
                        .adUrl(url)
                        .id(c.getInt(c.getColumnIndex("_id")))
                        .title(c.getString(c.getColumnIndex("title")))
                        .datePosted(c.getLong(c.getColumnIndex("posted")))
                        .price(c.getString(c.getColumnIndex("price")))
                        .location(c.getString(c.getColumnIndex("location")))
                        .description(c.getString(c.getColumnIndex("description")))
                        .status(c.getString(c.getColumnIndex("status")))
                        .longitude(c.getDouble(c.getColumnIndex("long")))
                        .latitude(c.getDouble(c.getColumnIndex("lat")))
                        .dateUpdated(c.getLong(c.getColumnIndex("updated")))
                        .imageUrl(HttpUrl.parse(img_url))
                        .html(c.getString(c.getColumnIndex("html")))
                        .newFlag(false)
                        .build();
            }
        } else {
            String url = c.getString(c.getColumnIndex("url"));
            if (!TextUtils.isEmpty(url)) {
                String img_url = c.getString(c.getColumnIndex("image_url"));
                if (img_url == null) img_url = "";

                ad = new Builder()
                        .adUrl(url)
                        .id(c.getInt(c.getColumnIndex("_id")))
                        .title(c.getString(c.getColumnIndex("title")))
                        .datePosted(c.getLong(c.getColumnIndex("posted")))
                        .price(c.getString(c.getColumnIndex("price")))
                        .location(c.getString(c.getColumnIndex("location")))
                        .description(c.getString(c.getColumnIndex("description")))
                        .status(c.getString(c.getColumnIndex("status")))
                        .longitude(c.getDouble(c.getColumnIndex("long")))
                        .latitude(c.getDouble(c.getColumnIndex("lat")))
                        .imageUrl(HttpUrl.parse(img_url))
                        .dateUpdated(c.getLong(c.getColumnIndex("updated")))
                        .html(c.getString(c.getColumnIndex("html")))
                        .newFlag(c.getInt(c.getColumnIndex("new")) != 0)
                        .build();
            }
        }
        return ad;
    }

    /**
     * When the bundle holds an intent_uri the URI is parsed but nothing is built, so the result is
     * null; otherwise the Ad is rebuilt from the JSON under "cl-ad" that toBundle wrote.
     */
    public static Ad fromBundle(Context ctx, Bundle bundle)
    {
        Ad item = null;

        if (bundle.containsKey("intent_uri")) {
            // TODO: NYI
            Uri.parse(bundle.getString("intent_uri"));
        } else {
            item = GsonUtil.getSharedInstance().fromJson(bundle.getString("cl-ad"), Ad.class);
        }
        return item;
    }

    /**
     * Writes this Ad as JSON under the "cl-ad" key that fromBundle reads back.
     */
    public void toBundle(Bundle bundle)
    {
        bundle.putString("cl-ad", GsonUtil.getSharedInstance().toJson(this));
    }

    public Bundle toBundle()
    {
        Bundle bundle = new Bundle();
        toBundle(bundle);
        return bundle;
    }

    /**
     * Mirrors the columns fromCursor reads: dates become epoch milliseconds for its getLong calls,
     * and a null imageUrl is stored as "", which reads back as null. Only the non-Favorite branch
     * writes the "new" flag. adUrl must be non-null, which build() guarantees.
     */
    public ContentValues toContentValues(Source contentSource)
    {
        ContentValues values = new ContentValues();

        if (contentSource == Source.Favorite) {
            values.put("url", adUrl.toString());
            values.put("title", title);
            values.put("posted", datePosted.getMillis());
            values.put("price", price);
            values.put("location", location);
            values.put("description", description);
            values.put("status", status);
            values.put("lat", lat);
            values.put("long", lng);
            values.put("updated", dateUpdated.getMillis());
            values.put("image_url", imageUrl == null ? "" : imageUrl.toString());
            values.put("html", adHtml);
        } else {
            values.put("url", adUrl.toString());
            values.put("title", title);
            values.put("posted", datePosted.getMillis());
            values.put("price", price);
            values.put("location", location);
            values.put("description", description);
            values.put("status", status);
            values.put("new", newFlag);
            values.put("lat", lat);
            values.put("long", lng);
            values.put("updated", dateUpdated.getMillis());
            values.put("image_url", imageUrl == null ? "" : imageUrl.toString());
            values.put("html", adHtml);
        }
        return values;
    }

    public HttpUrl url()
    {
        return adUrl;
    }

    public DateTime datePosted()
    {
        return datePosted;
    }

    public String title()
    {
        return title;
    }

    public String price()
    {
        return price;
    }

    public String location()
    {
        return location;
    }

    public Category category()
    {
        return category;
    }

    /**
     * Cuts the plain text at 250 characters; for example, a 300-character text gives its first 250
     * characters followed by " ...", while a 250-character text is returned whole.
     */
    public String shortDescription()
    {
        return textDescription().length() > 250
                ? textDescription().substring(0, 250) + " ..."
                : textDescription();
    }
    
    public String description()
    {
        return description;
    }

    /**
     * Strips HTML from description only when the cache is null or empty. Builder.description
     * resets the cache to "", so a changed description is converted again on the next call.
     */
    public String textDescription()
    {
        if (TextUtils.isEmpty(textDescription)) {
            textDescription = HtmlUtils.stripHtml(description);
        }
        return textDescription;
    }

    public String html()
    {
        return adHtml;
    }

    public long postingId()
    {
        return postingId;
    }

    public String status()
    {
        return status;
    }

    public HttpUrl imageUrl()
    {
        return imageUrl;
    }

    public int locationSearchIndex()
    {
        return 0;
    }

    public double latitude()
    {
        return lat;
    }

    public double longitude()
    {
        return lng;
    }

    /**
     * Falls back to the posting date when no update date is set.
     */
    public DateTime dateUpdated()
    {
        return dateUpdated != null ? dateUpdated : datePosted;
    }

    public boolean isNew()
    {
        return newFlag;
    }
    
    /**
     * Prefers the parsed gallery list; otherwise wraps the single imageUrl in a new one-element
     * list, and returns null when neither exists, so callers must handle null.
     */
    public List<HttpUrl> imageUrls()
    {
        List<HttpUrl> images;
        if (imageUrls != null && imageUrls.size() > 0) {
            images = imageUrls;
        } else {
            if (imageUrl != null) {
                images = new ArrayList<>();
                images.add(imageUrl);
            } else {
                images = null;
            }
        }
        return images;
    }

    public String attributes()
    {
        return attributes;
    }
    
    public int mapAccuracy()
    {
        return mapAccuracy;
    }

    public HttpUrl moreAdsUrl()
    {
        return moreAdsUrl;
    }
    
    public CraigslistHtml.Contact contact()
    {
        return contact;
    }

    public int id()
    {
        return id;
    }

    /**
     * The area code is the first path segment only when the path has three segments
     * (area/category/file); for example, /abc/cat/123.html gives "abc", and a two-segment path
     * gives "". The provider is queried at Locations/<host>/<code>, and the first row's name is
     * used. The result is null when the cursor is null or empty; the cursor is closed in both
     * cases.
     */
    public SearchArea searchArea(Context ctx)
    {
        SearchArea area = null;
        String host = adUrl.host();
        List<String> segs = adUrl.pathSegments();

        String code = "";
        if (segs.size() == 3) {
            code = segs.get(0);
        }

        Uri locUri = Uri.withAppendedPath(ClappContract.Locations.CONTENT_URI, Uri.encode(host));
        locUri = Uri.withAppendedPath(locUri, Uri.encode(code));

        Cursor c = ctx.getContentResolver().query(locUri, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String name = c.getString(c.getColumnIndex("name"));
                c.close();

                area = new SearchArea().setArea(code).setHostName(host).setName(name);
            } else {
                c.close();
            }
        }
        return area;
    }

    /**
     * Copies every field except contactUrl and replyUrl, so an Ad built from this builder has
     * those null unless updateFromAdHtml runs again.
     */
    public Builder buildUpon()
    {
        Builder builder = new Builder();

        builder.adUrl = adUrl;
        builder.datePosted = datePosted;
        builder.dateUpdated = dateUpdated;

        builder.title = title;
        builder.postingId = postingId;

        builder.status = status;
        builder.imageUrl = imageUrl;

        builder.lat = lat;
        builder.lng = lng;

        builder.price = price;
        builder.location = location;
        builder.description = description;
        builder.textDescription = textDescription;
        builder.newFlag = newFlag;
        builder.category = category;
        builder.imageUrls = imageUrls;
        builder.attributes = attributes;
        builder.mapAccuracy = mapAccuracy;
        builder.moreAdsUrl = moreAdsUrl;
        builder.contact = contact;
        builder.adHtml = adHtml;

        builder.id = id;
        return builder;
    }

    /**
     * Parses the element's ISO-8601 datetime attribute; a missing, empty or unparseable value
     * yields the current time rather than failing.
     */
    private static DateTime getDateFromJsoupElement(Element dateElement)
    {
        String dateString = dateElement.attr("datetime");

        DateTime date;

        if (dateString.length() == 0) {
            date = DateTime.now();
        } else {
            try {
                date = ISODateTimeFormat.dateTimeParser().parseDateTime(dateString);
            } catch (IllegalArgumentException ex) {
                date = DateTime.now();
            }
        }
        return date;
    }

    /**
     * Builds the report link from the prohibited flag code, the posting id and the category code.
     */
    public HttpUrl getFlagUrl()
    {
        return new HttpUrl.Builder()
                .scheme("https")
                .host("post.craigslist.org")
                .addQueryParameter("flagCode", Integer.toString(CraigslistUrl.Flag.Prohibited.getCode()))
                .addQueryParameter("postingID", Long.toString(postingId))
                .addQueryParameter("cat", category.code())
                .build();
    }

    /**
     * A failed fetch returns an empty contact instead of throwing. Phones and emails are searched
     * in the plain text of the posting_body element, with the posting id passed alongside the text
     * to findInetPhones.
     */
    private CraigslistHtml.Contact parseContactResponse(HttpUrl contactUrl)
    {
        CraigslistHtml.Contact contact = new CraigslistHtml.Contact();

        String contactHtml;

        try {
            contactHtml = HtmlUtils.fetchHtml(contactUrl, HttpConnectionHelper.Caching.Enabled, 4000);
        } catch (Exception e) {
            return contact;
        }

        // falls back to the raw page when the posting body can't be found
        String description = contactHtml;

        try {
            Document doc = Jsoup.parse(contactHtml, adUrl.toString());
            Element bodyEl = doc.getElementsByClass("posting_body").get(0);
            description = bodyEl.text();
        } catch (Exception e) {
            // ignored
        }

        // LinkedHashSet drops duplicate numbers and addresses while keeping the order they were
        // first found in.
        LinkedHashSet<String> phones = new LinkedHashSet<>();
        LinkedHashSet<String> emails = new LinkedHashSet<>();
        phones.addAll(HtmlUtils.findInetPhones(description, Long.toString(postingId)));
        emails.addAll(HtmlUtils.findEmails(description));

        // Each phone number is offered twice, once as a call method and once as a text method.
        for (String phone : phones) {
            contact.addMethod(CraigslistHtml.ContactType.Call, phone);
            contact.addMethod(CraigslistHtml.ContactType.Text, phone);
        }

        for (String email : emails) {
            contact.addMethod(CraigslistHtml.ContactType.Email, email);
        }

        return contact;
    }

    /**
     * Reads only the first reply_options element and turns its tel:, sms: and mailto: links into
     * contact methods; other links are skipped, and a failed fetch returns an empty contact.
     */
    private CraigslistHtml.Contact parseReplyResponse(HttpUrl replyUrl)
    {
        CraigslistHtml.Contact contact = new CraigslistHtml.Contact();

        String replyHtml;
        try {
            replyHtml = HtmlUtils.fetchHtml(replyUrl, HttpConnectionHelper.Caching.Enabled, 4000);
        } catch (Exception e) {
            return contact;
        }

        Document doc = Jsoup.parse(replyHtml, adUrl.toString());
        Elements replyElements = doc.getElementsByClass("reply_options");

        if (replyElements != null && replyElements.size() != 0) {
            Element element = replyElements.first();
            if (element != null) {
                Elements aTagElements = element.getElementsByTag("a");
                for (Element aElement : aTagElements) {
                    String href = aElement.attr("href");

                    // Drops the four-character scheme prefix ("tel:" or "sms:") before normalising
                    // the number.
                    if (href.startsWith("tel:")) {
                        href = href.substring(4);
                        href = HtmlUtils.normalizeNumber(href);

                        contact.addMethod(CraigslistHtml.ContactType.Call, href);
                    } else if (href.startsWith("sms:")) {
                        href = href.substring(4);
                        href = HtmlUtils.normalizeNumber(href);

                        contact.addMethod(CraigslistHtml.ContactType.Text, href);
                    } else if (href.startsWith("mailto:")) {
                        try {
                            href = URLDecoder.decode(href, "UTF-8");
                            href = href.substring(7);

                            int queryStart = href.indexOf('?');
                            if (queryStart < 0) queryStart = href.length();
                            if (queryStart > 0) {
                                contact.addMethod(CraigslistHtml.ContactType.Email, href.substring(0, queryStart));
                            }
                        } catch (UnsupportedEncodingException urle) {
                            // ignored
                        }
                    }
                }
            }
        }

        return contact;
    }

    @WorkerThread
    public void updateReplyContact()
    {
        HttpUrl replyHtmlUrl;
        if (replyUrl != null) {
            replyHtmlUrl = replyUrl;
        } else {
            replyHtmlUrl = new HttpUrl.Builder()
                    .scheme("http")
                    .host(adUrl.host())
                    .addPathSegment("reply")
                    .addPathSegment(adUrl.host().substring(0, 3))
                    .addPathSegment(category.code())
                    .addPathSegment(Long.toString(postingId))
                    .build();
        }

        CraigslistHtml.Contact c = parseReplyResponse(replyHtmlUrl);
        CraigslistHtml.Contact bodyC = null;

        if (contactUrl != null) {
            bodyC = parseContactResponse(contactUrl);
        }

        // Methods found on the contact page are appended after those from the reply page, so
        // reply-page methods come first.
        if (bodyC != null && bodyC.contactMethods().size() > 0) {
            for (CraigslistHtml.Contact.ContactMethod method : bodyC.contactMethods()){
                c.addMethod(method.methodType, method.methodValue());
            }
        }
        // Replaces any earlier contact outright instead of merging with it.
        this.contact = c;
    }

    /**
     * Mutable field holder. adUrl(...) should be called before updateFromAdHtml, because the HTML
     * parsing needs the ad's host for its base URI and the links it builds.
     */
    public static final class Builder
    {
        HttpUrl adUrl;
        DateTime datePosted;
        DateTime dateUpdated;
        String title;
        long postingId;
        String status;
        HttpUrl imageUrl;

        /**
         * Text fields default to "" rather than null, so updateFromAdHtml's replaceAll on
         * description and the title checks work on a fresh builder.
         */
        String price = "";
        String location = "";
        Category category = null;
        String description = "";
        String textDescription = "";

        HttpUrl moreAdsUrl = null;
        HttpUrl contactUrl = null;
        HttpUrl replyUrl;
        
        CraigslistHtml.Contact contact = null;

        double lat;
        double lng;

        boolean newFlag = false;
        String adHtml = "";
        List<HttpUrl> imageUrls = new ArrayList<>();
        String attributes = "";
        /**
         * Defaults to 0 here; only updateFromAdHtml's map parsing sets -1 when accuracy is
         * missing.
         */
        int mapAccuracy;

        Source contentSource;
        long sourceId;


        /**
         * -1 unless id() sets one, as fromCursor does from the row's _id column.
         */
        int id = -1;

        /**
         * The String overloads go through HttpUrl.parse, and all overloads end in adUrl(HttpUrl,
         * Category), which also sets category and postingId.
         */
        public Builder adUrl(String url) {
            return adUrl(url, null);
        }

        public Builder adUrl(String url, Category categoryContext)
        {
            return adUrl(HttpUrl.parse(url), categoryContext);
        }

        public Builder adUrl(HttpUrl url) {
            return adUrl(url, null);
        }

        public Builder adUrl(HttpUrl url, Category categoryContext)
        {
            adUrl = url;

            // path is [area/]category/postingId.html
            List<String> segs = adUrl.pathSegments();

            // A supplied context is used only when it is an ad category; otherwise the category
            // code comes from the path.
            if (categoryContext !=null && categoryContext.isAdCategory()) {
                category = categoryContext;
            } else {
                String categoryCode;
                // With two segments the category is the first one, otherwise the second. For
                // example, /cat/123.html and /abc/cat/123.html both give "cat". An unknown code
                // falls back to the "sss" category.
                if (segs.size() == 2) {
                    categoryCode = segs.get(0);
                } else {
                    categoryCode = segs.get(1);
                }
                category = Categories.getCategory(categoryCode);
                if (category == null) {
                    category = Categories.getCategory("sss");
                }
            }

            try {
                String fileName = segs.get(segs.size() - 1);
                int dot = fileName.lastIndexOf('.');
                // The posting id is the last segment up to its last dot. A non-numeric id, or a
                // segment with no dot, is only logged and leaves postingId unchanged, so build()
                // then rejects an id still at 0.
                postingId = Long.parseLong(fileName.substring(0, dot));
            } catch (NumberFormatException | IndexOutOfBoundsException nex) {
                Timber.w(nex, "");
            }

            return this;
        }
        
        public Builder datePosted(DateTime datePosted)
        {
            this.datePosted = datePosted;
            return this;
        }

        /**
         * The long overloads take epoch milliseconds, matching what toContentValues stores.
         */
        public Builder datePosted(long datePosted)
        {
            this.datePosted = new DateTime(datePosted);
            return this;
        }

        public Builder dateUpdated(DateTime dateUpdated)
        {
            this.dateUpdated = dateUpdated;
            return this;
        }

        public Builder dateUpdated(long dateUpdated)
        {
            this.dateUpdated = new DateTime(dateUpdated);
            return this;
        }

        public Builder title(String title)
        {
            this.title = title;
            return this;
        }

        public Builder postingId(long postingId)
        {
            this.postingId = postingId;
            return this;
        }

        public Builder status(String status)
        {
            this.status = status;
            return this;
        }

        public Builder imageUrl(HttpUrl imageUrl)
        {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder imageUrls(List<HttpUrl> imageUrls)
        {
            this.imageUrls = imageUrls;
            return this;
        }

        public Builder latitude(double lat)
        {
            this.lat = lat;
            return this;
        }

        public Builder longitude(double lng)
        {
            this.lng = lng;
            return this;
        }

        public Builder price(String price)
        {
            this.price = price;
            return this;
        }

        /**
         * Trims surrounding whitespace before storing.
         */
        public Builder location(String location)
        {
            this.location = location.trim();
            return this;
        }

        /**
         * Clearing textDescription makes Ad.textDescription() derive fresh plain text from the new
         * description.
         */
        public Builder description(String description)
        {
            this.description = HtmlUtils.removeWhiteSpace(description);
            this.textDescription = "";
            return this;
        }

        public Builder newFlag(boolean newFlag)
        {
            this.newFlag = newFlag;
            return this;
        }

        public Builder html(String html)
        {
            this.adHtml = html;
            return this;
        }

        public Builder id(int id)
        {
            this.id = id;
            return this;
        }

        /**
         * Checks run on the built Ad in this order: posting id, then URL, then category, and each
         * failure throws AssertionError. A null dateUpdated is then set to datePosted.
         */
        public Ad build()
        {
            Ad ad = new Ad(this);

            if (ad.postingId == 0) {
                throw new AssertionError("Posting ID is null");
            }

            if (ad.adUrl == null) {
                throw new AssertionError("Ad Url is null");
            }

            if (ad.category == null) {
                throw new AssertionError("Category is null");
            }

            if (ad.dateUpdated == null) {
                ad.dateUpdated = ad.datePosted;
            }
            return ad;
        }

        /**
         * Returns the default for an empty or non-numeric string; jsoup's attr gives "" for a
         * missing attribute, so absent map attributes give the defaults.
         */
        private static int parseInt(String string, int defaultValue)
        {
            try {
                defaultValue = Integer.parseInt(string);
            } catch (NumberFormatException nfe) {
            }
            return defaultValue;
        }

        private static double parseDouble(String string, double defaultValue)
        {
            try {
                defaultValue = Double.parseDouble(string);
            } catch (NumberFormatException nfe) {
            }
            return defaultValue;
        }

        /**
         * Parses the page, so it should run off the main thread. It visits every body element in
         * document order, and later matches overwrite earlier ones. The class checks need the
         * attribute to equal the name exactly, so an element with extra classes is not matched.
         */
        @WorkerThread
        public Builder updateFromAdHtml(String html)
        {
            adHtml = html;

            // The ad URL is the base URI for resolving relative links in the page.
            Document doc = Jsoup.parse(html, adUrl.toString());
            String thisAttributes = "";
            String moreAdsUrl = "";
            LinkedHashSet<HttpUrl> adImages = new LinkedHashSet<>();
            String docTitle = "";

            Elements allElements = doc.body().getAllElements();
            for (Element e : allElements) {
                String id = e.attr("id");
                String classname = e.attr("class");

                // Anchors are only checked for the reply link and the show-contact link; the
                // continue keeps them out of the class and id handling below. Their hrefs become
                // http URLs on the ad's host with one leading slash dropped.
                if (e.nodeName().equalsIgnoreCase("a")) {
                    String href = e.attr("href");

                    if (!TextUtils.isEmpty(id) && id.equalsIgnoreCase("replylink")) {
                        replyUrl = new HttpUrl.Builder().scheme("http").host(adUrl.host()).addPathSegments(href.replaceFirst("^/", "")).build();
                    } else if (!TextUtils.isEmpty(classname) && classname.equalsIgnoreCase("showcontact")) {
                        contactUrl = new HttpUrl.Builder().scheme("http").host(adUrl.host()).addPathSegments(href.replaceFirst("^/", "")).build();
                    }
                    continue;
                } else if (!TextUtils.isEmpty(classname))  {
                    // docTitle takes the element's full text, children included. A price span sets
                    // price, and a small element sets location with its parentheses removed.
                    if (classname.equals("postingtitletext")) {
                        docTitle = e.text();

                        for (Element childElement : e.children()) {
                            if (childElement.tagName().equalsIgnoreCase("span")
                                    && childElement.className().equalsIgnoreCase("price")) {
                                price = childElement.text();
                            } else if (childElement.tagName().equalsIgnoreCase("small")) {
                                location = childElement.text().replace("(", "").replace(")", "").trim();
                            }
                        }
                        continue;
                    } else if (classname.equals("postinginfos")) {
                        Elements timeEl = e.getElementsByTag("time");
                        // The first time element sets the posting date and clears dateUpdated. A
                        // second time element sets the update date; without one, build() later
                        // copies datePosted.
                        if (timeEl.size() > 0) {
                            datePosted = getDateFromJsoupElement(timeEl.get(0));
                            dateUpdated = null;
                        }
                        if (timeEl.size() > 1) {
                            dateUpdated = getDateFromJsoupElement(timeEl.get(1));
                        }
                        continue;
                    } else if (classname.equals("attrgroup")) {
                        for (Element spanEl : e.getElementsByTag("span")) {
                            if (spanEl.attr("class").equalsIgnoreCase("otherpostings")) {
                                Element ahrefEl = spanEl.getElementsByTag("a").first();
                                if (ahrefEl != null) {
                                    moreAdsUrl = "http://" + adUrl.host() + ahrefEl.attr("href");
                                }
                            }
                            if (thisAttributes.length() > 0) {
                                thisAttributes += "<br/>";
                            }
                            thisAttributes += spanEl.text();
                        }
                    } else if (classname.equals("mapaddress") && e.nodeName().equalsIgnoreCase("div")) {
                        location = e.text();
                        continue;
                    }
                }

                if (!TextUtils.isEmpty(id)) {
                    switch (id) {
                        case "thumbs":
                            for (Element thumb : e.getElementsByTag("a")) {
                                String path = thumb.attr("href");
                                // HttpUrl.parse accepts only absolute http or https links, so
                                // relative hrefs are skipped; the set drops repeated images.
                                if (!TextUtils.isEmpty(path) && (HttpUrl.parse(path) != null)) {
                                    adImages.add(HttpUrl.parse(path));
                                }
                            }
                            break;

                        // The QR-code block is removed before the body is saved as HTML and as
                        // plain text.
                        case "postingbody":
                            e.getElementsByClass("print-qrcode-container").remove();
                            description = e.toString();
                            textDescription = e.text();
                            break;
                        // Missing or non-numeric map attributes give 0.0 coordinates and -1
                        // accuracy.
                        case "map":
                            lat = parseDouble(e.attr("data-latitude"), 0.0);
                            lng = parseDouble(e.attr("data-longitude"), 0.0);
                            mapAccuracy = parseInt(e.attr("data-accuracy"), -1);

                            break;
                        default:
                    }
                }
            }

            // An image URL already set on the builder is kept; otherwise the first gallery image
            // becomes the main image.
            if (imageUrl == null && !adImages.isEmpty()) {
                imageUrl  = adImages.iterator().next();
            }
            // Replaces any earlier list, even with an empty one.
            this.imageUrls = new ArrayList<>(adImages);
            // Runs of three or more newlines collapse to one blank line.
            description = description.replaceAll("(\n){3,}", "\n\n");
            attributes = thisAttributes;
            // With no otherpostings link the string is empty, and HttpUrl.parse returns null for
            // it.
            this.moreAdsUrl = HttpUrl.parse(moreAdsUrl);
            // A title already set on the builder wins over the page's title.
            if (TextUtils.isEmpty(title)) {
                this.title = docTitle;
            }

            if (!TextUtils.isEmpty(title)) {
                title = HtmlUtils.unescapeHTML(title.trim());
                // A trailing parenthesised part moves into location and overrides the values found
                // earlier. For example, "Bike for sale (Downtown)" gives title "Bike for sale" and
                // location "Downtown". A "(" at index 0 leaves both unchanged.
                if (title.endsWith(")")) {
                    int lb = title.lastIndexOf("(");
                    if (lb > 0) {
                        location = title.substring(lb+1, title.length()-1);
                        title = title.substring(0, lb).trim();
                    }
                }
            }

            return this;
        }
    }
}
