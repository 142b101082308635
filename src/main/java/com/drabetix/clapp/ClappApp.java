package com.drabetix.clapp;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drabetix.clapp.service.DeviceLocation;
import com.drabetix.clapplib.Categories;
import com.drabetix.clapplib.NetworkUtils;

import timber.log.Timber;

/**
 * The application: sets up the shared state at start and serves as the app-wide Context.
 */
public class ClappApp extends Application {

    private static ClappApp instance;
    private static Location location;

    public static ClappApp getInstance() {
        return instance;
    }

    /**
     * Keeps the latest device fix. DeviceLocation calls this, so it must not call back there.
     */
    public static void setLocation(Location loc) {
        location = loc;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Clapp.setApplicationContext(this);
        Clapp.getUpdatedPreferences();
        Clapp.initializeCaches();
        Timber.plant(new Timber.DebugTree());

        updateNetworkState(this);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateNetworkState(context);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        Categories.initializeCategories(this);

        if (DeviceLocation.hasLocationPermission()) {
            DeviceLocation.getInstance().enableLocationUpdates();
        }
    }

    static void updateNetworkState(Context context) {
        Clapp.setNetworkState(NetworkUtils.isConnected(context));
        NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo(context);
        if (networkInfo != null) {
            Clapp.setNetworkInfo(networkInfo);
        }
    }
}
