/*
 * Wraps an edit field in a horizontal layout and shows a clear icon at its right edge while the
 * field holds text; tapping that icon empties it. A text watcher and the touch listener both call
 * updateCompoundButton, which adds the icon for non-empty text and removes it for empty text, so
 * the touch handler can count on the icon being there whenever there is text. The icon is tinted
 * with the field's own default text colour, and callers reach the inner field through getEditText.
 */
package com.drabetix.clapp.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.drabetix.clapp.R;

public class ClearableEditText extends LinearLayoutCompat {
    EditText edit;

    public ClearableEditText(Context context) {
        super(context);
        init(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.clearable_edit, this, true);
        // The inflated layout must contain an EditText with this id, or every later call on edit
        // fails.
        edit = (EditText) findViewById(R.id.criteria_searchterm_edit);
        // These values are raw pixels, not density-independent units.
        edit.setPadding(10, 10, 10, 10);
        if (attrs != null) {
            // A one-element array, so index 0 of the TypedArray below means textColor.
            int[] systemAttrs = {android.R.attr.textColor};
            TypedArray a = getContext().obtainStyledAttributes(attrs, systemAttrs);
            try {
                // Falls back to white when the XML sets no textColor.
                int textColorAttr = a.getColor(0, Color.WHITE);
                edit.setTextColor(textColorAttr);
            } finally {
                // The TypedArray is recycled even if reading the colour throws.
                a.recycle();
            }
        }
        edit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) { }
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                updateCompoundButton();
            }
        });
        edit.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Non-empty text guarantees updateCompoundButton has set a right drawable, so
                    // the index below is not null.
                    if (edit.getText().length() > 0) {
                        // Compound drawables come in left, top, right, bottom order, so index 2 is
                        // the clear icon.
                        int rightButtonWidth = edit.getCompoundDrawables()[2].getBounds().width();
                        // Example: width 300, right padding 10 and icon width 48 give a threshold
                        // of 242, so only a release at x above 242 clears the text.
                        if (event.getX() > edit.getWidth() - edit.getPaddingRight() - rightButtonWidth) {
                            edit.setText("");
                            updateCompoundButton();
                            // Consuming the release keeps the field from handling it as a normal
                            // tap.
                            return true;
                        }
                    }
                }
                // Any other touch goes on to the EditText, so cursor placement and focus still
                // work.
                return false;
            }
        });
        // Sets the starting icon state for whatever text the layout gave the field.
        updateCompoundButton();
    }

    public EditText getEditText() {
        return edit;
    }

    private void updateCompoundButton() {
        if (edit.getText().toString().equals("")) {
            edit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            // mutate() gives this copy its own state, so the colour filter does not change other
            // users of the same drawable resource.
            Drawable myIcon = getResources().getDrawable(R.drawable.ic_action_clear_circle).mutate();
            ColorStateList colorList = edit.getTextColors();
            // The default colour of the state list is used, so the icon matches the field's normal
            // text colour.
            int textColor = colorList.getDefaultColor();
            myIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            edit.setCompoundDrawablesWithIntrinsicBounds(null, null, myIcon, null);
        }
    }
}
