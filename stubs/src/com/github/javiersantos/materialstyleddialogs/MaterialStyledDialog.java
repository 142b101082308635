// Stand-in for the MaterialStyledDialogs library (com.github.javiersantos.materialstyleddialogs, a UI library): small working replacement.
// The Builder hands on to com.afollestad.materialdialogs: a MaterialDialog with the title, a header
// band (header colour, icon), the description, an optional custom view, and up to three buttons
// whose callbacks get the MaterialDialog. Choosing a button closes the dialog.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

public class MaterialStyledDialog {

    private MaterialStyledDialog() {
    }

    public static class Builder {
        private final Context context;
        private final MaterialDialog.Builder dialog;
        private CharSequence description;
        private Drawable icon;
        private Integer headerColor;
        private View customView;
        private int[] customViewPadding;

        public Builder(Context context) {
            this.context = context;
            this.dialog = new MaterialDialog.Builder(context);
        }

        public Builder setTitle(String title) {
            if (title != null) dialog.title(title);
            return this;
        }

        public Builder setTitle(int title) {
            dialog.title(title);
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setDescription(int description) {
            this.description = context.getText(description);
            return this;
        }

        /** @param icon a drawable resource */
        public Builder setIcon(Integer icon) {
            this.icon = ContextCompat.getDrawable(context, icon);
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        /** The icon is not animated here. */
        public Builder withIconAnimation(boolean animate) {
            // The flag is ignored, unlike MaterialStyledDialogs, which animates the header icon
            // when it is true.
            return this;
        }

        /** @param color a colour resource */
        public Builder setHeaderColor(int color) {
            this.headerColor = ContextCompat.getColor(context, color);
            return this;
        }

        public Builder setPositiveText(String text) {
            dialog.positiveText(text);
            return this;
        }

        public Builder setPositiveText(int text) {
            dialog.positiveText(text);
            return this;
        }

        public Builder setNegativeText(String text) {
            dialog.negativeText(text);
            return this;
        }

        public Builder setNegativeText(int text) {
            dialog.negativeText(text);
            return this;
        }

        public Builder setNeutralText(String text) {
            dialog.neutralText(text);
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            dialog.onPositive(callback);
            return this;
        }

        public Builder onNegative(MaterialDialog.SingleButtonCallback callback) {
            dialog.onNegative(callback);
            return this;
        }

        public Builder onNeutral(MaterialDialog.SingleButtonCallback callback) {
            dialog.onNeutral(callback);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            dialog.cancelable(cancelable);
            return this;
        }

        public Builder setCustomView(View view) {
            this.customView = view;
            return this;
        }

        /** The padding values are in dp. */
        public Builder setCustomView(View view, int left, int top, int right, int bottom) {
            this.customView = view;
            this.customViewPadding = new int[]{dp(left), dp(top), dp(right), dp(bottom)};
            return this;
        }

        public MaterialDialog show() {
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            if (icon != null) {
                FrameLayout header = new FrameLayout(context);
                if (headerColor != null) {
                    header.setBackgroundColor(headerColor);
                } else {
                    TypedValue primary = new TypedValue();
                    if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, primary, true)
                            && primary.type >= TypedValue.TYPE_FIRST_COLOR_INT && primary.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                        header.setBackgroundColor(primary.data);
                    }
                }
                ImageView iconView = new ImageView(context);
                iconView.setImageDrawable(icon);
                header.addView(iconView, new FrameLayout.LayoutParams(dp(64), dp(64), android.view.Gravity.CENTER));
                header.setPadding(0, dp(16), 0, dp(16));
                body.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if (description != null) {
                TextView text = new TextView(context);
                text.setText(description);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                text.setPadding(0, dp(16), 0, dp(8));
                body.addView(text);
            }
            if (customView != null) {
                if (customViewPadding != null) {
                    customView.setPadding(customViewPadding[0], customViewPadding[1], customViewPadding[2], customViewPadding[3]);
                }
                body.addView(customView);
            }
            return dialog.customView(body, true).show();
        }

        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
        }
    }
}
