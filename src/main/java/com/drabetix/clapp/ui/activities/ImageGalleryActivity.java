/*
 * Shows a pager of images taken from the "images" extra, with an "n of total" counter that follows
 * the selected page. The toolbar menu acts on the current page's fragment through the adapter: it
 * can share, save to the gallery, or rotate left or right. The adapter is handed the pager so it
 * can resolve which fragment is current.
 */
package com.drabetix.clapp.ui.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.drabetix.clapp.R;
import com.drabetix.clapp.ui.adapters.ImageFragmentAdapter;

public class ImageGalleryActivity extends AppCompatActivity
                                  implements ViewPager.OnPageChangeListener {
    /**
     * Assigned in onCreate before the pager and menu can deliver events, and read by both the menu
     * handler and onPageSelected.
     */
    ImageFragmentAdapter mAdapter;
	TextView countTextView;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_gallery);

        Toolbar toolbarTop = (Toolbar) findViewById(R.id.toolbar);
		toolbarTop.setBackgroundResource(R.drawable.transparent_gradient);
        toolbarTop.inflateMenu(R.menu.gallery_menu);
        toolbarTop.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Unknown menu items return false so the toolbar can pass them on.
                boolean handled = true;
                switch (item.getItemId()) {
                    case R.id.action_share:
                        mAdapter.getCurrent().share();
                        break;

                    case R.id.action_save_gallery:
                        mAdapter.getCurrent().saveToGallery();
                        break;

                    case R.id.action_rotate_left:
                        mAdapter.getCurrent().rotateLeft();
                        break;

                    case R.id.action_rotate_right:
                        mAdapter.getCurrent().rotateRight();
                        break;

                    default:
                        handled = false;
                }

                return handled;
            }
        });

		// Required, and read without a null check; its length fixes the page count shown in the
		// counter.
		String[] imageUrls = getIntent().getStringArrayExtra("images");

        countTextView = (TextView) findViewById(R.id.count_text);
        // The pager opens on the first page, so the counter starts at 1; e.g. four URLs show "1 of
        // 4".
        countTextView.setText(String.format("%d of %d", 1, imageUrls.length));

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		
		mAdapter = new ImageFragmentAdapter (getSupportFragmentManager(), pager, imageUrls);
        pager.setAdapter(mAdapter);
        pager.setOffscreenPageLimit(1);
        pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.page_margin));

		// Of the three listener callbacks, only onPageSelected does any work.
		pager.setOnPageChangeListener(this);
	}

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // position is zero-based, so 1 is added: position 2 of 5 images shows "3 of 5".
        countTextView.setText(String.format("%d of %d", position + 1, mAdapter.getCount()));
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
