/*
 * Tints the icon of each top-level item in the menu with the given colour using SRC_ATOP, and
 * skips items that have no icon.
 */
package com.drabetix.clapp.ui.widgets;

import android.graphics.PorterDuff;
import android.view.Menu;
import android.view.MenuItem;

public class MenuCompatHelper {
    public static void tintMenuItems(Menu menu, int color) {
        for (int ii = 0; ii < menu.size(); ii++) {
            MenuItem item = menu.getItem(ii);
            if (item.getIcon() != null) {
                item.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
