// Stand-in for com.github.javiersantos appupdater (an outside store update check): plain stand-in.
package com.github.javiersantos.appupdater.enums;

/** How the check's result is shown. */
public enum Display {
    DIALOG
}
