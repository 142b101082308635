// Stand-in for MarvinLabs' Android Intents library (com.marvinlabs.intents): small working replacement.
// Builds the dial and SMS intents.
package com.marvinlabs.intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PhoneIntents {

    /** Opens the dialler with the number filled in. */
    public static Intent newDialNumberIntent(String phoneNumber) {
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
    }

    /** Opens a messaging app with the recipient and the message body filled in. */
    public static Intent newSmsIntent(Context context, String body, String phoneNumber) {
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phoneNumber, null))
                .putExtra("sms_body", body);
    }
}
