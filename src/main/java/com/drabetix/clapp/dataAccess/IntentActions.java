/*
 * Launches other apps to share an ad or to reply to its poster by call, text or email, and
 * remembers which app was picked for each kind of action. The plain methods (share, call, text,
 * email) build an intent and pass it to chooseFromBottom. That method starts the only matching
 * activity directly, or shows a bottom sheet of candidates, and saves the chosen component as the
 * default. The Default methods read the saved component back from default shared preferences and
 * start it directly, falling back to the chooser when that activity cannot be found. Shares are
 * logged as Answers share events carrying the target package.
 */
package com.drabetix.clapp.dataAccess;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.MenuItem;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.kennyc.bottomsheet.menu.BottomSheetMenuItem;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.CraigslistHtml;
import com.drabetix.clapplib.GsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IntentActions {
    /**
     * Kinds of outgoing action; each except NotSpecified has its own preference key for its
     * remembered app.
     */
    public enum Action {
        NotSpecified,
        ContactEmail,
        ContactCall,
        ContactText,
        Share;
    }

    /**
     * No extra flags. It is used both for the activity query and to reset the flags on intents
     * copied for launch.
     */
    static final int DEFAULT_INTENT_FLAGS = 0;


    /**
     * Shared-preference keys under which the chosen component for each action is stored as JSON.
     */
    final static String CALL_PACKAGE = "CallComponent";
    final static String EMAIL_PACKAGE = "EmailComponent";
    final static String TEXT_PACKAGE = "TextComponent";
    final static String SHARE_PACKAGE = "ShareComponent";


    /**
     * Stores a component name as JSON through the shared Gson instance; componentNameFromString
     * turns that JSON back into a ComponentName.
     */
    static String componentNameToString(ComponentName componentName) {
        return GsonUtil.getSharedInstance().toJson(componentName, ComponentName.class);
    }

    static ComponentName componentNameFromString(String componentName) {
        return GsonUtil.getSharedInstance().fromJson(componentName, ComponentName.class);
    }

    /**
     * NotSpecified matches no case and yields an empty key.
     */
    static String getPrefKey(Action action) {
        String prefKey = "";

        switch (action) {
            case ContactCall:
                prefKey = CALL_PACKAGE;
                break;
            case ContactEmail:
                prefKey = EMAIL_PACKAGE;
                break;
            case ContactText:
                prefKey = TEXT_PACKAGE;
                break;
            case Share:
                prefKey = SHARE_PACKAGE;
                break;
        }


        return prefKey;
    }


    /**
     * True when a component has been saved for the action, whether or not its app is still
     * installed.
     */
    public static boolean hasDefaultAction(Action action) {
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(Clapp.getApplicationContext());

        return sharedPrefs.contains(getPrefKey(action));
    }

    /**
     * Returns the saved app's icon, or null when nothing is saved. It is also null when the
     * package is no longer installed, because the NameNotFoundException is swallowed.
     */
    public static Drawable getDefaultActionIcon(Action action) {
        Drawable icon = null;

        ComponentName cn = getDefaultComponentName(action);
        if (cn != null) {
            final String packageToShareWith = cn.getPackageName();
            try {
                icon = Clapp.getApplicationContext().getPackageManager().getApplicationIcon(packageToShareWith);
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

        return icon;
    }

    /**
     * commit writes synchronously, so a following getDefaultComponentName already sees the new
     * value.
     */
    public static void saveDefaultAction(Action action, ComponentName componentName) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(Clapp.getApplicationContext());

        prefs.edit()
                .putString(getPrefKey(action), componentNameToString(componentName))
                .commit();
    }

    /**
     * With no saved entry getString returns null, Gson's fromJson returns null for a null string,
     * and callers get null.
     */
    public static ComponentName getDefaultComponentName(Action action) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(Clapp.getApplicationContext());

        String componentName = prefs.getString(getPrefKey(action), null);

        return componentNameFromString(componentName);
    }

    public static void share(final Activity activity, final Ad ad) {
        final Intent intent = getShareAdIntent(ad);
        chooseFromBottom(activity, "Share Ad", intent, Action.Share);
    }

    public static void shareDefault(final Activity activity, final Ad ad) {
        // The intent is pinned to the saved share component, whose package is also the content
        // type of the logged share event.
        final Intent shareIntent = getShareAdIntent(ad).setComponent(getDefaultComponentName(Action.Share));

        Answers.getInstance().logShare(new ShareEvent()
                .putMethod("Share")
                .putContentName("Ad")
                .putContentType(shareIntent.getComponent().getPackageName()));

        try {
            // If the saved app has been removed, the chooser opens instead.
            ActivityCompat.startActivity(activity, shareIntent, null);
        } catch (ActivityNotFoundException ex) {
            share(activity, ad);
        }
    }

    public static void call(final Activity activity, final Ad ad, final String phone) {
        // ACTION_DIAL with a tel: URI opens a dialer with the number filled in rather than placing
        // the call.
        final Intent i = new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:" + phone));
        chooseFromBottom(activity, "Reply via Phone Call", i, Action.ContactCall);
    }

    public static void callDefault(final Activity activity, final Ad ad, final String phone) {
        // Does nothing when no dialer has been saved. A saved dialer that is no longer present
        // falls back to the chooser.
        ComponentName cn = getDefaultComponentName(Action.ContactCall);
        if (cn != null) {
            final Intent i = new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:" + phone))
                    .setComponent(getDefaultComponentName(Action.ContactCall));
            try {
                ActivityCompat.startActivity(activity, i, null);
            } catch (ActivityNotFoundException ex) {
                call(activity, ad, phone);
            }
        }
    }

    public static void prompt(final Activity activity, final Ad ad, CraigslistHtml.Contact contactInfo) {
    }

    public static void text(final Activity activity, final Ad ad, final String phone) {
        // ACTION_VIEW on an sms: URI opens a messaging app addressed to the given number.
        final Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("sms:" + phone));
        chooseFromBottom(activity, "Reply via Text Message", i, Action.ContactText);
    }

    public static void textDefault(final Activity activity, final Ad ad, final String phone) {
        final Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("sms:" + phone))
                .setComponent(getDefaultComponentName(Action.ContactText));
        try {
            ActivityCompat.startActivity(activity, i, null);
        } catch (ActivityNotFoundException ex) {
            text(activity, ad, phone);
        }
    }

    /**
     * E.g. title "Bike" and URL u give the text "Bike", a blank line, u, a blank line, then the
     * short description. The subject is the title alone.
     */
    static Intent getShareAdIntent(final Ad ad) {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, ad.title())
                .putExtra(Intent.EXTRA_TITLE, ad.title() + " " + ad.url())
                .putExtra(Intent.EXTRA_TEXT, ad.title() + "\n\n" + ad.url() + "\n\n" + ad.shortDescription());
    }

    /**
     * Addresses the poster through EXTRA_EMAIL as a one-element array. The subject is "Re: " plus
     * the title, and the body holds only the ad URL between blank lines.
     */
    static Intent getEmailIntent(final Ad ad, final String email) {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{email})
                .putExtra(Intent.EXTRA_SUBJECT, "Re: " + ad.title())
                .putExtra(Intent.EXTRA_TITLE, ad.title() + " " + ad.url())
                .putExtra(Intent.EXTRA_TEXT, String.format("\n\n%s\n\n", ad.url()));
    }

    public static void email(final Activity activity, final Ad ad, final String email) {
        final Intent emailIntent = getEmailIntent(ad, email);
        chooseFromBottom(activity, "Reply via Email", emailIntent, Action.ContactEmail);
    }

    /**
     * Runs only when an email app has been saved. Both branches below start the intent with the
     * saved component set, and an ActivityNotFoundException from either reopens the chooser.
     */
    public static void emailDefault(final Activity activity, final Ad ad, final String email) {
        ComponentName cn = getDefaultComponentName(Action.ContactEmail);
        if (cn != null) {
            final Intent shareIntent = getEmailIntent(ad, email).setComponent(cn);

            try {
                List<ResolveInfo> list = getInfoForIntent(shareIntent);

                ResolveInfo foundInfo = null;
                for (ResolveInfo rInfo : list) {
                    if (rInfo.activityInfo.packageName.equalsIgnoreCase(shareIntent.getPackage())) {
                        foundInfo = rInfo;
                    }
                }

                if (foundInfo != null) {
                    shareIntent.setPackage(foundInfo.activityInfo.packageName);
                    ActivityCompat.startActivity(activity, shareIntent, null);
                } else {
                    ActivityCompat.startActivity(activity, shareIntent, null);
                }
            } catch (ActivityNotFoundException ex) {
                email(activity, ad, email);
            }
        }
    }

    /**
     * Returns the activities that can handle the intent, one per package.
     */
    public static List<ResolveInfo> getInfoForIntent(final Intent intent) {
        // queryIntentActivities can list several activities from one app. The loop keeps the first
        // one seen per package and skips entries with no activity info or package name. The result
        // is always a new, modifiable ArrayList in HashMap value order rather than query order,
        // and chooseFromBottom reorders it in place.
        List<ResolveInfo> resInfo = Clapp.getApplicationContext().getPackageManager().queryIntentActivities(intent, DEFAULT_INTENT_FLAGS);
        List<ResolveInfo> uniqueInfo;

        if (resInfo.isEmpty()) {
            uniqueInfo = new ArrayList<>();
        } else {
            HashMap<String, ResolveInfo> tmpMap = new HashMap<String, ResolveInfo>();
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo != null && !TextUtils.isEmpty(info.activityInfo.packageName) && !tmpMap.containsKey(info.activityInfo.packageName)) {
                    tmpMap.put(info.activityInfo.packageName, info);
                }
            }

            if (tmpMap.size() == 0) {
                uniqueInfo = new ArrayList<>();
            } else {
                uniqueInfo = new ArrayList<>(tmpMap.values());
            }
        }

        return uniqueInfo;
    }

    /**
     * Zero matches do nothing. One match is saved as the default and started without asking.
     * Several matches fill a bottom sheet, dark when the app theme is dark, whose item ids are the
     * list index plus one.
     */
    public static void chooseFromBottom(final Activity activity, final String title, final Intent intent, final Action action) {
        final List<ResolveInfo> list = getInfoForIntent(intent);


        final PackageManager pm = activity.getPackageManager();

        ComponentName defaultComponent = getDefaultComponentName(action);


        if (list != null && !list.isEmpty()) {
            if (list.size() == 1) {
                // Copies the intent, clears its flags and pins it to the single activity's package
                // and class name.
                final Intent i = new Intent(intent)
                        .setFlags(DEFAULT_INTENT_FLAGS)
                        .setComponent(new ComponentName(list.get(0).activityInfo.packageName, list.get(0).activityInfo.name));
                // Saved before launch, so this app stays the default even if the start below
                // fails.
                saveDefaultAction(action, i.getComponent());

                if (action==Action.Share) {
                    Answers.getInstance().logShare(new ShareEvent()
                            .putMethod("Share")
                            .putContentName("Ad")
                            .putContentType(i.getComponent().getPackageName()));
                }

                // A start failure here is ignored, with no fallback.
                try {
                    ActivityCompat.startActivity(activity, i, null);
                } catch (ActivityNotFoundException ex) {

                }
            } else {
                final BottomSheet.Builder builder = new BottomSheet.Builder(activity).setTitle(title);

                if (Clapp.getAppTheme().isDark()) {
                    builder.dark();
                }

                builder.setListener(new BottomSheetListener() {
                    @Override
                    public void onSheetShown() {

                    }

                    @Override
                    public void onSheetItemSelected(MenuItem menuItem) {
                        // This runs when an item is tapped, after the reordering below, so item id
                        // minus one indexes the reordered list. Item 1 is list.get(0), which is
                        // the saved default when that app is present.
                        final Intent i = new Intent(intent)
                                .setFlags(DEFAULT_INTENT_FLAGS)
                                .setComponent(new ComponentName(list.get(menuItem.getItemId() - 1).activityInfo.packageName, list.get(menuItem.getItemId() - 1).activityInfo.name));
                        saveDefaultAction(action, i.getComponent());

                        if (action==Action.Share) {
                            Answers.getInstance().logShare(new ShareEvent()
                                    .putMethod("Share")
                                    .putContentName("Ad")
                                    .putContentType(i.getComponent().getPackageName()));
                        }

                        try {
                            ActivityCompat.startActivity(activity, i, null);
                        } catch (ActivityNotFoundException ex) {

                        }
                    }

                    @Override
                    public void onSheetDismissed(int i) {

                    }

                });


                // move the saved default to the top of the sheet
                if (defaultComponent != null) {
                    // Matches by package name only, ignoring case. E.g. list [A, B, C] with C
                    // saved becomes [C, A, B] before the items are added.
                    int foundIndex = -1;

                    for (int ii = 0; ii < list.size(); ++ii) {
                        if (list.get(ii).activityInfo.packageName.equalsIgnoreCase(defaultComponent.getPackageName())) {
                            foundIndex = ii;
                            break;
                        }
                    }

                    if (foundIndex != -1) {
                        ResolveInfo tmp;
                        tmp = list.get(foundIndex);
                        list.remove(foundIndex);
                        list.add(0, tmp);
                    }
                }


                // Item ids start at 1, matching the minus one in onSheetItemSelected.
                for (int i = 0; i < list.size(); ++i) {
                    builder.addMenuItem(new BottomSheetMenuItem(activity,
                            i + 1,
                            list.get(i).loadLabel(pm),
                            list.get(i).loadIcon(pm)));
                }

                builder.show();
            }
        }

    }
}
