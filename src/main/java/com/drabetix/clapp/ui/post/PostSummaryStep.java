/*
 * Builds a plain-text summary of PostActivity's PostingItem as label and value lines inside a
 * scroll view. The text is built in onCreateView and again each time setUserVisibleHint reports
 * the page visible, both through activate.
 */
package com.drabetix.clapp.ui.post;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabetix.clapplib.PostingItem;

/**
 * The wizard's last page: what the earlier steps put into PostActivity's PostingItem. The pager
 * creates this page before those steps are validated, so the text is refreshed each time the page
 * becomes the visible one.
 */
public class PostSummaryStep extends Fragment implements WizardPageEvents {
    TextView summaryView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        summaryView = new TextView(getActivity());
        // 16dp converted to pixels, e.g. 32 px at density 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        summaryView.setPadding(padding, padding, padding, padding);
        scrollView.addView(summaryView);
        // The host must be a PostActivity; the cast fails otherwise.
        activate(((PostActivity) getActivity()).postingItem());
        return scrollView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager can set the hint before onCreateView has made summaryView, so the null check
        // skips that early call.
        if (isVisibleToUser && summaryView != null) {
            activate(((PostActivity) getActivity()).postingItem());
        }
    }

    @Override
    public void activate(PostingItem item) {
        StringBuilder summary = new StringBuilder();
        line(summary, "E-mail", item.emailAddress());
        // Location and category may be unset, so they are null-checked before their names are
        // read; either then prints as a dash.
        line(summary, "Location", item.location() == null ? null : item.location().getName());
        line(summary, "Category", item.category() == null ? null : item.category().name());
        line(summary, "Title", item.title());
        line(summary, "Price", item.price());
        line(summary, "Specific location", item.detailedLocation());
        line(summary, "Description", item.description());
        line(summary, "Pictures", item.images() == null ? null : Integer.toString(item.images().size()));
        summaryView.setText(summary.toString());
    }

    private static void line(StringBuilder summary, String label, String value) {
        // Null or empty values print as a dash, e.g. a missing price gives Price: -; each entry
        // ends with a blank line.
        summary.append(label).append(": ").append(TextUtils.isEmpty(value) ? "-" : value).append("\n\n");
    }

    @Override
    public boolean validate(PostingItem item) {
        // This page has no input of its own to check, so it returns true.
        return true;
    }
}
