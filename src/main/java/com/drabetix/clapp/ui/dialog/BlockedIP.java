/*
 * Shows a dialog telling the user that the site has blocked their IP address, with one button that
 * opens an email composer addressed to the reply address carried by the exception. If no app on
 * the device can handle the mailto intent, a multi-line snackbar on the activity reports that
 * email is unavailable instead.
 */
package com.drabetix.clapp.ui.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.ui.util.ActivityHelper;
import com.drabetix.clapplib.exceptions.BlockedIPException;

public class BlockedIP {
    public static void showHandler(final Activity activity, final BlockedIPException e) {
        new MaterialStyledDialog.Builder(activity)
                .setIcon(R.drawable.ic_action_message_alert)
                .withIconAnimation(false)
                .setTitle(R.string.craigslist_blocked_title)
                .setDescription(R.string.craigslist_blocked_message)
                .setPositiveText("Email Craigslist")
                .onPositive((dialog, which) -> {
                    try {
                        // The mailto URI fixes the recipient, and the subject and body are
                        // prefilled so the user only has to send; the app chooser is titled "Email
                        // Using".
                        ActivityHelper.chooseFromBottom(activity, null, "Email Using",
                                new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", e.getRespondToEmail(), null))
                                        .putExtra(Intent.EXTRA_SUBJECT, "You've blocked my IP address")
                                        .putExtra(Intent.EXTRA_TEXT, "Please unblock my IP address."));
                    } catch (ActivityNotFoundException anfe) {
                        Snackbar.with(Clapp.getApplicationContext())
                                .type(SnackbarType.MULTI_LINE)
                                .text("Option to send email message not available on your device.")
                                .show(activity);
                    }
                }).show();
    }
}
