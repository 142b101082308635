/*
 * Binds the views of an AdFragment layout to the fragment's fields, wires its click handlers, and
 * undoes both on request. bind creates an InnerUnbinder, and its constructor looks up each view by
 * resource id through the Finder and assigns it to the matching target field. For clickable views
 * it also installs a DebouncingOnClickListener that calls the fragment's handler method. The
 * unbinder keeps its own reference to every view that got a listener, so unbind can null all
 * target fields, clear those listeners and drop the target. A second unbind call throws because
 * target is then null.
 */
package com.drabetix.clapp.ui.ad;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.github.clans.fab.FloatingActionButton;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.drabetix.clapp.R;
import com.drabetix.clapp.ui.widgets.CheckableFrameLayout;
import com.drabetix.clapp.ui.widgets.ObservableScrollView;

/**
 * Implements Butter Knife's ViewBinder for AdFragment and its subclasses; this outer class holds
 * no state, and everything it binds lives in the InnerUnbinder it returns.
 */
public class AdFragment$$ViewBinder<T extends com.drabetix.clapp.ui.ad.AdFragment> implements ViewBinder<T> {
  /**
   * Holds the bound fragment plus one field per view that received a click listener; these fields
   * let unbind detach the listeners after the fragment's own fields have already been nulled.
   */
  protected static class InnerUnbinder<T extends com.drabetix.clapp.ui.ad.AdFragment> implements Unbinder  {
    /**
     * Non-null from construction until unbind finishes; unbind treats null here as the sign that
     * the bindings were already cleared.
     */
    protected T target;

    private android.view.View mapClickView;

    private android.view.View replyClickView;

    private android.view.View emailClickView;

    private android.view.View emailSpecificClickView;

    private android.view.View textClickView;

    private android.view.View textSpecificClickView;

    private android.view.View phoneClickView;

    private android.view.View phoneSpecificClickView;

    private android.view.View flagClickView;

    private android.view.View shareClickView;

    private android.view.View shareSpecificClickView;

    private android.view.View moreClickView;

    private android.view.View showClickView;

    private android.view.View photoClickView;

