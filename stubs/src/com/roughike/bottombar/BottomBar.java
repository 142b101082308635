// Stand-in for the BottomBar library (com.roughike.bottombar, a UI library): small working replacement.
// A row of tabs read from the resource named by the layout attribute app:bb_tabXmlResource
// (<tabs><tab id="@+id/..." icon="@drawable/..." title="..."/>...</tabs>). Each tab is a view with
// its tab id. Tapping a tab selects it and calls the OnTabSelectListener with its id; tapping the
// selected tab calls the OnTabReselectListener instead. The first tab starts selected.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabetix.clapp.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {
    private final List<TextView> tabs = new ArrayList<>();
    private int currentPosition;
    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomBar);
        int tabsRes = a.getResourceId(R.styleable.BottomBar_bb_tabXmlResource, 0);
        a.recycle();
        if (tabsRes != 0) {
            readTabs(tabsRes);
        }
        updateSelection();
    }

    private void readTabs(int tabsRes) {
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        try (XmlResourceParser parser = getResources().getXml(tabsRes)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"tab".equals(parser.getName())) {
                    continue;
                }
                TextView tab = new TextView(getContext());
                tab.setId(parser.getAttributeResourceValue(null, "id", NO_ID));
                int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                tab.setText(titleRes != 0 ? getResources().getText(titleRes) : parser.getAttributeValue(null, "title"));
                int iconRes = parser.getAttributeResourceValue(null, "icon", 0);
                if (iconRes != 0) {
                    tab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(iconRes, getContext().getTheme()), null, null);
                }
                tab.setGravity(Gravity.CENTER);
                tab.setPadding(pad, pad, pad, pad);
                final int position = tabs.size();
                tab.setOnClickListener(v -> selectTabAtPosition(position));
                tabs.add(tab);
                addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the bottom bar tabs", e);
        }
    }

    private void updateSelection() {
        for (int i = 0; i < tabs.size(); i++) {
            TextView tab = tabs.get(i);
            tab.setSelected(i == currentPosition);
            tab.setAlpha(i == currentPosition ? 1f : 0.5f);
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }

    public int getCurrentTabPosition() {
        return currentPosition;
    }

    /** Acts as a tap on the tab at that position. */
    public void selectTabAtPosition(int position) {
        int tabId = tabs.get(position).getId();
        if (position == currentPosition) {
            if (onTabReselectListener != null) onTabReselectListener.onTabReSelected(tabId);
            return;
        }
        currentPosition = position;
        updateSelection();
        if (onTabSelectListener != null) onTabSelectListener.onTabSelected(tabId);
    }

    /** The position of the tab with that id, or -1. */
    public int findPositionForTabWithId(int tabId) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getId() == tabId) return i;
        }
        return -1;
    }
}
