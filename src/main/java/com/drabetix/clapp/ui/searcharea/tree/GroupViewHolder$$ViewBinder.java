/*
 * Connects the four view fields of a GroupViewHolder to views in its row layout and clears them
 * again. bind returns an InnerUnbinder, which looks up each view by id when it is built and keeps
 * the holder so that unbind can null those fields.
 */
package com.drabetix.clapp.ui.searcharea.tree;

import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.drabetix.clapp.R;
import com.drabetix.clapp.ui.widgets.TintImageView;

public class GroupViewHolder$$ViewBinder<T extends GroupViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  /** Simple unbinding that sets all fields to {@code null}. */
  protected static class InnerUnbinder<T extends com.drabetix.clapp.ui.searcharea.tree.GroupViewHolder> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // Each lookup is required, so a view that is missing from the layout or has the wrong type
      // stops binding with an error that names the field.
      target.textView = finder.findRequiredViewAsType(source, R.id.node_value, "field 'textView'", TextView.class);
      target.iconView = finder.findRequiredViewAsType(source, R.id.icon, "field 'iconView'", TintImageView.class);
      target.arrowView = finder.findRequiredViewAsType(source, R.id.arrow_icon, "field 'arrowView'", TintImageView.class);
      target.checkBox = finder.findRequiredViewAsType(source, R.id.selected, "field 'checkBox'", CheckBox.class);
    }

    public void unbind() {
      T target = this.target;
      // unbind nulls target at its end, so a second call fails here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.textView = null;
      target.iconView = null;
      target.arrowView = null;
      target.checkBox = null;

      this.target = null;
    }
  }
}
