/*
 * Pages through an array of image URLs, with one ImageFragment per URL and as many pages as there
 * are URLs. The pager is kept so that getCurrent can ask the base adapter for the fragment at the
 * pager's current position.
 */
package com.drabetix.clapp.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.drabetix.clapp.ui.fragments.ImageFragment;

public class ImageFragmentAdapter extends FragmentStatePagerAdapter {

    FragmentManager fragmentManager;
    String [] imageUrls;
    ViewPager pager;

    public ImageFragmentAdapter(FragmentManager aFragmentManager, ViewPager aPager, String[] aImageUrls) {
        super(aFragmentManager);
        imageUrls = aImageUrls;
        fragmentManager = aFragmentManager;
        pager = aPager;
    }

    /**
     * Relies on instantiateItem of the state adapter returning the fragment it already holds for
     * that position. For a position it does not hold, it would create a new ImageFragment through
     * getItem.
     */
    public ImageFragment getCurrent() {
        return (ImageFragment) super.instantiateItem(pager, pager.getCurrentItem());
    }

    @Override
    public Fragment getItem(int pos) {
        return ImageFragment.newInstance(imageUrls[pos]);
    }

    @Override
    public int getCount() {
        return imageUrls.length;
    }
}
