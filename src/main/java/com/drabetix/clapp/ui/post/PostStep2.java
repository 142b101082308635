/*
 * Second wizard page: title, description, detailed location and price, all kept as plain text. The
 * fields hold the last bound values and are used to refill a recreated view. validate requires a
 * title and a description, and on success copies all four values into the PostingItem.
 */
package com.drabetix.clapp.ui.post;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.drabetix.clapp.R;
import com.drabetix.clapplib.PostingItem;

public class PostStep2 extends Fragment implements WizardPageEvents {

    private String title = "";
    private String value = "";
    private String detailedLocation = "";
    private String description = "";

    EditText titleView;
    EditText descView;
    EditText detailedLocationView;
    EditText valueView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.post_step_2, container, false);

        titleView = (EditText)v.findViewById(R.id.title);
        // These fields change only in bindDataFields, which runs during validate, so a recreated
        // view shows the text from the last validation.
        titleView.setText(title);
        descView = (EditText)v.findViewById(R.id.description);
        descView.setText(description);
        detailedLocationView = (EditText)v.findViewById(R.id.location);
        detailedLocationView.setText(detailedLocation);
        valueView = (EditText)v.findViewById(R.id.value);
        valueView.setText(value);
        return v;
    }

    private void bindDataFields() {
        this.title = titleView.getText().toString();
        this.description = descView.getText().toString();
        this.detailedLocation = detailedLocationView.getText().toString();
        this.value = valueView.getText().toString();
    }

    @Override
    public void activate(PostingItem item) {

    }

    @Override
    public boolean validate(PostingItem item) {
        // validate the page, complete if true is returned

        boolean bres = false;

        bindDataFields();

        // Only the first missing field gets an error. The detailed location and the price may be
        // empty, and the price is stored as entered, with no number check.
        if (title.length() == 0) {
            titleView.setError("A title is required!");
        }
        else if (description.length() == 0) {
            descView.setError("A description is required!");
        }
        else {
            // store things back and return true
            item.setTitle(title).setDescription(description).setDetailedLocation(detailedLocation).setPrice(value);
            bres = true;
        }

        return bres;
    }
}
