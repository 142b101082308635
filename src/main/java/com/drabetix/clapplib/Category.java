package com.drabetix.clapplib;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A craigslist category object. Can have sub-categories or just be a leaf category with search criteria
 */
@SuppressWarnings("NonSerializableFieldInSerializableClass")
public class Category {

    //region fields
    /**
     * True for categories that can be used in ads
     */
    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("adCategory")
    private boolean mIsAdCategory = true;
    /**
     * Category class integer as used internally to query craigslist in the search routines
     */
    @SerializedName("class")
    private int mClass = Categories.CATEGORY_FORSALE;
    /**
     * Category code string as used internally to query craigslist in the search routines
     */
    @SerializedName("code")
    private String mCode = "sss";
    /**
     * Pretty name to display in the UI for the category
     */
    @SerializedName("name")
    private String mName = "All For Sale";
    /**
     * short name of category. Set to be empty string if same as name
     */
    @SerializedName("shortName")
    private String mShortName = "All";
    /**
     * Keywords which will trigger this category in our autocompletion database.
     */
    @SerializedName("keywords")
    private String mKeywords = "";
    /**
     * The value craigslist wants in the posting from field selecting the category
     */
    @SerializedName("postType")
    private String mPostingType;
    /**
     * The value craigslist wants in the action field in the posting form for this category
     */
    @SerializedName("postId")
    private String mPostingId;
    /**
     * Attributes of this category
     */
    @SerializedName("attributes")
    private ArrayList<Category.Attribute> mAttributes;
    /**
     * For categories which are searched as special case, such as TOYS under FOR-SALE
     */
    @SerializedName("searches")
    private ArrayList<Category.Search> mSearches;
    /**
     * True if this category has images
     */
    @SerializedName("images")
    private boolean mHasImages;
    /**
     * true if value is needed
     */
    @SerializedName("value")
    private boolean mHasValue;
    /**
     * name to identify value
     */
    @SerializedName("valueName")
    private String mValueName;
    //endregion

    public Category() {

        // Gson uses this no-arg constructor when it is present, so field initializers run first
        // and this line replaces their true with false. A JSON key that is absent leaves these
        // defaults in place, e.g. class 1 and code "sss".
        mIsAdCategory = false;
    }

    public int categoryClass() {
        return mClass;
    }

    public String code() {
        return mCode;
    }

    public String name() {
        return mName;
    }

    /**
     * return a short version of the name on this category
     *
     * @return String
     */
    public String shortName() {
        // A null or empty short name falls back to the full name.
        return (TextUtils.isEmpty(mShortName) ? mName : mShortName);
    }

    public String keywords() {
        return mKeywords;
    }

    /**
     * return this categories keywords as a set of strings
     */
    public Set<String> keywordsAsSet() {

        // Splits on commas without trimming, so "a, b" yields "a" and " b". Repeated words
        // collapse into one entry.
        String[] words = mKeywords.split(",");
        HashSet<String> keywords = new HashSet<String>();
        Collections.addAll(keywords, words);

        return keywords;
    }

    /**
     * return this category's posting type
     */
    public String postingType() {
        return mPostingType;
    }

    public String postingId() {
        return mPostingId;
    }

    public boolean isAdCategory() {
        return mIsAdCategory;
    }

    public boolean isMixedPersonals() {
        // True only in the personals class and only for these four codes, compared ignoring case.
        // mCode is read only once the class matches.
        return ((mClass == Categories.CATEGORY_PERSONALS) &&
                ((mCode.equalsIgnoreCase("msr")) || (mCode.equalsIgnoreCase("cas")) ||
                        mCode.equalsIgnoreCase("mis") || mCode.equalsIgnoreCase("stp")));
    }

    public List<Attribute> attributes() {

        // For a leaf, the class's root category supplies attributes. When ArrayUtils.isEmpty says
        // this category has none, the root's list is returned alone; otherwise both are combined
        // with ArrayUtils.union. Parents, and leaves whose class has no root, return their own
        // list, which may be null.
        if(!hasChildren()) {
            Category classCategory = Categories.getClassCategory(mClass);
            if(classCategory != null) {
                if (ArrayUtils.isEmpty(mAttributes))
                    return classCategory.mAttributes;
                else {
                    return ArrayUtils.union(classCategory.attributes(), mAttributes);
                }
            }
        }

        return mAttributes;
    }

