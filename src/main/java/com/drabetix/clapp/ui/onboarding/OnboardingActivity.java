/*
 * Runs a first-launch intro built on AppIntro: a terms slide, slides explaining the app's use of
 * location and the account email, then a closing slide. It requests the fine-location permission
 * during the intro. Skip and Done both close the screen and record through Clapp that onboarding
 * has been seen.
 */
package com.drabetix.clapp.ui.onboarding;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;

public class OnboardingActivity extends AppIntro {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addSlide(TermsFragment.newInstance());
		addSlide(AppIntroFragment.newInstance("Your Location", "Postings uses your location when you select the nearest Craigslist search areas and the locations of the ads you view.",
			R.drawable.intro_gps, ContextCompat.getColor(this, R.color.material_deep_purple)));
		addSlide(AppIntroFragment.newInstance("Your Account", "Postings accesses your email address (NOT your email or contacts) when replying to those ads.",
			R.drawable.intro_email_address, ContextCompat.getColor(this, R.color.material_indigo)));
		addSlide(AppIntroFragment.newInstance("Have Fun!", "Now get out there and find some cool stuff!",
			R.drawable.app_icon_large, ContextCompat.getColor(this, R.color.material_teal)));
		// Asks for fine location, the access the location slide explains; AppIntro ties the
		// request to the slide number passed as the second argument.
		askForPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);

		showStatusBar(false);
		showSkipButton(true);
	}

	@Override
	public void onSkipPressed(Fragment currentFragment)
	{
		super.onSkipPressed(currentFragment);
		finish();
		// Skip and Done end the same way, so the seen flag is set however the intro is left.
		Clapp.setOnboardingSeen(true);
	}

	@Override
	public void onDonePressed(Fragment currentFragment)
	{
		super.onDonePressed(currentFragment);
		finish();
		Clapp.setOnboardingSeen(true);
	}

	@Override
	public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment)
	{
		super.onSlideChanged(oldFragment, newFragment);
	}
}
