/*
 * Holds parsed Ad objects in a list and adds ordering and de-duplication. Static comparators order
 * ads by post date, newest first, or by posting id. Both sort methods reorder the list in place by
 * date, and removeDuplicates keeps the first ad seen for each postingId. Calling sort before
 * removeDuplicates therefore keeps the newest copy of each repeated posting.
 */
package com.drabetix.clapplib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import timber.log.Timber;

/**
 * A collection for the Ad class
 *
 */
public class AdCollection extends ArrayList<Ad> {

    private static final long serialVersionUID = 1L;

    /**
     * Returns 1 when object1 was posted earlier, so older ads sort later. For example, ads posted
     * at 09:00 and 10:00 end up ordered 10:00 first, then 09:00.
     */
    public static Comparator<Ad> DateComparator = new Comparator<Ad>() {
        @Override
        public int compare(Ad object1, Ad object2) {
            if( object1.datePosted().isBefore(object2.datePosted()) )
            {
                return 1;
            }
            if( object1.datePosted().isAfter(object2.datePosted()) )
            {
                return -1;
            }
            return 0;
        }
    };

    public static Comparator<Ad> IdComparator = new Comparator<Ad>() {
        @Override
        public int compare(Ad object1, Ad object2) {
            // Orders ads by ascending posting id. Long.compare avoids the overflow that
            // subtracting two longs could give.
            return Long.compare(object1.postingId(), object2.postingId());
        }
    };

    public static Comparator<Ad> PriceAscendingComparator = new Comparator<Ad>() {
        @Override
        public int compare(Ad object1, Ad object2) {
            return 0;
        }
    };

    public static Comparator<Ad> PriceDecendingComparator = new Comparator<Ad>() {
        @Override
        public int compare(Ad object1, Ad object2) {
            return 0;
        }
    };

    public AdCollection(){

    }

    public AdCollection(int initialCapacity){
        super(initialCapacity);
    }

    /**
     *  Sort the item using the date comparator
     */
    public void sort() {
        Collections.sort(this, AdCollection.DateComparator);
    }

    /**
     * removes any duplicate ads from collection
     *
     */
    public void removeDuplicates() {

        int count = 0;
        HashSet<Long> ad_hash = new HashSet<>();
        int i = 0;
        // Only advances i on a first sighting. For ids [5, 7, 5, 5], both later 5s are removed at
        // index 2, which leaves [5, 7] and a count of 2.
        while( i < this.size()) {
            Ad ad = get(i);
            if( !ad_hash.contains(ad.postingId()) ) {
                ad_hash.add(ad.postingId());
                i++;//look at next ad
            } else {
                remove(i);//same ad, remove. Don't increment 'i' since next ad is now at i
                count++;
            }
        }

        Timber.i("Removed %d duplicate ads", count);
    }

    /**
     *  Sort the item using a sort method.
     *
     *  @param sortBy - the sort method
     */
    public void sort(SearchCriteria.Sort sortBy) {

        // Whatever sortBy holds, the list ends up sorted by date.
        switch( sortBy ) {
            case date:
                Collections.sort(this, AdCollection.DateComparator);
                break;
            default:
                break;
        }

        Collections.sort(this, AdCollection.DateComparator);
    }
}
