package com.drabetix.clapplib;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Static registry filled from asset JSON. Most lookups below read the arrays without a null check,
 * so initializeCategories must run first.
 */
public class Categories {

    private static Category[] mRootCategories;
    private static Category[] mCommonCategories;
    private static Hashtable<Integer, ArrayList<Category>> mRegionalCategories;
    private static Hashtable<String, Category> mLookup;

    public static final int CATEGORY_ROOT = 0;

    /** CAT_FOR_SALE */
    public static final int CATEGORY_FORSALE = 1;
    /** CAT_HOUSING */
    public static final int CATEGORY_HOUSING = 2;
    /** CAT_SERVICES */
    public static final int CATEGORY_SERVICES = 3;
    /** CAT_JOBS */
    public static final int CATEGORY_JOBS = 4;
    /** CAT_GIGS */
    public static final int CATEGORY_GIGS = 5;
    /** CAT_COMMUNITY */
    public static final int CATEGORY_COMMUNITY = 124;
    /** CAT_PERSONALS */
    public static final int CATEGORY_PERSONALS = 139;
    /** CAT_RESUMES */
    public static final int CATEGORY_RESUMES = 200;

    /**
     * Gets categories from assets json files
     */
    public static boolean initializeCategories(Context context) {

        Gson gson = GsonUtil.getSharedInstance();

        try {

            // Both assets are read as UTF-8 arrays of Category. An IOException is only printed,
            // and the field for the failed file keeps whatever it held before. The asserts below
            // have effect only when assertions are enabled.
            BufferedReader bReader = new BufferedReader(new InputStreamReader(context.getAssets().open("category_classes.json"), "UTF-8"));
            mRootCategories = gson.fromJson(bReader, Category[].class);
            bReader.close();

            bReader = new BufferedReader(new InputStreamReader(context.getAssets().open("categories.json"), "UTF-8"));
            mCommonCategories = gson.fromJson(bReader, Category[].class);
            bReader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        assert (mRootCategories != null);
        assert (mCommonCategories != null);

        mRegionalCategories = new Hashtable<>();

        // Keyed by category code. Root-class entries are left out, and a later entry with the same
        // code replaces an earlier one.
        mLookup = new Hashtable<>();

        for (int classCount = 0; classCount < mCommonCategories.length; classCount++) {
            if (mCommonCategories[classCount].categoryClass() != CATEGORY_ROOT) {
                mLookup.put(mCommonCategories[classCount].code(), mCommonCategories[classCount]);
            }
        }

        for (ArrayList<Category> region : mRegionalCategories.values()) {
            for (Category cat : region) {
                mLookup.put(cat.code(), cat);
            }
        }

        // Returns true even when reading an asset failed.
        return true;
    }

    /**
     * Get root category from class code
     *
     * @param classCode category class code
     */
    public static Category getClassCategory(int classCode) {
        // The first root category whose class matches wins; null if none matches.
        for (int ii = 0; ii < mRootCategories.length; ii++) {
            if (mRootCategories[ii].categoryClass() == classCode) {
                return mRootCategories[ii];
            }
        }
        return null;
    }

    /**
     * Get category object from the category code as used by craigslist urls
     */
    public static Category getCategory(String categoryCode) {

        // Before initialization this returns a default Category, not null, with isAdCategory
        // false. Afterwards an unknown code returns null.
        if (mLookup != null)
            return mLookup.get(categoryCode);
        return new Category();
    }

    /**
     * get a category class name given its code
     *
     * @param classId - the Category class code
     *
     * @return the name of the class
     */
    public static String getClassName(int classId) {

        int rootCatCount = 0;
        // The null check lets this run before initialization; the result is then "Unknown".
        for (rootCatCount = 0; Categories.mRootCategories != null && rootCatCount < Categories.mRootCategories.length; rootCatCount++) {
            if(Categories.mRootCategories[rootCatCount].categoryClass() == classId)
                return Categories.mRootCategories[rootCatCount].name();
        }

        return "Unknown";
    }

    /**
     * Get a list of the most recently used Categories
     * @return List of Categories. Could be an empty list.
     */
    public static List<Category> getRecentCategories(Context context) {

        ArrayList<Category> cats = new ArrayList<Category>();

        Cursor cc = context.getContentResolver().query(ClappContract.RecentCategories.CONTENT_URI, null, null, null, null);
        if(cc != null) {
            // No sort order is passed, so rows come in the provider's default order. Codes with no
            // matching category are skipped, so the list can be shorter than the cursor. The
            // cursor is closed once all rows are read.
            boolean hasNext = cc.moveToFirst();
            while(hasNext) {
                String catCode = cc.getString(cc.getColumnIndex(ClappContract.RecentCategories.CODE));
                Category cat = getCategory(catCode);
                if(cat != null)
                    cats.add(cat);
                hasNext = cc.moveToNext();
            }
            cc.close();
        }

        return cats;
    }

    /**
     * get a list of craigslist categories used for posting
     *
     * @return List of Category.
     */
    public static List<Category> getPostingCategories() {

        List<Category> categories = new ArrayList<Category>();

        for (Category cat : mCommonCategories) {

            // Keeps only categories whose postingId and postingType are both set.
            if(!TextUtils.isEmpty(cat.postingId()) && !TextUtils.isEmpty(cat.postingType()))
                categories.add(cat);
        }

        return categories;
    }

    public static List<Category> getAll() {

        // A fixed-size view of the shared array. set() writes through to it, and add or remove
        // throw UnsupportedOperationException.
        return Arrays.asList(mCommonCategories);
    }

    public static List<Category> getRootCategories() {

        List<Category> categories = new ArrayList<Category>();
        // Copies into a new list, so callers can change it without touching mRootCategories.
        for (Category cat : mRootCategories) {
            categories.add(cat);
        }
        return categories;
    }

    /**
     * Get the Category list that matches the given category class code
     *
     * @param classCode Category class code
     * @return A list of categories that are in the requested class
     */
    public static List<Category> getCategories(Context context, int classCode, int region) {

        List<Category> categories;

        // The root class returns the root categories and ignores region. Any other class lists the
        // matching common categories first, then matching ones for that region.
        if (classCode == CATEGORY_ROOT) {
            categories = getRootCategories();
        } else {
            categories = new ArrayList<>();
            for (Category cat : mCommonCategories) {
                if (cat.categoryClass() == classCode) {
                    categories.add(cat);
                }
            }
            if (mRegionalCategories.containsKey(region)) {
                for (Category cat : mRegionalCategories.get(region)) {
                    if (cat.categoryClass() == classCode) {
                        categories.add(cat);
                    }
                }
            }
        }
        return categories;
    }

}
