package com.drabetix.clapplib;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 *  Defines database constants
 *
 */
public final class ClappContract {

	public static final String AUTHORITY = "com.drabetix.clapp";

	/**
	 * A holder for constants only; never instantiated.
	 */
	private ClappContract() {}

	/* inner class that defines the table contents */
	@SuppressWarnings("WeakerAccess")
	public static final class RecentCategories implements BaseColumns {

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/recentcategories");
		/**
		 *  The MIME type of {@link #CONTENT_URI} providing a directory of paths.
		 */
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.drabetix.recentcategory";
		/**
		 *  The MIME type of a {@link #CONTENT_URI} sub-directory of a single path.
		 */
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.drabetix.recentcategory";

		/**
		 * The table name "recent_categories" differs from the URI path "recentcategories", so the
		 * two strings are not interchangeable.
		 */
		public static final String TABLE_NAME = "recent_categories";
		/**
		 * BaseColumns gives every table the same _ID, "_id", so borrowing Searches._ID sorts by
		 * this table's own id column.
		 */
		public static final String DEFAULT_SORT_ORDER = Searches._ID + " ASC";

		public static final String NAME = "name";
		public static final String CODE = "code";
		public static final String CLASS = "class";
		/**
		 * These point at the Searches column names "search_count" and "last_search_date". Renaming
		 * them in Searches renames them here too.
		 */
		public static final String SEARCH_COUNT = Searches.COUNT;
		public static final String LAST_SEARCH_DATE = Searches.LAST_SEARCH_DATE;

	}

	/* inner class that defines the table contents */
	@SuppressWarnings("WeakerAccess")
	public static final class Searches implements BaseColumns {

		private Searches() {}

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/searches");
		/**
		 *  The MIME type of {@link #CONTENT_URI} providing a directory of paths.
		 */
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.drabetix.search";
		/**
		 *  The MIME type of a {@link #CONTENT_URI} sub-directory of a single path.
		 */
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.drabetix.search";

		public static final String TABLE_NAME = "searches";
		/**
		 * Rows come back in ascending _id order unless the caller passes another order.
		 */
		public static final String DEFAULT_SORT_ORDER = Searches._ID + " ASC";

		/**
		 * location area code string name
		 */
        public static final String LOCATION_CODE = "location_code";
		/**
		 * A search stores up to five locations. The unsuffixed column is the first, then _2
		 * through _5, e.g. LOCATION_CODE_3 is "location_code_3".
		 */
		public static final String LOCATION_CODE_2 = LOCATION_CODE + "_2";
		public static final String LOCATION_CODE_3 = LOCATION_CODE + "_3";
		public static final String LOCATION_CODE_4 = LOCATION_CODE + "_4";
		public static final String LOCATION_CODE_5 = LOCATION_CODE + "_5";
		/**
		 * location area name string name
		 */
        public static final String LOCATION_NAME = "location_name";
		public static final String LOCATION_NAME_2 = LOCATION_NAME + "_2";
		public static final String LOCATION_NAME_3 = LOCATION_NAME + "_3";
		public static final String LOCATION_NAME_4 = LOCATION_NAME + "_4";
		public static final String LOCATION_NAME_5 = LOCATION_NAME + "_5";
		/**
		 * location category set
		 */
        public static final String LOCATION_CATEGORY_SET = Locations.CATEGORY_SET;
		/**
		 * Built from Locations.CATEGORY_SET, so these are "category_set_id_2" through
		 * "category_set_id_5".
		 */
		public static final String LOCATION_CATEGORY_SET_2 = LOCATION_CATEGORY_SET + "_2";
		public static final String LOCATION_CATEGORY_SET_3 = LOCATION_CATEGORY_SET + "_3";
		public static final String LOCATION_CATEGORY_SET_4 = LOCATION_CATEGORY_SET + "_4";
		public static final String LOCATION_CATEGORY_SET_5 = LOCATION_CATEGORY_SET + "_5";
		/**
		 * location area char string name
		 */
        public static final String LOCATION_AREA = Locations.AREA;
		/**
		 * Built from Locations.AREA, so these are "area_2" through "area_5".
		 */
		public static final String LOCATION_AREA_2 = LOCATION_AREA + "_2";
		public static final String LOCATION_AREA_3 = LOCATION_AREA + "_3";
		public static final String LOCATION_AREA_4 = LOCATION_AREA + "_4";
		public static final String LOCATION_AREA_5 = LOCATION_AREA + "_5";
		/**
		 * category name string name
		 */
        public static final String CATEGORY_NAME = "category_name";
        /**
		 * category class string name
		 */
        public static final String CATEGORY_CLASS = "category_class";
        /**
		 * category code string name
		 */
        public static final String CATEGORY_CODE = "category_code";
        /**
		 * search terms string name
		 */
        public static final String TERMS = "terms";
        /**
		 * search options string name
		 */
        public static final String FLAGS = "flags";
        /**
		 * search count string name
		 */
        public static final String COUNT = "search_count";
        /**
		 * search sort string name
		 */
        public static final String SORT = "sort";
        /**
		 * maximum search amount string name
		 */
        public static final String MAX_AMOUNT = "max_amount";
        /**
		 * minimum search amount string name
		 */
        public static final String MIN_AMOUNT = "min_amount";
        /**
		 * create date string name
		 */
        public static final String LAST_FOUND_POST_DATE = "create_date";
        /**
		 * last search date string name
		 */
        public static final String LAST_SEARCH_DATE = "last_search_date";
        /**
		 * selected attributes string name
		 */
        public static final String ATTRIBUTES = "attributes";
        /**
		 * show has images flag string name
		 */
        public static final String SHOWHASIMAGES = "showhasimages";
        /**
		 * title only flag string name
		 */
        public static final String ONLYTITLE = "onlytitle";
        /**
		 * only today flag string name
		 */
        public static final String ONLYTODAY = "only_today";
        /**
		 * Should add to recurring search list the next time the list is processed
		 */
        public static final String RECURRING = "recurring";
        /**
		 * found items for a search
		 */
        public static final String FOUNDITEMS = "founditems";
		/**
		 * new found items for a search
		 */
		public static final String NEWFOUNDITEMS = "newfounditems";
		/**
		 * URL for icon found for a search
		 */
		public static final String IMAGEURL = FoundItems.IMAGEURL;
	}

