/*
 * Shows one classified ad on a scrolling detail screen, first from the Ad read from the fragment
 * arguments, then from the complete ad fetched in the background and applied on the main thread.
 * Contact details are loaded on demand when the user taps reply or a description link containing
 * /fb/; each call, text and email method found reveals its row. Three RxJava subscriptions (full
 * ad, reply contact, flag request) are kept in fields and cancelled in onDestroyView along with
 * the Picasso image load; while they are non-null, the reply and flag fields also block duplicate
 * requests. Scroll callbacks shrink the header image and move the content layer, and a banner
 * shows errors with an optional retry action.
 */
package com.drabetix.clapp.ui.ad;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.github.clans.fab.FloatingActionButton;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.data.RxUtil;
import com.drabetix.clapp.dataAccess.Favorites;
import com.drabetix.clapp.dataAccess.FoundItems;
import com.drabetix.clapp.dataAccess.IntentActions;
import com.drabetix.clapp.ui.activities.AdMapActivity;
import com.drabetix.clapp.ui.activities.ImageGalleryActivity;
import com.drabetix.clapp.ui.activities.UrlHandlerActivity;
import com.drabetix.clapp.ui.adlist.AdCollectionActivity;
import com.drabetix.clapp.ui.dialog.BlockedIP;
import com.drabetix.clapp.ui.dialog.Contact;
import com.drabetix.clapp.ui.util.FragmentUtils;
import com.drabetix.clapp.ui.util.ViewHelper;
import com.drabetix.clapp.ui.widgets.CheckableFrameLayout;
import com.drabetix.clapp.ui.widgets.ObservableScrollView;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.CraigslistHtml;
import com.drabetix.clapplib.CraigslistUrl;
import com.drabetix.clapplib.DateSpanUtil;
import com.drabetix.clapplib.DateTimeUtil;
import com.drabetix.clapplib.HtmlUtils;
import com.drabetix.clapplib.HttpConnectionHelper;
import com.drabetix.clapplib.exceptions.AdRemovedException;
import com.drabetix.clapplib.exceptions.BlockedIPException;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

import rx.Observable;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Implements the link handler so links, phone numbers and emails in the formatted description call
 * back here. It implements the scroll callbacks so onScrollChanged can drive the header effect.
 */
