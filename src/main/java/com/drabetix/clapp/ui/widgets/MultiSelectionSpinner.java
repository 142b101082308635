/*
 * Keeps the ordered names in items and the checked names in a set, and the closed view and the
 * dialog share both. The adapter draws every row as the checked names joined in items order, so
 * the closed spinner shows the whole selection whatever position is selected. performClick
 * replaces the spinner's own popup with an AlertDialog built from a snapshot of items. Each tick
 * updates the set, refreshes the adapter and reports the name's current position to the listener.
 */
package com.drabetix.clapp.ui.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A spinner over a list of names, some of them checked. Closed, it shows the checked names; a tap
 * opens a multi-choice list where each change is passed to the listener.
 */
public class MultiSelectionSpinner extends Spinner {

    public interface OnMultiChoiceClickListener {
        void onClick(MultiSelectionSpinner spinner, int which, boolean isChecked);
    }

    private final List<String> items = new ArrayList<>();
    /**
     * Checks are kept by name, not by position, so equal names share one state, and a checked name
     * not in items is stored but not shown.
     */
    private final Set<String> checked = new HashSet<>();
    private final ArrayAdapter<String> adapter;
    private OnMultiChoiceClickListener listener;

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The adapter wraps the items list itself, so changes to it show once notifyDataSetChanged
        // runs.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Every position gives the same text: items [a, b, c] with checked {c, a} shows
                // "a, c", ordered by items and not by the set.
                List<String> names = new ArrayList<>();
                for (String item : items) {
                    if (checked.contains(item)) names.add(item);
                }
                view.setText(TextUtils.join(", ", names));
                return view;
            }
        };
        setAdapter(adapter);
    }

    public void setItems(List<String> items) {
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

    public void setSelection(List<String> selection) {
        checked.clear();
        checked.addAll(selection);
        adapter.notifyDataSetChanged();
    }

    public void addItem(String item, boolean isChecked) {
        items.add(item);
        if (isChecked) checked.add(item);
        adapter.notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // The name removed at that position is then unchecked; a position out of range throws
        // IndexOutOfBoundsException before anything changes.
        checked.remove(items.remove(position));
        adapter.notifyDataSetChanged();
    }

    public void removeItem(String item) {
        // Only the first equal name leaves items, but the check that all equal names share is
        // cleared.
        items.remove(item);
        checked.remove(item);
        adapter.notifyDataSetChanged();
    }

    public void setOnMultiChoiceClickListener(OnMultiChoiceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // The snapshot keeps the dialog's indexes fixed while items changes underneath it.
        final String[] shown = items.toArray(new String[items.size()]);
        boolean[] states = new boolean[shown.length];
        for (int i = 0; i < shown.length; i++) {
            states[i] = checked.contains(shown[i]);
        }
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(shown, states, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The list may have changed since the dialog opened, so the name is looked
                        // up again.
                        int position = items.indexOf(shown[which]);
                        // The name was removed while the dialog was open, so the tick is ignored
                        // and the listener is not called.
                        if (position < 0) return;
                        if (isChecked) checked.add(shown[which]); else checked.remove(shown[which]);
                        adapter.notifyDataSetChanged();
                        // position is the index in the current items, which can differ from which
                        // in the snapshot.
                        if (listener != null) listener.onClick(MultiSelectionSpinner.this, position, isChecked);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // super is not called, so the Spinner's own dropdown never opens.
        return true;
    }
}
