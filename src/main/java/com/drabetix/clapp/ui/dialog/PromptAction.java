/*
 * Shows the app's one-button error, warning and success notices and a yes/no prompt whose answer
 * can be remembered in the default shared preferences. askYesNo reads a boolean under a
 * caller-supplied key. If that value is true, it skips the dialog and runs the default task.
 * Otherwise it shows the dialog, stores true under the key when the checkbox is ticked, then runs
 * the yes or no task. askSaveSearch uses this with SAVE_AS_RECURRING to bookmark a search, and
 * clearPromptActions deletes the keys so the prompts appear again.
 */
package com.drabetix.clapp.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapp.ui.util.ActivityHelper;
import com.drabetix.clapplib.SearchCriteria;

public class PromptAction {
	/**
	 * Preference keys; a stored true under one of them makes askYesNo skip its dialog.
	 */
	public static final String SAVE_AS_RECURRING = "SAVE_AS_RECURRING";
	public static final String DELETE_SEARCHES = "DELETE_SEARCHES";
	public static final String FLAG = "FLAG";

	/**
	 * Red-headed notice with one OK button; a non-null action runs in place of the explicit
	 * dismiss call.
	 */
	public static void error(Context context, String title, String msg, final Runnable action) {
		new MaterialStyledDialog.Builder(context)
				.setTitle(title)
				.setDescription(msg)
				.setHeaderColor(R.color.material_red)
				.setIcon(R.drawable.ic_action_error)
				.withIconAnimation(false)
				.setPositiveText("OK")
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						if (action != null) {
							action.run();
						} else {
							dialog.dismiss();
						}
					}
				}).show();
	}

	/**
	 * Same flow as error, with an amber header and warning icon.
	 */
	public static void warning(Context context, String title, String msg, final Runnable action) {
		new MaterialStyledDialog.Builder(context)
				.setTitle(title)
				.setDescription(msg)
				.setHeaderColor(R.color.material_amber)
				.setIcon(R.drawable.ic_action_warn)
				.withIconAnimation(false)
				.setPositiveText("OK")
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						if (action != null) {
							action.run();
						} else {
							dialog.dismiss();
						}
					}
				}).show();
	}

	/**
	 * Same flow as error, with a green header and info icon.
	 */
	public static void ok(Context context, String title, String msg, final Runnable action) {
		new MaterialStyledDialog.Builder(context)
				.setTitle(title)
				.setDescription(msg)
				.setHeaderColor(R.color.material_green)
				.setIcon(R.drawable.ic_action_info)
				.withIconAnimation(false)
				.setPositiveText("OK")
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						if (action != null) {
							action.run();
						} else {
							dialog.dismiss();
						}
					}
				}).show();
	}

	public static void bookmarkSearchAsRecurring(Activity activity, SearchCriteria search) {
		// true saves the search as recurring, while bookmarkSearch passes false; the snackbar then
		// confirms on the given activity.
		Searches.saveSearch(search, true);
		SnackbarManager.show(
				Snackbar.with(activity)
						.type(SnackbarType.MULTI_LINE)
						.text(R.string.search_bookmarked_as_recurring));
	}

	public static void bookmarkSearch(Activity activity, SearchCriteria search) {
		Searches.saveSearch(search, false);
		SnackbarManager.show(
				Snackbar.with(activity)
						.type(SnackbarType.MULTI_LINE)
						.text(R.string.search_bookmarked));
	}

	public static void askSaveSearch(final Activity activity,
									 final SearchCriteria search) {
		// Yes saves as recurring and No as a plain bookmark. Once the box has been ticked, later
		// calls run the default task, which saves a plain bookmark whichever button was pressed
		// before.
		PromptAction.askYesNo(activity,
				R.drawable.ic_action_refresh,
				"Bookmark Search",
				"Bookmark as a recurring search?",
				SAVE_AS_RECURRING,
				new Runnable() {
					@Override
					public void run() {
						bookmarkSearchAsRecurring(activity, search);
					}
				},
				new Runnable() {
					@Override
					public void run() {
						bookmarkSearch(activity, search);
					}
				},
				new Runnable() {
					@Override
					public void run() {
						bookmarkSearch(activity, search);
					}
				});
	}

	/**
	 * Without these keys, prefs.contains fails in askYesNo, so the prompts show again; apply()
	 * updates memory at once and writes to disk in the background.
	 */
	public static void clearPromptActions(Context ctx) {
		PreferenceManager.getDefaultSharedPreferences(ctx)
				.edit()
				.remove(SAVE_AS_RECURRING)
				.remove(DELETE_SEARCHES)
				.remove(FLAG)
				.apply();
	}

	public static void askYesNo(final Activity activity,
								int resIcon,
								String title,
								String prompt,
								final String settingsKey,
								final Runnable taskYes,
								final Runnable taskNo,
								final Runnable taskDefault) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Clapp.getApplicationContext());
		// A missing key and a stored false both lead to the dialog; only a stored true skips it.
		if (prefs.contains(settingsKey) && prefs.getBoolean(settingsKey, false)) {
			// do default task without prompting
			taskDefault.run();
		} else {
			// Inflated without a parent because the dialog attaches it as its custom view below
			// the prompt.
			View checkBoxView = LayoutInflater.from(activity).inflate(R.layout.view_dialog_checkbox, null);
			final CheckBox box = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
			// The icon is wrapped so that tinting it to the theme's text color with SRC_ATOP
			// recolours its visible pixels and keeps its shape.
			Drawable icon = DrawableCompat.wrap(activity.getResources().getDrawable(resIcon));
			DrawableCompat.setTint(icon, ActivityHelper.getThemeTextColor(activity));
			DrawableCompat.setTintMode(icon, PorterDuff.Mode.SRC_ATOP);
			new MaterialStyledDialog.Builder(activity)
					.setTitle(title)
					.setDescription(prompt)
					.setPositiveText(R.string.yes)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							// Either button stores true when the box is ticked, so what is kept is
							// only "don't ask again", not which answer was given.
							if (box.isChecked()) {
								PreferenceManager.getDefaultSharedPreferences(activity)
										.edit()
										.putBoolean(settingsKey, true)
										.apply();
							}
							if (taskYes != null) {
								taskYes.run();
							}
						}
					})
					.setNegativeText(R.string.no)
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							if (box.isChecked()) {
								PreferenceManager.getDefaultSharedPreferences(activity)
										.edit()
										.putBoolean(settingsKey, true)
										.apply();
							}
							if (taskNo != null) {
								taskNo.run();
							}
						}
					})
					.setIcon(icon)
					.setCustomView(checkBoxView, 20, 0, 0, 0)
					.withIconAnimation(false)
					.show();
		}
	}

}
