package com.drabetix.clapplib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * True for null or an empty collection.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * A new list with the elements of first, then those of second that are not already in it.
     * Either list may be null.
     */
    public static <T> List<T> union(List<T> first, List<T> second) {
        List<T> result = new ArrayList<>();
        if (first != null) {
            result.addAll(first);
        }
        if (second != null) {
            for (T item : second) {
                if (!result.contains(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
