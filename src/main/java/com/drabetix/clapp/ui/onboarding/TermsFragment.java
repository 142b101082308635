/*
 * Shows the EULA.html asset as formatted text with working links; readAsset loads the whole file
 * line by line before Html.fromHtml renders it.
 */
package com.drabetix.clapp.ui.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabetix.clapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The first intro slide: the terms of use (asset EULA.html), as the About screen's "terms" shows them.
 */
public class TermsFragment extends Fragment {

    public static TermsFragment newInstance() {
        return new TermsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_terms, container, false);
        TextView text = (TextView) v.findViewById(R.id.terms_text);
        text.setText(Html.fromHtml(readAsset("EULA.html")));
        // Lets taps on links inside the rendered HTML open them.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        return v;
    }

    private String readAsset(String fileName) {
        StringBuilder buffer = new StringBuilder();
        // An IOException ends reading quietly, so a missing or unreadable asset yields only what
        // was read before it and the slide may be left blank.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(fileName)))) {
            String line;
            while ((line = in.readLine()) != null) {
                // readLine drops line ends, so each line gets a newline back.
                buffer.append(line).append('\n');
            }
        } catch (IOException ignored) {
        }
        return buffer.toString();
    }
}
