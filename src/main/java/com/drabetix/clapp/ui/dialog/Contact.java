/*
 * Lets the user reply to an ad through the contact methods attached to it, either from a bottom
 * sheet or through a list adapter. prompt builds one sheet entry per contact method, with a tinted
 * icon and a phone-formatted value for calls and texts, and maps the tapped entry back to its
 * method to hand the value to email, call or text. Each of those three starts an external app
 * through ActivityHelper and shows a snackbar when no app can take the intent; email also saves
 * the chosen component as the default contact-email action.
 */
package com.drabetix.clapp.ui.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.kennyc.bottomsheet.menu.BottomSheetMenuItem;
import com.marvinlabs.intents.EmailIntents;
import com.marvinlabs.intents.PhoneIntents;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.IntentActions;
import com.drabetix.clapp.ui.util.ActivityHelper;
import com.drabetix.clapp.ui.widgets.TintImageView;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.CraigslistHtml;

public class Contact {
    /**
     * Convenience overload that uses the ad's own contact details.
     */
    public static void prompt(Activity activity, Ad ad) {
        prompt(activity, ad, ad.contact());
    }

    public static void prompt(final Activity activity, final Ad ad, final CraigslistHtml.Contact contact) {
        BottomSheet.Builder builder = new BottomSheet.Builder(activity);
        // An empty contact name falls back to the title "Reply to Ad".
        builder.setTitle("Reply to " + ((contact.name().length() > 0) ? contact.name() : "Ad"));

        // Matches the sheet to the app theme, so a dark theme gets a dark sheet.
        if (Clapp.getAppTheme().isDark()) builder.dark();

        builder.setListener(new BottomSheetListener() {
            @Override
            public void onSheetShown() {}

            @Override
            public void onSheetItemSelected(MenuItem menuItem) {
                // Menu ids are assigned below as index plus one, so subtracting one recovers the
                // position in contactMethods(); for example, the entry with id 2 maps back to
                // index 1.
                final int which = menuItem.getItemId() - 1;

                final CraigslistHtml.Contact.ContactMethod item = contact.contactMethods().get(which);
                switch (item.methodType()) {
                    case Email:
                        email(activity, ad, item.methodValue());
                        break;

                    case Call:
                        call(activity, item.methodValue());
                        break;

                    case Text:
                        text(activity, item.methodValue());
                        break;
                }
            }

            @Override
            public void onSheetDismissed(int i) {}
        });

        // The loop order defines the menu ids, so the contact list must keep the same order
        // between building the sheet and handling a selection.
        for (int i = 0; i < contact.contactMethods().size(); i++) {
            final CraigslistHtml.Contact.ContactMethod item = contact.contactMethods().get(i);
            String value = item.methodValue();
            int icon = 0;

            switch (contact.contactMethods().get(i).methodType()) {
                case Email:
                    icon = R.drawable.ic_action_email;
                    break;

                case Call:
                    icon = R.drawable.ic_action_phone;
                    // Calls and texts display the number formatted for reading, but the selection
                    // handler passes the raw value from the method, not this formatted string.
                    value = PhoneNumberUtils.formatNumber(value);
                    break;

                case Text:
                    icon = R.drawable.ic_action_sms;
                    value = PhoneNumberUtils.formatNumber(value);
                    break;
            }

            // mutate() gives this drawable its own state, so tinting it does not change other uses
            // of the same icon resource; SRC_ATOP keeps the icon's shape while painting it mid
            // grey.
            Drawable imageDrawable = activity.getResources().getDrawable(icon).mutate();
            imageDrawable = DrawableCompat.wrap(imageDrawable);
            DrawableCompat.setTint(imageDrawable, activity.getResources().getColor(R.color.mid_grey));
            DrawableCompat.setTintMode(imageDrawable, PorterDuff.Mode.SRC_ATOP);

            final String text = String.format("%s", value);
            builder.addMenuItem(new BottomSheetMenuItem(activity, i+1, text, imageDrawable));
        }

        builder.show();
    }

