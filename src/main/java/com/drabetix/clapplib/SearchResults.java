/*
 * Maps area indexes to their ad collections, alongside a single error for the whole search.
 */
package com.drabetix.clapplib;

import android.util.SparseArray;

public class SearchResults {
	SparseArray<AdCollection> mItemsMap;
	Throwable mError;
	
	public SearchResults(Throwable error) {
		this.mItemsMap = null;
		this.mError = error;
	}

	public SearchResults() {
		this.mItemsMap = new SparseArray<AdCollection>(5);
		this.mError = null;
	}
		
	public AdCollection getItems(int locationIndex) {
		return this.mItemsMap.get(locationIndex);
	}
	
	public Throwable getError() {
		return this.mError;
	}

	/**
	 * Setting an error drops every stored result, so a failed search exposes no partial items.
	 */
	public void setError(Throwable error) {
		this.mError = error;
		this.mItemsMap.clear();
	}
	
	public void addResult(int locationIndex, AdCollection items) {
		mItemsMap.put(locationIndex, items);
	}	
}
