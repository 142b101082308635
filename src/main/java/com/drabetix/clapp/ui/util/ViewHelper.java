/*
 * Animates a view's layout height with a ValueAnimator. expand measures the natural height first
 * and starts from 0, collapse starts from the current height; both end with a finish step that
 * fixes the final state before the caller's onEnd runs.
 */
package com.drabetix.clapp.ui.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Slides a view open to its natural height, or shut. The optional callback runs when the
 * animation ends.
 */
public final class ViewHelper {

    private static final int DURATION_MS = 250;

    private ViewHelper() {
    }

    /**
     * Shows the view and grows its height from 0 to its WRAP_CONTENT height.
     */
    public static void expand(final View v, final Runnable onEnd) {
        View parent = (View) v.getParent();
        // Width bounded by the parent's, e.g. at most 1080 px in a 1080 px parent; without a
        // parent the width is unbounded.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent != null ? parent.getWidth() : 0,
                parent != null ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        // An unspecified height lets the view report its full content height, the animation
        // target.
        v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Height 0 before VISIBLE so the view does not draw at full size before the animation
        // starts.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        animateHeight(v, 0, v.getMeasuredHeight(), new Runnable() {
            @Override
            public void run() {
                // Back to WRAP_CONTENT so later content changes resize the view.
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.requestLayout();
            }
        }, onEnd);
    }

    /**
     * Shrinks the view's height to 0, then hides it (GONE).
     */
    public static void collapse(final View v, final Runnable onEnd) {
        animateHeight(v, v.getHeight(), 0, new Runnable() {
            @Override
            public void run() {
                v.setVisibility(View.GONE);
            }
        }, onEnd);
    }

    private static void animateHeight(final View v, int from, int to, final Runnable finish,
                                      final Runnable onEnd) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the height into the layout params and requests a layout for it
                // to apply.
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The finish step runs first, so onEnd sees the final height and visibility.
                finish.run();
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.start();
    }
}
