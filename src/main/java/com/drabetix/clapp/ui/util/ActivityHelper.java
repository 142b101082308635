/*
 * Static UI helpers for hiding the soft keyboard, reading the theme's primary text color, and
 * launching an intent at another app rather than this one. getInfoForIntent resolves the
 * activities that can handle an intent, drops this app's package and keeps one entry per package,
 * and the three launch methods build on that list. startActivityExcludingPackage and
 * chooseFromDialog pick by count: with several candidates the user chooses from a bottom sheet or
 * a dialog, with one the intent is pinned to that package, and with none nothing starts.
 * IntentAdapter supplies the label-and-icon rows for the dialog.
 */
package com.drabetix.clapp.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.kennyc.bottomsheet.menu.BottomSheetMenuItem;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class ActivityHelper {

    /**
     * With no focused view there is no window token to pass, so nothing happens.
     */
    public static void hideKeyboard(Activity activity) {
        // Only act when a view has focus
        View v = activity.getCurrentFocus();
        if (v != null) {
            InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Resolves textColorPrimary in the context's theme, then reads that attribute's color using
     * the resolved value's data as the style. A missing color yields the default -1, which as an
     * ARGB int is opaque white.
     */
    public static int getThemeTextColor(final Context context) {
        final TypedValue value = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.textColorPrimary, value, true);
        TypedArray arr = context.obtainStyledAttributes(value.data, new int[]{ android.R.attr.textColorPrimary });
        int primaryColor = arr.getColor(0, -1);
        arr.recycle();

        return primaryColor;
    }

    /**
     * Same as the other overload but for a caller-chosen view; a null view is ignored.
     */
    public static void hideKeyboard(Activity activity, View v) {
        if (v != null) {
            InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Always returns a new ArrayList, which is empty when nothing resolves or when every match is
     * in the excluded package. The first match for a package wins, and names are compared
     * case-insensitively: matches from A, A, B and the excluded package leave one entry each for A
     * and B. The HashMap does not keep the query's order.
     */
    public static List<ResolveInfo> getInfoForIntent(Intent intent, String packageNameToExclude) {
        PackageManager pkManager = Clapp.getApplicationContext().getPackageManager();
        List<ResolveInfo> resInfo = pkManager.queryIntentActivities(intent, 0);

        if (resInfo.isEmpty()) {
            resInfo = new ArrayList<>();
        } else {
            HashMap<String, ResolveInfo> map = new HashMap<String, ResolveInfo>();

            // Keep one activity per package, skipping the excluded package
            for (ResolveInfo ri : resInfo) {
                String packageName = ri.activityInfo.packageName;
                if(!packageName.equalsIgnoreCase(packageNameToExclude) && !map.containsKey(packageName)) {
                    map.put(packageName, ri);
                }
            }

            if (map.size() == 0) {
                resInfo = new ArrayList<>();
            } else {
                resInfo = new ArrayList<>(map.values());
            }
        }

        return resInfo;
    }

    public static void startActivityExcludingPackage(final Activity activity, final Bundle animationOptions, final String chooseTitle, final Intent intent) {
        List<ResolveInfo> list = getInfoForIntent(intent, Clapp.getPackageName());
        // With several candidates the bottom sheet is used, and it repeats the package query; with
        // none the call does nothing.
        if (list.size() > 1) {
            chooseFromBottom(activity, animationOptions, chooseTitle, intent);
        } else if (list.size() == 1) {
            // The copy is pinned to the single package, so the caller's intent is left unchanged.
            Intent i = new Intent(intent).setPackage(list.get(0).activityInfo.packageName);
            Timber.i("Action: %s, Package: %s", i.getAction(), i.getPackage());
            ActivityCompat.startActivity(activity, i, animationOptions);
        }
    }

    /**
     * Lists every non-excluded handler in a grid bottom sheet, dark when the app theme is dark,
     * and starts the chosen one by explicit class name; this method does not check the list's size
     * itself.
     */
    public static void chooseFromBottom(final Activity activity, final Bundle animationOptions, final String chooseTitle, final Intent intent) {
        final List<ResolveInfo> list = getInfoForIntent(intent, Clapp.getPackageName());
        PackageManager pm = activity.getPackageManager();
        BottomSheet.Builder builder = new BottomSheet.Builder(activity).setTitle(chooseTitle).grid();
        if (Clapp.getAppTheme().isDark()) {
            builder.dark();
        }

        builder.setListener(new BottomSheetListener() {
            @Override
            public void onSheetShown() { }

            @Override
            public void onSheetItemSelected(MenuItem menuItem) {
                // Menu item ids are list positions offset by one
                final int which = menuItem.getItemId() - 1;
                // setFlags replaces any flags on the caller's intent with NEW_TASK and
                // RESET_TASK_IF_NEEDED.
                Intent i = new Intent(intent).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                        .setClassName(list.get(which).activityInfo.packageName, list.get(which).activityInfo.name);
                Timber.i("Action: %s, Package: %s", i.getAction(), i.getPackage());
                ActivityCompat.startActivity(activity, i, animationOptions);
            }

            @Override
            public void onSheetDismissed(int i) { }
        });

        for (int i = 0; i < list.size(); i++) {
            builder.addMenuItem(new BottomSheetMenuItem(activity, i + 1, list.get(i).loadLabel(pm), list.get(i).loadIcon(pm)));
        }

        builder.show();
    }

    public static void chooseFromDialog(final Activity ctx, final Bundle animationOptions, String chooseTitle, final Intent intent) throws ActivityNotFoundException {
        final List<ResolveInfo> list = getInfoForIntent(intent, Clapp.getPackageName());

        if (list.size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(chooseTitle);
            builder.setAdapter(new IntentAdapter(ctx, list), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog dlg = (AlertDialog) dialog;
                    // The clicked row's ResolveInfo is read back from the dialog's adapter, which
                    // is the IntentAdapter over the same list.
                    ResolveInfo info = (ResolveInfo) dlg.getListView().getAdapter().getItem(which);
                    Intent newIntent = new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    ActivityCompat.startActivity(ctx, newIntent, animationOptions);
                    dlg.dismiss();
                }
            });

            builder.setNegativeButton("Cancel", null);
            builder.show();
        } else if (list.size() == 1) {
            Intent i = new Intent(intent);
            i.setPackage(list.get(0).activityInfo.packageName);
            // This launch goes through Context.startActivity, so the animation options are not
            // applied.
            ctx.startActivity(i);
        }
    }

    /**
     * Adapts a list of ResolveInfo to rows showing each app's label and icon; the item id is the
     * position.
     */
    public static class IntentAdapter extends BaseAdapter {
        List<ResolveInfo> list = new ArrayList<>();
        Context context;

        public IntentAdapter(Context context, List<ResolveInfo> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused, and only its text and icon are rebound from the
            // PackageManager.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.list_menu_color_item, parent, false);
            }

            PackageManager pm = context.getPackageManager();
            ResolveInfo info = list.get(position);

            TextView tv = (TextView) view.findViewById(R.id.menu_text);
            tv.setText(info.loadLabel(pm));
            ImageView iv = (ImageView) view.findViewById(R.id.menu_icon);
            iv.setImageDrawable(info.loadIcon(pm));

            return view;
        }
    }
}