    public Attribute findAttributeById(String attributeId){

        // Throws NullPointerException if attributes() returns null. Ids compare ignoring case, and
        // the first match wins.
        Iterator<Attribute> iterator = attributes().iterator();
        while(iterator.hasNext()){
            Attribute attribute = iterator.next();
            if( attribute.id().equalsIgnoreCase(attributeId) ){
                return attribute;
            }
        }

        return null;
    }

    public List<Search> searches() {
        return mSearches;
    }

    public boolean hasSearches() {
        return (mSearches != null) && mSearches.size() > 0;
    }

    /**
     * A null or empty code marks a parent with sub-categories; any code makes it a leaf.
     */
    public boolean hasChildren() {
        return TextUtils.isEmpty(mCode);
    }

    public boolean hasValue() {
        return mHasValue;
    }

    public String valueName() {
        return mValueName;
    }

    public boolean hasImages() {
        return mHasImages;
    }

    /**
     * Public fields that Gson fills from the JSON keys named in the annotations.
     */
    public static class Attribute {

        @SerializedName("id")
        public String mId;
        @SerializedName("name")
        public String mName;
        @SerializedName("postId")
        public String mPostId;
        @SerializedName("type")
        public String mType;
        @SerializedName("searchable")
        public boolean mSearchable;
        @SerializedName("options")
        public ArrayList<Category.Option> mOptions;

        public String name() {
            return mName;
        }

        public String id() {
            return mId;
        }

        public String postId() {
            return mPostId;
        }

        public String type() {
            return mType;
        }

        public boolean isSearchable() {
            return mSearchable;
        }

        public List<Option> options() {
            return mOptions;
        }

        public Option option(int index) {
            // No checks here: options must be non-null and the index in range.
            return mOptions.get(index);
        }

        public boolean hasOptions() {
            return ((mOptions != null) && (mOptions.size() > 0));
        }

        /**
         *  Find an option within the options list that matches the given name.
         *
         * @param optionName - the option display name
         * @return the option or null if no option was found
         */
        public Category.Option findOptionByName(String optionName) {

            // Display names compare ignoring case, and the first match wins. An option with a null
            // display text throws NullPointerException.
            if( (mOptions == null) || (mOptions.size() == 0)) return null;

            for (int ii = 0; ii < mOptions.size(); ii++) {
                if (mOptions.get(ii).display().equalsIgnoreCase(optionName)) {
                    return mOptions.get(ii);
                }
            }

            return null;
        }

        /**
         *  Find an index within the options list that matches the given name.
         *
         * @param optionName - the option display name
         * @return the index or -1 if no option was found
         */
        public int findOptionIndexByName(String optionName) {

            if( (mOptions == null) || (mOptions.size() == 0)) return -1;

            for (int ii = 0; ii < mOptions.size(); ii++) {
                if (mOptions.get(ii).display().equalsIgnoreCase(optionName)) {
                    return ii;
                }
            }

            return -1;
        }

        /**
         * Find an option within the options list that matches the given value.
         *
         * @param valueName - the option value
         * @return the option or null if no option was found
         */
        public Category.Option findOptionByValue(String valueName) {

            // Values compare ignoring case, and the first match wins. An option with a null value
            // throws NullPointerException.
            if( (mOptions == null) || (mOptions.size() == 0)) return null;

            for (int ii = 0; ii < mOptions.size(); ii++) {
                if (mOptions.get(ii).value().equalsIgnoreCase(valueName)) {
                    return mOptions.get(ii);
                }
            }

            return null;
        }

        /**
         *  Find an index within the options list that matches the given value.
         *
         * @param valueName - the option value
         * @return the index or -1 if no option was found
         */
        public int findOptionIndexByValue(String valueName) {

            if( (mOptions == null) || (mOptions.size() == 0)) return -1;

            for (int ii = 0; ii < mOptions.size(); ii++) {
                if (mOptions.get(ii).value().equalsIgnoreCase(valueName)) {
                    return ii;
                }
            }

            return -1;
        }
    }

    /**
     * The JSON key "option" holds the display text; "value" holds the value.
     */
    public static class Option {

        @SerializedName("option")
        public String mDisplay;
        @SerializedName("value")
        public String mValue;

        public String display() {
            return mDisplay;
        }

        public String value() {
            return mValue;
        }
    }

    public static class Search {
        @SerializedName("name")
        private String mName;
        @SerializedName("query")
        private String mQuery;

        public String name() {
            return mName;
        }

        public String query() {
            return mQuery;
        }
    }
}
