// Stand-in for MarvinLabs' Android Intents library (com.marvinlabs.intents): small working replacement.
// Builds the e-mail intent.
package com.marvinlabs.intents;

import android.content.Intent;
import android.net.Uri;

public class EmailIntents {

    /** Opens an e-mail app with the address, subject and body filled in. */
    public static Intent newEmailIntent(String address, String subject, String body) {
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null))
                .putExtra(Intent.EXTRA_EMAIL, new String[]{address})
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
    }
}
