package com.drabetix.clapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

/**
 * This class extends `BroadcastReceiver` to receive when the device reboots and will schedule the service again.
 *
 */
@SuppressWarnings("SpellCheckingInspection")
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.v("BootReceiver");

        // Alarms are cleared on reboot, so the repeating schedule is registered again from the
        // saved preferences.
        ClappService.setupAlarmReceiver(context);
    }
}
