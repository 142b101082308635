/*
 * Reads and writes search records through the ClappContract content provider: saved and history
 * searches, plus recent-location and recent-category tables. saveHistory starts a thread that
 * upserts the history row (when history is enabled), one recent-location row per search area and
 * one recent-category row. Each upsert queries with a WHERE clause built by String.format, then
 * either adds one to search_count or inserts a row with count 1. In the flags column, 1 marks
 * history and 0 a saved search. saveSearch and updateSearch switch the background service on or
 * off, depending on whether any recurring search remains. Default criteria live in preferences,
 * not the provider.
 */
package com.drabetix.clapp.dataAccess;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.ClappApp;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.SearchCriteria;

import java.util.Date;

import timber.log.Timber;

public class Searches {

	/**
	 * All methods are static, so this instance carries no state.
	 */
	private static Searches ourInstance = new Searches();

	public static Searches getInstance() {
		return ourInstance;
	}

	private Searches() {
	}

	public static Cursor getSearches() {
		// All columns and all rows, history and saved alike; the caller must close the cursor.
		return ClappApp.getInstance().getContentResolver().query(
			ClappContract.Searches.CONTENT_URI,
			null,
			null,
			null,
			null);
	}

	public static SearchCriteria getDefault() {
		return SearchCriteria.fromPreferences(ClappApp.getInstance());
	}

	public static void setDefault(SearchCriteria searchCriteria) {
		searchCriteria.toPreferences(ClappApp.getInstance());
	}

