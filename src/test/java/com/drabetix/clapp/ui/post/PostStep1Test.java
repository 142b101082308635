/*
 * Opens the posting wizard on a default bikes search, changes its category through the category
 * list, and checks that the screen shows the new category and no longer the old one.
 */
package com.drabetix.clapp.ui.post;

import static com.drabetix.clapp.ui.home.HomeScreen.idle;
import static com.drabetix.clapp.ui.home.HomeScreen.texts;
import static org.junit.Assert.assertTrue;

import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapp.ui.fragments.SearchTabTest;
import com.drabetix.clapp.ui.home.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The posting wizard's first step takes the category picked in the category list. */
@RunWith(RobolectricTestRunner.class)
public class PostStep1Test {

    @Test
    public void thePickedCategoryIsApplied() {
        // The default search sets the wizard's starting category.
        Searches.setDefault(HomeScreen.bikeSearch(""));
        PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().visible().get();
        idle();

        SearchTabTest.pickCategory(post, "Bikes", "Furniture");

        String texts = texts(post.getWindow().getDecorView());
        // The full screen text is the failure message, so a failure shows what was on screen.
        assertTrue(texts, texts.contains("Furniture") && !texts.contains("Bikes"));
    }
}
