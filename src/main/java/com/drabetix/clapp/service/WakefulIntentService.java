package com.drabetix.clapp.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock. The lock is taken by
 * sendWakefulWork before the service starts and released when doWakefulWork returns.
 */
public abstract class WakefulIntentService extends IntentService {
    static final String LOCK_NAME = "com.drabetix.clapp:WakefulIntentService";
    private static PowerManager.WakeLock lockStatic = null;

    protected abstract void doWakefulWork(Intent intent);

    synchronized private static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    public static void sendWakefulWork(Context context, Class<?> serviceClass) {
        getLock(context).acquire();
        context.startService(new Intent(context, serviceClass));
    }

    public WakefulIntentService(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
