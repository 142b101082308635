/*
 * Opens an ad's photos in the gallery and walks through its toolbar actions. Tapping the ad's
 * photo area starts the gallery, and the gallery is built from that started intent. shown reads
 * the bitmap on the pager's current page, and the test waits on it before checking the size. The
 * toolbar actions are exercised in order: rotate, save, then share through a pretend app. Paging
 * to the second photo comes last.
 */
package com.drabetix.clapp.ui.activities;

import static com.drabetix.clapp.ui.ad.AdPages.TREK;
import static com.drabetix.clapp.ui.ad.AdPages.click;
import static com.drabetix.clapp.ui.ad.AdPages.installApp;
import static com.drabetix.clapp.ui.ad.AdPages.open;
import static com.drabetix.clapp.ui.ad.AdPages.partialAd;
import static com.drabetix.clapp.ui.ad.AdPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabetix.clapp.R;
import com.drabetix.clapp.ui.ad.AdActivity;
import com.drabetix.clapp.ui.adapters.ImageFragmentAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The ad's photos in the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryActivityTest {

    static Bitmap shown(ViewPager pager) {
        ImageView image = (ImageView) ((ImageFragmentAdapter) pager.getAdapter()).getCurrent().getView();
        // Returns null until the current page has both a view and a drawable, which is the
        // condition waitFor polls. It assumes the drawable is a BitmapDrawable.
        return image == null || image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void galleryPagesThroughTheAdsPhotosRotatesAndSavesThem() throws Exception {
        AdActivity ad = open(partialAd(TREK));
        click(ad.findViewById(R.id.photo_container));
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class,
                shadowOf(ad).getNextStartedActivity()).setup().get();
        final ViewPager pager = gallery.findViewById(R.id.pager);
        TextView count = gallery.findViewById(R.id.count_text);
        // The counter reads "1 of 2", so the ad has two photos and the gallery starts on the
        // first.
        assertEquals("1 of 2", count.getText().toString());
        waitFor(() -> shown(pager) != null);
        assertEquals(600, shown(pager).getWidth());
        assertEquals(450, shown(pager).getHeight());

        ((Toolbar) gallery.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_rotate_right, 0);
        // Rotating right swaps the sides: 600 by 450 becomes 450 by 600.
        assertEquals(450, shown(pager).getWidth());
        assertEquals(600, shown(pager).getHeight());

        ((Toolbar) gallery.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save_gallery, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper lets the save finish and show its confirmation in the snackbar's
        // text view.
        assertEquals("Image saved to gallery.", ((TextView) gallery.findViewById(com.nispok.snackbar.R.id.sb__text)).getText().toString());

        // Share hands the photo on through a content URI that the chosen app can read.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("image/*");
        ComponentName app = installApp("photos", send);
        ((Toolbar) gallery.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        GridView sheet = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        sheet.performItemClick(null, 0, 0);
        Intent shared = shadowOf(gallery).getNextStartedActivity();
        assertEquals(app, shared.getComponent());
        // The photo arrives as EXTRA_STREAM with the content scheme, and reading it through the
        // gallery's resolver must decode to a bitmap.
        Uri photo = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", photo.getScheme());
        assertNotNull(BitmapFactory.decodeStream(gallery.getContentResolver().openInputStream(photo)));

        pager.setCurrentItem(1);
        // The counter follows the pager: moving to index 1 shows "2 of 2".
        assertEquals("2 of 2", count.getText().toString());
    }
}
