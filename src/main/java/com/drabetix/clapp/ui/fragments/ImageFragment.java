/*
 * Shows one gallery image, given by the URL passed to newInstance, and acts on the bitmap once it
 * has loaded. onCreateView either reuses a bitmap this instance already holds or has Picasso load
 * the URL into mTarget, whose success callback hands the bitmap to showBitmap. mBitmap is the
 * state every action reads: share, saveToGallery and the rotations do nothing until a load has
 * succeeded, and a rotation replaces it, so a later share or save uses the rotated image.
 */
package com.drabetix.clapp.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.drabetix.clapp.ui.dialog.Share;

/**
 * One page of the image gallery: shows the image at the "url" argument and shares, saves or
 * rotates the bitmap it shows.
 */
public class ImageFragment extends Fragment {
    static final String ARG_URL = "url";

    String mUrl;
    ImageView mImageView;
    Bitmap mBitmap;
    // Held in a field because Picasso keeps only a weak reference to its target.
    Target mTarget;

    public static ImageFragment newInstance(String imageUrl) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs the arguments set by newInstance; a fragment built without them has no arguments
        // Bundle to read.
        mUrl = getArguments().getString(ARG_URL);
        mImageView = new ImageView(getActivity());
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        mTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                showBitmap(bitmap);
            }

            // A failed load leaves mBitmap null, so the view stays empty and every action stays a
            // no-op.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        if (mBitmap != null) {
            mImageView.setImageBitmap(mBitmap);
        } else {
            Picasso.with(getActivity()).load(mUrl).into(mTarget);
        }
        return mImageView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a load still pending so its result is not set on the discarded view; mBitmap then
        // stays null and the next view starts a fresh load.
        Picasso.with(getActivity()).cancelRequest(mTarget);
    }

    void showBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mImageView.setImageBitmap(bitmap);
    }

    public void share() {
        if (mBitmap != null) {
            Share.share(getActivity(), mBitmap);
        }
    }

    public void saveToGallery() {
        if (mBitmap == null) {
            return;
        }
        // The last path segment becomes the gallery title, e.g. a URL ending in /images/photo.jpg
        // gives photo.jpg; the full URL goes in as the description.
        String name = Uri.parse(mUrl).getLastPathSegment();
        // insertImage returns the new image's URI string, or null when the image could not be
        // stored, and that picks the message.
        String saved = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), mBitmap, name, mUrl);
        Snackbar.with(getActivity().getApplicationContext())
                .type(SnackbarType.MULTI_LINE)
                .text(saved != null ? "Image saved to gallery." : "Failed to save image.")
                .show(getActivity());
    }

    public void rotateLeft() {
        rotate(-90);
    }

    public void rotateRight() {
        rotate(90);
    }

    void rotate(float degrees) {
        if (mBitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Builds a new bitmap through the rotation matrix, so a quarter turn swaps the sides,
            // e.g. 800x600 becomes 600x800; each call turns the current bitmap, so two right turns
            // give 180 degrees.
            showBitmap(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true));
        }
    }
}
