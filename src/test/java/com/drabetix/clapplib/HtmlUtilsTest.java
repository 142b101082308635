/*
 * Exercises HtmlUtils' text helpers without a network. It finds phones, e-mails and street
 * addresses in an ad body, turns HTML into plain text, and builds a Spanned whose clickable spans
 * report to an OnClickLinkHandler. Robolectric supplies the Android text classes that these
 * helpers return.
 */
package com.drabetix.clapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.Spanned;
import android.text.style.ClickableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The text rules of the ad screen: contact details, entities and clickable links. */
@RunWith(RobolectricTestRunner.class)
public class HtmlUtilsTest {

    private static final String POSTING_ID = "6123456789";

    @Test
    public void anAdsContactDetailsLeaveOutItsPostingId() {
        // One body holds phones in three formats, a ten-digit posting id that reads like a phone,
        // two e-mails and one street address.
        String body = "Call (415) 555-0123 or text 415.555.0199, from abroad +1 510-555-0100. "
                + "Mail seller-4f2a@sale.craigslist.org or me@example.com. Posting " + POSTING_ID
                + ". Pick up at 123 Main St. in the city.";

        // Numbers come back as digits only, with the + and country code kept for the one written
        // with +1. The posting id must not appear, although it has a phone's length.
        assertEquals(Arrays.asList("4155550123", "4155550199", "+15105550100"), HtmlUtils.findInetPhones(body, POSTING_ID));
        assertEquals(Arrays.asList("seller-4f2a@sale.craigslist.org", "me@example.com"), HtmlUtils.findEmails(body));
        assertEquals("+14155550123", HtmlUtils.normalizeNumber("+1 (415) 555-0123"));
        assertEquals(Arrays.asList("123 Main St."), HtmlUtils.findAddresses("<p>" + body + "</p>"));
    }

    @Test
    public void entitiesAndTagsBecomePlainText() {
        assertEquals("Bike & helmet $50 <new>", HtmlUtils.unescapeHTML("Bike &amp; helmet &#36;50 &lt;new&gt;"));
        assertEquals("Road bike 56cm frame", HtmlUtils.stripHtml("<p>Road bike<br>56cm <b>frame</b></p>"));
        assertEquals("", HtmlUtils.stripHtml(null));
        // Runs of whitespace, newlines included, become one space and both ends are trimmed.
        // Unlike stripHtml, null stays null here.
        assertEquals("<p>a b</p>", HtmlUtils.removeWhiteSpace("\n <p>a\n\n   b</p> "));
        assertNull(HtmlUtils.removeWhiteSpace(null));
    }

    @Test
    public void linksAddressesAndNumbersCallTheHandler() {
        final List<String> clicks = new ArrayList<>();
        Spanned text = HtmlUtils.formatAndLinkifyHtml(
                "<p>See <a href=\"https://example.com/more\">photos</a> or www.example.org, mail bob@example.com, "
                        + "call 415-555-0123. Ref " + POSTING_ID + "</p>",
                POSTING_ID,
                new HtmlUtils.OnClickLinkHandler() {
                    @Override
                    public void onClickLink(String link) {
                        clicks.add("link " + link);
                    }

                    @Override
                    public void onClickEmail(String emailAddress) {
                        clicks.add("email " + emailAddress);
                    }

                    @Override
                    public void onClickPhoneNumber(String phoneNumber) {
                        clicks.add("phone " + phoneNumber);
                    }
                });

        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Spans are sorted by where they start, so the lists below follow the text's order
        // whatever order getSpans gives.
        Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        List<String> linked = new ArrayList<>();
        for (ClickableSpan span : spans) {
            linked.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
            // A null view is passed; the test needs only that each span calls the handler.
            span.onClick(null);
        }
        // The posting id at the end is not linked, the www address is linked without a scheme, and
        // the phone handler gets digits only.
        assertEquals(Arrays.asList("photos", "www.example.org", "bob@example.com", "415-555-0123"), linked);
        assertEquals(Arrays.asList("link https://example.com/more", "link www.example.org",
                "email bob@example.com", "phone 4155550123"), clicks);
    }
}