    /**
     * source must hold the inflated fragment layout. Each findRequired call fails with an
     * exception naming the quoted field when its id is absent, so a layout missing any of these
     * ids stops binding partway, with the earlier target fields already set.
     */
    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // Reused for each clickable view: it is looked up once, then stored both on the target and
      // in the matching click-view field.
      View view;
      target.toolbar = finder.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
      target.scrollView = finder.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", ObservableScrollView.class);
      target.favoriteButton = finder.findRequiredViewAsType(source, R.id.action_favorite, "field 'favoriteButton'", FloatingActionButton.class);
      target.imageView = finder.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
      target.progressWheel = finder.findRequiredViewAsType(source, R.id.progress_wheel, "field 'progressWheel'", ProgressWheel.class);
      target.imageViewHolder = finder.findRequiredViewAsType(source, R.id.image_holder, "field 'imageViewHolder'", FrameLayout.class);
      // Fields declared as plain View use findRequiredView with no cast; typed fields go through
      // findRequiredViewAsType with the expected class.
      target.imageSpacer = finder.findRequiredView(source, R.id.image_spacer, "field 'imageSpacer'");
      target.progressBar = finder.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
      target.titleContainer = finder.findRequiredViewAsType(source, R.id.title_container, "field 'titleContainer'", CheckableFrameLayout.class);
      target.titleSpacer = finder.findRequiredView(source, R.id.toolbar_title_spacer, "field 'titleSpacer'");
      target.movableContent = finder.findRequiredView(source, R.id.movable_content, "field 'movableContent'");
      target.imageCountView = finder.findRequiredViewAsType(source, R.id.image_count, "field 'imageCountView'", TextView.class);
      target.imageCountViewHolder = finder.findRequiredView(source, R.id.image_count_holder, "field 'imageCountViewHolder'");
      target.messageContainer = finder.findRequiredView(source, R.id.message_container, "field 'messageContainer'");
      target.messageButton = finder.findRequiredViewAsType(source, R.id.message_button, "field 'messageButton'", Button.class);
      target.messageText = finder.findRequiredViewAsType(source, R.id.message_text, "field 'messageText'", TextView.class);
      target.titleView = finder.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
      target.dateView = finder.findRequiredViewAsType(source, R.id.date_time, "field 'dateView'", TextView.class);
      target.descriptionView = finder.findRequiredViewAsType(source, R.id.description, "field 'descriptionView'", TextView.class);
      target.attributesView = finder.findRequiredViewAsType(source, R.id.attributes, "field 'attributesView'", TextView.class);
      target.locationView = finder.findRequiredViewAsType(source, R.id.location, "field 'locationView'", TextView.class);
      target.categoryView = finder.findRequiredViewAsType(source, R.id.category, "field 'categoryView'", TextView.class);
      target.postedDateView = finder.findRequiredViewAsType(source, R.id.ad_time, "field 'postedDateView'", TextView.class);
      target.priceView = finder.findRequiredViewAsType(source, R.id.price, "field 'priceView'", TextView.class);
      target.photoView = finder.findRequiredViewAsType(source, R.id.photos, "field 'photoView'", TextView.class);
      target.idContainer = finder.findRequiredView(source, R.id.id_container, "field 'idContainer'");
      target.idView = finder.findRequiredViewAsType(source, R.id.id, "field 'idView'", TextView.class);
      target.replyProgress = finder.findRequiredViewAsType(source, R.id.reply_progress, "field 'replyProgress'", ProgressWheel.class);
      // From here on each view both fills a target field and gets a click handler; the description
      // names both uses so a lookup failure reports either one.
      view = finder.findRequiredView(source, R.id.location_container, "field 'mapContainer' and method 'map'");
      target.mapContainer = view;
      mapClickView = view;
      // The debouncing listener drops a click that arrives while an earlier one is still being
      // debounced. target here is the constructor parameter, so the handler calls the fragment
      // passed in, not this.target, and keeps working until the listener is removed.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.map();
        }
      });
      // Reply row: reply shows replyProgress and starts the contact fetch.
      view = finder.findRequiredView(source, R.id.reply_container, "field 'replyContainer' and method 'reply'");
      target.replyContainer = view;
      replyClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.reply();
        }
      });
      // Email row: the handler reads the address from the row's own text view, which the fragment
      // fills once contact details are known.
      view = finder.findRequiredView(source, R.id.email_container, "field 'emailContainer' and method 'emailClicked'");
      target.emailContainer = view;
      emailClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.emailClicked();
        }
      });
      view = finder.findRequiredView(source, R.id.email_specific_app, "field 'emailSpecificButton' and method 'emailSpecificClicked'");
      // The four specific-app buttons are found as plain views and then cast with castView, whose
      // target type comes from the ImageButton field it is assigned to.
      target.emailSpecificButton = finder.castView(view, R.id.email_specific_app, "field 'emailSpecificButton'");
      emailSpecificClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.emailSpecificClicked();
        }
      });
      view = finder.findRequiredView(source, R.id.text_container, "field 'textContainer' and method 'textClicked'");
      target.textContainer = view;
      textClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.textClicked();
        }
      });
      view = finder.findRequiredView(source, R.id.text_specific_app, "field 'textSpecificButton' and method 'textSpecificClicked'");
      target.textSpecificButton = finder.castView(view, R.id.text_specific_app, "field 'textSpecificButton'");
      textSpecificClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.textSpecificClicked();
        }
      });
      view = finder.findRequiredView(source, R.id.call_container, "field 'phoneContainer' and method 'phoneClicked'");
      target.phoneContainer = view;
      phoneClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.phoneClicked();
        }
      });
      view = finder.findRequiredView(source, R.id.call_specific_app, "field 'callSpecificButton' and method 'phoneSpecificClicked'");
      target.callSpecificButton = finder.castView(view, R.id.call_specific_app, "field 'callSpecificButton'");
      phoneSpecificClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.phoneSpecificClicked();
        }
      });
      // Flag row: flagPrompt opens a confirmation dialog before any request is sent.
      view = finder.findRequiredView(source, R.id.flag_container, "field 'flagContainer' and method 'flagPrompt'");
      target.flagContainer = view;
      flagClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.flagPrompt();
        }
      });
      view = finder.findRequiredView(source, R.id.share_container, "field 'shareContainer' and method 'share'");
      target.shareContainer = view;
      shareClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.share();
        }
      });
      view = finder.findRequiredView(source, R.id.share_specific_app, "field 'shareSpecificButton' and method 'shareSpecificClicked'");
      target.shareSpecificButton = finder.castView(view, R.id.share_specific_app, "field 'shareSpecificButton'");
      shareSpecificClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.shareSpecificClicked();
        }
      });
      // More row: searchOther opens the related-ads list when a URL for it exists.
      view = finder.findRequiredView(source, R.id.more_container, "field 'moreContainer' and method 'searchOther'");
      target.moreContainer = view;
      moreClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.searchOther();
        }
      });
      // Show row: showInBrowser opens the ad's URL through the fragment's link handler.
      view = finder.findRequiredView(source, R.id.show_container, "field 'showContainer' and method 'showInBrowser'");
      target.showContainer = view;
      showClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.showInBrowser();
        }
      });
      // Photo row: opens the gallery. The fragment separately sets its own gallery listeners on
      // the image holder and the count badge.
      view = finder.findRequiredView(source, R.id.photo_container, "field 'photoContainer' and method 'gallery'");
      target.photoContainer = view;
      photoClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.gallery();
        }
      });
    }

    /**
     * Nulls every target field first, then detaches listeners through the saved click-view fields.
     * The views must be reached through those saved fields because the target's own fields are
     * already null by then.
     */
    @Override
    public void unbind() {
      T target = this.target;
      // Guards against a second call: the first call ends by setting target to null.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.toolbar = null;
      target.scrollView = null;
      target.favoriteButton = null;
      target.imageView = null;
      target.progressWheel = null;
      target.imageViewHolder = null;
      target.imageSpacer = null;
      target.progressBar = null;
      target.titleContainer = null;
      target.titleSpacer = null;
      target.movableContent = null;
      target.imageCountView = null;
      target.imageCountViewHolder = null;
      target.messageContainer = null;
      target.messageButton = null;
      target.messageText = null;
      target.titleView = null;
      target.dateView = null;
      target.descriptionView = null;
      target.attributesView = null;
      target.locationView = null;
      target.categoryView = null;
      target.postedDateView = null;
      target.priceView = null;
      target.photoView = null;
      target.idContainer = null;
      target.idView = null;
      target.replyProgress = null;
      target.mapContainer = null;
      target.replyContainer = null;
      target.emailContainer = null;
      target.emailSpecificButton = null;
      target.textContainer = null;
      target.textSpecificButton = null;
      target.phoneContainer = null;
      target.callSpecificButton = null;
      target.flagContainer = null;
      target.shareContainer = null;
      target.shareSpecificButton = null;
      target.moreContainer = null;
      target.showContainer = null;
      target.photoContainer = null;

      // Removing the listener drops the anonymous class that captured the fragment, so the view no
      // longer holds a path back to it.
      mapClickView.setOnClickListener(null);
      mapClickView = null;

      replyClickView.setOnClickListener(null);
      replyClickView = null;

      emailClickView.setOnClickListener(null);
      emailClickView = null;

      emailSpecificClickView.setOnClickListener(null);
      emailSpecificClickView = null;

      textClickView.setOnClickListener(null);
      textClickView = null;

      textSpecificClickView.setOnClickListener(null);
      textSpecificClickView = null;

      phoneClickView.setOnClickListener(null);
      phoneClickView = null;

      phoneSpecificClickView.setOnClickListener(null);
      phoneSpecificClickView = null;

      flagClickView.setOnClickListener(null);
      flagClickView = null;

      shareClickView.setOnClickListener(null);
      shareClickView = null;

      shareSpecificClickView.setOnClickListener(null);
      shareSpecificClickView = null;

      moreClickView.setOnClickListener(null);
      moreClickView = null;

      showClickView.setOnClickListener(null);
      showClickView = null;

      photoClickView.setOnClickListener(null);
      photoClickView = null;

      this.target = null;
    }
  }

  /**
   * Binding happens entirely in the InnerUnbinder constructor; the returned Unbinder is the only
   * handle for releasing it.
   */
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }
}
