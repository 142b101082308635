// Stand-in for the BottomSheet library (com.kennyc.bottomsheet, a UI library): small working replacement.
// Told when the sheet shows, when an item is chosen and when the sheet closes.
package com.kennyc.bottomsheet;

import android.view.MenuItem;

public interface BottomSheetListener {
    void onSheetShown();

    void onSheetItemSelected(MenuItem item);

    /** @param dismissEvent BottomSheet.DISMISS_EVENT_ITEM_SELECTED after a choice, else DISMISS_EVENT_MANUAL */
    void onSheetDismissed(int dismissEvent);
}
