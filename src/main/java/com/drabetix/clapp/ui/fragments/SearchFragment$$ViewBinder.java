/*
 * Binds the search fragment's nine view fields from a view source and releases them again. bind
 * hands straight off to InnerUnbinder, whose constructor looks each view up by id through the
 * Finder and assigns it to the target; unbind later nulls the same fields and forgets the target.
 */
package com.drabetix.clapp.ui.fragments;

import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.drabetix.clapp.R;
import com.drabetix.clapp.ui.widgets.ClearableEditText;
import com.drabetix.clapp.ui.widgets.TintImageView;

public class SearchFragment$$ViewBinder<T extends com.drabetix.clapp.ui.fragments.SearchFragment> implements ViewBinder<T> {
  /**
   * The returned Unbinder holds the target, so keeping it is what allows the views to be released
   * later.
   */
  @Override public Unbinder bind(Finder finder, final T target, Object source) { return new InnerUnbinder<>(target, finder, source); }

  protected static class InnerUnbinder<T extends com.drabetix.clapp.ui.fragments.SearchFragment> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // The quoted field description names the field in the error the lookup raises when the id is
      // absent from the source.
      target.searchTermHeading = finder.findRequiredView(source, R.id.searchterm_header, "field 'searchTermHeading'");
      target.notificationHeading = finder.findRequiredView(source, R.id.misc_header, "field 'notificationHeading'");
      target.categoryHeading = finder.findRequiredView(source, R.id.category_header, "field 'categoryHeading'");
      target.commonHeading = finder.findRequiredView(source, R.id.common_header, "field 'commonHeading'");
      target.todayHeading = finder.findRequiredView(source, R.id.today_header, "field 'todayHeading'");
      target.filterHeading = finder.findRequiredView(source, R.id.filter_header, "field 'filterHeading'");
      // The AsType lookups also cast the found view to the given class before assignment.
      target.searchTerm = finder.findRequiredViewAsType(source, R.id.search_criteria_term, "field 'searchTerm'", ClearableEditText.class);
      target.searchButton = finder.findRequiredViewAsType(source, R.id.action_search, "field 'searchButton'", TintImageView.class);
      target.locationSelector = finder.findRequiredViewAsType(source, R.id.location_selector, "field 'locationSelector'", TextView.class);
    }

    @Override public void unbind() {
      T target = this.target;
      // Because the last step clears this.target, a second unbind call reaches this check and
      // throws, so each binding can be cleared once.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.searchTermHeading = null;
      target.notificationHeading = null;
      target.categoryHeading = null;
      target.commonHeading = null;
      target.todayHeading = null;
      target.filterHeading = null;
      target.searchTerm = null;
      target.searchButton = null;
      target.locationSelector = null;

      this.target = null;
    }
  }
}
