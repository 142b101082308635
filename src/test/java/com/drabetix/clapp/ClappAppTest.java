/*
 * Checks that the app's start-up leaves Clapp.isNetworkConnected true, and that after the
 * connectivity manager reports no active network and a connectivity broadcast is sent, it reads
 * false.
 */
package com.drabetix.clapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start-up: the network state that searches wait for. */
@RunWith(RobolectricTestRunner.class)
public class ClappAppTest {

    @Test
    public void networkStateIsReadAtStartAndFollowsConnectivityChanges() {
        assertTrue(Clapp.isNetworkConnected());

        ClappApp app = ClappApp.getInstance();
        // Clearing the active network only changes what is read later; nothing in the app learns
        // of it until the broadcast below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered through the main looper, so the looper is drained before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Clapp.isNetworkConnected());
    }
}
