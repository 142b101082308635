/*
 * Builds intents for sharing an ad and for contacting a poster by phone call, text message or
 * email. Each method only constructs the intent and leaves starting it to the caller.
 */
package com.drabetix.clapp.data;

import android.content.Intent;
import android.net.Uri;

import com.drabetix.clapplib.Ad;

import java.net.URISyntaxException;

public class OldIntents {

    public static Intent getShareAdIntent(Ad ad) {
        StringBuilder uri = new StringBuilder();
        // The mailto URI names no recipient before "?". Subject and body are URI-encoded so that
        // spaces or ampersands in the ad text cannot split the query.
        uri.append("mailto:").append("?");
        uri.append("subject=").append(Uri.encode(ad.title()));
        uri.append("&body=").append(Uri.encode(ad.shortDescription()));
        Intent intent;

        try
        {
            // For a mailto string, which is not an intent: URI, parseUri yields an ACTION_VIEW
            // intent with that URI as its data.
            intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        }
        catch (URISyntaxException e)
        {
            //not an email intent
            intent = new Intent(Intent.ACTION_SEND);
            // If parsing fails, a plain-text share carrying the title, URL and short description
            // is built instead.
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, ad.title());
            intent.putExtra(Intent.EXTRA_TITLE, ad.title() + " " + ad.url());
            intent.putExtra(Intent.EXTRA_TEXT, ad.title() + "\n\n" + ad.url() + "\n\n" + ad.shortDescription() + "\n\n");
        }
        return intent;
    }

    public static Intent getContactCallIntent(String phoneNumber) {

        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
    }

    public static Intent getContactTextMessageIntent(String phoneNumber) {

        return new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
    }

    public static Intent getContactEmailIntent(String emailAddress, Ad ad) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Re: " + ad.title());
        emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("\n\n%s\n\n", ad.url()));
        return emailIntent;
    }
}
