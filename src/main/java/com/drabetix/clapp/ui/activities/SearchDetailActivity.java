/*
 * Edits one search through the embedded SearchFragment. With a data URI it loads that saved search
 * and saving updates it; without one it starts from preferences and saving stores the criteria as
 * the default. The Save item and Back both go through save(true) and close only on success. The
 * cancel icon closes with RESULT_CANCEL and saves nothing. The criteria are read back from the
 * fragment at save time.
 */
package com.drabetix.clapp.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapp.ui.fragments.SearchFragment;
import com.drabetix.clapplib.SearchCriteria;

public class SearchDetailActivity extends AppCompatActivity
                                  implements SearchFragment.OnSearchListener {
    public static final int REQUEST = 200;
    /**
     * Values 2 and 3 are distinct from the platform RESULT_CANCELED (0), so callers must compare
     * against these fields.
     */
    public static int RESULT_CANCEL = 2;
    public static int RESULT_UPDATE = 3;

    Toolbar toolbar;

    // region lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Clapp.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_detail);

        Uri savedSearchUri = getIntent().getData();
        // The data URI selects the mode here, and save re-reads the same URI, so both stay in
        // step.
        SearchCriteria searchCriteria = savedSearchUri != null
                ? Searches.getSavedSearch(savedSearchUri)
                : SearchCriteria.fromPreferences(this);

        // The fragment comes from the layout, so activity_search_detail must declare
        // search_fragment.
        SearchFragment searchDetailFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        searchDetailFragment.setSearchCriteria(searchCriteria, SearchFragment.Mode.Edit);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
        toolbar.setNavigationContentDescription("Cancel");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without calling save, discarding any edits.
                done(RESULT_CANCEL);
            }
        });
        toolbar.inflateMenu(R.menu.search_detail_menu);
        toolbar.setTitle("Edit Search Details");
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = true;
                switch (menuItem.getItemId()) {
                    case R.id.action_save:
                        // As with Back, a failed save keeps the screen open with its snackbar.
                        if (save(true)) {
                            // No result code is set on this path before finishing.
                            finish();
                        }
                        break;
                    default:
                        handled = false;
                }

                return handled;
            }
        });
    }

    void done(int activityResult) {
        setResult(activityResult);
        finish();
    }

    /**
     * Returns true only if the criteria were stored. With no search areas it returns false. With a
     * saved URI it returns false when updateSearch reports failure. With no URI it calls
     * setDefault and counts that as saved. The flag controls only whether a failure shows a
     * snackbar.
     */
    boolean save(boolean showSnackBarOnFailure) {
        boolean saved = false;
        Uri savedSearchUri = getIntent().getData();

        SearchFragment searchDetailFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        // The fragment's current criteria are used, so edits made there are what gets saved.
        SearchCriteria searchCriteria = searchDetailFragment.getSearchCriteria();

        if (searchCriteria.getSearchAreaCount() == 0) {
            if (showSnackBarOnFailure) {
                Snackbar.with(SearchDetailActivity.this)
                        .type(SnackbarType.MULTI_LINE)
                        .text("Unable to save changes, no locations specified.")
                        .show(SearchDetailActivity.this);
            }
        }
        else {
            if (savedSearchUri != null) {
                boolean success = Searches.updateSearch(savedSearchUri, searchCriteria);

                if (!success) {
                    if (showSnackBarOnFailure) {
                        Snackbar.with(SearchDetailActivity.this)
                                .type(SnackbarType.MULTI_LINE)
                                .text("Unable to save changes, result would duplicate another search.")
                                .show(SearchDetailActivity.this);
                    }
                    // saved is still false here, so the caller keeps the screen open.
                    return saved;
                }

            } else {
                // The default is overwritten without a result check and always counts as saved.
                Searches.setDefault(searchCriteria);
            }

            saved = true;
        }

        return saved;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while saving fails; the user must fix the criteria or use the cancel
        // icon.
        if (save(true)) {
            super.onBackPressed();
        }
    }

    // endregion lifecycle

    // region Listener interface implementation

    public void onSearch(SearchCriteria searchCriteria) {
    }

    /**
     * These fragment callbacks do nothing here; edits are picked up only when save reads the
     * fragment.
     */
    public void onContentChanged(SearchCriteria changedContent) {

    }

    @Override
    public void onContentSizeChanged(int contentSize) {
    }

    // endregion Listener interface implementation
}
