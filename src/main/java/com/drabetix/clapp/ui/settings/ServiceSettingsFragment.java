/*
 * Shows and edits the background-update settings: whether updates run, how often, the notification
 * sound, and a quiet-time begin and end. Changes to the update settings are passed to
 * ClappService.setupAlarmReceiver with an enabled flag and a period in minutes. Summaries are
 * filled in at bind time and refreshed on each change reported to the shared-preference listener.
 * Quiet times are stored as minutes after midnight and edited through a time picker dialog.
 */
package com.drabetix.clapp.ui.settings;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.Settings;
import com.drabetix.clapp.service.ClappService;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DateFormat;
import java.util.Date;

public class ServiceSettingsFragment extends PreferenceFragment
 implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener
 , Preference.OnPreferenceClickListener {
  ListPreference mUpdateFrequencyPreference;
  Preference mEnablePreference;
  RingtonePreference mNotifySoundPreference;
  Preference mBeginPreference;
  Preference mEndPreference;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.service_preferences);
    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    fuckingBindPreferences();
  }


  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String whichPreference) {
    updateSummaries(sharedPreferences);
  }


  /**
   * Converts minutes after midnight into a time string in the device's locale time format. For
   * 1320, the hours are 1320 / 60 = 22 and the minutes are 1320 % 60 = 0, giving 22:00 or 10:00 PM
   * depending on the 12/24-hour setting.
   */
  String formatTimeDefault(int time) {
    java.text.DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(getActivity());
    Date begin = new Date();
    begin.setHours(time / 60);
    begin.setMinutes(time % 60);
    return timeFormatter.format(begin);
  }


  /**
   * Looks up each preference by its XML key, attaches this fragment as the change or click
   * listener, and then fills in the summaries. If any lookup or cast throws, the remaining steps
   * are skipped.
   */
  void fuckingBindPreferences() {
    try {   // Ensure we're showing how we're actually configured.
      mEnablePreference = findPreference("BackgroundUpdates");
      mEnablePreference.setOnPreferenceChangeListener(this);
      mUpdateFrequencyPreference = (ListPreference) findPreference("UpdateFrequency");
      mNotifySoundPreference = (RingtonePreference) findPreference("SoundNotifyFile");
      mNotifySoundPreference.setOnPreferenceChangeListener(this);
      mBeginPreference = findPreference("QuietTimeBegin");
      mBeginPreference.setOnPreferenceClickListener(this);
      mEndPreference = findPreference("QuietTimeEnd");
      mEndPreference.setOnPreferenceClickListener(this);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      updateSummaries(prefs);
      mUpdateFrequencyPreference
       .setOnPreferenceChangeListener(this);
    } catch (Exception ex) {
    }
  }


  /**
   * An empty value means the default sound. A non-empty value is parsed as a URI and shown by its
   * ringtone title; if RingtoneManager returns no ringtone, the summary stays "Default".
   */
  void updateRingtoneSummary(Preference preference, String ringTone) {
    String soundFileSummary = "Default";

    if (ringTone.length() > 0) { // Non-default, could be removed.
      Uri uri = Uri.parse(ringTone);
      Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);

      if (ringtone != null) {
        soundFileSummary = ringtone.getTitle(getActivity());
      }
    }

    preference.setSummary(soundFileSummary);
  }


  void updateSummaries(SharedPreferences sharedPreferences) {
    // These defaults (15 minutes, 1320 = 22:00, 360 = 06:00) are the ones onPreferenceClick and
    // onPreferenceChange use too, so the summaries and the picker agree.
    mUpdateFrequencyPreference.setSummary(String.format("Look for new items every %s minutes",
     sharedPreferences.getString("UpdateFrequency", Settings.DEFAULT_PERIOD_STRING)));
    mBeginPreference.setSummary(formatTimeDefault(sharedPreferences.getInt("QuietTimeBegin", Settings.QUIET_TIME_BEGIN_DEFAULT)));
    mEndPreference.setSummary(formatTimeDefault(sharedPreferences.getInt("QuietTimeEnd", Settings.QUIET_TIME_END_DEFAULT)));
    forceUpdateRingtonePreference();
  }


  /**
   * An unset sound reads as the empty string, so its summary shows "Default".
   */
  private void forceUpdateRingtonePreference() {
    String file = getPreferenceManager().getSharedPreferences().getString("SoundNotifyFile", "");
    updateRingtoneSummary(mNotifySoundPreference, file);
  }


  @Override
  public void onResume() {
    super.onResume();
    // Listen for preference changes while resumed
    getPreferenceScreen().getSharedPreferences()
     .registerOnSharedPreferenceChangeListener(this);
  }


  @Override
  public void onPause() {
    super.onPause();
    // Stop listening for preference changes while paused
    getPreferenceScreen().getSharedPreferences()
     .unregisterOnSharedPreferenceChangeListener(this);
  }


  /**
   * This is called before the new value is saved, so each branch takes the changed setting from o
   * and reads the other one from storage. For example, picking "30" reschedules with period 30 and
   * the stored BackgroundUpdates flag, which is true if unset. Returning true lets the value be
   * persisted.
   */
  @Override
  public boolean onPreferenceChange(Preference preference, Object o) {
    int period;

    if (preference == mNotifySoundPreference) {
      updateRingtoneSummary(preference, (String) o);
    } else if (preference == mUpdateFrequencyPreference) {
      period = Integer.parseInt((String) o);

      ClappService.setupAlarmReceiver(getActivity(), PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("BackgroundUpdates", true), period);
    } else if (preference == mEnablePreference) {
      Boolean enabled = (Boolean) o;
      period = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("UpdateFrequency", Settings.DEFAULT_PERIOD_STRING));

      ClappService.setupAlarmReceiver(getActivity(), enabled, period);
    }

    return true;
  }


  /**
   * Only the quiet-time entries are handled here; for any other preference it returns false.
   */
  @Override
  public boolean onPreferenceClick(Preference preference) {
    boolean result = false;

    if (preference == mBeginPreference || preference == mEndPreference) {
      int defaultValue = preference == mBeginPreference ? Settings.QUIET_TIME_BEGIN_DEFAULT : Settings.QUIET_TIME_END_DEFAULT;
      int time = preference.getSharedPreferences().getInt(preference.getKey(), defaultValue);
      TimePickerDialog dlgFragment = new TimePickerDialog();

      if (preference == mBeginPreference) {
        dlgFragment.setTitle("Set Begin Time");
      } else {
        dlgFragment.setTitle("Set End Time");
      }

      dlgFragment.setThemeDark(Clapp.getAppTheme().isDark());
      // The stored minutes are split back into an hour and a minute, so 360 opens the picker at
      // 6:00.
      dlgFragment.setStartTime(time / 60, time % 60);
      dlgFragment.setOkText("OK");
      dlgFragment.setCancelText("Cancel");
      dlgFragment.setOnTimeSetListener((view, hourOfDay, minute, second) -> {
        // The picked time is stored as hourOfDay * 60 + minute, so 6:30 is saved as 390. apply
        // updates the in-memory values at once, so the refresh that follows already sees the new
        // time.
        preference.getSharedPreferences().edit().putInt(preference.getKey(), hourOfDay * 60 + minute).apply();
        updateSummaries(preference.getSharedPreferences());
      });
      dlgFragment.show(getActivity().getFragmentManager(), "timePicker");
      result = true;
    }

    return result;
  }
}
