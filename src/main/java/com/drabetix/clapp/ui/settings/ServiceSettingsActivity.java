/*
 * Hosts the notification settings screen. It applies the app theme, installs the layout's toolbar
 * as the action bar with an up arrow and a title, and logs a "service-settings" analytics event on
 * creation. The up arrow leads to back navigation, and the result set for the caller is
 * RESULT_CANCELED.
 */
package com.drabetix.clapp.ui.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;

public class ServiceSettingsActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so that the layout inflated below uses it.
    Clapp.setActivityTheme(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_service_settings);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();

    actionBar.setTitle("Notification Settings");
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
    setResult(RESULT_CANCELED);
    Answers.getInstance().logCustom(new CustomEvent("service-settings"));
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean haveResult = true;

    // Up (android.R.id.home) acts like Back and reports the item as handled; every other item goes
    // to the superclass.
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        break;
      default:
        haveResult = super.onOptionsItemSelected(item);
        break;
    }

    return haveResult;
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
}
