// Stand-in for the BottomBar library (com.roughike.bottombar, a UI library): small working replacement.
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabReselectListener {
    /** The already selected tab was chosen again; tabId is its id from the tabs resource. */
    void onTabReSelected(@IdRes int tabId);
}
