// Stand-in for the BottomBar library (com.roughike.bottombar, a UI library): small working replacement.
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabSelectListener {
    /** A tab other than the selected one was chosen; tabId is its id from the tabs resource. */
    void onTabSelected(@IdRes int tabId);
}
