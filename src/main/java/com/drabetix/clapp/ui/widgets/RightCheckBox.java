package com.drabetix.clapp.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

/**
 * A row with its text on the left and a check box on the right. A tap does not change the check
 * itself: it asks the listener with the requested state, and the listener calls setChecked when
 * it accepts the change.
 */
public class RightCheckBox extends AppCompatCheckedTextView {

    public interface OnRightCheckChangedListener {
        void onCheckChanged(RightCheckBox rightCheckBox, boolean newState);
    }

    private OnRightCheckChangedListener listener;

    public RightCheckBox(Context context) {
        super(context);
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, value, true);
        setCheckMarkDrawable(value.resourceId);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(padding, 0, padding, 0);
        setMinHeight(padding * 3);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCheckChanged(RightCheckBox.this, !isChecked());
                }
            }
        });
    }

    public void setOnCheckedChangeListener(OnRightCheckChangedListener listener) {
        this.listener = listener;
    }
}
