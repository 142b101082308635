// Stand-in for the AppUpdater library (com.github.javiersantos.appupdater, an app store update check): plain stand-in.
// No store is asked: the check finds no update. With showAppUpdated(true) it tells the user, in a
// dialog, that the app is up to date; otherwise it shows nothing.
package com.github.javiersantos.appupdater;

import android.app.AlertDialog;
import android.content.Context;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

public class AppUpdater {
    private final Context context;
    private boolean showAppUpdated;

    public AppUpdater(Context context) {
        this.context = context;
    }

    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        return this;
    }

    public AppUpdater setDisplay(Display display) {
        return this;
    }

    /** How many checks finding an update pass between two prompts; no update is ever found here. */
    public AppUpdater showEvery(int times) {
        return this;
    }

    public AppUpdater showAppUpdated(boolean showAppUpdated) {
        this.showAppUpdated = showAppUpdated;
        return this;
    }

    public void start() {
        if (showAppUpdated) {
            new AlertDialog.Builder(context)
                    .setTitle("No update available")
                    .setMessage("The app is up to date.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
