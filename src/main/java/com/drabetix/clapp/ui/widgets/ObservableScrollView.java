/*
 * Passes each scroll on as a change rather than a position: after ScrollView records the move,
 * every registered callback gets the new offsets minus the old ones.
 */
package com.drabetix.clapp.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A ScrollView that tells its callbacks how far each scroll moved.
 */
public class ObservableScrollView extends ScrollView {
    private final ArrayList<Callbacks> mCallbacks = new ArrayList<>();

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (Callbacks c : mCallbacks) {
            // Scrolling from t = 120 to t = 150 gives deltaY 30; scrolling back up gives a
            // negative value.
            c.onScrollChanged(l - oldl, t - oldt);
        }
    }

    public void addCallbacks(Callbacks listener) {
        // Registering the same listener again has no effect, so it is never called twice for one
        // scroll.
        if (!mCallbacks.contains(listener)) {
            mCallbacks.add(listener);
        }
    }

    public interface Callbacks {
        void onScrollChanged(int deltaX, int deltaY);
    }
}
