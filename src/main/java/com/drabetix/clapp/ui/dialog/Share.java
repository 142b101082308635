/*
 * Builds share intents for an ad, for a search's per-area URLs or for a bitmap, and hands them to
 * ActivityHelper so the user can pick a receiving app. Text shares use ShareCompat with a
 * text/plain type. A bitmap is written to a JPEG in the cache directory and shared as a
 * FileProvider content URI with read permission granted. Each method that returns a boolean
 * returns true.
 */
package com.drabetix.clapp.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.data.OldIntents;
import com.drabetix.clapp.ui.util.ActivityHelper;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.AdFeedSource;
import com.drabetix.clapplib.SearchCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Share {
	public static boolean shareOld(Activity activity, Ad ad) {
		Intent shareIntent = OldIntents.getShareAdIntent(ad);
		ActivityHelper.startActivityExcludingPackage(activity, null, "Share Using", shareIntent);
		return true;
	}

	public static boolean share(Activity activity, Ad ad) {
		// For example, title "Bike" and url "u" give the text "Bike\n\nu\n\n".
		Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
				.setSubject(ad.title())
				.setText(ad.title() + "\n\n" + ad.url() + "\n\n")
				.setType("text/plain")
				.getIntent();

		ActivityHelper.startActivityExcludingPackage(activity, null, "Share Using", shareIntent);
		return true;
	}

	public static boolean share(Activity activity, SearchCriteria searchCriteria) {
		String sSearchUrls = "";

		for (int ii = 0; ii < searchCriteria.getSearchAreaCount(); ii++) {
			sSearchUrls += searchCriteria.getSearchUrl(AdFeedSource.HTML, ii, 0);
			sSearchUrls += "\n";
		}

		return true;
	}

	public static boolean shareDefault(Activity activity, SearchCriteria search) {
		String sSubject = "Craigslist Search";
		String sSearchUrls = "";
		// Adds one HTML search URL per area, each followed by a newline: two areas give
		// "url0\nurl1\n", and zero areas give an empty text.
		for (int ii = 0; ii < search.getSearchAreaCount(); ii++) {
			sSearchUrls += search.getSearchUrl(AdFeedSource.HTML, ii, 0);
			sSearchUrls += "\n";
		}

		Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
				.setSubject(sSubject)
				.setText(sSearchUrls)
				.setType("text/plain")
				.getIntent();
		ActivityHelper.startActivityExcludingPackage(activity, null, "Share Using", shareIntent);

		return true;
	}

	public static void share(Activity activity, Bitmap bmp) {
		try {
			File outputDir = Clapp.getCacheDir();
			// createTempFile puts a unique part after the cl- prefix, so repeated shares don't
			// overwrite earlier files.
			File outputFile = File.createTempFile("cl-", ".jpg", outputDir);
			OutputStream fOut = new FileOutputStream(outputFile);

			// 100 is the highest JPEG quality. The stream is flushed and closed before the URI is
			// made, so the receiver reads a complete file.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
			// A content URI from the app's FileProvider, so the receiving app can read the private file.
			Uri destinationUri = FileProvider.getUriForFile(activity, Clapp.getPackageName() + ".fileprovider", outputFile);

			// FLAG_GRANT_READ_URI_PERMISSION lets the chosen app open the content URI without file
			// access of its own.
			Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
					.setStream(destinationUri)
					.setType("image/jpeg")
					.getIntent()
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			ActivityHelper.chooseFromBottom(activity, null, "Share with", shareIntent);
		} catch (IOException ex) {
			// An IOException while creating, writing or closing the file shows this snackbar
			// instead of the chooser.
			Snackbar.with(Clapp.getApplicationContext())
					.type(SnackbarType.MULTI_LINE)
					.text("Failed to share image.")
					.show(activity);
		}

	}
}
