/*
 * Lets the user pick search locations across tabbed fragments and returns the choice to the caller
 * as JSON. onCreate binds views and sets a cancelled result, then asks for fine location
 * permission, reuses state retained across a configuration change, or loads data; the permission
 * callback also loads data. fetchInitialData zips all locations, recent search areas and the
 * device location into a Retain, and completeInitialization builds the checkbox list, tabs and
 * bottom sheet from it. The SelectionManager holds the shared selection: this activity listens to
 * it to keep the checkboxes and description in step, and exposes it through
 * SearchLocationInterface.
 */
package com.drabetix.clapp.ui.searcharea;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.data.RxUtil;
import com.drabetix.clapp.dataAccess.SearchAreas;
import com.drabetix.clapp.dataAccess.SearchLocation;
import com.drabetix.clapp.dataAccess.SearchLocations;
import com.drabetix.clapp.service.DeviceLocation;
import com.drabetix.clapp.ui.adapters.FragmentAdapter;
import com.drabetix.clapp.ui.dialog.PromptAction;
import com.drabetix.clapp.ui.util.PermissionHelper;
import com.drabetix.clapp.ui.widgets.RightCheckBox;
import com.drabetix.clapplib.GsonUtil;
import com.drabetix.clapplib.SearchArea;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import rx.Observable;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SearchLocationActivity extends AppCompatActivity implements SearchLocationInterface,
	RightCheckBox.OnRightCheckChangedListener, SearchLocations.SearchAreaSelectionListener {
	/**
	 * Request code matched in onRequestPermissionsResult; results with other codes are ignored
	 * there.
	 */
	private static int LOCATION_PERMISSION_REQUEST = 9000;
	@BindView(R.id.toolbar)
	Toolbar toolbar;
	@BindView(R.id.view_pager)
	ViewPager viewPager;
	@BindView(R.id.selected_locations_container)
	View selectedLocationsContainer;
	@BindView(R.id.selected_locations)
	TextView locationDescription;
	@BindView(R.id.done_button)
	FloatingActionButton doneButton;
	@BindView(R.id.tabs)
	TabLayout tabs;
	@BindView(R.id.progressBar)
	CircleProgressBar progressBar;
	@BindView(R.id.check_box_container)
	LinearLayout checkBoxContainer;
	@BindView(R.id.bottom_sheet)
	NestedScrollView bottomSheet;
	/**
	 * Drives the bottom sheet holding the selected-location checkboxes; created in onCreate before
	 * any state is set on it.
	 */
	BottomSheetBehavior bottomSheetBehavior;
	/**
	 * The running load, kept so onDestroy and the result callbacks can unsubscribe it; null once
	 * it has finished or before it starts.
	 */
	private Subscription initSub;
	private List<SearchLocation> recentSearchLocations;
	private SearchLocations searchLocations;
	private SearchLocations.SelectionManager selectionManager;
	private FragmentAdapter fragmentAdapter;
	/**
	 * Device location from the load; whether it is null decides the tab order in
	 * completeInitialization.
	 */
	private Location recentLocation;

	/**
	 * Called by the SelectionManager for each added or removed location. On removal the first
	 * checkbox whose label equals the location name, ignoring case, is taken out; on addition a
	 * new checked box tagged with the location id is appended, the same way completeInitialization
	 * builds them.
	 */
	@Override
	public void onSelectionChanged(SearchLocation searchLocation, boolean added) {
		locationDescription.setText(selectionManager.selectionDescription());
		if (!added) {
			// remove the corresponding check
			for (int ii = 0; ii < checkBoxContainer.getChildCount(); ii++) {
				RightCheckBox checkBox = (RightCheckBox) (checkBoxContainer.getChildAt(ii));
				// Boxes are matched by their label text rather than by the id tag, and the loop
				// stops at the first match.
				if (checkBox.getText().toString().equalsIgnoreCase(searchLocation.getName())) {
					checkBoxContainer.removeView(checkBox);
					break;
				}
			}
			return;
		}

		RightCheckBox checkBox = new RightCheckBox(checkBoxContainer.getContext());
		checkBox.setTag(searchLocation.getId());
		checkBox.setChecked(true);
		checkBox.setText(searchLocation.getName());
		// Unchecking this box then goes through onCheckChanged into the SelectionManager.
		checkBox.setOnCheckedChangeListener(this);
		checkBoxContainer.addView(checkBox);
	}

	/**
	 * The theme is set before super.onCreate and setContentView so it applies to the inflated
	 * views.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		Clapp.setActivityTheme(this);
		super.onCreate(icicle);
		setContentView(R.layout.activity_location_map_selection);
		// Fills the @BindView fields and the onDone click; every view field used below depends on
		// this.
		ButterKnife.bind(this);

		bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
		bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View bottomSheet, @BottomSheetBehavior.State int newState) {

			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {

			}
		});

		Answers.getInstance().logCustom(new CustomEvent("new-locations"));
		selectedLocationsContainer.setBackgroundColor(Clapp.getThemePrimaryDarkColor(this));
		selectedLocationsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the summary bar toggles the sheet: collapsed goes to expanded, and any
				// other state goes to collapsed.
				if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				} else {
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				}
			}
		});

		setSupportActionBar(toolbar);
		// Default result, so back navigation or the error dialog's finish reports cancelled; only
		// onDone sets RESULT_OK.
		setResult(Activity.RESULT_CANCELED);

		if (!hasLocationsPermissions()) {
			// Loading waits for onRequestPermissionsResult, which fetches data whatever the
			// answer.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
		} else {
			// This is non-null only when the activity is recreated after a configuration change.
			// Data loaded by then is reused instead of fetched again; a load still running when the
			// old instance went is cancelled, so it starts over.
			if (getLastCustomNonConfigurationInstance() != null
				&& ((Retain) getLastCustomNonConfigurationInstance()).selectionManager != null) {
				Retain retain = (Retain) getLastCustomNonConfigurationInstance();
				recentLocation = retain.recentLocation;
				recentSearchLocations = retain.recentSearchLocations;
				searchLocations = retain.searchLocations;
				selectionManager = retain.selectionManager;
				completeInitialization();
			} else {
				fetchInitialData();
			}
		}
	}

	/**
	 * Copies the fields as they stand; onCreate treats a null selectionManager here as nothing
	 * loaded.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		Retain retain = new Retain();
		retain.recentLocation = recentLocation;
		retain.recentSearchLocations = recentSearchLocations;
		retain.searchLocations = searchLocations;
		retain.selectionManager = selectionManager;
		return retain;
	}

	/**
	 * zip waits until all three sources have produced a value and combines them into one Retain;
	 * the subscription starts on the io scheduler and the result is delivered on the main thread,
	 * while the combiner logs the thread it actually ran on.
	 */
	private void fetchInitialData() {
		progressBar.setVisibility(View.VISIBLE);
		initSub = Observable.zip(SearchLocations.getSearchLocations(), SearchAreas.getRecentLocationsObservable(), DeviceLocation.getRecentLocation(),
			(allLocations, recentSearchAreas, location) -> {
				Timber.d("Fetch Data result thread: %s", Thread.currentThread().getName());
				Retain retain = new Retain();
				retain.searchLocations = allLocations;
				retain.recentSearchLocations = new ArrayList<>();
				retain.recentLocation = location;

				// Recent areas with no match in the full list are dropped, so
				// recentSearchLocations can be shorter than the recent list or empty.
				for (SearchArea sa : recentSearchAreas) {
					SearchLocation sl = allLocations.findSearchArea(sa.getHostName(), sa.getArea());
					if (sl != null) {
						retain.recentSearchLocations.add(sl);
					}
				}

				// check for preset locations passed in the intent
				retain.selectionManager = allLocations.getNewSelectionManager();
				// The caller may pass its current selection as a JSON array of SearchArea under
				// "searchAreas", the same key and format onDone returns; entries not found in the
				// full list are skipped.
				String searchAreaString = getIntent().getStringExtra("searchAreas");
				if (!TextUtils.isEmpty(searchAreaString)) {
					SearchArea[] searchAreas = GsonUtil.getSharedInstance().fromJson(searchAreaString, SearchArea[].class);
					List<SearchLocation> locations = new ArrayList<>();
					for (SearchArea searchArea : searchAreas) {
						SearchLocation searchLocation = allLocations.findSearchArea(searchArea.getHostName(), searchArea.getArea());
						if (searchLocation != null) {
							locations.add(searchLocation);
						}
					}

					retain.selectionManager.setSelections(locations);
				}

				return retain;
			})
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.toSingle()
			.subscribe(new SingleSubscriber<Retain>() {
				@Override
				public void onSuccess(Retain retain) {
					// The load is over once a result arrives, so the handle is released and
					// cleared before the state is used.
					RxUtil.safeUnsubscribe(initSub);
					initSub = null;
					selectionManager = retain.selectionManager;
					recentLocation = retain.recentLocation;
					searchLocations = retain.searchLocations;
					recentSearchLocations = retain.recentSearchLocations;
					completeInitialization();
				}

				@Override
				public void onError(Throwable error) {
					progressBar.setVisibility(View.GONE);
					RxUtil.safeUnsubscribe(initSub);
					initSub = null;
					// Finishing from the error dialog keeps the RESULT_CANCELED set in onCreate.
					PromptAction.error(SearchLocationActivity.this, null, "Unable to retrieve locations", () -> finish());
				}
			});
	}

	/**
	 * Uses the bottom edge of the description text within its parent as the peek height, so the
	 * collapsed sheet shows the summary line, and pads the pager's bottom by the same amount so
	 * its content is not hidden under the sheet. Example: a bottom of 120 px gives a 120 px peek
	 * and 120 px of padding.
	 */
	private void setPeekHeight() {
		int y = locationDescription.getBottom();
		bottomSheetBehavior.setPeekHeight(y);
		viewPager.setPadding(0, 0, 0, y);
		Timber.i("PeekHeight set to: %d", y);
	}

	/**
	 * The tag holds the location id set when the box was created; the box is set to newState only
	 * when setSelected returns true.
	 */
	@Override
	public void onCheckChanged(RightCheckBox rightCheckBox, boolean newState) {
		int id = (int) rightCheckBox.getTag();

		if (selectionManager.setSelected(id, newState)) {
			rightCheckBox.setChecked(newState);
		}
	}

	/**
	 * Needs selectionManager, searchLocations and recentSearchLocations set; both load paths in
	 * onCreate and fetchInitialData assign them first. Registers for selection changes, adds one
	 * checked box per existing selection, then builds the tabs.
	 */
	private void completeInitialization() {
		selectionManager.addListener(this);

		locationDescription.setText(selectionManager.selectionDescription());
		for (SearchLocation sl : selectionManager.getSelected()) {
			RightCheckBox checkBox = new RightCheckBox(checkBoxContainer.getContext());
			checkBox.setTag(sl.getId());
			checkBox.setChecked(true);
			checkBox.setText(sl.getName());
			checkBox.setOnCheckedChangeListener(this);
			checkBoxContainer.addView(checkBox);
		}

		// update the peek height whenever the selection area is laid out
		selectedLocationsContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			setPeekHeight();
		});
		// Starts collapsed so only the summary line shows.
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

		progressBar.setVisibility(View.GONE);

		// The map's insertion order fixes both the pager's page order and the tab labels set
		// below, which keeps them aligned.
		LinkedHashMap<String, String> fragments = new LinkedHashMap<>();
		// With a device location the order is Nearest, Recent if any, List, Map; without one it is
		// List, Recent if any, Map, so Nearest is shown only when a location exists.
		if (recentLocation != null) {
			fragments.put("Nearest", SearchLocationNearestFragment.class.getName());
			if (recentSearchLocations.size() > 0) {
				fragments.put("Recent", SearchLocationRecentFragment.class.getName());
			}
			fragments.put("List", SearchLocationListFragment.class.getName());
		} else {
			fragments.put("List", SearchLocationListFragment.class.getName());
			if (recentSearchLocations.size() > 0) {
				fragments.put("Recent", SearchLocationRecentFragment.class.getName());
			}
		}

		fragments.put("Map", SearchLocationMapFragment.class.getName());

		fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), R.id.view_pager, new ArrayList<>(fragments.values()));
		// Keeps up to two pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(fragmentAdapter);
		// This creates the tabs from the adapter, so it has to run before the labels are set by
		// index below.
		tabs.setupWithViewPager(viewPager);
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Switching tabs or pages collapses the sheet so the new page is not covered.
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Tab i gets the i-th key, which relies on the adapter having one page per map entry in
		// the same order.
		int ii = 0;
		for (String tabName : fragments.keySet()) {
			tabs.getTabAt(ii).setText(tabName);
			ii++;
		}

		progressBar.setVisibility(View.GONE);
	}

	private boolean hasLocationsPermissions() {
		return PermissionHelper.selfPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * Handles only the request code sent from onCreate.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == LOCATION_PERMISSION_REQUEST) {
			if (permissions.length == 1 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			}

			// whether or not permission was granted, we at least try it until it fails
			fetchInitialData();
		}
	}

	/**
	 * Removes this activity from the SelectionManager's listeners, since that manager can outlive
	 * it through the retained instance, and cancels a load still running so its callbacks do not
	 * touch the destroyed views.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (selectionManager != null) {
			selectionManager.removeAllListeners();
		}

		RxUtil.safeUnsubscribe(initSub);
		initSub = null;
	}

	/**
	 * Returns the selection as a JSON array of SearchArea under "searchAreas"; if data never
	 * loaded, selectionManager is null and the result is cancelled.
	 */
	@OnClick(R.id.done_button)
	void onDone() {
		Intent intent = new Intent();
		if (selectionManager != null) {
			SearchArea[] array = selectionManager.getSelectedSearchAreas();
			String json = GsonUtil.getSharedInstance().toJson(array, SearchArea[].class);
			intent.putExtra("searchAreas", json);
			setResult(Activity.RESULT_OK, intent);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}

		finish();
	}

	/**
	 * Accessors behind SearchLocationInterface; each may return null until loading has finished,
	 * and getMyLocation also when no device location was found.
	 */
	@Override
	public SearchLocations getSearchLocations() {
		return searchLocations;
	}

	@Override
	public Location getMyLocation() {
		return recentLocation;
	}

	@Override
	public List<SearchLocation> getRecentSearchLocations() {
		return recentSearchLocations;
	}

	@Override
	public SearchLocations.SelectionManager getSelectionManager() {
		return selectionManager;
	}

	/**
	 * Carries the loaded data from the background load to the activity and across configuration
	 * changes.
	 */
	class Retain {
		Location recentLocation;
		List<SearchLocation> recentSearchLocations;
		SearchLocations searchLocations;
		SearchLocations.SelectionManager selectionManager;
	}
}
