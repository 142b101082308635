// Stand-in for com.github.javiersantos appupdater (an outside store update check): plain stand-in.
package com.github.javiersantos.appupdater.enums;

/** Where the update check looks. */
public enum UpdateFrom {
    GOOGLE_PLAY
}
