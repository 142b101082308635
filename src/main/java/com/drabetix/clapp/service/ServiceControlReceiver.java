/*
 * Stores a broadcast's boolean "enable" extra, when present, as the "BackgroundUpdates"
 * preference, then has ClappService set up its alarm receiver.
 */
package com.drabetix.clapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import timber.log.Timber;

public class ServiceControlReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.hasExtra("enable"))
        {
            boolean enabled = intent.getBooleanExtra("enable", false);
            Timber.i("OnServiceControlReceiver: enabled: %s", Boolean.toString(enabled));

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("BackgroundUpdates", enabled);
            edit.apply();
        }

        // This step runs for every broadcast, with or without the "enable" extra.
        ClappService.setupAlarmReceiver(context);
    }
}