public class AdFragment extends Fragment
    implements HtmlUtils.OnClickLinkHandler, ObservableScrollView.Callbacks {
  static final int LOADER_ID = 102;
  /**
   * Shared by all instances. onAttach adds it to LOADER_ID and then increments it, so successive
   * attaches get 102, 103, 104 and so on for the life of the process.
   */
  static int mLoaderOffset = 0;
  static final String TAG = "AdFragment";
  /**
   * Set in onAttach from the arguments and replaced by the complete ad in loadAdDetail. fetchReply
   * may fill in its contact in place.
   */
  Ad ad;
  /**
   * Replaced on each loadAdDetail call, after the previous one is unsubscribed.
   */
  Subscription fetchAdSubscription;
  /**
   * Non-null only while a contact fetch is running; fetchReply returns early while it is set, so
   * repeated taps start a single request.
   */
  Subscription fetchReplySub;
  @BindView(R.id.toolbar)
  Toolbar toolbar;
  @BindView(R.id.scroll_view)
  ObservableScrollView scrollView;
  @BindView(R.id.action_favorite)
  FloatingActionButton favoriteButton;
  @BindView(R.id.image)
  ImageView imageView;
  @BindView(R.id.progress_wheel)
  ProgressWheel progressWheel;
  @BindView(R.id.image_holder)
  FrameLayout imageViewHolder;
  @BindView(R.id.image_spacer)
  View imageSpacer;
  @BindView(R.id.progress_bar)
  ProgressBar progressBar;
  @BindView(R.id.title_container)
  CheckableFrameLayout titleContainer;
  @BindView(R.id.toolbar_title_spacer)
  View titleSpacer;
  @BindView(R.id.movable_content)
  View movableContent;
  @BindView(R.id.image_count)
  TextView imageCountView;
  @BindView(R.id.image_count_holder)
  View imageCountViewHolder;
  @BindView(R.id.message_container)
  View messageContainer;
  @BindView(R.id.message_button)
  Button messageButton;
  @BindView(R.id.message_text)
  TextView messageText;
  @BindView(R.id.title)
  TextView titleView;
  @BindView(R.id.date_time)
  TextView dateView;
  @BindView(R.id.description)
  TextView descriptionView;
  @BindView(R.id.attributes)
  TextView attributesView;
  @BindView(R.id.location)
  TextView locationView;
  @BindView(R.id.category)
  TextView categoryView;
  @BindView(R.id.ad_time)
  TextView postedDateView;
  @BindView(R.id.price)
  TextView priceView;
  @BindView(R.id.photos)
  TextView photoView;
  @BindView(R.id.id_container)
  View idContainer;
  @BindView(R.id.id)
  TextView idView;
  int loaderId;
  @BindView(R.id.reply_progress)
  ProgressWheel replyProgress;


  @BindView(R.id.location_container)
  View mapContainer;
  @BindView(R.id.reply_container)
  View replyContainer;
  @BindView(R.id.email_container)
  View emailContainer;
  @BindView(R.id.email_specific_app)
  ImageButton emailSpecificButton;
  @BindView(R.id.text_container)
  View textContainer;
  @BindView(R.id.text_specific_app)
  ImageButton textSpecificButton;
  @BindView(R.id.call_container)
  View phoneContainer;
  @BindView(R.id.call_specific_app)
  ImageButton callSpecificButton;

  @BindView(R.id.flag_container)
  View flagContainer;

  @BindView(R.id.share_container)
  View shareContainer;
  @BindView(R.id.share_specific_app)
  ImageButton shareSpecificButton;
  @BindView(R.id.more_container)
  View moreContainer;
  @BindView(R.id.show_container)
  View showContainer;
  @BindView(R.id.photo_container)
  View photoContainer;

  /**
   * -1 means not yet set, so the first setImageViewHeight call is never skipped. This is also the
   * full header height that onScrollChanged shrinks from.
   */
  int imageViewHeight = -1;
  /**
   * Cached formatted description. It is cleared when a new ad arrives so updateFromLoader rebuilds
   * it once per ad.
   */
  Spanned spanned;
  /**
   * Created in onCreateView. It is also the key used to cancel the pending Picasso request in
   * onDestroyView.
   */
  Target imageLoadTarget = null;
  /**
   * While non-null, flagPrompt does nothing. It is cleared after a flag result arrives in
   * onSuccess, and in onDestroyView.
   */
  private Subscription flagSubscription;

  /**
   * Reads the ad before any view exists, because onCreateView and setUserVisibleHint both depend
   * on it.
   */
  @Override public void onAttach(Activity activity) {

    loaderId = LOADER_ID + mLoaderOffset;
    mLoaderOffset++;
    super.onAttach(activity);
    ad = Ad.fromBundle(getActivity(), getArguments());
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setRetainInstance(false);
    setHasOptionsMenu(false);
  }

  /**
   * Gives the image holder and the spacer beneath it the same height, so the content below the
   * image stays in step with the header. A call with the current height does no layout work.
   */
  void setImageViewHeight(int newHeight) {
    if (imageViewHeight != newHeight) {
      imageViewHeight = newHeight;
      ViewGroup.LayoutParams imageLayout = imageViewHolder.getLayoutParams();
      imageLayout.height = imageViewHeight;
      imageViewHolder.setLayoutParams(imageLayout);

      ViewGroup.LayoutParams spacerLayout = imageSpacer.getLayoutParams();
      spacerLayout.height = imageViewHeight;
      imageSpacer.setLayoutParams(spacerLayout);
    }
  }

  /**
   * A null url collapses the header to 0. Otherwise the height is three quarters of the holder
   * width: a 1080 px wide holder gives (int)(3 * 270.0) = 810 px. The bitmap then loads into
   * imageLoadTarget, which may raise the height to a square for tall images.
   */
  void resizeAndLoadImage(HttpUrl url) {
    if (url == null) {
      setImageViewHeight(0);
      return;
    } else {
      setImageViewHeight((int) (3 * (imageViewHolder.getWidth() / 4f)));

      Picasso.with(null).load(url.toString()).into(imageLoadTarget);
    }
  }

  /**
   * Relative time taken from the update date, or from the posted date when no update date exists.
   */
  String shortDateString() {
    return (ad.dateUpdated() != null) ? (new DateSpanUtil(ad.dateUpdated()).getFriendlyTime())
                                      : (new DateSpanUtil(ad.datePosted()).getFriendlyTime());
  }

  /**
   * Builds one or two lines. An Updated line appears only when an update date exists and is not
   * the same object as the posted date; a Posted line always follows. Each line has a colloquial
   * time and a span text in parentheses.
   */
  String longDateString() {
    StringBuilder date = new StringBuilder();

    if (ad.dateUpdated() != null && ad.dateUpdated() != ad.datePosted()) {
      date.append("Updated: ")
          .append(DateTimeUtil.colloquialDateTime(ad.dateUpdated().toLocalDateTime()))
          .append(" (")
          .append(DateSpanUtil.toString(ad.dateUpdated()))
          .append(")\n");
    }

    date.append("Posted: ")
        .append(DateTimeUtil.colloquialDateTime(ad.datePosted().toLocalDateTime()))
        .append(" (")
        .append(DateSpanUtil.toString(ad.datePosted()))
        .append(")");

    return date.toString();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Binds views, fills them from the ad known so far and sets up listeners. It then starts the
   * fetch of the complete ad, whose result refills the views through updateFromLoader.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    View rootView = inflater.inflate(R.layout.fragment_ad_material, container, false);
    // Must come before any view field is used below; it fills every @BindView field and attaches
    // the @OnClick handlers.
    ButterKnife.bind(this, rootView);
    toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        getActivity().finish();
      }
    });
    // A square or taller bitmap makes the header a square as wide as the holder; a wider one keeps
    // the three-quarter height set before loading. The wheel spins from onPrepareLoad until
    // success or failure.
    imageLoadTarget = new Target() {
      @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        if (bitmap.getHeight() >= bitmap.getWidth()) {
          setImageViewHeight(imageViewHolder.getWidth());
        }
        imageView.setImageBitmap(bitmap);
        progressWheel.stopSpinning();
      }

      @Override public void onBitmapFailed(Drawable errorDrawable) {
        progressWheel.stopSpinning();
      }

      @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
        progressWheel.spin();
      }
    };

    scrollView.addCallbacks(this);
    // Image sizing needs the laid-out holder width, so it waits for the first pre-draw. The
    // listener removes itself so it runs once, and returns false to cancel that frame so the next
    // one draws with the new height.
    scrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override public boolean onPreDraw() {
        resizeAndLoadImage(ad.imageUrl());  // the height of the moving layer determines scroll
        // amount
        scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
        return false;
      }
    });

    imageViewHolder.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        gallery();
      }
    });

    // Keeps the spacer under the toolbar title as tall as the title container whenever the
    // container resizes.
    titleContainer.addCallback(new CheckableFrameLayout.Callback() {
      @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        ViewGroup.LayoutParams params = titleSpacer.getLayoutParams();
        params.height = titleContainer.getHeight();
        titleSpacer.setLayoutParams(params);
      }
    });

    dateView.setText(shortDateString());
    titleView.setText(ad.title());
    descriptionView.setText(ad.textDescription());
    descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    attributesView.setText(ad.attributes());
    int themeColor = Clapp.getThemeAccentColor(getActivity());
    progressBar.getIndeterminateDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    progressBar.getProgressDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    // Photo label and count badge: no photos hides the badge, one shows 1, more show the count.
    // For example, 5 URLs give the label 5 Photos and a badge of 5.
    if (ad.imageUrls() == null || ad.imageUrls().size() == 0) {
      photoView.setText(R.string.no_photos);
      imageCountView.setText("");
      imageCountViewHolder.setVisibility(View.GONE);
    } else if (ad.imageUrls().size() == 1) {
      photoView.setText(R.string.one_photo);
      imageCountView.setText("1");
      imageCountViewHolder.setVisibility(View.VISIBLE);
    } else {
      photoView.setText(String.format("%d Photos", ad.imageUrls().size()));
      imageCountView.setText(Integer.toString(ad.imageUrls().size()));
      imageCountViewHolder.setVisibility(View.VISIBLE);
    }

    locationView.setText(ad.location());
    categoryView.setText(ad.category().name());
    postedDateView.setText(longDateString());

    // An empty price hides the price view. This early version never makes it visible again;
    // updateFromLoader does that.
    if (ad.price().length() > 0) {
      priceView.setText(ad.price());
    } else {
      priceView.setVisibility(View.GONE);
    }

    // With no contact known yet, the reply row is shown so the user can fetch one.
    if (ad.contact() == null) {
      replyContainer.setVisibility(View.VISIBLE);
    }

    if (Favorites.isFavorite(ad)) {
      favoriteButton.setImageResource(R.drawable.ic_action_favorite);
    } else {
      favoriteButton.setImageResource(R.drawable.ic_action_favorite_not);
    }

    favoriteButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        toggleFavorite();
      }
    });

    idView.setText("Posting ID: " + Long.toString(ad.postingId()));

    // A long press copies the ad URL as a raw URI labelled with the title. It returns false, so
    // the long click is not reported as consumed.
    idContainer.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        ClipboardManager clipBoard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newRawUri(ad.title(), Uri.parse(ad.url().toString()));
        clipBoard.setPrimaryClip(clipData);

        Snackbar.make(getView(), "Ad Link posted to clip board", Snackbar.LENGTH_LONG).show();
        return false;
      }
    });

    imageCountViewHolder.setClickable(true);
    imageCountViewHolder.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        gallery();
      }
    });

    // Each specific-app button appears only when IntentActions reports a default app for that
    // action, and uses that app's icon.
    if (IntentActions.hasDefaultAction(IntentActions.Action.ContactCall)) {
      callSpecificButton.setVisibility(View.VISIBLE);
      callSpecificButton.setImageDrawable(IntentActions.getDefaultActionIcon(IntentActions.Action.ContactCall));
    } else {
      callSpecificButton.setVisibility(View.GONE);
    }

    if (IntentActions.hasDefaultAction(IntentActions.Action.ContactEmail)) {
      emailSpecificButton.setVisibility(View.VISIBLE);
      emailSpecificButton.setImageDrawable(IntentActions.getDefaultActionIcon(IntentActions.Action.ContactEmail));
    } else {
      emailSpecificButton.setVisibility(View.GONE);
    }

    if (IntentActions.hasDefaultAction(IntentActions.Action.ContactText)) {
      textSpecificButton.setVisibility(View.VISIBLE);
      textSpecificButton.setImageDrawable(IntentActions.getDefaultActionIcon(IntentActions.Action.ContactText));
    } else {
      textSpecificButton.setVisibility(View.GONE);
    }

    if (IntentActions.hasDefaultAction(IntentActions.Action.Share)) {
      shareSpecificButton.setVisibility(View.VISIBLE);
      shareSpecificButton.setImageDrawable(IntentActions.getDefaultActionIcon(IntentActions.Action.Share));
    } else {
      shareSpecificButton.setVisibility(View.GONE);
    }

    Answers.getInstance()
        .logContentView(new ContentViewEvent().putContentName(ad.title())
            .putContentType("Ad")
            .putContentId(ad.url().toString()));

    loadAdDetail();

    return rootView;
  }

  /**
   * ad is null until onAttach runs, so earlier calls do nothing. Otherwise a new ad is marked as
   * seen whether isVisibleToUser is true or false.
   */
  @Override public void setUserVisibleHint(final boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    if (ad != null) {

      if (ad.isNew()) {
        FoundItems.markAsSeen(ad.id());
      }
    }
  }

  /**
   * Shows the progress bar, cancels any earlier fetch, and fetches the complete ad on the io
   * scheduler with delivery on the main thread. toSingle turns an empty stream, or one with more
   * than one item, into onError.
   */
  void loadAdDetail() {
    progressBar.setVisibility(View.VISIBLE);

    RxUtil.safeUnsubscribe(fetchAdSubscription);

    fetchAdSubscription = CraigslistUrl.fetchCompleteAd(ad)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .toSingle()
        .subscribe(new SingleSubscriber<Ad>() {
          @Override public void onSuccess(Ad fetchedAd) {
            progressBar.setVisibility(View.GONE);
            // Clearing spanned forces updateFromLoader to rebuild the description from the new ad.
            ad = fetchedAd;
            spanned = null;
            updateFromLoader();
          }

          @Override public void onError(Throwable e) {
            progressBar.setVisibility(View.GONE);

            // A blocked IP opens its own handler, and a removed ad shows the message without a
            // retry. Any other error offers a retry that hides the banner and loads again.
            if (e instanceof BlockedIPException) {
              BlockedIP.showHandler(getActivity(), (BlockedIPException) e);
            } else if (e instanceof AdRemovedException) {
              showMessage(e.getMessage(), null);
            } else {
              showMessage(e.getMessage(), new Runnable() {
                @Override public void run() {
                  hideMessage();
                  reload();
                }
              });
            }
          }
        });
  }

  /**
   * The address comes from the email row's text, which updateReply fills from the fetched contact.
   * The specific variant below sends the same value to the default app.
   */
  @OnClick(R.id.email_container) void emailClicked() {
    TextView emailView = (TextView) emailContainer.findViewById(R.id.email);
    CharSequence email = emailView.getText();
    IntentActions.email(getActivity(), ad, email.toString());
  }

  @OnClick(R.id.email_specific_app) void emailSpecificClicked() {
    TextView emailView = (TextView) emailContainer.findViewById(R.id.email);
    CharSequence email = emailView.getText();
    IntentActions.emailDefault(getActivity(), ad, email.toString());
  }

  /**
   * The number comes from the text row as displayed, so the formatted form set by updateReply is
   * what IntentActions receives.
   */
  @OnClick(R.id.text_container) void textClicked() {
    TextView textView = (TextView) textContainer.findViewById(R.id.text);
    CharSequence textPhone = textView.getText();
    IntentActions.text(getActivity(), ad, textPhone.toString());
  }

  @OnClick(R.id.text_specific_app) void textSpecificClicked() {
    TextView textView = (TextView) textContainer.findViewById(R.id.text);
    CharSequence textPhone = textView.getText();
    IntentActions.textDefault(getActivity(), ad, textPhone.toString());
  }

  /**
   * Passes on the formatted number shown in the call row, not the raw contact value.
   */
  @OnClick(R.id.call_container) void phoneClicked() {
    TextView callView = (TextView) phoneContainer.findViewById(R.id.call);
    CharSequence callPhone = callView.getText();
    IntentActions.call(getActivity(), ad, callPhone.toString());
  }

  @OnClick(R.id.call_specific_app) void phoneSpecificClicked() {
    TextView callView = (TextView) phoneContainer.findViewById(R.id.call);
    CharSequence callPhone = callView.getText();
    IntentActions.callDefault(getActivity(), ad, callPhone.toString());
  }

  /**
   * Cancels the image load and every pending subscription, so no callback runs against views that
   * are gone. Nulling the fields also resets the duplicate-request guards in fetchReply and
   * flagPrompt.
   */
  @Override public void onDestroyView() {
    super.onDestroyView();

    Picasso.with(null).cancelRequest(imageLoadTarget);
    RxUtil.safeUnsubscribe(fetchAdSubscription);
    fetchAdSubscription = null;
    RxUtil.safeUnsubscribe(fetchReplySub);
    fetchReplySub = null;

    RxUtil.safeUnsubscribe(flagSubscription);
    flagSubscription = null;
  }

  /**
   * Flips the stored favorite state, swaps the button icon, and reports the new state to the
   * AdFragmentListener parent that FragmentUtils.getParent returns.
   */
  private void toggleFavorite() {
    if (Favorites.isFavorite(ad)) {
      favoriteButton.setImageResource(R.drawable.ic_action_favorite_not);
      Favorites.removeFavorite(ad);
      FragmentUtils.getParent(this, AdFragmentListener.class).onFavoriteChanged(ad, false);
    } else {
      favoriteButton.setImageResource(R.drawable.ic_action_favorite);
      Favorites.addFavorite(ad);
      FragmentUtils.getParent(this, AdFragmentListener.class).onFavoriteChanged(ad, true);
    }
  }

  @Override public void onResume() {
    super.onResume();
  }

  /**
   * Routes the ad's own URL through onClickLink, so it opens in UrlHandlerActivity.
   */
  @OnClick(R.id.show_container) void showInBrowser() {
    onClickLink(ad.url().toString());
  }

  /**
   * Does nothing while the progress bar is visible, which covers both the full-ad fetch and a
   * contact fetch. Null entries are skipped: three URLs with one null pass two strings in the
   * images extra.
   */
  @OnClick(R.id.photo_container) void gallery() {
    if (progressBar.getVisibility() != View.VISIBLE) {
      if (ad.imageUrls() == null || ad.imageUrls().size() == 0) {
        showMessage("No Images for Gallery", null);
        return;
      }

      List<HttpUrl> imageList = ad.imageUrls();
      List<String> imageUrls = new ArrayList<>();
      for (int ii = 0; ii < imageList.size(); ii++) {
        if (imageList.get(ii) != null) {
          imageUrls.add(imageList.get(ii).toString());
        }
      }

      if (imageList.size() != 0) {
        startActivity(new Intent(getActivity(), ImageGalleryActivity.class).putExtra("images",
            imageUrls.toArray(new String[imageUrls.size()])));
      }
    }
  }

  private void reload() {
    loadAdDetail();
  }

  /**
   * Needs a network connection and a more-ads URL; the URL is passed to AdCollectionActivity as
   * searchUrl.
   */
  @OnClick(R.id.more_container) void searchOther() {
    if (!Clapp.isNetworkConnected()) {
      Snackbar.make(getView(), R.string.no_network, Snackbar.LENGTH_LONG).show();
      return;
    }

    if (ad.moreAdsUrl() != null) {
      startActivity(new Intent(getActivity(), AdCollectionActivity.class).putExtra("searchUrl",
          ad.moreAdsUrl().toString()));
    }
  }

  /**
   * Uses the first address found in the description HTML, or an empty string when none is found,
   * and passes it with the whole ad bundle to the map screen. Every address found is logged.
   */
  @OnClick(R.id.location_container) public void map() {

    List<String> addresses = HtmlUtils.findAddresses(ad.description());
    String searchAddress = "";

    if (addresses.size() > 0) {
      for (String addr : addresses) {
        Timber.d(addr);
      }
      searchAddress = addresses.get(0);
    }

    startActivity(new Intent(getActivity(), AdMapActivity.class).putExtra("address", searchAddress)
        .putExtras(ad.toBundle()));
  }

  /**
   * replyProgress is shown on every tap even when fetchReply returns early because a fetch is
   * running; that fetch hides it when it completes.
   */
  @OnClick(R.id.reply_container) public void reply() {
    replyProgress.setVisibility(View.VISIBLE);
    fetchReply();
  }

  /**
   * Flags an ad as prohibited and returns true if it's successfully flagged.
   */
  public Observable<Boolean> flagAd() {
    // defer postpones the blocking fetch until subscription, so it runs on whatever scheduler the
    // caller subscribes on.
    return Observable.defer(new Func0<Observable<Boolean>>() {
      @Override public Observable<Boolean> call() {
        // Any exception leaves response null. A failed request therefore yields false, not an
        // error, and an empty response also counts as failure.
        String response = null;
        try {
          response =
              HtmlUtils.fetchHtml(ad.getFlagUrl(), HttpConnectionHelper.Caching.Disabled, 4000);
        } catch (Exception e) {
        }
        return Observable.just(!TextUtils.isEmpty(response));
      }
    });
  }

  /**
   * Runs flagAd on a new thread and shows the result in a snackbar. The stored subscription keeps
   * flagPrompt inactive until the success path clears it.
   */
  void flag() {
    flagSubscription = flagAd().subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .toSingle()
        .subscribe(new SingleSubscriber<Boolean>() {
          @Override public void onSuccess(Boolean value) {
            RxUtil.safeUnsubscribe(flagSubscription);
            flagSubscription = null;
            String status = (value) ? "Ad flagged" : "Ad flag failed";
            Snackbar.make(getView(), status, Snackbar.LENGTH_LONG).show();
          }

          @Override public void onError(Throwable error) {
            Snackbar.make(getView(), "Ad flag failed", Snackbar.LENGTH_LONG).show();
          }
        });
  }

  /**
   * Asks for confirmation first; only the Flag button starts the request.
   */
  @OnClick(R.id.flag_container) public void flagPrompt() {
    if (flagSubscription != null) {
      return;
    }

    new MaterialStyledDialog.Builder(getContext()).setIcon(R.drawable.ic_action_flag)
        .setDescription(R.string.flag_as_prohibited)
        .setCancelable(true)
        .setPositiveText("Flag")
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override public void onClick(MaterialDialog dialog, DialogAction action) {
            flag();
          }
        })
        .setNegativeText("Cancel")
        .withIconAnimation(false)
        .show();
  }

  @OnClick(R.id.share_container) protected void share() {
    IntentActions.share(getActivity(), ad);
  }

  @OnClick(R.id.share_specific_app) void shareSpecificClicked() {
    IntentActions.shareDefault(getActivity(), ad);
  }

  /**
   * Shows the reply row only while there is no contact. Otherwise it reveals one row per contact
   * method and writes the method's value, formatting call and text numbers with PhoneNumberUtils.
   * Rows are only made visible here, never hidden, and a later method of the same type overwrites
   * an earlier value.
   */
  final void updateReply() {

    replyContainer.setVisibility(ad.contact() == null ? View.VISIBLE : View.GONE);

    if (ad.contact() != null) {
      for (CraigslistHtml.Contact.ContactMethod method : ad.contact().contactMethods()) {

        switch (method.methodType()) {
          case Call:
            phoneContainer.setVisibility(View.VISIBLE);
            String phoneStr = PhoneNumberUtils.formatNumber(method.methodValue());
            TextView phoneView = (TextView) phoneContainer.findViewById(R.id.call);
            phoneView.setText(phoneStr);
            break;
          case Text:
            textContainer.setVisibility(View.VISIBLE);
            String textStr = PhoneNumberUtils.formatNumber(method.methodValue());
            TextView textView = (TextView) textContainer.findViewById(R.id.text);
            textView.setText(textStr);
            break;
          case Email:
            emailContainer.setVisibility(View.VISIBLE);
            TextView emailView = (TextView) emailContainer.findViewById(R.id.email);
            emailView.setText(method.methodValue());
            break;
        }
      }
    }
  }

  /**
   * Refills every view from the complete ad. The scroll position is read first and restored last,
   * since the text changes can move it.
   */
  private void updateFromLoader() {
    int scrollY = scrollView.getScrollY();
    titleView.setText(Html.fromHtml(ad.title()));

    // Built once per ad; linkifying passes this fragment as the handler for the links it creates.
    if (spanned == null) {
      spanned =
          HtmlUtils.formatAndLinkifyHtml(ad.description(), Long.toString(ad.postingId()), this);
    }

    // If the linkified text cannot be set, the description is shown with plain HTML rendering
    // instead.
    try {
      descriptionView.setText(spanned);
    } catch (Exception e) {
      descriptionView.setText(Html.fromHtml(ad.description()));
    }

    attributesView.setText(Html.fromHtml(ad.attributes()));
    locationView.setText(ad.location());
    categoryView.setText(ad.category().name());

    if (ad.price().length() > 0) {
      priceView.setText(ad.price());
      priceView.setVisibility(View.VISIBLE);
    } else {
      priceView.setVisibility(View.GONE);
    }

    dateView.setText(shortDateString());
    postedDateView.setText(longDateString());

    updateReply();

    // The more row is only ever made visible here, never hidden.
    if (ad.moreAdsUrl() != null) {
      moreContainer.setVisibility(View.VISIBLE);
    }

    if (ad.imageUrls() != null) {
      // The first image loads only while the holder is GONE. The count badge is updated only when
      // there is more than one image.
      if (ad.imageUrls().size() > 0 && imageViewHolder.getVisibility() == View.GONE) {
        imageView.setVisibility(View.VISIBLE);
        resizeAndLoadImage(ad.imageUrls().get(0));
      }

      if (ad.imageUrls() != null && ad.imageUrls().size() > 1) {
        imageCountView.setText(Integer.toString(ad.imageUrls().size()));
        imageCountViewHolder.setVisibility(View.VISIBLE);
      }
    }

    if (ad.imageUrls() == null || ad.imageUrls().size() == 0) {
      photoView.setText(R.string.no_photos);
    } else if (ad.imageUrls().size() == 1) {
      photoView.setText(R.string.one_photo);
    } else {
      photoView.setText(String.format("%d Photos", ad.imageUrls().size()));
    }

    scrollView.setScrollY(scrollY);
  }

  /**
   * A number tapped in the description is offered for both calling and texting through the contact
   * prompt.
   */
  @Override public void onClickPhoneNumber(String phoneNumber) {
    CraigslistHtml.Contact contactInfo = new CraigslistHtml.Contact();
    contactInfo.addMethod(CraigslistHtml.ContactType.Call, phoneNumber);
    contactInfo.addMethod(CraigslistHtml.ContactType.Text, phoneNumber);
    Contact.prompt(getActivity(), ad, contactInfo);
  }

  /**
   * Returns the ad unchanged when it already has a contact. Otherwise updateReplyContact fills it
   * in place at subscription time, and any exception is emitted as onError.
   */
  private static Observable<Ad> fetchReply(final Ad ad) {
    return Observable.defer(new Func0<Observable<Ad>>() {
      @Override public Observable<Ad> call() {
        if (ad.contact() != null) {
          return Observable.just(ad);
        }

        try {
          ad.updateReplyContact();
        } catch (Exception e) {
          return Observable.error(e);
        }

        return Observable.just(ad);
      }
    });
  }

  /**
   * While fetchReplySub is set, further calls return at once. On success with at least one contact
   * method, the rows are updated and the contact prompt opens; an empty result or an error shows a
   * banner whose retry calls this method again.
   */
  final void fetchReply() {
    if (fetchReplySub != null) {
      return;
    }
    progressBar.setVisibility(View.VISIBLE);

    fetchReplySub = fetchReply(ad).subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .toSingle()
        .subscribe(new SingleSubscriber<Ad>() {
          @Override public void onSuccess(Ad value) {
            replyProgress.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            // Cleared before anything else so the retry offered by failed can start a new fetch.
            RxUtil.safeUnsubscribe(fetchReplySub);
            fetchReplySub = null;

            if (ad.contact() != null && ad.contact().contactMethods().size() != 0) {
              updateReply();
              Contact.prompt(getActivity(), ad);
            } else {
              failed();
            }
          }

          @Override public void onError(Throwable error) {
            replyProgress.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            RxUtil.safeUnsubscribe(fetchReplySub);
            fetchReplySub = null;
            failed();
          }

          void failed() {
            showMessage("Unable to get contact information, try Open in Web Browser",
                new Runnable() {
                  @Override public void run() {
                    fetchReply();
                  }
                });
          }
        });
  }

  @Override public void onClickLink(String link) {

    if (link.contains("/fb/")) {
      fetchReply();
      return;
    }

    String url = (link.startsWith("http")) ? link : "http://" + link;

    Uri webPage = Uri.parse(url);
    try {
      Intent showLinkIntent =
          new Intent(getActivity(), UrlHandlerActivity.class).setData(webPage).putExtra("redirect",
              false);
      startActivity(showLinkIntent);
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Passes the tapped address directly to IntentActions.email together with this ad.
   */
  @Override public void onClickEmail(String emailAddress) {
    CraigslistHtml.Contact info = new CraigslistHtml.Contact();
    info.addMethod(CraigslistHtml.ContactType.Email, emailAddress);

    IntentActions.email(getActivity(), ad, emailAddress);
  }

  /**
   * Shrinks the header by the scroll amount, clamped at 0, and moves the content layer down by the
   * same amount. With imageViewHeight 810, scrollY 300 gives a holder of 510 and scrollY 900 gives
   * 0.
   */
  @Override public void onScrollChanged(int deltaX, int deltaY) {
    final int scrollY = scrollView.getScrollY();
    ViewGroup.LayoutParams params = imageViewHolder.getLayoutParams();
    params.height = ((imageViewHeight - scrollY) >= 0) ? (imageViewHeight - scrollY) : 0;
    imageViewHolder.setLayoutParams(params);
    movableContent.setTranslationY(scrollY);
  }

  /**
   * Implemented by a parent to hear about favorite changes; toggleFavorite calls it with the new
   * state.
   */
  public interface AdFragmentListener {
    void onFavoriteChanged(Ad ad, boolean favorite);
  }

  /**
   * Sets the banner text and shows the action button only when action is non-null; tapping it
   * hides the banner before running action. It then resets the container to wrap its content
   * before ViewHelper expands it.
   */
  final void showMessage(String text, final Runnable action) {
    messageText.setText(text);

    if (action != null) {
      messageButton.setVisibility(View.VISIBLE);
      messageButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          hideMessage();
          action.run();
        }
      });
    } else {
      messageButton.setVisibility(View.GONE);
    }

    ViewGroup.LayoutParams params = messageContainer.getLayoutParams();
    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    messageContainer.setLayoutParams(params);

    ViewHelper.expand(messageContainer, null);
  }

  /**
   * Collapses the banner; the text and button state stay until the next showMessage.
   */
  private void hideMessage() {
    ViewHelper.collapse(messageContainer, null);
  }
}
