/*
 * Keeps a checked flag that feeds the view's drawable state, so state-list backgrounds can show
 * it, and passes every size change on to registered callbacks. setChecked and toggle both go
 * through one path that refreshes the drawable state, and onCreateDrawableState adds state_checked
 * when the flag is set.
 */
package com.drabetix.clapp.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A FrameLayout that can be checked, showing the checked state through its drawable state, and
 * that tells its callbacks when its size changes.
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;
    private final ArrayList<Callback> mCallbacks = new ArrayList<>();

    public CheckableFrameLayout(Context context) {
        super(context);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change refreshes the drawable state, so calling it again with the same value
        // does not rebuild the state.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that mergeDrawableStates has room to add state_checked to the
        // array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public void addCallback(Callback callback) {
        // There is no duplicate check, so a callback added twice is called twice for each size
        // change.
        mCallbacks.add(callback);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The frame layout handles the new size first, and only then are the callbacks told.
        super.onSizeChanged(w, h, oldw, oldh);
        for (Callback callback : mCallbacks) {
            callback.onSizeChanged(w, h, oldw, oldh);
        }
    }

    public interface Callback {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
