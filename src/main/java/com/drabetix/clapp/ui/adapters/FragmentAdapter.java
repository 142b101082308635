/*
 * Supplies a fixed list of pager pages, each built by reflection from the fully qualified class
 * name stored at its position, so the page count is the number of names. The support pager adapter
 * tags each fragment it adds with a name made from the pager id and the position.
 * getItemAtPosition rebuilds that tag to fetch a page that already exists from the fragment
 * manager, rather than creating a new one.
 */
package com.drabetix.clapp.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import timber.log.Timber;

/**
 * An adapter for scrolling content controlled by a ViewPager; fragments are created from their class names.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    FragmentManager mFragmentManager;
    int mViewPagerId;
    private String[] mFragments;

    public FragmentAdapter(FragmentManager fm, int aViewPagerId, String[] fragments) {
        super(fm);
        mFragmentManager = fm;
        mFragments = fragments;
        mViewPagerId = aViewPagerId;
    }

    public FragmentAdapter(FragmentManager fm, int aViewPagerId, List<String> fragments) {
        super(fm);
        mFragmentManager = fm;
        mFragments = fragments.toArray(new String[fragments.size()]);
        mViewPagerId = aViewPagerId;
    }

    /**
     * For pager id 7 and position 2 this yields "android:switcher:7:2". It must match the tag
     * format of the base adapter exactly, or the lookup finds nothing.
     */
    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * Returns null when the page at this position has not been created and added yet.
     */
    public Fragment getItemAtPosition(int position) {
        final String tag = makeFragmentName(mViewPagerId, position);
        return mFragmentManager.findFragmentByTag(tag);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        try {
            // Any failure is logged and null is returned, such as an unknown class name, no public
            // no-argument constructor, a class that is not a Fragment, or a position past the end
            // of the array.
            final Class<?> fragmentClass = Class.forName(mFragments[position]);
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            Timber.e(e, "getItem");
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }
}
