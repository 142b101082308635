/*
 * Mutable holder for the fields of a posting being composed: search area, category, title,
 * description, price, contact email, address, detailed location and image list. Every setter
 * returns this, so calls can be chained. Getters return the fields as stored, including the image
 * list object itself.
 */
package com.drabetix.clapplib;

import java.util.ArrayList;
import java.util.List;

public class PostingItem {

    /**
     * Plain public fields with no defaults, so any of them may be null.
     */
    public static class Address {
        public String City;
        public String CrossStreet;
        public String Street;
        public String State;
    }

    SearchArea mSearchArea;
    Category mCategory;
    List<String> mImages;
    String mEmailAddress;
    String mDescription;
    String mTitle;
    String mPrice;
    Address mAddress;
    String mDetailedLocation;

    /**
     * Only the image list and the detailed location start non-null. Title, description, price,
     * email and category stay null until set, so readers must allow for null.
     */
    public PostingItem() {
        mImages = new ArrayList<>();
        mAddress = null;
        mSearchArea = null;
 	   mDetailedLocation = "";
    }
    
    public SearchArea location() {
    	return mSearchArea;
    }

    public PostingItem setLocation(SearchArea value){
        mSearchArea = value;
        return this;
    }

    public Category category() {
        return mCategory;
    }

    public PostingItem setCategory(Category value){
        mCategory = value;
        return this;
    }

    public String title() {
        return mTitle;
    }

    public PostingItem setTitle(String title){
        mTitle = title;
        return this;
    }

    public String description() {
        return mDescription;
    }

    public PostingItem setDescription(String description){
        mDescription = description;
        return this;
    }
    
    public String emailAddress() {
    	return mEmailAddress;
    }
    
   public PostingItem setEmailAddress(String value){
   	mEmailAddress = value;
   	return this;
   }
   
   public String detailedLocation() {
   	return mDetailedLocation;
   }
   
   public PostingItem setDetailedLocation(String value){
   	mDetailedLocation = value;
   	return this;
   }
   
   public String price() {
   	return mPrice;
   }
   
   public PostingItem setPrice(String value){
   	mPrice = value;
   	return this;
   }

    public Address address() {
        return mAddress;
    }

    public PostingItem setAddress(Address value){
        mAddress = value;
        return this;
    }

    /**
     * Returns the live list, so adding to it changes this item.
     */
    public List<String> images() {
        return mImages;
    }

    /**
     * Keeps the caller's list itself rather than a copy. A null argument replaces the empty
     * default with null.
     */
    public PostingItem setImages(List<String> images){
        mImages = images;
        return this;
    }
}