    /**
     * Opens a dialer with the number filled in rather than placing the call; if no app can dial, a
     * snackbar says so.
     */
    public static void call(final Activity activity, final CharSequence phoneNumber) {
        final String phone = phoneNumber.toString();
        final Intent newIntent = PhoneIntents.newDialNumberIntent(phone);

        try {
            ActivityHelper.startActivityExcludingPackage(activity, null, "Call Using", newIntent);
        } catch (ActivityNotFoundException e) {
            Snackbar.with(Clapp.getApplicationContext())
                    .type(SnackbarType.MULTI_LINE)
                    .text("Option to call not available.")
                    .show(activity);
        }
    }

    public static void text(final Activity activity, final CharSequence phoneNumber) {
        final String phone = phoneNumber.toString();
        // Builds an SMS intent with an empty message body, addressed to the given number.
        final Intent intent = PhoneIntents.newSmsIntent(activity, "", phone);

        try {
            ActivityHelper.startActivityExcludingPackage(activity, null, "Text Message Using", intent);
        } catch (ActivityNotFoundException e) {
            Snackbar.with(Clapp.getApplicationContext())
                    .type(SnackbarType.MULTI_LINE)
                    .text("Option to send text message not available.")
                    .show(activity);
        }
    }

    /**
     * Prefills the subject as "Re: " plus the ad title, and a body holding the ad URL between
     * blank lines, so the recipient can see which ad the message is about.
     */
    public static void email(final Activity activity, final Ad ad, final CharSequence emailAddress) {

        final Intent intent = EmailIntents.newEmailIntent(emailAddress.toString(), "Re: " + ad.title(),
                "\n\n" + ad.url().toString() + "\n\n");

        try {
            ActivityHelper.startActivityExcludingPackage(activity, null, "Email Using", intent);
            // Runs only when starting the activity did not throw, and records the intent's
            // component for the ContactEmail action.
            IntentActions.saveDefaultAction(IntentActions.Action.ContactEmail, intent.getComponent());
        } catch (ActivityNotFoundException e) {
            Snackbar.with(Clapp.getApplicationContext())
                    .type(SnackbarType.MULTI_LINE)
                    .text("Option to send email message not available.")
                    .show(activity);
        } catch (Throwable e) {
            // do nothing
        }
    }

    /**
     * Adapter over the same contact methods for use in a list view; each row shows text of the
     * form "Type (value)", with phone numbers formatted, plus a matching icon.
     */
    public static class ContactListAdapater extends BaseAdapter {
        Activity activity;
        Ad ad;
        CraigslistHtml.Contact contactInfo;

        public ContactListAdapater(Activity activity, Ad ad, CraigslistHtml.Contact contactInfo) {
            this.activity = activity;
            this.ad = ad;
            this.contactInfo = contactInfo;
        }

        @Override
        public int getCount() {
            return contactInfo.contactMethods().size();
        }

        @Override
        public Object getItem(int position) {
            return contactInfo.contactMethods().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since rows map one to one onto the contact list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CraigslistHtml.Contact.ContactMethod item = contactInfo.contactMethods().get(position);

            View view = convertView;

            // A recycled row is reused as it is; a new list_menu_item layout is inflated only when
            // convertView is null.
            if (convertView == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.list_menu_item, parent, false);
            }

            TextView tv = (TextView)view.findViewById(R.id.menu_text);

            String value = item.methodValue();
            int resId = 0;

            if (item.methodType() == CraigslistHtml.ContactType.Text || item.methodType() == CraigslistHtml.ContactType.Call) {
                value = PhoneNumberUtils.formatNumber(value);
            }
            tv.setText(String.format("%s (%s)", item.methodType().toString(), value));

            switch (item.methodType()) {
                case Email:
                    resId = R.drawable.ic_action_email;
                    break;

                case Call:
                    resId = R.drawable.ic_action_phone;
                    break;

                case Text:
                    resId = R.drawable.ic_action_sms;
                    break;
            }

            // Unlike the sheet entries, no tint is applied to the drawable here.
            Drawable imageDrawable = ResourcesCompat.getDrawable(activity.getResources(), resId, null).mutate();
            TintImageView iv = (TintImageView)view.findViewById(R.id.menu_icon);
            iv.setImageDrawable(imageDrawable);

            return view;
        }
    }

    static class ContactItem {
        public String info;
        public CraigslistHtml.ContactType method;
    }
}
