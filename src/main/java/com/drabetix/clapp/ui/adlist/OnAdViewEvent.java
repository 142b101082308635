/*
 * Callbacks an AdViewHolder raises for item clicks, long clicks and favourite toggles.
 */
package com.drabetix.clapp.ui.adlist;

public interface OnAdViewEvent {
    void onAdClicked(AdViewHolder holder);

    void onAdLongClicked(AdViewHolder holder);

    void onFavoriteChanged(AdViewHolder holder, boolean isFavorite);
}