	/* inner class that defines the table contents */
	@SuppressWarnings("WeakerAccess")
	public static final class FoundItems implements BaseColumns {

		private FoundItems() {}

		public static final String _SEARCHID = "_searchId";
        /**
		 * The content:// style URL for this table
		 */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/found");
        /**
		 *  The MIME type of {@link #CONTENT_URI} providing a directory of paths.
		 */
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.drabetix.found";
        /**
		 *  The MIME type of a {@link #CONTENT_URI} sub-directory of a single path.
		 */
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.drabetix.found";

        /**
         * The table name matches the URI path "found".
         */
        public static final String TABLE_NAME = "found";
        public static final String STATUS = "status";
        public static final String TITLE = "title";
        public static final String LOCATION = "location";
        public static final String PRICE = "price";
        public static final String DESCRIPTION = "description";
        public static final String URL = "url";
        public static final String HTML = "html";
        public static final String UPDATED = "updated";
        public static final String POSTED = "posted";
        /**
         * Reuses the Searches column names "category_class" and "category_name", so both tables
         * use the same strings.
         */
        public static final String CATEGORYCLASS = Searches.CATEGORY_CLASS;
        public static final String CATEGORYNAME = Searches.CATEGORY_NAME;
        public static final String IMAGEURL = "image_url";
        public static final String NEW = "new";

		/**
		 * Latitude and longitude reuse the Locations names "lat" and "long".
		 */
		public static final String LATITUDE = Locations.LAT;

		public static final String LONGITUDE = Locations.LONG;

		/**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = UPDATED + " DESC, " + POSTED + " DESC";

	}

	/* inner class that defines the table contents */
	@SuppressWarnings("WeakerAccess")
	public static final class Favorites implements BaseColumns {

		private Favorites() {}

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites");
		/**
		 *  The MIME type of {@link #CONTENT_URI} providing a directory of paths.
		 */
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.drabetix.favorite";
		/**
		 *  The MIME type of a {@link #CONTENT_URI} sub-directory of a single path.
		 */
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.drabetix.favorite";

		/**
		 * The columns below are taken from FoundItems, latitude and longitude from Locations, so the
		 * tables share these names, and a rename there carries over here.
		 */
		public static final String TABLE_NAME = "favorites";
		/**
		 * Newest posting first. Unlike FoundItems, the updated time plays no part in the order.
		 */
		public static final String DEFAULT_SORT_ORDER = FoundItems.POSTED + " DESC";
		public static final String STATUS = FoundItems.STATUS;
		public static final String TITLE = FoundItems.TITLE;
		public static final String LOCATION = FoundItems.LOCATION;
		public static final String PRICE = FoundItems.PRICE;
		public static final String DESCRIPTION = FoundItems.DESCRIPTION;
		public static final String URL = FoundItems.URL;
		public static final String HTML = FoundItems.HTML;
		public static final String UPDATED = FoundItems.UPDATED;
		public static final String POSTED = FoundItems.POSTED;
		public static final String CATEGORYCLASS = FoundItems.CATEGORYCLASS;
		public static final String CATEGORYNAME = FoundItems.CATEGORYNAME;
		public static final String IMAGEURL = FoundItems.IMAGEURL;
		public static final String LATITUDE = Locations.LAT;
		public static final String LONGITUDE = Locations.LONG;
	}

