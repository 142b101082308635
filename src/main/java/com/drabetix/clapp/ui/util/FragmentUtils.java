/*
 * Finds the nearest holder of a fragment that is an instance of a given type, trying the parent
 * fragment before the hosting activity and returning null if neither matches.
 */
package com.drabetix.clapp.ui.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public class FragmentUtils {

    @Nullable
    public static <T> T getParent(@NonNull Fragment fragment, @NonNull Class<T> type) {
        // Prefer the parent fragment, fall back to the hosting activity
        Object response = fragment.getParentFragment();
        if (!type.isInstance(response)) {
            if (type.isInstance(fragment.getActivity())) {
                response = fragment.getActivity();
            } else {
                response = null;
            }
        }

        return (T) response;
    }
}
