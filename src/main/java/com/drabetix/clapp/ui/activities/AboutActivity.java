/*
 * Shows the about and feedback screen under a toolbar with up navigation, and reports a cancelled
 * result. Up and Back share one path: it reloads preferences and then either relaunches the app's
 * launch activity, when started with the restartOnExit extra, or closes normally.
 */
package com.drabetix.clapp.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;

public class AboutActivity extends AppCompatActivity {
    public static final int REQUEST = 203;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		Clapp.setActivityTheme(this);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("About & Feedback");
        //noinspection ConstantConditions
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // Nothing in this class changes the result afterwards, so callers always receive
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {

            case android.R.id.home:
                // Up is routed through onBackPressed so it gets the same preference reload and
                // restart handling as the Back key.
                onBackPressed();
                handled = true;
                break;

            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        Clapp.getUpdatedPreferences();

        // Defaults to false when the extra is absent, which means a plain close.
        boolean restartOnExit = getIntent().getBooleanExtra("restartOnExit", false);

        if (restartOnExit) {
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            // The launch intent for this package is started with CLEAR_TOP and NEW_TASK; on this
            // branch super.onBackPressed is not called.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        else {
            super.onBackPressed();
        }
    }
}