	/**
	 * The save methods are synchronized on the class, so concurrent saveHistory threads do not
	 * interleave their read-then-write upserts.
	 */
	private static synchronized void saveToRecentLocations(final SearchCriteria sc) {
		for (int iSearchArea = 0; iSearchArea < sc.getSearchAreaCount(); iSearchArea++) {
			// Fresh values per area, so an earlier area's name, url and area never reach this row.
			ContentValues updateContentValues = new ContentValues();

			// Single quotes in name and area are doubled so they stay inside the SQL literal, e.g.
			// O'Hare becomes O''Hare.
			String selection = String.format(
				"name = '%s' AND url = '%s' AND area = '%s'",
				sc.getSearchArea(iSearchArea).getName().replace("'", "''"),
				sc.getSearchArea(iSearchArea).getHostName(),
				sc.getSearchArea(iSearchArea).getArea().replace("'", "''")
			);

			Cursor cursor = ClappApp.getInstance().getContentResolver().query(
				ClappContract.RecentLocations.CONTENT_URI,
				null,
				selection,
				null,
				null);
			// The cursor must be on the first row before its columns are read below.
			if (cursor != null) cursor.moveToFirst();

			updateContentValues.put("last_search_date", new Date().getTime());
			if (cursor != null && cursor.getCount() > 0) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				// An existing row only gets its count raised, e.g. 3 becomes 4, and its date
				// refreshed.
				updateContentValues.put("search_count", cursor.getInt(cursor.getColumnIndex("search_count")) + 1);
				cursor.close();
				Uri updateUri = ContentUris.withAppendedId(ClappContract.RecentLocations.CONTENT_URI, id);
				ClappApp.getInstance().getContentResolver().update(
					updateUri,
					updateContentValues,
					null,
					null
				);
			} else {
				// Name, url and area are written only for a new row.
				updateContentValues.put("name", sc.getSearchArea(iSearchArea).getName());
				updateContentValues.put("url", sc.getSearchArea(iSearchArea).getHostName());
				updateContentValues.put("area", sc.getSearchArea(iSearchArea).getArea());
				updateContentValues.put("search_count", 1);

				ClappApp.getInstance().getContentResolver().insert(
					ClappContract.RecentLocations.CONTENT_URI,
					updateContentValues);
				if(cursor != null) cursor.close();
			}
		}
	}

	/**
	 * One row per category code and class pair, regardless of how many areas the search has.
	 */
	private static synchronized void saveToRecentCategories(final SearchCriteria sc) {
		ContentValues updateContentValues = new ContentValues();

		String selection = String.format(
			"code = '%s' AND class = %d",
			sc.getCategoryCode(),
			sc.getCategoryClass()
		);

		Cursor cursor = ClappApp.getInstance().getContentResolver().query(
			ClappContract.RecentCategories.CONTENT_URI,
			null,
			selection,
			null,
			null);
		if(cursor != null) cursor.moveToFirst();

		updateContentValues.put("last_search_date", new Date().getTime());
		if(cursor != null && cursor.getCount() > 0) {
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			updateContentValues.put("search_count", cursor.getInt(cursor.getColumnIndex("search_count")) + 1);
			cursor.close();
			Uri updateUri = ContentUris.withAppendedId(ClappContract.RecentCategories.CONTENT_URI, id);
			ClappApp.getInstance().getContentResolver().update(
				updateUri,
				updateContentValues,
				null,
				null
			);
		}else{
			updateContentValues.put("class", sc.getCategoryClass());
			updateContentValues.put("code", sc.getCategoryCode());
			updateContentValues.put("name", sc.getCategoryName());
			updateContentValues.put("search_count", 1);

			ClappApp.getInstance().getContentResolver().insert(
				ClappContract.RecentCategories.CONTENT_URI,
				updateContentValues);
			if(cursor != null) cursor.close();
		}
	}

	public static void saveHistory(final SearchCriteria sc){

		// No Search Areas, Ignore
		if (sc.getSearchAreaCount() == 0) return;

		final Thread backgroundUpdate = new Thread(() -> {
			try {
				if (Clapp.isHistoryEnabled()) {
					saveToSearchHistory(sc);
				}
				saveToRecentLocations(sc);
				saveToRecentCategories(sc);
			}catch(Throwable t){
				Timber.e(t, "Save History Failed");
			}
		});
		backgroundUpdate.start();
	}

	private static synchronized void saveToSearchHistory(final SearchCriteria sc){

		ContentValues updateContentValues;

		String searchTerms = sc.getSearchTerms().replaceAll("'", "''");
		// The match key uses only the first search area, so searches differing only in later areas
		// share one row.
		String selection = String.format(
			"terms = '%s' AND sort = %d AND location_code = '%s' AND category_code = '%s' AND category_class = %d AND area = '%s' AND category_set_id = %d",
			searchTerms,
			sc.getSort().ordinal(),
			sc.getSearchArea(0).getHostName(),
			sc.getCategoryCode(),
			sc.getCategoryClass(),
			sc.getSearchArea(0).getArea().replace("'", "''"),
			sc.getSearchArea(0).getCategorySet());
		int increment = 1;
		updateContentValues = sc.asContentValues();
		updateContentValues.put("last_search_date", new Date().getTime());

		Cursor cursor = ClappApp.getInstance().getContentResolver().query(
			ClappContract.Searches.CONTENT_URI,
			null,
			selection,
			null,
			null);
		if (cursor != null)	cursor.moveToFirst();

		// History already exists, increase search count
		if (cursor != null && cursor.getCount() > 0) {

			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			int searchCount = cursor.getInt(cursor.getColumnIndex("search_count"));
			// Flags and recurring are read back and rewritten so the values from asContentValues
			// do not replace them; a saved search (flags 0) that is run again stays saved.
			int flags = cursor.getInt(cursor.getColumnIndex("flags"));
			int recurring = cursor.getInt(cursor.getColumnIndex("recurring"));

			cursor.close();

			updateContentValues.put("search_count", searchCount + increment);
			updateContentValues.put("flags", flags);
			updateContentValues.put("recurring", recurring);
			Uri updateUri = ContentUris.withAppendedId(ClappContract.Searches.CONTENT_URI, id);
			ClappApp.getInstance().getContentResolver().update(
				updateUri,
				updateContentValues,
				null,
				null
			);
		} else {
			// New rows get flags 1, the value removeSearchHistory deletes by.
			updateContentValues.put("flags", 1);
			updateContentValues.put("search_count", increment);

			if (cursor != null) cursor.close();


			ClappApp.getInstance().getContentResolver().insert(
				ClappContract.Searches.CONTENT_URI,
				updateContentValues);
		}
	}

	public static Uri saveSearch(final SearchCriteria sc, boolean saveAsRecurring){
		// A copy is saved, so the caller's criteria (the live search form) keep their own flag.
		return saveSearch(SearchCriteria.fromBundle(sc.asBundle()).setRecurring(saveAsRecurring));
	}

	public static Uri saveSearch(final SearchCriteria sc){
		Date now = new Date();
		ContentValues updateContentValues = sc.asContentValues();

		// Set the last search date to ZERO for recurring
		if(sc.isRecurring()){
			updateContentValues.put("last_search_date", 0);
		// Set the last search date to TODAY for saved search
		}else{
			updateContentValues.put("last_search_date", now.getTime());
		}

		String searchTerms = sc.getSearchTerms().replaceAll("'", "''");
		// Same key as saveToSearchHistory, so saving turns a matching history row into a saved
		// one.
		String selection = String.format(
			"terms = '%s' AND sort = %d AND location_code = '%s' AND category_code = '%s' AND category_class = %d AND area = '%s' AND category_set_id = %d",
			searchTerms,
			sc.getSort().ordinal(),
			sc.getSearchArea(0).getHostName(),
			sc.getCategoryCode(),
			sc.getCategoryClass(),
			sc.getSearchArea(0).getArea().replace("'", "''"),
			sc.getSearchArea(0).getCategorySet());

		Cursor cursor = ClappApp.getInstance().getContentResolver().query(
			ClappContract.Searches.CONTENT_URI,
			null,
			selection,
			null,
			null);
		if (cursor != null)	cursor.moveToFirst();

		Uri uri = null;
		// Search already exists, increase search count
		if (cursor != null && cursor.getCount() > 0) {

			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			int searchCount = cursor.getInt(cursor.getColumnIndex("search_count"));

			// Modify a history item into a saved search
			updateContentValues.put("flags", 0);
			updateContentValues.put("search_count", searchCount + 1);
			// An existing match gets the current time, unless it becomes recurring (zero, as set above).
			if (!sc.isRecurring()) updateContentValues.put("last_search_date", now.getTime());
			uri = ContentUris.withAppendedId(ClappContract.Searches.CONTENT_URI, id);
			ClappApp.getInstance().getContentResolver().update(
				uri,
				updateContentValues,
				null,
				null
			);
		} else {
			// New saved search
			uri = ClappApp.getInstance().getContentResolver().insert(
				ClappContract.Searches.CONTENT_URI,
				updateContentValues);
		}

		// The recurring check runs after the write, so the row just stored is counted.
		if (sc.isRecurring()) {
			Clapp.setServiceState(true);
		}
		// No Recurring Searches
		else if(!recurringSearchesExist()){
			Clapp.setServiceState(false);
		}

		if(cursor != null) cursor.close();

		return uri;
	}

	public static boolean updateSearch(Uri searchUri, SearchCriteria criteria){

		// Don't update to history
		if(criteria.isHistory()){
			criteria.setFlags(0);
		}

		ContentValues updateContentValues = criteria.asContentValues();

		// Set the last search date to ZERO for recurring
		if(criteria.isRecurring()){
			updateContentValues.put("last_search_date", 0);
		}

		// Takes the trailing numeric id of the URI, used below to find that search's found items.
		long id = ContentUris.parseId(searchUri);
		boolean updated = false;

		try {
			// Any exception is dropped, leaving updated false.
			int rowsUpdated = ClappApp.getInstance().getContentResolver().update(
				searchUri,
				updateContentValues,
				null,
				null
			);
			updated = rowsUpdated > 0;
		}catch(Throwable t){
		}

		if(criteria.isRecurring()){
			// Remove Local Found Items
			String selection = String.format("%s = %d", "_searchId", id);
			ClappApp.getInstance().getContentResolver().delete(
				ClappContract.FoundItems.CONTENT_URI,
				selection,
				null);

			Clapp.setServiceState(true);
		}
		// No Recurring Searches
		else if(!recurringSearchesExist()){
			Clapp.setServiceState(false);
		}
		return updated;
	}

	private static boolean recurringSearchesExist(){

		boolean result = false;
		// Only _id is fetched; the row count alone gives the answer.
		String projection[] = {"_id"};

		Cursor cursor = ClappApp.getInstance().getContentResolver().query(
			ClappContract.Searches.CONTENT_URI,
			projection,
			String.format("%s <> 0", "recurring"),
			null,
			null);
		if(cursor != null){
			result = cursor.getCount() > 0;
			cursor.close();
		}

		return result;
	}

	public static boolean removeSearch(long id) {
		Uri removeUri = ContentUris.withAppendedId(ClappContract.Searches.CONTENT_URI, id);
		int count = ClappApp.getInstance().getContentResolver().delete(
			removeUri,
			null,
			null
		);
		// True only when exactly one row was deleted.
		return count == 1;
	}

	public static void removeSearchHistory(){

		ContentResolver resolver = ClappApp.getInstance().getContentResolver();
		// Only history rows go; saved searches (flags 0) stay, while both recent tables are
		// emptied entirely.
		resolver.delete(
			ClappContract.Searches.CONTENT_URI,
			"flags = 1",
			null
		);

		resolver.delete(
			ClappContract.RecentCategories.CONTENT_URI,
			null,
			null
		);

		resolver.delete(
			ClappContract.RecentLocations.CONTENT_URI,
			null,
			null
		);
	}

	public static SearchCriteria getSavedSearch(int searchId){
		Uri uri = ContentUris.withAppendedId(ClappContract.Searches.CONTENT_URI, searchId);
		return getSavedSearch(uri);
	}

	public static SearchCriteria getSavedSearch(Uri savedSearchUri){

		SearchCriteria savedSearch = null;

		Cursor c = ClappApp.getInstance().getContentResolver().query(savedSearchUri, null, null, null, null);
		if (c!=null) {
			// A null cursor or a row count other than one gives null.
			c.moveToFirst();
			if (c.getCount() == 1)
				savedSearch = SearchCriteria.fromCursor(c);

			//Close the cursor
			c.close();
		}

		return savedSearch;
	}

}
