package com.drabetix.clapplib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;

import com.drabetix.clapplib.exceptions.BlockedIPException;
import com.drabetix.clapplib.exceptions.UnexpectedResponseException;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Page fetching and the text rules for ad pages: e-mail addresses, phone numbers, street
 * addresses, entities and clickable links.
 */
public final class HtmlUtils {

    /**
     * Receives the taps on the links that formatAndLinkifyHtml makes.
     */
    public interface OnClickLinkHandler {
        void onClickLink(String link);

        void onClickEmail(String emailAddress);

        void onClickPhoneNumber(String phoneNumber);
    }

    static final Pattern EMAIL_PATTERN =
            Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    /**
     * Ten-digit numbers such as 415-555-1234, (415) 555 1234 or 415.555.1234, optionally with a
     * country code such as +1 or 1-.
     */
    static final Pattern PHONE_PATTERN = Pattern.compile(
            "(?<![\\w+])(?:\\+?\\d{1,3}[\\s.-]?)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}(?!\\w)");

    static final Pattern ADDRESS_PATTERN = Pattern.compile(
            "\\b\\d{1,6}(?:\\s+[A-Z0-9][\\w'.-]*){1,4}\\s+"
                    + "(?:Street|St|Avenue|Ave|Boulevard|Blvd|Road|Rd|Drive|Dr|Lane|Ln|Way|Court|Ct"
                    + "|Place|Pl|Terrace|Ter|Circle|Cir|Highway|Hwy|Parkway|Pkwy)\\b\\.?");

    private HtmlUtils() {
    }

    /**
     * GETs the page and returns its body. A 403 throws BlockedIPException with the first e-mail
     * address on the page, any other status but 200 throws UnexpectedResponseException.
     *
     * @param timeout connect and read timeout in milliseconds
     */
    public static String fetchHtml(HttpUrl url, HttpConnectionHelper.Caching caching, int timeout) throws Exception {
        Request request = new Request.Builder().url(url).build();
        try (Response response = client(caching, timeout).newCall(request).execute()) {
            String html = response.body().string();
            if (response.code() == 403) {
                List<String> emails = findEmails(html);
                throw new BlockedIPException(emails.size() > 0 ? emails.get(0) : "");
            } else if (response.code() != 200) {
                throw new UnexpectedResponseException(response.code());
            }
            return html;
        }
    }

    public static String fetchHtml(String url, HttpConnectionHelper.Caching caching, int timeout) throws Exception {
        return fetchHtml(HttpUrl.get(url), caching, timeout);
    }

    /**
     * Downloads and decodes an image; null when anything fails.
     */
    public static Bitmap fetchBitmap(String url, boolean useCache, int timeout) {
        HttpConnectionHelper.Caching caching = useCache ? HttpConnectionHelper.Caching.Enabled : HttpConnectionHelper.Caching.Disabled;
        Request request = new Request.Builder().url(url).build();
        try (Response response = client(caching, timeout).newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            return BitmapFactory.decodeStream(response.body().byteStream());
        } catch (Exception e) {
            return null;
        }
    }

    private static OkHttpClient client(HttpConnectionHelper.Caching caching, int timeout) {
        return HttpConnectionHelper.getClient(caching).newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * E-mail addresses in the order they appear.
     */
    public static List<String> findEmails(String text) {
        List<String> emails = new ArrayList<>();
        if (text != null) {
            Matcher matcher = EMAIL_PATTERN.matcher(text);
            while (matcher.find()) {
                emails.add(matcher.group());
            }
        }
        return emails;
    }

    /**
     * Phone numbers in the text, as dialable digits, leaving out the posting id (whose digits
     * look like a phone number).
     */
    public static List<String> findInetPhones(String text, String postingId) {
        List<String> phones = new ArrayList<>();
        if (text != null) {
            Matcher matcher = PHONE_PATTERN.matcher(text);
            while (matcher.find()) {
                String number = normalizeNumber(matcher.group());
                if (!number.equals(postingId)) {
                    phones.add(number);
                }
            }
        }
        return phones;
    }

    /**
     * Keeps the digits, and a leading "+": "(415) 555-1234" gives "4155551234".
     */
    public static String normalizeNumber(String phone) {
        StringBuilder sb = new StringBuilder();
        String trimmed = phone.trim();
        if (trimmed.startsWith("+")) {
            sb.append('+');
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Street addresses such as "123 Main St" in the text of the (HTML) description.
     */
    public static List<String> findAddresses(String html) {
        List<String> addresses = new ArrayList<>();
        Matcher matcher = ADDRESS_PATTERN.matcher(stripHtml(html));
        while (matcher.find()) {
            addresses.add(matcher.group());
        }
        return addresses;
    }

    /**
     * The text of the HTML without tags, entities decoded; "" for null.
     */
    public static String stripHtml(String html) {
        if (html == null) {
            return "";
        }
        return Jsoup.parse(html).text();
    }

    /**
     * Decodes named and numeric entities: "&amp;lt;b&amp;gt; &amp;amp;" gives "&lt;b&gt; &amp;".
     */
    public static String unescapeHTML(String s) {
        return Parser.unescapeEntities(s, false);
    }

    /**
     * Collapses runs of white space to one space and trims; null stays null.
     */
    public static String removeWhiteSpace(String s) {
        if (s == null) {
            return null;
        }
        return s.replaceAll("\\s+", " ").trim();
    }

    /**
     * Renders the HTML and makes its links, e-mail addresses and phone numbers (other than the
     * posting id) clickable, each calling the handler.
     */
    public static Spanned formatAndLinkifyHtml(String html, String postingId, final OnClickLinkHandler handler) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));

        for (URLSpan urlSpan : text.getSpans(0, text.length(), URLSpan.class)) {
            final String url = urlSpan.getURL();
            int start = text.getSpanStart(urlSpan);
            int end = text.getSpanEnd(urlSpan);
            text.removeSpan(urlSpan);
            ClickableSpan span;
            if (url.startsWith("mailto:")) {
                span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        handler.onClickEmail(url.substring(7));
                    }
                };
            } else if (url.startsWith("tel:")) {
                span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        handler.onClickPhoneNumber(normalizeNumber(url.substring(4)));
                    }
                };
            } else {
                span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        handler.onClickLink(url);
                    }
                };
            }
            text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        String plain = text.toString();

        Matcher matcher = EMAIL_PATTERN.matcher(plain);
        while (matcher.find()) {
            final String email = matcher.group();
            linkify(text, matcher.start(), matcher.end(), new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    handler.onClickEmail(email);
                }
            });
        }

        matcher = PHONE_PATTERN.matcher(plain);
        while (matcher.find()) {
            final String number = normalizeNumber(matcher.group());
            if (number.equals(postingId)) {
                continue;
            }
            linkify(text, matcher.start(), matcher.end(), new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    handler.onClickPhoneNumber(number);
                }
            });
        }

        matcher = Patterns.WEB_URL.matcher(plain);
        while (matcher.find()) {
            final String link = matcher.group();
            linkify(text, matcher.start(), matcher.end(), new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    handler.onClickLink(link);
                }
            });
        }

        return text;
    }

    /**
     * Sets the span unless the range already overlaps a clickable span.
     */
    private static void linkify(SpannableStringBuilder text, int start, int end, ClickableSpan span) {
        for (ClickableSpan existing : text.getSpans(start, end, ClickableSpan.class)) {
            if (text.getSpanStart(existing) < end && text.getSpanEnd(existing) > start) {
                return;
            }
        }
        text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
