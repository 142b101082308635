/*
 * Shows the preference screen from R.xml.preferences, keeps each list preference's summary in step
 * with its stored value, and wires handlers for theme, service settings, an experimental flag and
 * three clearing actions. onCreate inflates the screen, registers the fragment as a
 * shared-preference listener and then calls bindProperties, which looks up the preferences by key
 * and fills the summaries once. After that, every stored change calls updatePreferences again. The
 * listener added in onCreate is removed in onDestroy, so the two calls must stay paired.
 */
package com.drabetix.clapp.ui.settings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.data.AdCacheLocation;
import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapp.tasks.ClearCacheTask;
import com.drabetix.clapp.ui.dialog.PromptAction;
import com.drabetix.clapplib.AdFeedSource;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    //region InstanceFields
    private android.preference.ListPreference mCacheLocation;
    private android.preference.ListPreference mCacheMax;
    private android.preference.ListPreference mTheme;
    private android.preference.ListPreference mFeedSource;
    private android.preference.ListPreference mDistanceUnit;
    //endregion InstanceFields

    //region Public Override Methods
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        bindProperties();

        // The fragment is not kept across configuration changes, so a recreate, such as the one
        // after a theme change, builds the fragment and its listeners anew.
        setRetainInstance(false);
    }

    @Override
    public void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String whichPreference) {
        // The key is ignored: every change, even to an unrelated key, rewrites all four summaries.
        updatePreferences();
    }
    //endregion Public Override Methods

    //region Private Methods
    private void updatePreferences() {
        // Any stored value other than the internal-storage string, compared case-insensitively, is
        // labelled External Storage.
        mCacheLocation.setSummary(mCacheLocation.getValue().equalsIgnoreCase(AdCacheLocation.InternalStorage.getStringValue()) ? "Internal Storage" : "External Storage");
        // The stored value must be an integer string; integer division by 1024 truncates, so 2048
        // gives 2 megabyte(s) while 512 or 0 gives 0 and the Best performance label.
        int cacheSize = Integer.parseInt(mCacheMax.getValue()) / 1024; // megabytes
        String cacheSizeDescription;
        if (cacheSize > 0) {
            cacheSizeDescription = String.format("%d megabyte(s)", cacheSize);
        } else {
            cacheSizeDescription = "Best performance";
        }
        mCacheMax.setSummary(cacheSizeDescription);
        // Same pattern as the cache location: only the RSS value gets the RSS text, and any other
        // value gets the web-site text.
        mFeedSource.setSummary(mFeedSource.getValue().equalsIgnoreCase(AdFeedSource.RSS.getStringValue()) ? "RSS Feed: One Hour Delay, Preview Descriptions, More Stable" : "Web Site: No time delay, Possible instability");
        mDistanceUnit.setSummary(mDistanceUnit.getValue().equalsIgnoreCase(Clapp.DistanceUnit.Miles.getStringValue()) ? "Miles" : "Kilometers");
    }


    private void bindProperties() {
        // Keys must match R.xml.preferences; the feed source is stored under FeedSource2.
        mCacheLocation = (android.preference.ListPreference) getPreferenceScreen().findPreference("CacheLocation");
        mCacheMax = (android.preference.ListPreference) getPreferenceScreen().findPreference("CacheMax");
        mTheme = (android.preference.ListPreference) getPreferenceScreen().findPreference("Theme");
        mFeedSource = (android.preference.ListPreference) getPreferenceScreen().findPreference("FeedSource2");
        mDistanceUnit = (android.preference.ListPreference) getPreferenceScreen().findPreference("DistanceUnit");

        // Fills the summaries now, since the change listener fires only on later edits.
        updatePreferences();

        // The preference's own intent is retargeted at ServiceSettingsActivity in this app,
        // keeping the action and extras it already carries.
        Preference pref = getPreferenceScreen().findPreference("ServiceSettings");
        if (pref != null) {
            Intent link = pref.getIntent();
            link.setComponent(new ComponentName(Clapp.getApplicationContext(), ServiceSettingsActivity.class));
            pref.setIntent(link);
        }

        pref = getPreferenceScreen().findPreference("ExperimentalBottomTabs");
        if (pref != null) {
            // Returning true lets the framework store the new value; the dialog appears on every
            // change, whichever way the flag is switched.
            pref.setOnPreferenceChangeListener((preference, newValue) -> {
            new MaterialStyledDialog.Builder(getActivity())
                .setTitle(R.string.experimental_feature)
                .setIcon(R.drawable.ic_action_experiment)
                .withIconAnimation(false)
                .setPositiveText("OK")
                .setDescription(R.string.experimental_bottomtabs)
                .show();
                return true;
            });
        }

        // A change listener runs before the framework stores the new value. The value is written
        // here so that Clapp.getUpdatedPreferences already sees it. The intent extra and
        // RESULT_FIRST_USER mark the change for the launching screen, and recreate applies the
        // theme.
        mTheme.setOnPreferenceChangeListener((preference, newValue) -> {
            if (preference.getKey().equalsIgnoreCase("Theme")) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("Theme", (String) newValue).apply();
                Clapp.getUpdatedPreferences();
                getActivity().getIntent().putExtra("restartOnExit", true);
                getActivity().setResult(Activity.RESULT_FIRST_USER);
                getActivity().recreate();
            }
            return true;
        });

        Preference clearCachePref = findPreference("ClearCache");
        // The notice is shown before ClearCacheTask is created and executed, so it announces the
        // work rather than confirming it.
        clearCachePref.setOnPreferenceClickListener(preference -> {
            Snackbar.with(Clapp.getApplicationContext())
                .type(SnackbarType.MULTI_LINE)
                .text("Clearing Ad Web Pages and Images...")
                .show(getActivity());
            new ClearCacheTask(getActivity()).execute();
            return true;
        });

        Preference clearHistoryPref = findPreference("ClearHistory");
        // The notice comes first, then Searches.removeSearchHistory runs directly in the click
        // handler.
        clearHistoryPref.setOnPreferenceClickListener(preference -> {
            Snackbar.with(Clapp.getApplicationContext())
                .type(SnackbarType.MULTI_LINE)
                .text("Clearing History...")
                .show(getActivity());
            Searches.removeSearchHistory();
            return true;
        });

        Preference clearAnswersPref = findPreference("ClearAnswers");
        clearAnswersPref.setOnPreferenceClickListener(preference -> {
            // Unlike the other two actions, the answers are cleared first and the snackbar then
            // confirms it.
            PromptAction.clearPromptActions(getActivity());
            Snackbar.with(Clapp.getApplicationContext())
                .type(SnackbarType.MULTI_LINE)
                .text("Answered responses cleared")
                .show(getActivity());
            return true;
        });
    }
    //endregion Private Methods
}
