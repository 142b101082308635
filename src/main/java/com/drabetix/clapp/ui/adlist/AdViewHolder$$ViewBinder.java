/*
 * Connects the views of an AdViewHolder's item layout to its fields, and later clears them. bind
 * creates an InnerUnbinder whose constructor looks up each view by id in the source. Required ids
 * go through findRequiredViewAsType, which fails when the view is missing. The category, image and
 * description fields go through findOptionalViewAsType, so layouts without those views leave them
 * null. unbind nulls every bound field and then its own target reference.
 */
package com.drabetix.clapp.ui.adlist;

import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.drabetix.clapp.R;

public class AdViewHolder$$ViewBinder<T extends AdViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends AdViewHolder> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.titleTextView = finder.findRequiredViewAsType(source, R.id.title_text, "field 'titleTextView'", TextView.class);
      target.location = finder.findRequiredViewAsType(source, R.id.location_text, "field 'location'", TextView.class);
      target.datePosted = finder.findRequiredViewAsType(source, R.id.date_text, "field 'datePosted'", TextView.class);
      target.price = finder.findRequiredViewAsType(source, R.id.price_text, "field 'price'", TextView.class);
      target.favorite = finder.findRequiredViewAsType(source, R.id.star, "field 'favorite'", CompoundButton.class);
      // These three views may be absent from a given item layout and then stay null.
      // AdViewHolder.bind checks each of them before use.
      target.categoryName = finder.findOptionalViewAsType(source, R.id.category_text, "field 'categoryName'", TextView.class);
      target.imageView = finder.findOptionalViewAsType(source, R.id.list_image, "field 'imageView'", ImageView.class);
      target.description = finder.findOptionalViewAsType(source, R.id.desc_text, "field 'description'", TextView.class);
      target.newFlag = finder.findRequiredViewAsType(source, R.id.new_image, "field 'newFlag'", ImageView.class);
    }

    @Override public void unbind() {
      T target = this.target;
      // A second unbind call finds the target already cleared. Without this check it would fail on
      // a null target instead of reporting the cause.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.titleTextView = null;
      target.location = null;
      target.datePosted = null;
      target.price = null;
      target.favorite = null;
      target.categoryName = null;
      target.imageView = null;
      target.description = null;
      target.newFlag = null;

      this.target = null;
    }
  }
}
