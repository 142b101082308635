/*
 * Hosts the main settings screen with a themed toolbar titled "Settings" and an up arrow, and logs
 * a "settings" analytics event. The result for the caller depends on the intent's "restartOnExit"
 * extra. Leaving by Back or by the up arrow first calls Clapp.getUpdatedPreferences and then
 * finishes as usual.
 */
package com.drabetix.clapp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;

public class SettingsActivity extends AppCompatActivity {
  public static final int REQUEST = 202;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Clapp.setActivityTheme(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    Toolbar toolbar = findViewById(R.id.toolbar);
    ActionBar actionBar;

    setSupportActionBar(toolbar);
    actionBar = getSupportActionBar();
    // A single setDisplayOptions call turns on the up arrow, the home icon and the title together.
    actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                                | ActionBar.DISPLAY_SHOW_HOME
                                | ActionBar.DISPLAY_SHOW_TITLE);
    actionBar.setTitle("Settings");

    Intent intent = getIntent();

    // RESULT_FIRST_USER is set only when the "restartOnExit" extra is true, before any setting is
    // touched. The caller gets it whatever is changed here.
    if (intent.getExtras() != null && intent.getExtras().getBoolean("restartOnExit")) {
      setResult(RESULT_FIRST_USER);
    } else {
      setResult(RESULT_CANCELED);
    }

    Answers.getInstance().logCustom(new CustomEvent("settings"));
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: {
        onBackPressed();
        return true;
      }
    }

    return false;
  }


  @Override
  public void onBackPressed() {
    // This runs before super.onBackPressed, while the activity is still open, and its return value
    // is not used.
    Clapp.getUpdatedPreferences();
    super.onBackPressed();
  }
}
