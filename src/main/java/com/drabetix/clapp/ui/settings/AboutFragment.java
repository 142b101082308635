/*
 * Builds an About screen from the about preference XML and gives each entry an action on tap:
 * showing bundled text or HTML assets in dialogs, opening a terms-of-use web page, composing a
 * support email, starting onboarding, listing open-source libraries, or logging a checkout event
 * and showing a "coming soon" prompt. onCreate inflates the hierarchy first and then calls
 * bindProperties, which looks up each entry by key. Some entries are null-checked before a
 * listener is attached, so the XML may leave those out.
 */
package com.drabetix.clapp.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.ui.dialog.DialogHelper;
import com.drabetix.clapp.ui.dialog.PromptAction;
import com.drabetix.clapp.ui.dialog.WebpageDialog;
import com.drabetix.clapp.ui.onboarding.OnboardingActivity;

public class AboutFragment extends PreferenceFragment {
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.about);
    bindProperties();
  }


  /**
   * Each listener returns true, which tells the preference framework that the click was handled.
   */
  private void bindProperties() {
    Preference aboutCLappPref = findPreference("aboutClapp");
    // The entry's summary shows the string from Clapp.getVersion(), and a tap opens the bundled
    // about.txt as plain text.
    aboutCLappPref.setSummary(Clapp.getVersion());
    aboutCLappPref
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            DialogHelper.showAssetAsText(getActivity(),
                "About Postings",
                "about.txt"
            );
            return true;
          }
        });

    Preference aboutCraigslist = findPreference("aboutCraigslist");

    if (aboutCraigslist != null) {
      aboutCraigslist
          .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
              new WebpageDialog(getActivity(),
                  "About Craigslist", "http://www.craigslist.org/about/terms.of.use").show();
              return true;
            }
          });
    }

    Preference support = findPreference("support");

    if (support != null) {
      support.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          // ACTION_SENDTO with a mailto URI limits the chooser to mail apps. If no app can handle
          // it, startActivity throws ActivityNotFoundException, and the catch shows an error
          // prompt instead.
          try {
            startActivity(new Intent(Intent.ACTION_SENDTO).setData(Uri
                .fromParts("mailto", getString(R.string.support_email), null))
                .putExtra(Intent.EXTRA_SUBJECT, "Help with Postings"));
          } catch (Exception e) {
            PromptAction.error(getActivity(), null, "Unable to send email", null);
          }

          return true;
        }
      });
    }

    Preference onboarding = findPreference("onboarding");

    if (onboarding != null) {
      onboarding.setOnPreferenceClickListener(preference -> {
        startActivity(new Intent(getActivity(), OnboardingActivity.class));
        return true;
      });
    }

    Preference buyCLappPref = findPreference("buyClapp");

    if (buyCLappPref != null) {
      buyCLappPref.setOnPreferenceClickListener(preference -> {
        // The tap is logged as a start-checkout analytics event with an item count of 1, and then
        // only the coming-soon message is shown.
        Answers.getInstance()
            .logStartCheckout(new StartCheckoutEvent().putItemCount(1));
        PromptAction.ok(getActivity(),
            getString(R.string.coming_soon),
            getString(R.string.coming_soon_detail), null);
        return true;
      });
    }

    Preference openSourcePref = findPreference("openSource");
    openSourcePref
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            // Opens the libraries list with a light theme and dark toolbar, passing the app's
            // current theme resource so that screen matches the app.
            new LibsBuilder().withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                .withActivityTitle("Open Source Libraries")
                .withActivityTheme(Clapp.getAppThemeResId())
                .start(getActivity());
            return true;
          }
        });

    Preference termsPref = findPreference("terms");

    termsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        DialogHelper.showAssetAsHtml(getActivity(), getString(R.string.eula_title),
            "EULA.html");
        return true;
      }
    });

    Preference privacyPref = findPreference("privacy");

    privacyPref
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            DialogHelper.showAssetAsHtml(getActivity(), "Privacy Policy",
                "privacy_policy.html");
            return true;
          }
        });
  }
}
