/*
 * Shows a text asset from the app's assets inside an information dialog with an OK button. Both
 * show methods load the file through readAsset and linkify web and email addresses.
 * showAssetAsHtml renders the content as HTML, while showAssetAsText shows it verbatim.
 */
package com.drabetix.clapp.ui.dialog;

import android.content.Context;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.drabetix.clapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DialogHelper {
    public static void showAssetAsHtml(Context context, String title, String assetName) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The view is inflated without a parent because the dialog builder attaches it as its
        // custom view.
        View view = inflater.inflate(R.layout.textview_large, null);
        TextView tv = (TextView)view.findViewById(R.id.textview);
        // Html.fromHtml turns the markup into styled text before links are added, so plain
        // addresses in the text also become tappable.
        tv.setText(Html.fromHtml(readAsset(context, assetName)));
        Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

        new MaterialStyledDialog.Builder(context)
                .setTitle(title)
                .setIcon(R.drawable.ic_action_info)
                .setPositiveText("OK")
                .onPositive((dialog, which) -> {})
                .setCustomView(view)
                .withIconAnimation(false)
                .show();
    }

    /**
     * Reads the whole asset line by line and ends every line with a newline, so a two-line file
     * "a" and "b" yields "a\nb\n". Any IOException while opening or reading the asset yields an
     * empty string, and the reader is closed whenever it was opened.
     */
    static String readAsset(Context context, String fileName) {
        BufferedReader in = null;
        try {
            StringBuilder buffer = new StringBuilder();
            in = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
            String line;
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
            return buffer.toString();
        } catch(IOException e) {
            return "";
        } finally {
            if (in != null) {
                try {in.close();} catch(IOException ignored) {}
            }
        }
    }

    public static void showAssetAsText(Context context, String title, String assetName) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.textview_large, null);
        TextView tv = (TextView)view.findViewById(R.id.textview);
        // The raw text is used as is, so any HTML tags in the asset appear literally.
        tv.setText(readAsset(context, assetName));
        Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

        new MaterialStyledDialog.Builder(context)
                .setTitle(title)
                .setIcon(R.drawable.ic_action_info)
                .setPositiveText("OK")
                .onPositive((dialog, which) -> {})
                .setCustomView(view)
                .withIconAnimation(false)
                .show();
    }
}
