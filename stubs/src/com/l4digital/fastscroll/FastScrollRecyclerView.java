// Stand-in for the FastScroll library (com.l4digital.fastscroll, a UI library): small working replacement.
// A RecyclerView used through RecyclerView's own members; no fast-scroll handle is drawn.
package com.l4digital.fastscroll;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class FastScrollRecyclerView extends RecyclerView {

    public FastScrollRecyclerView(Context context) {
        super(context);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
