package com.drabetix.clapp.ui.post;

import android.content.ContentUris;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads a thumbnail of a MediaStore image into an ImageView in the background. Picasso cancels the
 * earlier request of a recycled view, so a cell never shows another cell's picture.
 */
class ImageFetcher {

    void fetch(int mediaStoreId, ImageView imageView, int sizePx) {
        Picasso.with(imageView.getContext())
                .load(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaStoreId))
                .resize(sizePx, sizePx)
                .centerCrop()
                .into(imageView);
    }
}
