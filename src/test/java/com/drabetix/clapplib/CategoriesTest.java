/*
 * Checks the category data that loads from the app's assets: the root classes, a class's
 * categories and lookup by code, then the attributes a category offers. Categories is reached
 * through static methods, so the tests depend on the data being loaded when the app starts. A
 * helper turns an attribute list into its ids for one-line comparisons.
 */
package com.drabetix.clapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The categories the app loads from its assets at start. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    @Test
    public void startUpLoadsTheClassesAndTheirCategories() {
        List<String> roots = new ArrayList<>();
        for (Category root : Categories.getRootCategories()) {
            // A trailing "/" marks a root that has children, so the expected string shows which
            // roots do.
            roots.add(root.name() + (root.hasChildren() ? "/" : ""));
        }
        assertEquals("[For Sale/, Housing/, Jobs/]", roots.toString());

        List<String> forSale = new ArrayList<>();
        for (Category category : Categories.getCategories(RuntimeEnvironment.getApplication(), Categories.CATEGORY_FORSALE, 0)) {
            forSale.add(category.code());
        }
        // The class's catch-all "sss" comes first, before its narrower categories.
        assertEquals("[sss, bia, fua, ela, cta]", forSale.toString());
        assertEquals("All For Sale", Categories.getCategory("sss").name());
        assertEquals(Categories.CATEGORY_HOUSING, Categories.getCategory("apa").categoryClass());
        // An unknown code gives null rather than throwing.
        assertNull(Categories.getCategory("zzz"));
        assertTrue(Categories.getCategory("bia").hasSearches());
        // None of the app's categories carries a posting id and type, so none can be posted to.
        assertTrue(Categories.getPostingCategories().isEmpty());
    }

    @Test
    public void aCategoryOffersItsClassAttributesThenItsOwn() {
        // The class's condition attribute comes first, followed by cta's own four.
        assertEquals("[condition, auto_make_model, min_auto_year, max_auto_year, auto_transmission]",
                ids(Categories.getCategory("cta").attributes()));
        assertEquals("[condition]", ids(Categories.getCategory("fua").attributes()));
        assertEquals("[min_bedrooms, pets_cat, movein_date]", ids(Categories.getCategory("apa").attributes()));

        // The upper-case id still finds auto_transmission, so lookup by id ignores case.
        Category.Attribute transmission = Categories.getCategory("cta").findAttributeById("AUTO_TRANSMISSION");
        assertEquals("select", transmission.type());
        // The option with value "2" sits at index 2, whose display text is "automatic".
        assertEquals(2, transmission.findOptionIndexByValue("2"));
        assertEquals("automatic", transmission.option(2).display());
    }

    /**
     * Joins the ids in list order, so the comparisons also check the order of the attributes.
     */
    private static String ids(List<Category.Attribute> attributes) {
        List<String> ids = new ArrayList<>();
        for (Category.Attribute attribute : attributes) {
            ids.add(attribute.id());
        }
        return ids.toString();
    }
}
