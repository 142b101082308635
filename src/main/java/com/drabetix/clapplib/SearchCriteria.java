/*
 * Holds one listing search: the terms, a sort order, a category with its attribute filters, a
 * price range, three on/off filters and up to five search areas, plus a last-found date,
 * last-search date, flags and a row id. The same object is turned into JSON through a shared Gson
 * instance for SharedPreferences and Bundles, into ContentValues for a database row, and back from
 * a Cursor. getSearchUrl builds the query URL for one chosen area. Readers that rebuild from JSON
 * call verifyFieldsAndUpdate to restore defaults and drop areas with no host name. Row reads use
 * column indexes cached once in static fields, so every cursor given to fromCursor should share
 * one column layout.
 */
package com.drabetix.clapplib;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

import org.joda.time.DateTime;

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public class SearchCriteria implements CraigslistUrl.Parameters {

    // getSearchUrl replaces this character in the search terms with PIPE before URL-encoding them.
    public static final char BROKEN_BAR = '\u00a6';
    public static final char PIPE = '|';

    @SuppressWarnings("unused")
    public enum SearchType {
        RECURRING(0),
        SAVED(1),
        HISTORY(2);

        private int value;

        public int getValue() {
            return this.value;
        }

        SearchType(int value) {
            this.value = value;
        }
    }

    @SuppressWarnings("unused")
    public enum Sort {
        date(0),
        priceasc(1),
        pricedsc(2);

        private int value;

        public int getValue() {
            return this.value;
        }

        /**
         * Indexes values() directly, so it relies on value equalling ordinal; anything outside
         * 0..2 throws ArrayIndexOutOfBoundsException.
         */
        public static Sort getValue(int value) {
            return values()[value];
        }

        Sort(int value) {
            this.value = value;
        }

    }

    private String mSearchTerms = "";
    private Sort mSort = Sort.date;

    // Capped at five entries by addSearchArea and setSearchAreas, which matches the five location
    // column slots used by asContentValues and fromCursor.
    private List<SearchArea> mSearchAreas = new ArrayList<>();
    // These three defaults are the same ones verifyFieldsAndUpdate restores when a deserialized
    // code is empty.
    private String mCategoryName = "All For Sale";
    private String mCategoryCode = "sss";
    private int mCategoryClass = Categories.CATEGORY_FORSALE;

    // A negative value means no bound: formatRange skips it and getSearchUrl sends minAsk or
    // maxAsk only when the value is above -1.
    private int mMin = -1;
    private int mMax = -1;

    private boolean mHasImages = false;
    private boolean mInTitle = false;
    private boolean mOnlyToday = false;
    // Maps attribute id to its value in insertion order, which sets the order of the summary text
    // and of the query parameters. Re-putting an existing id keeps its original position.
    private LinkedHashMap<String, String> mSearchAttributes = new LinkedHashMap<>();
    private DateTime mLastFoundPostDate = null;
    private boolean mRecurring = false;
    private DateTime mLastSearchDate = null;

    // Bit 0 marks a history entry (see isHistory); no other bit is read in this class.
    private int mFlags = 0;
    private HttpUrl imageUrl = null;
    @SuppressWarnings("WeakerAccess")
    private int id = NO_ID;
    public static int NO_ID = -1;

    // The column-index cache filled by preserveColumnIndexes. ID doubles as the "not yet filled"
    // marker, and the static fields are left out of Gson output.
    private static int ID = NO_ID;
    private static int TERMS;
    private static int SORT;
    private static int CATEGORY_NAME;
    private static int CATEGORY_CODE;
    private static int CATEGORY_CLASS;
    private static int MIN_AMOUNT;
    private static int MAX_AMOUNT;
    private static int SHOWHASIMAGES;
    private static int ONLYTITLE;
    private static int LAST_FOUND_POST_DATE;
    private static int RECURRING;
    private static int LAST_SEARCH_DATE;
    private static int FLAGS;
    private static int ATTRIBUTES;
    private static int IMAGEURL;
    private static int ONLYTODAY;
    private static int NEWFOUNDITEMS;
    private static int COUNT;
    private static int FOUNDITEMS;
    private static int LOCATION_AREA, LOCATION_NAME, LOCATION_CODE = -1, LOCATION_CATEGORY_SET;
    private static int LOCATION_AREA_2, LOCATION_NAME_2, LOCATION_CODE_2 = -1, LOCATION_CATEGORY_SET_2;
    private static int LOCATION_AREA_3, LOCATION_NAME_3, LOCATION_CODE_3 = -1, LOCATION_CATEGORY_SET_3;
    private static int LOCATION_AREA_4, LOCATION_NAME_4, LOCATION_CODE_4 = -1, LOCATION_CATEGORY_SET_4;
    private static int LOCATION_AREA_5, LOCATION_NAME_5, LOCATION_CODE_5 = -1, LOCATION_CATEGORY_SET_5;
    // One key for both the SharedPreferences entry and the Bundle string extra.
    static final String SEARCH_CRITERIA_KEY = "SearchCriteria";

    public SearchCriteria() {
    }

    public SearchCriteria(SearchArea startArea) {
        this.mSearchAreas.add(startArea);
    }

    public SearchCriteria setSearchTerms(CharSequence searchTerms) {
        this.mSearchTerms = searchTerms.toString();
        return this;
    }

    public String getSearchTerms() {
        return this.mSearchTerms;
    }

    public Sort getSort() {
        return this.mSort;
    }

    public SearchCriteria setSort(Sort sort) {
        this.mSort = sort;
        return this;
    }

    public String getCategoryCode() {
        return mCategoryCode;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public int getCategoryClass() {
        return mCategoryClass;
    }

    public SearchType getSearchType() {
        // Recurring wins over the history flag: a recurring search with flag bit 0 set still
        // reports RECURRING.
        return isRecurring() ? SearchType.RECURRING : ((isHistory()) ? SearchType.HISTORY : SearchType.SAVED);
    }

    public int getSearchAreaCount() {
        return (mSearchAreas == null) ? 0 : mSearchAreas.size();
    }

    public SearchCriteria addSearchArea(SearchArea searchArea) {
        // Areas beyond the fifth are dropped without any error, unlike setSearchAreas, which
        // throws.
        if (mSearchAreas.size() < 5) {
            mSearchAreas.add(searchArea);
        }
        return this;
    }

    public SearchArea getSearchArea(int position) {
        // Returns null for any index at or past the count; a negative index still reaches List.get
        // and throws.
        return (mSearchAreas != null && position < mSearchAreas.size()) ? mSearchAreas.get(position) : null;
    }

    public void removeSearchArea(int position) {
        if (mSearchAreas != null && position < mSearchAreas.size()) {
            mSearchAreas.remove(position);
        }
    }

    public void setSearchArea(int position, SearchArea searchArea) {
        if (mSearchAreas != null && position < mSearchAreas.size()) {
            mSearchAreas.set(position, searchArea);
        }
    }

    public List<SearchArea> getSearchAreas() {
        return mSearchAreas;
    }

    public void setSearchAreas(List<SearchArea> searchAreas) {
        // Checked before clearing, so an oversized list leaves the current areas untouched.
        if (searchAreas.size() > 5) throw new InvalidParameterException("Too many search areas");
        mSearchAreas.clear();
        mSearchAreas.addAll(searchAreas);
    }

    public void setSearchAreas(SearchArea[] searchAreas) {
        // A null array is ignored and keeps the existing areas, while the List overload
        // dereferences its argument.
        if (searchAreas == null) return;
        if (searchAreas.length > 5) throw new InvalidParameterException("Too many search areas");
        mSearchAreas.clear();
        Collections.addAll(mSearchAreas, searchAreas);
    }

    public SearchCriteria setCategory(Category cat) {

        if (mSearchAttributes != null && mSearchAttributes.size() > 0)
        {
            // Need to drop the attributes that are not valid in the new category
            String[] ids = mSearchAttributes.keySet().toArray(new String[mSearchAttributes.size()]);

            for (String id : ids) {
                // Only ids the new category knows survive; for example, with a stored id that the
                // new category lacks, that entry is removed and the rest keep their order.
                if (null == cat.findAttributeById(id))
                {
                    mSearchAttributes.remove(id);
                }
            }
        }

        mCategoryClass = cat.categoryClass();
        mCategoryCode = cat.code();
        mCategoryName = cat.name();
        return this;
    }

    public Category getCategory() {
        // Looked up from the stored code on every call, so it reflects whatever fromCursor or
        // deserialization put into mCategoryCode.
        return Categories.getCategory(mCategoryCode);
    }

    public SearchCriteria setMin(int minimumAmount) {
        this.mMin = minimumAmount;
        return this;
    }

    public int getMin() {
        return mMin;
    }

    public SearchCriteria setMax(int maximumAmount) {
        this.mMax = maximumAmount;
        return this;
    }

    public int getMax() {
        return mMax;
    }

    public SearchCriteria setHasImages(boolean showOnlyHasImages) {
        this.mHasImages = showOnlyHasImages;
        return this;
    }

    public boolean hasImages() {
        return mHasImages;
    }

    public SearchCriteria setOnlyToday(boolean onlyToday) {
        mOnlyToday = onlyToday;
        return this;
    }

    public boolean onlyToday() {
        return mOnlyToday;
    }

    public SearchCriteria setInTitle(boolean searchTitleOnly) {
        this.mInTitle = searchTitleOnly;
        return this;
    }

    public boolean inTitle() {
        return mInTitle;
    }

    @Nullable
    public DateTime getLastFoundPostDate() {
        return mLastFoundPostDate;
    }

    public SearchCriteria setLastFoundPostDate(DateTime lastFoundPostDate) {
        mLastFoundPostDate = lastFoundPostDate;
        return this;
    }

    public SearchCriteria setLastFoundPostDate(long lastFoundPostDate) {
        // Unlike setLastSearchDate(long), 0 is not turned into null; it yields a DateTime at the
        // epoch, which is what fromCursor gets for a row written with a null date.
        mLastFoundPostDate = new DateTime(lastFoundPostDate);
        return this;
    }

    public boolean isRecurring() {
        return mRecurring;
    }

    public SearchCriteria setRecurring(boolean recurring) {
        this.mRecurring = recurring;
        return this;
    }

    @Nullable
    public DateTime getLastSearchDate() {
        return mLastSearchDate;
    }

    public SearchCriteria setLastSearchDate(DateTime lastSearchDate) {
        mLastSearchDate = lastSearchDate;
        return this;
    }

    public SearchCriteria setLastSearchDate(long lastSearchDate) {
        // 0 is the placeholder asContentValues writes for a missing date, so mapping it back to
        // null keeps "never searched" after a database round trip.
        this.mLastSearchDate = lastSearchDate == 0 ? null : new DateTime(lastSearchDate);
        return this;
    }

    public SearchCriteria setFlags(int flags) {
        this.mFlags = flags;
        return this;
    }

    public int getFlags() {
        return mFlags;
    }

    public boolean isHistory() {
        // Tests only bit 0: flags 3 gives (3 & 1) == 1, so history; flags 2 gives 0, so not
        // history.
        return (this.mFlags & 1) == 1;
    }

    public String getLocationDescription() {
        // Joins area names with ", " in list order, for example "Alpha, Beta"; with no areas the
        // result is empty.
        String location = "";
        for (int ii = 0; ii < this.getSearchAreaCount(); ii++) {
            if (location.length() > 0) location += ", ";
            location += this.getSearchArea(ii).getName();
        }
        return location;
    }

    String formatRange(int min, int max) {
        String value = "";
        // Negative bounds count as unset: (-1, -1) gives "", (10, 50) gives "from 10 to 50", (-1,
        // 50) gives "up to 50".
        if ((min < 0) && (max < 0)) return value;
        if ((min >= 0) && (max >= 0)) {
            value += "from " + Integer.toString(min) + " to " + Integer.toString(max);
        } else {
            if (max >= 0) {
                value += "up to " + Integer.toString(max);
            } else if (min >= 0) {
                value += "from " + Integer.toString(this.mMin);
            }

        }
        return value;
    }

    // Matches ids without regard to case and returns the first hit, or null when none matches.
    Category.Attribute findId(List<Category.Attribute>attributes, String id) {
        for (Category.Attribute attribute : attributes) {
            if (attribute.id().equalsIgnoreCase(id)) {
                return attribute;
            }
        }
        return null;
    }

    // Builds "name: value" pieces joined by ", " for stored attributes that the current category
    // defines. Ids it does not define are skipped.
    private String formatValues() {
        String formattedValue = "";
        if (mSearchAttributes != null && mSearchAttributes.size() != 0) {
            Category cat = getCategory();
            List<Category.Attribute> attributes = cat.attributes();

            for (Map.Entry<String, String> entry : mSearchAttributes.entrySet()) {
                Category.Attribute attribute = findId(attributes, entry.getKey());
                if (attribute == null) continue;

                if (!TextUtils.isEmpty(formattedValue)) formattedValue += ", ";
                if (attribute.hasOptions()) {
                    Category.Option option = attribute.findOptionByValue(entry.getValue());
                    // Option-backed attributes show the option's display text rather than the raw
                    // stored value.
                    formattedValue += attribute.name() + ": " + option.display();
                } else {
                    String value = entry.getValue();
                    if (attribute.type().equalsIgnoreCase("boolean")) {
                        // Boolean attributes are stored as numeric strings: "1" adds just the
                        // attribute name, "0" adds nothing, and a non-numeric value throws
                        // NumberFormatException.
                        if (Integer.parseInt(value)!=0) {
                            formattedValue += attribute.name();
                        }
                    } else {
                        formattedValue += attribute.name() + ": " + value;
                    }
                }
            }
        }
        return formattedValue;
    }

    private String formatLastSearch() {
        String value;
        if (mLastSearchDate != null) {
            // Renders the time since the last search through DateSpanUtil with " ago" appended.
            value = DateSpanUtil.toString(mLastSearchDate) + " ago";
        } else {
            value = "never searched";
        }
        return value;
    }

    public void clearSearchAtttributes() {
        mSearchAttributes.clear();
    }

    public void clearSearchAttribute(String id) {
        // Removing an id that is absent, or any id while the map is null, does nothing.
        if (mSearchAttributes == null || !mSearchAttributes.containsKey(id)) return;
        mSearchAttributes.remove(id);
    }

    public String getSearchAttribute(String id) {
        return (mSearchAttributes == null || !mSearchAttributes.containsKey(id)) ? null : mSearchAttributes.get(id);
    }

    public void setSearchAttribute(String id, String value) {
        // Null or empty ids are rejected with an AssertionError; a repeated id replaces the
        // earlier value.
        if (TextUtils.isEmpty(id)) throw new AssertionError("Bad Attribute (Null or Empty)");
        mSearchAttributes.put(id, value);
    }

    public String getSearchAttributes() {
        // The TypeToken keeps the generic map type so Gson writes it as a plain JSON object of
        // string pairs; the result is what asContentValues stores in the attributes column.
        Type type = new TypeToken<LinkedHashMap<String, String>>() {}.getType();
        return GsonUtil.getSharedInstance().toJson(mSearchAttributes, type);
    }

    public SearchCriteria setSearchAttributes(String values) {
        Type type = new TypeToken<LinkedHashMap<String, String>>() {}.getType();
        // Replaces the whole map rather than merging. Gson yields null for an empty or null
        // string, which leaves the map null; readers in this class check for that.
        this.mSearchAttributes = GsonUtil.getSharedInstance().fromJson(values, type);
        return this;
    }

    public HttpUrl getImageUrl() {
        return imageUrl;
    }

    public SearchCriteria setImageUrl (HttpUrl imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public int id() {
        return id;
    }

    public SearchCriteria setId(int id) {
        this.id = id;
        return this;
    }

    // Adds a ", " separator only when both sides are non-empty: ("a", "b") gives "a, b", ("", "b")
    // gives "b", and ("a", "") stays "a".
    private static String appendComma(String string, String toAppend) {
        if (string.length() > 0 && toAppend.length() > 0) {
            string += ", "+toAppend;
        }
        else {
            if (string.length() <= 0) string = toAppend;
        }
        return string;
    }

    @Override
    public String toString() {
        // Two or three lines: optional terms, then category, areas, filters, range and attributes,
        // then the last-search age.
        String value = "";

        if (this.getSearchTerms().length() > 0) {
            value += this.getSearchTerms() + "\n";
        }

        value += mCategoryName + ", " + getLocationDescription();

        if (mInTitle)
            value += ", in title";

        if (mHasImages)
            value += ", with pictures";

        if (mOnlyToday)
            value += ", today";

        value = appendComma(value, this.formatRange(mMin, mMax));
        value = appendComma(value, this.formatValues());

        value += "\n";
        value += this.formatLastSearch();

        return value;
    }

    public String toStringWithoutTerms() {
        // Three lines with the terms left out: category, areas (or a placeholder when none), then
        // the comma-joined filters, range and attributes.
        String value = "";

        value += this.mCategoryName+"\n";

        String locationDescription = this.getLocationDescription();

        if (locationDescription.length() > 0) {
            value += locationDescription+"\n";
        } else {
            value += "No Location Chosen"+"\n";
        }

        String attributes = "";
        if (mInTitle) attributes = appendComma(attributes, "in title");
        if (mHasImages) attributes = appendComma(attributes, "with pictures");
        if (mOnlyToday) attributes = appendComma(attributes, "today");
        attributes = appendComma(attributes, formatRange(mMin, mMax));
        attributes = appendComma(attributes, formatValues());

        value += attributes;

        return value;
    }

    public String getDescription() {

        String value = "";

        if (this.getSearchTerms().length() > 0) {
            value += this.getSearchTerms() + "\n";
        }

        value += mCategoryName+"\n";

        String locationDescription = this.getLocationDescription();

        if (locationDescription.length() > 0) {
            value += locationDescription+"\n";
        } else {
            value += "No Location"+"\n";
        }

        if (mInTitle)
            value += ", in title";

        if (mHasImages)
            value += ", with pictures";

        value += this.formatRange(mMin, mMax);
        value += this.formatValues();

        return value;
    }

    public String toJson() {
        // Serializes the instance fields with the shared Gson instance; static fields such as the
        // column-index cache are left out by Gson's default rules.
        return GsonUtil.getSharedInstance().toJson(this);
    }

    public void toPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes to disk in the background, so the call returns before the write
        // completes.
        prefs.edit().putString(SearchCriteria.SEARCH_CRITERIA_KEY, this.toJson()).apply();
    }

    public static SearchCriteria fromPreferences(Context context) {
        // Starts from defaults, which are returned unchanged when the context is null, nothing is
        // stored, or the JSON is malformed.
        SearchCriteria search = new SearchCriteria();
        if (null != context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String json = prefs.getString(SearchCriteria.SEARCH_CRITERIA_KEY, "");
            if (json.length() > 0) {
                try {
                    search = GsonUtil.getSharedInstance().fromJson(json, SearchCriteria.class);
                    // Runs only after a successful parse, to repair whatever the stored JSON
                    // lacked.
                    search.verifyFieldsAndUpdate();
                } catch (JsonSyntaxException ignored) {
                }
            }
        }
        return search;
    }

    void verifyFieldsAndUpdate() {
        // An empty code resets all three category fields together from the "sss" category so name,
        // code and class stay consistent.
        if (TextUtils.isEmpty(this.mCategoryCode)) {
            this.mCategoryCode = "sss";
            Category cat = Categories.getCategory(this.mCategoryCode);
            this.mCategoryClass = cat.categoryClass();
            this.mCategoryName = cat.name();
        }
        if (this.mSort == null) {
            this.mSort = Sort.date;
        }
        if (this.mSearchAttributes == null) {
            this.mSearchAttributes = new LinkedHashMap<>();
        }
        // The index advances only when nothing was removed, because removal shifts the next area
        // into the same slot. Example: hosts ["a", "", "b"]: keep a, remove the empty one, then
        // "b" now sits at index 1 and is kept.
        for (int ii=0; ii<mSearchAreas.size(); ) {
            SearchArea searchArea = mSearchAreas.get(ii);
            if (TextUtils.isEmpty(searchArea.getHostName())) {
                mSearchAreas.remove(ii);
            } else {
                ii++;
            }
        }
    }

    public static SearchCriteria fromBundle(Bundle bundle) {
        // Returns defaults when the key is missing or empty. Unlike fromPreferences, a
        // JsonSyntaxException from a malformed string is not caught here.
        SearchCriteria sc = new SearchCriteria();
        String json;
        json = bundle.getString(SearchCriteria.SEARCH_CRITERIA_KEY);
        if (json != null && json.length() > 0) {
            sc = GsonUtil.getSharedInstance().fromJson(json, SearchCriteria.class);
            sc.verifyFieldsAndUpdate();
        }
        return sc;
    }

    public void addToBundle(Bundle bundle) {
        // Writes the same JSON under the same key that fromBundle reads.
        bundle.putString(SearchCriteria.SEARCH_CRITERIA_KEY, this.toJson());
    }

    public Bundle asBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(SearchCriteria.SEARCH_CRITERIA_KEY, this.toJson());
        return bundle;
    }

    public ContentValues asContentValues() {
        // Column names here must match those read in preserveColumnIndexes. Booleans are read back
        // as non-zero ints, and missing dates are written as 0.
        ContentValues values = new ContentValues();
        values.put("terms", this.getSearchTerms());
        values.put("sort", this.getSort().ordinal());
        values.put("category_name", this.mCategoryName);
        values.put("category_code", this.mCategoryCode);
        values.put("category_class", this.mCategoryClass);
        values.put("min_amount", this.getMin());
        values.put("max_amount", this.getMax());
        values.put("showhasimages", this.hasImages());
        values.put("onlytitle", this.inTitle());
        values.put("only_today", this.onlyToday());
        values.put("create_date", this.getLastFoundPostDate() == null ? 0 : this.getLastFoundPostDate().getMillis());
        values.put("recurring", this.isRecurring());
        values.put("last_search_date", this.getLastSearchDate() == null ? 0 : this.getLastSearchDate().getMillis());
        values.put("flags", this.getFlags());
        values.put("attributes", this.getSearchAttributes());
        // A null URL is stored as "", which HttpUrl.parse in fromCursor turns back into null.
        values.put("image_url", this.getImageUrl() == null ? "" : this.getImageUrl().toString());

        // Fills the slots of the areas present, from the last one down to the first
        switch (mSearchAreas.size()) {
            // Cases fall through with no break until case 1. For three areas, case 3 writes slot
            // 3, then slots 2 and 1 follow. With zero areas no case matches.
            case 5:
                values.put("location_name_5", mSearchAreas.get(4).getName());
                values.put("location_code_5", mSearchAreas.get(4).getHostName());
                values.put("area_5", mSearchAreas.get(4).getArea());
                values.put("category_set_id_5", mSearchAreas.get(4).getCategorySet());
            case 4:
                values.put("location_name_4", mSearchAreas.get(3).getName());
                values.put("location_code_4", mSearchAreas.get(3).getHostName());
                values.put("area_4", mSearchAreas.get(3).getArea());
                values.put("category_set_id_4", mSearchAreas.get(3).getCategorySet());
            case 3:
                values.put("location_name_3", mSearchAreas.get(2).getName());
                values.put("location_code_3", mSearchAreas.get(2).getHostName());
                values.put("area_3", mSearchAreas.get(2).getArea());
                values.put("category_set_id_3", mSearchAreas.get(2).getCategorySet());
            case 2:
                values.put("location_name_2", mSearchAreas.get(1).getName());
                values.put("location_code_2", mSearchAreas.get(1).getHostName());
                values.put("area_2", mSearchAreas.get(1).getArea());
                values.put("category_set_id_2", mSearchAreas.get(1).getCategorySet());
            case 1:
                values.put("location_name", mSearchAreas.get(0).getName());
                values.put("location_code", mSearchAreas.get(0).getHostName());
                values.put("area", mSearchAreas.get(0).getArea());
                values.put("category_set_id", mSearchAreas.get(0).getCategorySet());
                break;
        }

        // Clears the remaining empty slots
        switch (mSearchAreas.size()) {
            // Starts at the first unused slot and falls through to slot 5, so an update also
            // clears areas a row held before. Three areas blank slots 4 and 5; five areas match no
            // case and blank nothing.
            case 0:
                values.put("location_name", "");
                values.put("location_code", "");
                values.put("area", "");
                values.put("category_set_id", 0);
            case 1:
                values.put("location_name_2", "");
                values.put("location_code_2", "");
                values.put("area_2", "");
                values.put("category_set_id_2", 0);
            case 2:
                values.put("location_name_3", "");
                values.put("location_code_3", "");
                values.put("area_3", "");
                values.put("category_set_id_3", 0);
            case 3:
                values.put("location_name_4", "");
                values.put("location_code_4", "");
                values.put("area_4", "");
                values.put("category_set_id_4", 0);
            case 4:
                values.put("location_name_5", "");
                values.put("location_code_5", "");
                values.put("area_5", "");
                values.put("category_set_id_5", 0);
                break;
        }

        return values;
    }

    // Fills the cache only while ID is still NO_ID, so the first cursor's layout is reused for
    // every later call. A cursor with no _id column leaves ID at -1 and the lookup repeats on each
    // call.
    private static void preserveColumnIndexes(Cursor c) {
        if (ID == NO_ID && c != null) {
            ID = c.getColumnIndex("_id");
            TERMS = c.getColumnIndex("terms");
            SORT = c.getColumnIndex("sort");
            CATEGORY_NAME = c.getColumnIndex("category_name");
            CATEGORY_CODE = c.getColumnIndex("category_code");
            CATEGORY_CLASS = c.getColumnIndex("category_class");
            MIN_AMOUNT = c.getColumnIndex("min_amount");
            MAX_AMOUNT = c.getColumnIndex("max_amount");
            SHOWHASIMAGES = c.getColumnIndex("showhasimages");
            ONLYTITLE = c.getColumnIndex("onlytitle");
            LAST_FOUND_POST_DATE = c.getColumnIndex("create_date");
            RECURRING = c.getColumnIndex("recurring");
            LAST_SEARCH_DATE = c.getColumnIndex("last_search_date");
            FLAGS = c.getColumnIndex("flags");
            ATTRIBUTES = c.getColumnIndex("attributes");
            IMAGEURL = c.getColumnIndex("image_url");
            ONLYTODAY = c.getColumnIndex("only_today");
            NEWFOUNDITEMS = c.getColumnIndex("newfounditems");
            COUNT = c.getColumnIndex("search_count");
            FOUNDITEMS = c.getColumnIndex("founditems");

            // getColumnIndex returns -1 for a missing column; fromCursor checks the location code
            // indexes against -1 to skip missing slots.
            LOCATION_CODE = c.getColumnIndex("location_code");
            LOCATION_AREA = c.getColumnIndex("area");

            LOCATION_NAME = c.getColumnIndex("location_name");
            LOCATION_CODE = c.getColumnIndex("location_code");
            LOCATION_CATEGORY_SET = c.getColumnIndex("category_set_id");

            LOCATION_CODE_2 = c.getColumnIndex("location_code_2");
            LOCATION_AREA_2 = c.getColumnIndex("area_2");
            LOCATION_NAME_2 = c.getColumnIndex("location_name_2");
            LOCATION_CODE_2 = c.getColumnIndex("location_code_2");
            LOCATION_CATEGORY_SET_2 = c.getColumnIndex("category_set_id_2");

            LOCATION_CODE_3 = c.getColumnIndex("location_code_3");
            LOCATION_AREA_3 = c.getColumnIndex("area_3");
            LOCATION_NAME_3 = c.getColumnIndex("location_name_3");
            LOCATION_CODE_3 = c.getColumnIndex("location_code_3");
            LOCATION_CATEGORY_SET_3 = c.getColumnIndex("category_set_id_3");

            LOCATION_CODE_4 = c.getColumnIndex("location_code_4");
            LOCATION_AREA_4 = c.getColumnIndex("area_4");
            LOCATION_NAME_4 = c.getColumnIndex("location_name_4");
            LOCATION_CODE_4 = c.getColumnIndex("location_code_4");
            LOCATION_CATEGORY_SET_4 = c.getColumnIndex("category_set_id_4");

            LOCATION_CODE_5 = c.getColumnIndex("location_code_5");
            LOCATION_AREA_5 = c.getColumnIndex("area_5");
            LOCATION_NAME_5 = c.getColumnIndex("location_name_5");
            LOCATION_CODE_5 = c.getColumnIndex("location_code_5");
            LOCATION_CATEGORY_SET_5 = c.getColumnIndex("category_set_id_5");
        }
    }

    // Reads the cursor's current row, so the caller must have moved it onto a valid row first.
    public static SearchCriteria fromCursor(Cursor c) {
        SearchCriteria search = new SearchCriteria();

        preserveColumnIndexes(c);

        // Sort is rebuilt from the stored ordinal by indexing values(); a value outside 0..2
        // throws.
        search
                .setSearchTerms(c.getString(TERMS))
                .setId(c.getInt(ID))
                .setSort(Sort.values()[c.getInt(SORT)])
                .setMin(c.getInt(MIN_AMOUNT))
                .setMax(c.getInt(MAX_AMOUNT))
                .setHasImages((c.getInt(SHOWHASIMAGES) != 0))
                .setInTitle((c.getInt(ONLYTITLE) != 0))
                .setOnlyToday((c.getInt(ONLYTODAY) != 0))
                .setLastFoundPostDate(c.getLong(LAST_FOUND_POST_DATE))
                .setRecurring((c.getInt(RECURRING) != 0))
                .setLastSearchDate(c.getLong(LAST_SEARCH_DATE))
                .setFlags(c.getInt(FLAGS))
                .setSearchAttributes(c.getString(ATTRIBUTES))
                .setImageUrl(HttpUrl.parse(c.getString(c.getColumnIndex("image_url"))));
        // Category fields are set directly rather than through setCategory, so the stored
        // attributes are kept without being checked against the category.
        search.mCategoryName = c.getString(CATEGORY_NAME);
        search.mCategoryCode = c.getString(CATEGORY_CODE);
        search.mCategoryClass = c.getInt(CATEGORY_CLASS);

        // Slots are read in order 1 to 5. A slot whose location code is empty is skipped and the
        // later slots move up, and addSearchArea keeps at most five.
        if (-1 != LOCATION_CODE) {
            if (c.getString(LOCATION_CODE).length() > 0) {
                SearchArea searchArea = new SearchArea()
                        .setArea(c.getString(LOCATION_AREA))
                        .setName(c.getString(LOCATION_NAME))
                        .setHostName(c.getString(LOCATION_CODE))
                        .setCategorySet(c.getInt(LOCATION_CATEGORY_SET));
                search.addSearchArea(searchArea);
            }
        }

        if (-1 != LOCATION_CODE_2) {
            if (c.getString(LOCATION_CODE_2).length() > 0) {
                SearchArea searchArea = new SearchArea()
                        .setArea(c.getString(LOCATION_AREA_2))
                        .setName(c.getString(LOCATION_NAME_2))
                        .setHostName(c.getString(LOCATION_CODE_2))
                        .setCategorySet(c.getInt(LOCATION_CATEGORY_SET_2));
                search.addSearchArea(searchArea);
            }
        }

        if (-1 != LOCATION_CODE_3) {
            if (c.getString(LOCATION_CODE_3).length() > 0) {
                SearchArea searchArea = new SearchArea()
                        .setArea(c.getString(LOCATION_AREA_3))
                        .setName(c.getString(LOCATION_NAME_3))
                        .setHostName(c.getString(LOCATION_CODE_3))
                        .setCategorySet(c.getInt(LOCATION_CATEGORY_SET_3));
                search.addSearchArea(searchArea);
            }
        }

        if (-1 != LOCATION_CODE_4) {
            if (c.getString(LOCATION_CODE_4).length() > 0) {
                SearchArea searchArea = new SearchArea()
                        .setArea(c.getString(LOCATION_AREA_4))
                        .setName(c.getString(LOCATION_NAME_4))
                        .setHostName(c.getString(LOCATION_CODE_4))
                        .setCategorySet(c.getInt(LOCATION_CATEGORY_SET_4));
                search.addSearchArea(searchArea);
            }
        }

        if (-1 != LOCATION_CODE_5) {
            if (c.getString(LOCATION_CODE_5).length() > 0) {
                SearchArea searchArea = new SearchArea()
                        .setArea(c.getString(LOCATION_AREA_5))
                        .setName(c.getString(LOCATION_NAME_5))
                        .setHostName(c.getString(LOCATION_CODE_5))
                        .setCategorySet(c.getInt(LOCATION_CATEGORY_SET_5));
                search.addSearchArea(searchArea);
            }
        }

        return search;
    }

    public HttpUrl getSearchUrl(AdFeedSource resultType, int locationIndex, int startingIndex) {
        int criteriaCount = getSearchAreaCount();
        // Checked before the area lookup so a search with no areas fails with a clear message.
        if (criteriaCount <= 0) throw new InvalidParameterException("Missing Location");

        SearchArea sa = getSearchArea(locationIndex);

        HttpUrl.Builder builder = new HttpUrl.Builder();

        String host = sa.getHostName();
        String area = sa.getArea();
        String categoryCode = mCategoryCode;

        if (TextUtils.isEmpty(categoryCode)) {
            throw new InvalidParameterException("Category code is null or empty");
        }

        if (TextUtils.isEmpty(host)) {
            throw new InvalidParameterException("Host is null or empty");
        }
        builder
                .scheme("https")
                .host(host)
                .addPathSegment("search")
                .addPathSegment(categoryCode);
        // The area path segment is optional and is left out when blank.
        if (!TextUtils.isEmpty(area)) {
            builder.addPathSegment(area);
        }

        String terms = this.getSearchTerms().trim();
        if (terms.length() > 0) {
            // Encoded here and added with addEncodedQueryParameter so the builder does not encode
            // it a second time.
            terms = Uri.encode(terms.replace(SearchCriteria.BROKEN_BAR, SearchCriteria.PIPE));
            builder.addEncodedQueryParameter("query", terms);
        }

        builder.addQueryParameter("sort", this.getSort().name());

        // The title-only filter is sent only alongside a non-empty query; the encoded terms are
        // non-empty exactly when the trimmed terms were.
        if (this.inTitle() && terms.length() > 0) {
            builder.addQueryParameter("srchType", "T");
        }

        if (this.hasImages()) {
            builder.addQueryParameter("hasPic", "1");
        }

        if (this.onlyToday()) {
            builder.addQueryParameter("postedToday", "1");
        }

        Category category = this.getCategory();
        // Price bounds are sent only when the category reports hasValue; otherwise stored bounds
        // are ignored.
        if (category.hasValue()) {
            if (mMin > -1) {
                builder.addQueryParameter("minAsk", Integer.toString(mMin));
            }

            if (mMax > -1) {
                builder.addQueryParameter("maxAsk", Integer.toString(mMax));
            }
        }

        if (mSearchAttributes != null && mSearchAttributes.size() > 0) {

            String key;
            String value;
            Category.Attribute attribute;

            for (Map.Entry<String, String> entry : mSearchAttributes.entrySet()) {
                key = entry.getKey();
                value = entry.getValue();
                // Entries with a null key or value are skipped instead of being added to the URL.
                if (key == null || value == null) continue;

                // Ids the current category does not define are left out, the same filter
                // formatValues applies.
                attribute = category.findAttributeById(key);
                if (attribute != null) {
                    // Queries pass the id and value parameter appended to the URL
                    builder.addQueryParameter(key, value);
                }
            }
        }

        // The s offset for paging is added only past the first result, so startingIndex 0 and
        // negative values produce no s parameter.
        if (startingIndex > 0) {
            builder.addQueryParameter("s", Integer.toString(startingIndex));
        }

        // Any other feed source gets the same URL with no format parameter.
        if (resultType == AdFeedSource.RSS) {
            builder.addQueryParameter("format", "rss");
        }

        return builder.build();
    }

    @SuppressWarnings("unused")
    public enum CountryId {
        EN,
        ES,
        DE,
        SV,
        DA,
        IT,
        NO,
        FR,
        PT,
        ;
    }
}
