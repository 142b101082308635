package com.drabetix.clapp;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

import timber.log.Timber;

/**
 * The app as Robolectric starts it for each test. One JVM runs many tests, each with a new
 * application, while static state survives: Picasso refuses a second singleton and Timber would
 * collect one tree per test. Both are cleared before the real start-up runs.
 */
public class TestClappApp extends ClappApp {

    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Timber.uprootAll();
        super.onCreate();
    }
}