	/* inner class that defines the table contents */
	@SuppressWarnings("WeakerAccess")
	public static final class Hidden implements BaseColumns {

		private Hidden() {}
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/hidden");
		/**
		 *  The MIME type of {@link #CONTENT_URI} providing a directory of paths.
		 */
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.drabetix.hidden";
		/**
		 *  The MIME type of a {@link #CONTENT_URI} sub-directory of a single path.
		 */
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.drabetix.hidden";

		public static final String TABLE_NAME = "hidden";
		/**
		 * _ID comes from BaseColumns and is "_id".
		 */
		public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

		public static final String URL = "url";
		/**
		 * "create_date" is the same string as Searches.LAST_FOUND_POST_DATE, but the two constants
		 * are separate, so changing one leaves the other as is.
		 */
		public static final String CREATE_DATE = "create_date";
	}

	/* inner class that defines the table contents */
	@SuppressWarnings("WeakerAccess")
	public static final class Notes implements BaseColumns {

		private Notes() {}
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");
		/**
		 *  The MIME type of {@link #CONTENT_URI} providing a directory of paths.
		 */
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.drabetix.note";
		/**
		 *  The MIME type of a {@link #CONTENT_URI} sub-directory of a single path.
		 */
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.drabetix.note";

		public static final String TABLE_NAME = "notes";
		public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

		/**
		 * "id" is a different column name from BaseColumns._ID, which is "_id".
		 */
		public static final String ID = "id";
		public static final String NOTE = "note";
	}

    /* inner class that defines the table contents */
	@SuppressWarnings("WeakerAccess")
	public static final class RecentLocations implements BaseColumns {

        /**
         * Redeclares _ID with the same value as BaseColumns and hides the inherited field.
         * References to RecentLocations._ID resolve to this one.
         */
        public static final String _ID = "_id";

        /**
         * The content:// style URL for this table
         */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/recentlocations");
        /**
         *  The MIME type of {@link #CONTENT_URI} providing a directory of paths.
         */
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.drabetix.recentlocation";
        /**
         *  The MIME type of a {@link #CONTENT_URI} sub-directory of a single path.
         */
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.drabetix.recentlocation";

        public static final String TABLE_NAME = "recent_locations";
        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

        /**
         * Name, URL, area and category set reuse the Locations column names, while count and last
         * search date reuse the Searches names.
         */
        public static final String NAME = Locations.NAME;
        public static final String URL = Locations.URL;
        public static final String AREA = Locations.AREA;
    	public static final String SEARCH_COUNT = Searches.COUNT;
    	public static final String LAST_SEARCH_DATE = Searches.LAST_SEARCH_DATE;
    	public static final String CATEGORY_SET = Locations.CATEGORY_SET;
	}

	/* inner class that defines the table contents */
	@SuppressWarnings("WeakerAccess")
	public static final class Locations implements BaseColumns {

		private Locations() {}
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/locations");
		/**
		 *  The MIME type of {@link #CONTENT_URI} providing a directory of paths.
		 */
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.drabetix.location";
		/**
		 *  The MIME type of a {@link #CONTENT_URI} sub-directory of a single path.
		 */
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.drabetix.location";

		/**
		 * The table name matches the URI path "locations".
		 */
		public static final String TABLE_NAME = "locations";
		public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

		/**
		 * parent id column name
		 */
		public static final String _PARENTID = "_parentid";
		/**
		 *  category set id string name
		 */
		public static final String CATEGORY_SET = "category_set_id";
		/**
		 * location name string name
		 */
		public static final String NAME = "name";
		/**
		 * location url string name
		 */
		public static final String URL = "url";
		/**
		 * area char string name
		 */
		public static final String AREA = "area";
		/**
		 * number of children
		 */
		public static final String CHILDCOUNT = "child_count";
		/**
		 * latitude string name
		 */
		public static final String LAT = "lat";
		/**
		 * longitude string name
		 */
		public static final String LONG = "long";
	}

}
