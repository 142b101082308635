/*
 * Robolectric tests of posting: the drawer's Post entry only shows a not-implemented dialog, while
 * the wizard activity, built directly on a default bikes search, is stepped page by page to its
 * summary. A second test adds the pictures step alone, with one free slot and two images in the
 * media store, and checks that the step takes just one. The next helper clicks the wizard's next
 * action, idles and checks the page subtitle, so the checks always see the page that was just
 * reached.
 */
package com.drabetix.clapp.ui.post;

import static com.drabetix.clapp.ui.ad.AdPages.waitFor;
import static com.drabetix.clapp.ui.home.HomeScreen.bikeSearch;
import static com.drabetix.clapp.ui.home.HomeScreen.dialogTexts;
import static com.drabetix.clapp.ui.home.HomeScreen.drawer;
import static com.drabetix.clapp.ui.home.HomeScreen.idle;
import static com.drabetix.clapp.ui.home.HomeScreen.start;
import static com.drabetix.clapp.ui.home.HomeScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapplib.PostingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Posting: the drawer's Post says it is not implemented; the wizard's screens open and fill in. */
@RunWith(RobolectricTestRunner.class)
public class PostWizardTest {

    @Test
    public void drawerPostSaysNotImplementedAndTheWizardStepsLeadToTheSummary() {
        drawer(start(0).get(), "Post");
        assertTrue(dialogTexts().contains("We have not implemented posting an ad yet"));

        // The default search gives the wizard the location and the category that the summary
        // lists.
        Searches.setDefault(bikeSearch(""));
        PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().visible().get();
        assertEquals("New Posting", post.getSupportActionBar().getTitle());
        assertEquals("Account & Where", post.getSupportActionBar().getSubtitle());
        ((EditText) post.findViewById(R.id.email)).setText("seller@example.com");
        // The pages come in this order: Account & Where, Title & Details, Pictures, Summary; each
        // next() fails if the subtitle differs.
        next(post, "Title & Details");
        ((EditText) post.findViewById(R.id.title)).setText("Trek road bike");
        ((EditText) post.findViewById(R.id.description)).setText("56cm frame");
        next(post, "Pictures");
        next(post, "Summary");

        String summary = "";
        // The summary page is found among the held fragments; if none is found the text stays
        // empty and every check below fails.
        for (Fragment page : post.getSupportFragmentManager().getFragments()) {
            if (page instanceof PostSummaryStep) {
                summary = texts(page.getView());
            }
        }
        assertTrue(summary, summary.contains("E-mail: seller@example.com"));
        assertTrue(summary, summary.contains("Location: east bay"));
        assertTrue(summary, summary.contains("Category: Bikes"));
        assertTrue(summary, summary.contains("Title: Trek road bike"));
        shadowOf(post).clickMenuItem(R.id.action_wizard_complete);
        // Completing the wizard leaves the activity open.
        assertFalse(post.isFinishing());
    }

    @Test
    public void picturesTakeNoMoreThanTheFreeSlots() throws Exception {
        // Two 4x4 images are added to the media store, so the picker has two items for one slot.
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        MediaStore.Images.Media.insertImage(RuntimeEnvironment.getApplication().getContentResolver(), photo, "a", null);
        MediaStore.Images.Media.insertImage(RuntimeEnvironment.getApplication().getContentResolver(), photo, "b", null);
        Searches.setDefault(bikeSearch(""));
        PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
        PostImagesStep step = new PostImagesStep();
        Bundle args = new Bundle();
        // MAX_IMAGES_KEY set to 1 gives the step a single free slot.
        args.putInt(PostImagesStep.MAX_IMAGES_KEY, 1);
        step.setArguments(args);
        // commitNow creates the step's view at once, so its widgets can be looked up on the next
        // line.
        post.getSupportFragmentManager().beginTransaction().add(android.R.id.content, step).commitNow();

        TextView left = step.getView().findViewById(R.id.label_images_left);
        GridView grid = step.getView().findViewById(R.id.gridview);
        // performItemClick returns true only when an item click listener ran, so this retries
        // until the grid is filled and the counter has dropped from 1 to 0.
        waitFor(() -> grid.performItemClick(null, 0, 0) && left.getText().toString().equals("Images left: 0"));
        // With no slot left, picking the second image leaves the counter at 0.
        grid.performItemClick(null, 1, 1);
        assertEquals("Images left: 0", left.getText().toString());
        PostingItem item = new PostingItem();
        // validate copies the picked images into the posting item, which must hold just one.
        step.validate(item);
        assertEquals(1, item.images().size());
    }

    private static void next(PostActivity post, String page) {
        shadowOf(post).clickMenuItem(R.id.action_wizard_next);
        idle();
        assertEquals(page, post.getSupportActionBar().getSubtitle());
    }
}
