/*
 * Decides on each launch whether to ask the user to rate the app, keeping its counters in the
 * private "apprater" preferences. appLaunched bumps the launch count, records the first-launch
 * time once, and shows the rating dialog only after both the launch threshold and the day
 * threshold are met. The dialog's buttons write back into the same preferences: Rate and Never set
 * the stop flag that makes later calls return at once, while Later zeroes the launch count so
 * another full run of launches is needed.
 */
package com.drabetix.clapp.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.drabetix.clapp.R;

public class AppRater {
    private final static String APP_TITLE = "Postings";
    private final static String APP_PNAME = "com.drabetix.clapp";

    /**
     * The day threshold is turned into milliseconds below as 3*24*60*60*1000 = 259,200,000, which
     * still fits in an int.
     */
    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 15;

    /**
     * Returns true only when the dialog was shown on this call; once the stop flag is set it
     * returns false without touching the counters.
     */
    public static boolean appLaunched(Activity mContext) {
        boolean rc = false;
        SharedPreferences prefs = mContext.getSharedPreferences(
                "apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return rc;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch was stored yet, so the current time becomes the start of the
        // waiting period.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait for enough launches, and for enough days since the first launch
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                rc = true;
                showDialog(mContext);
            }
        }

        if (!rc) {
            editor.apply();
        }

        return rc;
    }


    private static void showDialog(final Activity mContext) {
        new MaterialStyledDialog.Builder(mContext)
                .setTitle("Rate Postings")
                .setDescription("If you enjoy using Postings, please take a moment to rate it. And if you have problems, questions or feature requests, please don't hesitate to contact us at " + mContext.getString(R.string.support_email) + ". Thanks for your support!")
                .setIcon(R.drawable.ic_google_play)
                .withIconAnimation(false)
                .setPositiveText("Rate")
                .onPositive((dialog, which) -> {
                    SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("dontshowagain", true).apply();

                    try {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                    } catch (Exception e) {}
                }).setNegativeText("Never")
                .onNegative((dialog, which) -> {
                    SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("dontshowagain", true).apply();
                }).setNeutralText("Later")
                .onNeutral((dialog, which) -> {
                    SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
                    // Only the counter is reset and the first-launch time is kept, so after 15
                    // more launches the day check has already passed and the dialog appears again.
                    prefs.edit().putLong("launch_count", 0).apply();
                }).show();
    }
}
