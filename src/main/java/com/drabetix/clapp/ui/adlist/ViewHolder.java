/*
 * Common base for the ad list's item holders, adding nothing to RecyclerView.ViewHolder.
 */
package com.drabetix.clapp.ui.adlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }

}
