package com.drabetix.clapp.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per cursor row; subclasses build the page's fragment from the row the cursor is
 * moved to.
 */
public abstract class CursorFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    protected final Context mContext;
    protected final Cursor mCursor;

    public CursorFragmentStatePagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
        super(fm);
        mContext = context;
        mCursor = cursor;
    }

    public abstract Fragment getItem(Context context, Cursor cursor);

    @Override
    public Fragment getItem(int position) {
        mCursor.moveToPosition(position);
        return getItem(mContext, mCursor);
    }

    @Override
    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }
}
