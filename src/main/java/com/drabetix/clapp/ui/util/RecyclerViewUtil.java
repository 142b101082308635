/*
 * Reads visible positions from a RecyclerView and scrolls it in the same way whether it uses a
 * GridLayoutManager or a StaggeredGridLayoutManager. Each method branches on the layout manager's
 * type. With any other layout manager, the two find methods return -1 and the scroll does nothing.
 */
package com.drabetix.clapp.ui.util;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public class RecyclerViewUtil {

    public static int findFirstVisibleItem(RecyclerView view) {
        int firstVisibleItem = -1;
        RecyclerView.LayoutManager layoutManager = view.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            // Passing null asks for a new per-span array; only the first span's first completely
            // visible position is used, not a minimum over all spans.
            firstVisibleItem = staggeredGridLayoutManager.findFirstCompletelyVisibleItemPositions(null)[0];
        }

        return firstVisibleItem;
    }

    /**
     * Returns Integer.MIN_VALUE for an empty array.
     */
    public static int max(int[] array) {
        int max = Integer.MIN_VALUE;

        for (int value: array) {
            if (value > max) {
                max = value;
            }
        }

        return max;
    }

    public static int findLastVisibleItem(RecyclerView view) {
        int lastVisibleItem = -1;
        RecyclerView.LayoutManager layoutManager = view.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // Computes the first visible position plus the number of laid-out children; for
            // example, a first position of 10 with 6 children gives 16.
            lastVisibleItem = view.getChildCount();
            int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
            lastVisibleItem += firstVisibleItem;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;

            int[] lastVisibleItems = staggeredGridLayoutManager.findLastVisibleItemPositions(null);
            // Spans end at different positions, so the largest last-visible position across all
            // spans is taken.
            lastVisibleItem = max(lastVisibleItems);
        }

        return lastVisibleItem;
    }

    /**
     * Position and offset go unchanged to whichever layout manager's own
     * scrollToPositionWithOffset applies.
     */
    public static void scrollToPositionWithOffset(RecyclerView view, int scrollPos, int scrollOffset) {
        RecyclerView.LayoutManager layoutManager = view.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.scrollToPositionWithOffset(scrollPos, scrollOffset);
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            staggeredGridLayoutManager.scrollToPositionWithOffset(scrollPos, scrollOffset);
        }
    }
}
