// Stand-in for the AppUpdater library (com.github.javiersantos.appupdater, an app store update check): plain stand-in.
package com.github.javiersantos.appupdater.enums;

/** Where the update check looks. */
public enum UpdateFrom {
    GOOGLE_PLAY
}
