package com.drabetix.clapp;

import com.squareup.picasso.Picasso;

import butterknife.internal.DebouncingOnClickListener;

import java.lang.reflect.Field;

import timber.log.Timber;

/**
 * The app as Robolectric starts it for each test. One JVM runs many tests, each with a new
 * application, while static state survives: Picasso refuses a second singleton, Timber would
 * collect one tree per test, ButterKnife's click debouncer stays off when a test ends before
 * its re-enabling post runs, and Clapp keeps an earlier test's cache folder. All four are reset
 * before the real start-up runs.
 */
public class TestClappApp extends ClappApp {

    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Field debouncer = DebouncingOnClickListener.class.getDeclaredField("enabled");
            debouncer.setAccessible(true);
            debouncer.set(null, true);
            Field cacheDir = Clapp.class.getDeclaredField("mCacheDir");
            cacheDir.setAccessible(true);
            cacheDir.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Timber.uprootAll();
        super.onCreate();
    }
}
