/*
 * Holds and fills one row or grid cell of the ad list. The constructor inflates the layout chosen
 * for the current view mode, binds its views with ButterKnife, and sends clicks and long clicks on
 * the whole item to an OnAdViewEvent listener. bind copies an Ad's fields into the views, hides an
 * empty price or description, and starts a Picasso load whose results come back through the Target
 * callbacks. The favourite toggle writes to Favorites before it notifies the listener.
 */
package com.drabetix.clapp.ui.adlist;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Favorites;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.DateSpanUtil;

/**
 * Provides a reference for the views for each data item
 * this custom ViewHolder pattern improves the list scrolling speed (apparantly)
 */
public class AdViewHolder extends ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener, Target {

    /**
     * Maps a view mode to an item layout. A mode the switch does not handle leaves the resource id
     * at 0.
     */
    final static int getItemResourceId(Clapp.ViewAs layout) {

        int resourceId = 0;

        switch (layout) {
            case ListNoPreview:
                resourceId = R.layout.list_item_ad_noimg;
                break;

            case GridSmall:
                resourceId = R.layout.list_item_ad_top;
                break;

            case List:
                resourceId = R.layout.list_item_ad_left;
                break;

            case GridLarge:
                    resourceId = R.layout.list_item_ad_top_large;
                    break;

        }

        // For example, List on a LargeForm device inflates list_item_ad_left_fixed, while the grid
        // and no-preview layouts stay the same on every form factor.
        if (Clapp.getFormFactor() == Clapp.DeviceForm.LargeForm) {
            if (resourceId == R.layout.list_item_ad_left) {
                resourceId = R.layout.list_item_ad_left_fixed;
            }
        }

        return resourceId;
    }

    /**
     * Mirrors the item's activation state, so that setActivated only touches the view when the
     * value really changes.
     */
    public boolean activated = false;
    /**
     * Created on the first call to getSelectedDrawable and reused after that.
     */
    Drawable selectedDrawable = null;

    public Ad ad;

    @BindView(R.id.title_text) TextView titleTextView;
    @BindView(R.id.location_text) TextView location;
    @BindView(R.id.date_text) TextView datePosted;
    @BindView(R.id.price_text) TextView price;
    @BindView(R.id.star) CompoundButton favorite;

    @Nullable
    @BindView(R.id.category_text) TextView categoryName;

    @Nullable
    @BindView(R.id.list_image) ImageView imageView;

    @Nullable
    @BindView(R.id.desc_text) TextView description;

    @BindView(R.id.new_image) ImageView newFlag;

    public Clapp.ViewAs layout;

    private OnAdViewEvent onAdListener;

    /**
     * The inflated layout must contain every required view bound above, or ButterKnife.bind throws.
     */
    public AdViewHolder(ViewGroup parent, Clapp.ViewAs listLayout, OnAdViewEvent adListener) {
        // attachToRoot is false because the RecyclerView attaches item views itself.
        super(LayoutInflater.from(parent.getContext()).inflate(
                AdViewHolder.getItemResourceId(listLayout), parent, false));


        ButterKnife.bind(this, this.itemView);

        onAdListener = adListener;
        layout = listLayout;

        // register the view click events so it opens the ad
        this.itemView.setClickable(true);
        this.itemView.setOnClickListener(this);

        this.itemView.setLongClickable(true);
        this.itemView.setOnLongClickListener(this);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.ic_action_image_broken);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.ic_action_cloud_download);
    }

    Drawable getSelectedDrawable() {

        if (selectedDrawable == null) {

            selectedDrawable = new ColorDrawable(itemView.getResources().getColor(R.color.color_activiated));
        }

        return selectedDrawable;
    }

    public void setActivated(boolean selected) {

        if (activated != selected) {
            activated = selected;

            this.itemView.setActivated(activated);
        }
    }

    public boolean isSelected() {
        return activated;
    }


    /**
     * Called each time the holder is reused for another ad. Each view is either set or hidden, so
     * values from the previous ad are overwritten.
     */
    public void bind(Ad newAd) {

        ad = newAd;

        this.titleTextView.setText(ad.title());

        if (this.location != null) {
            this.location.setText(ad.location());
        }

        if (this.datePosted != null) {
            this.datePosted.setText(DateSpanUtil.toString(ad.dateUpdated()));
        }

        if (this.categoryName != null) {
            this.categoryName.setText(ad.category().shortName());
        }

        // price() must not return null. An empty string hides the price view instead of leaving a
        // blank gap.
        if (ad.price().length() > 0) {
            this.price.setVisibility(View.VISIBLE);
            this.price.setText(ad.price());
        } else {
            this.price.setVisibility(View.GONE);
        }

        if (this.favorite != null) {
            // Removing the listener before setChecked keeps this change from reaching
            // onCheckedChanged. Otherwise recycling a holder would add the ad to Favorites or
            // remove it.
            this.favorite.setOnCheckedChangeListener(null);
            this.favorite.setChecked(Favorites.isFavorite(ad));
            this.favorite.setOnCheckedChangeListener(this);
            this.favorite.setTag(ad);
        }

        if (this.description != null) {
            if (ad.shortDescription().length() > 0) {
                description.setVisibility(View.VISIBLE);
                description.setText(ad.shortDescription());
            } else {
                description.setVisibility(View.GONE);
            }
        }

        if (imageView != null) {
            if (ad.imageUrl() != null) {
                // The holder itself is the Picasso target, so the result arrives through
                // onPrepareLoad and then either onBitmapLoaded or onBitmapFailed.
                Picasso.with(null).load(ad.imageUrl().toString()).into(AdViewHolder.this);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageResource(R.drawable.ic_action_gallery);
            }
        }

        newFlag.setVisibility(ad.isNew() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {

        if (onAdListener != null) {
            onAdListener.onAdClicked(AdViewHolder.this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Favorites is updated first, so the listener already sees the new state when it is
        // notified.
        if (isChecked) {
            Favorites.addFavorite(ad);
        } else {
            Favorites.removeFavorite(ad);
        }

        // trigger the event
        if (onAdListener != null) {
            onAdListener.onFavoriteChanged(AdViewHolder.this, isChecked);
        }

    }

    @Override
    public boolean onLongClick(View v) {

        // The long click is consumed only when a listener handles it. With no listener it is
        // reported as unhandled.
        if (onAdListener != null) {
            onAdListener.onAdLongClicked(AdViewHolder.this);

            return true;
        }

        return false;
    }

}
