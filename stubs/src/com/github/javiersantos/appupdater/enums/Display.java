// Stand-in for the AppUpdater library (com.github.javiersantos.appupdater, an app store update check): plain stand-in.
package com.github.javiersantos.appupdater.enums;

/** How the check's result is shown. */
public enum Display {
    DIALOG
}
