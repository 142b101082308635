/*
 * Wires the views of the search-location layout into a SearchLocationActivity's fields and hooks
 * the done button to onDone, then undoes all of it on unbind. bind hands the work to
 * InnerUnbinder, whose constructor looks up each view by id through the Finder, casts it to the
 * field's type and stores it on the target. The done button's view is also kept in view2131755217
 * so its click listener can be detached later. unbind is meant to run once after binding: it nulls
 * every bound field, clears that listener and drops the target, and a second call throws
 * IllegalStateException.
 */
package com.drabetix.clapp.ui.searcharea;

import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.drabetix.clapp.R;

public class SearchLocationActivity$$ViewBinder<T extends SearchLocationActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // A new InnerUnbinder is made per call and the binding happens in its constructor, so every
    // view field is set on target before this returns.
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends SearchLocationActivity> implements Unbinder {
    protected T target;

    private View view2131755217;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      target.toolbar = finder.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
      target.viewPager = finder.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
      target.selectedLocationsContainer = finder.findRequiredView(source, R.id.selected_locations_container, "field 'selectedLocationsContainer'");
      target.locationDescription = finder.findRequiredViewAsType(source, R.id.selected_locations, "field 'locationDescription'", TextView.class);
      // The done button is looked up once as a plain View so the same object can be cast into
      // doneButton and also carry the click listener; the description names both uses in the
      // failure message if the id is missing.
      View view = finder.findRequiredView(source, R.id.done_button, "field 'doneButton' and method 'onDone'");
      target.doneButton = (FloatingActionButton) finder.castView(view, R.id.done_button, "field 'doneButton'");
      view2131755217 = view;
      // The anonymous listener captures the final target, which is why unbind must detach it.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDone();
        }
      });
      target.tabs = finder.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", TabLayout.class);
      target.progressBar = finder.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", CircleProgressBar.class);
      target.checkBoxContainer = finder.findRequiredViewAsType(source, R.id.check_box_container, "field 'checkBoxContainer'", LinearLayout.class);
      target.bottomSheet = finder.findRequiredViewAsType(source, R.id.bottom_sheet, "field 'bottomSheet'", NestedScrollView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // target doubles as the bound flag: null means unbind already ran.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.toolbar = null;
      target.viewPager = null;
      target.selectedLocationsContainer = null;
      target.locationDescription = null;
      target.doneButton = null;
      target.tabs = null;
      target.progressBar = null;
      target.checkBoxContainer = null;
      target.bottomSheet = null;

      // Clearing the listener drops the button's reference to the captured target.
      view2131755217.setOnClickListener(null);
      view2131755217 = null;

      this.target = null;
    }
  }
}
