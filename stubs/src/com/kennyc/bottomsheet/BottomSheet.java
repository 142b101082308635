// Stand-in for the BottomSheet library (com.kennyc.bottomsheet, a UI library): small working replacement.
// The Builder shows a dialog listing the added menu items (title and icon, as a list or a grid).
// Choosing an item calls onSheetItemSelected with it and closes the sheet; closing calls onSheetDismissed.
package com.kennyc.bottomsheet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BottomSheet {
    public static final int DISMISS_EVENT_MANUAL = 0;
    public static final int DISMISS_EVENT_ITEM_SELECTED = 1;

    private BottomSheet() {
    }

    public static class Builder {
        private final Context context;
        private final List<MenuItem> items = new ArrayList<>();
        private String title;
        private boolean grid;
        private boolean dark;
        private BottomSheetListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder grid() {
            grid = true;
            return this;
        }

        public Builder dark() {
            dark = true;
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder addMenuItem(MenuItem item) {
            items.add(item);
            return this;
        }

        public Dialog show() {
            final int[] dismissEvent = {DISMISS_EVENT_MANUAL};
            // The items go in a centred AlertDialog, unlike the library, which shows them in a
            // sheet rising from the bottom edge of the screen.
            final AlertDialog dialog = new AlertDialog.Builder(context, dark
                    ? android.R.style.Theme_Material_Dialog_Alert
                    : android.R.style.Theme_Material_Light_Dialog_Alert).create();
            AbsListView list;
            if (grid) {
                GridView gridView = new GridView(dialog.getContext());
                gridView.setNumColumns(3);
                list = gridView;
            } else {
                list = new ListView(dialog.getContext());
            }
            list.setAdapter(new ItemAdapter());
            list.setOnItemClickListener((parent, view, position, id) -> {
                dismissEvent[0] = DISMISS_EVENT_ITEM_SELECTED;
                if (listener != null) listener.onSheetItemSelected(items.get(position));
                dialog.dismiss();
            });
            if (title != null) dialog.setTitle(title);
            dialog.setView(list);
            dialog.setOnShowListener(d -> {
                if (listener != null) listener.onSheetShown();
            });
            dialog.setOnDismissListener(d -> {
                if (listener != null) listener.onSheetDismissed(dismissEvent[0]);
            });
            dialog.show();
            return dialog;
        }

        /** Rows showing each item's icon beside (list) or above (grid) its title. */
        private class ItemAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public MenuItem getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return items.get(position).getItemId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) convertView;
                if (row == null) {
                    row = new TextView(parent.getContext());
                    int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                            parent.getResources().getDisplayMetrics());
                    row.setPadding(pad, pad, pad, pad);
                    row.setCompoundDrawablePadding(pad);
                    row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    row.setGravity(grid ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
                }
                MenuItem item = items.get(position);
                row.setText(item.getTitle());
                if (grid) {
                    row.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
                } else {
                    row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                }
                return row;
            }
        }
    }
}
