/*
 * Hosts a four-page wizard for a new posting in a ViewPager, where every page is a fragment
 * working on the one PostingItem this activity owns. Next asks the current page to validate before
 * advancing, and validating is also how a page copies its fields into the item. Previous moves
 * back without checks. The options menu swaps Next for Complete on the last page, and the action
 * bar subtitle follows the current page.
 */
package com.drabetix.clapp.ui.post;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.ui.adapters.FragmentAdapter;
import com.drabetix.clapp.ui.util.ActivityHelper;
import com.drabetix.clapplib.PostingItem;

public class PostActivity extends AppCompatActivity {

    static public final int REQUEST = 201;
    /**
     * The single item the pages fill in, one page at a time, through WizardPageEvents.validate;
     * postingItem() gives the pages access to it.
     */
    PostingItem mItem = new PostingItem();
    ViewPager mPager;
    FragmentAdapter mAdapter;
    PagerTabStrip mIndicator;

    public PostingItem postingItem() {
        return mItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Clapp.setActivityTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.post_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The order here fixes the page indices 0 to 3 that setPageTitle, onCreateOptionsMenu (3
        // is the last page) and the bound in gotoNextPage all rely on.
        String pageNames[] = {
                PostStep1.class.getName(),
                PostStep2.class.getName(),
                PostImagesStep.class.getName(),
                PostSummaryStep.class.getName()
        };

        mAdapter = new FragmentAdapter(getSupportFragmentManager(), R.id.pager, pageNames);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // Keeps two pages on each side of the current one alive, so pages next to the visible one
        // keep their views and typed text while the user moves around.
        mPager.setOffscreenPageLimit(2);

        mPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.page_margin));
        mPager.setCurrentItem(0);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int page) {
                // A swipe reaches this listener without going through gotoNextPage, so no page
                // validation runs for it; only the keyboard and subtitle are updated.
                ActivityHelper.hideKeyboard(PostActivity.this);
                PostActivity.this.setPageTitle(page);
            }
        });

        mIndicator = (PagerTabStrip)findViewById(R.id.indicator);
        mIndicator.setTabIndicatorColor(Clapp.getThemeAccentColor(this));

        setPageTitle(0);
    }

    /**
     * Any index outside 0 to 4 leaves the previous subtitle in place and only resets the title.
     */
    void setPageTitle(int page) {
        ActionBar ab = getSupportActionBar();
        ab.setTitle("New Posting");
        switch (page) {
            case 0:
                ab.setSubtitle("Account & Where");
                break;
            case 1:
                ab.setSubtitle("Title & Details");
                break;
            case 2:
                ab.setSubtitle("Pictures");
                break;
            case 3:
                ab.setSubtitle("Summary");
                break;
            case 4:
                ab.setSubtitle("Result");
                break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wizard_menu, menu);
        // Page 3 is the last page, so it shows Complete instead of Next; every other page shows
        // Next. The menu is rebuilt through invalidateOptionsMenu after each button-driven page
        // change.
        if (mPager.getCurrentItem() == 3) {
            menu.removeItem(R.id.action_wizard_next);
        }
        else {
            menu.removeItem(R.id.action_wizard_complete);
        }

        return super.onCreateOptionsMenu(menu);
    }


    void gotoPrevPage() {
        int index = mPager.getCurrentItem();
        ActivityHelper.hideKeyboard(this);
        if (index > 0) {
            --index;
            mPager.setCurrentItem(index);
            setPageTitle(index);

            // Makes onCreateOptionsMenu run again, so the Next/Complete choice matches the new
            // page.
            ActivityCompat.invalidateOptionsMenu(this);
        }
    }

    void gotoNextPage() {
        int index = mPager.getCurrentItem();

        // A page that is null, or that does not implement WizardPageEvents, advances without any
        // check.
        Fragment f = mAdapter.getItemAtPosition(index);
        // does item implement the WizardPageEvents interface?

        // if yes, simply delegate to WizardPageEvents.validate for validation stuff
        if (f == null || !(f instanceof WizardPageEvents) || ((WizardPageEvents)f).validate(mItem)) {
            // Reached only when validation passed or was not needed. On a failed validate the user
            // stays on the page and the page shows its own field errors.
            ActivityHelper.hideKeyboard(this);
            // Index 3 is the last page, so Next does nothing there.
            if (index < 3) {
                ++index;
                mPager.setCurrentItem(index);
                setPageTitle(index);

                ActivityCompat.invalidateOptionsMenu(this);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bres = true;

        if (item.getItemId() == R.id.action_wizard_previous) {
            gotoPrevPage();
        }
        else if (item.getItemId() == R.id.action_wizard_next) {
            gotoNextPage();
        }
        else if (item.getItemId() == R.id.action_wizard_complete) {
            post();
        }
        else {
            // Returning false for unknown items lets the framework handle them, for example other
            // menu entries.
            bres = false;
        }

        return bres;
    }

    void post() {
    }

    void done() {
        finish();
    }

}
