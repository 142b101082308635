/*
 * Lets the user walk a tree of locations served by a content provider and tick up to five search
 * areas, then returns the ticked areas as a JSON array. The chosen areas live in the searchAreas
 * map keyed by name, and the spinner mirrors the same names. Each move down or back pushes or pops
 * a URI on backStack and restarts loader 0 with that URI under "data". onCreateLoader picks a
 * projection and sort order from the URI type. onLoadFinished hands the cursor to swapCursor,
 * which slides the list in according to animationDirection. Row holders treat rows with a
 * non-empty url as selectable areas and rows with children as links to the next level.
 */
package com.drabetix.clapp.ui.searcharea;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.data.ClappContentProvider;
import com.drabetix.clapp.service.DeviceLocation;
import com.drabetix.clapp.ui.adapters.recyclerview.CursorAdapter;
import com.drabetix.clapp.ui.dialog.PromptAction;
import com.drabetix.clapp.ui.widgets.GenericSelector;
import com.drabetix.clapp.ui.widgets.MultiSelectionSpinner;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.GsonUtil;
import com.drabetix.clapplib.SearchArea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class LocationSelectionActivity extends AppCompatActivity
                                       implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Records which way the last navigation step went. None marks the first load, which swaps the
     * cursor without any animation.
     */
    enum Direction {None, Forward, Backward};

    /**
     * Holds the URIs of the levels visited, with the level on screen at the top. The launch
     * Intent's data URI is the bottom entry, so popping it ends the activity.
     */
    Stack<Uri> backStack;
    Direction animationDirection = Direction.None;
    GenericSelector nearestLocations;
    GenericSelector recentLocations;
    RecyclerView recyclerView;
    MultiSelectionSpinner spinner;
    /**
     * Keyed by area name, so a second area with the same name replaces the first. The spinner's
     * items are kept equal to this map's keys.
     */
    HashMap<String, SearchArea> searchAreas;
    LocationCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so the views inflated below pick up the
        // theme.
        Clapp.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_selection);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Select Search Locations");
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
        toolbar.setNavigationContentDescription("Cancel");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns RESULT_CANCELED with no data, so the caller's selection is left
                // unchanged.
                done(Activity.RESULT_CANCELED);
            }
        });
        toolbar.inflateMenu(R.menu.done_cancel_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every menu item is handled as Done, because none of them is checked by id.
                done(Activity.RESULT_OK);
                return true;
            }
        });

        Bundle bundle = null;

        // Saved state takes precedence over the launch extras. Both are read under the key
        // "searchAreas".
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = this.getIntent().getExtras();
        }

        if (bundle != null && bundle.containsKey("searchAreas")) {
            // Each area's name becomes its key, so duplicate names in the JSON collapse to the
            // last one.
            SearchArea[] array = GsonUtil.getSharedInstance().fromJson(bundle.getString("searchAreas"), SearchArea[].class);
            searchAreas = new HashMap<>();

            for (int i = 0; i < array.length; i++) {
                searchAreas.put(array[i].getName(), array[i]);
            }
        }

        // Covers a launch with no extras or no "searchAreas" key, so later code can use the map
        // without null checks.
        if (searchAreas == null) {
            searchAreas = new HashMap<>();
        }

        recyclerView = (RecyclerView) findViewById(android.R.id.list);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        adapter = new LocationCursorAdapter(this, null);
        recyclerView.setAdapter(adapter);

        spinner = (MultiSelectionSpinner) findViewById(R.id.selected_locations);
        // The spinner is seeded with every current name, and all of them start selected.
        ArrayList<String> list = new ArrayList<>();

        for(SearchArea searchArea : searchAreas.values()) {
            list.add(searchArea.getName());
        }

        spinner.setItems(list);
        spinner.setSelection(list);

        spinner.setOnMultiChoiceClickListener(new MultiSelectionSpinner.OnMultiChoiceClickListener() {
            @Override
            public void onClick(MultiSelectionSpinner spinner, int which, boolean isChecked) {
                // Only unchecking is acted on. The name is dropped from both the map and the
                // spinner so the two stay in step, and the rows are refreshed to match.
                if (!isChecked) {
                    String name = (String)spinner.getItemAtPosition(which);
                    searchAreas.remove(name);
                    spinner.removeItem(which);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        nearestLocations = (GenericSelector) findViewById(R.id.nearest_locations);
        nearestLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceLocation.getLocation() != null) {
                    Location location = DeviceLocation.getLocation();
                    // The device position is appended as two path segments. For example, latitude
                    // 51.5 and longitude -0.12 give a URI ending in /close/51.5/-0.12.
                    Uri uri = ClappContract.Locations.CONTENT_URI.buildUpon()
                            .appendPath("close")
                            .appendPath(Double.toString(location.getLatitude()))
                            .appendPath(Double.toString(location.getLongitude()))
                            .build();
                    onLocationItemSelected(uri);
                } else {
                    // With no known position, only a warning is shown and nothing is pushed on the
                    // back stack.
                    PromptAction.warning(LocationSelectionActivity.this, null, "Location Unknown", null);
                }
            }
        });

        nearestLocations.setVisibility(View.VISIBLE);
        nearestLocations.setShowHasChildren(false);
        nearestLocations.setLabel("Nearest Locations");

        recentLocations = (GenericSelector) findViewById(R.id.recent_locations);
        recentLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLocationItemSelected(ClappContract.RecentLocations.CONTENT_URI);
            }
        });

        recentLocations.setVisibility(View.VISIBLE);
        recentLocations.setShowHasChildren(false);
        recentLocations.setLabel("Recent Locations");

        animationDirection = Direction.None;

        backStack = new Stack<>();
        // The launch data URI is the root level. It is pushed here so that peek() in bind and
        // swapCursor has a level from the first load onward.
        backStack.push(getIntent().getData());

        Bundle argsBundle = new Bundle();
        argsBundle.putString("data", getIntent().getDataString());

        // One loader id, 0, serves every level. Later levels use restartLoader to replace its
        // query instead of adding loaders.
        getSupportLoaderManager().initLoader(0, argsBundle, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key and in the same form as the launch extra.
        SearchArea[] array = new SearchArea[searchAreas.size()];
        outState.putString("searchAreas", GsonUtil.getSharedInstance().toJson(searchAreas.values().toArray(array), SearchArea[].class));
    }

    void swapCursor(Cursor cursor) {
        if (animationDirection == Direction.None) {
            adapter.swapCursor(cursor);
        } else {
            // Forward uses slide_in_left, and any other direction uses slide_in_right.
            int animresid = R.anim.slide_in_right;
            if (animationDirection == Direction.Backward) {
                animresid = R.anim.slide_in_right;
            } else {
                animresid = R.anim.slide_in_left;
            }

            final View locationContainer = findViewById(R.id.locations_container);
            final Animation slideInAnimation = AnimationUtils.loadAnimation(this, animresid);
            // The container is hidden while the adapter takes the new cursor, then shown again and
            // animated, so the new rows slide in as one block.
            locationContainer.setVisibility(View.GONE);

            adapter.swapCursor(cursor);

            locationContainer.findViewById(R.id.locations_container).setVisibility(View.VISIBLE);
            locationContainer.findViewById(R.id.locations_container).startAnimation(slideInAnimation);

            // By now the top of the stack is the level whose cursor was just swapped in, because
            // pushes and pops happen before the loader restarts.
            Uri uri = backStack.peek();
            ClappContentProvider.UriContentType type = ClappContentProvider.getUriType(uri);

            // The shortcut rows are only shown again when returning to the root list
            if ((animationDirection == Direction.Backward) && (type == ClappContentProvider.UriContentType.ROOTLOCATIONS)){
                recentLocations.setVisibility(View.VISIBLE);
                nearestLocations.setVisibility(View.VISIBLE);
            } else {
                recentLocations.setVisibility(View.GONE);
                nearestLocations.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if ((backStack != null) && (! backStack.isEmpty())) {
            // The current level is dropped first. Pressing back at the root empties the stack and
            // finishes with RESULT_OK, so the selection is returned, not discarded.
            backStack.pop();

            if (backStack.isEmpty()) {
                done (Activity.RESULT_OK);
            } else {
                animationDirection = Direction.Backward;

                Bundle bundle = new Bundle();
                bundle.putString("data", backStack.peek().toString());
                getSupportLoaderManager().restartLoader(0, bundle, this);
            }
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Removes the area from the spinner, the map and the visible checks together, so the three do
     * not drift apart.
     */
    void removeSearchArea(SearchArea searchArea) {
        spinner.removeItem(searchArea.getName());
        searchAreas.remove(searchArea.getName());
        adapter.notifyDataSetChanged();
    }

    void addSearchArea(SearchArea searchArea) {
        // Added to the spinner already selected. The five-area limit is enforced by the caller,
        // onCheckedChanged, not here.
        spinner.addItem(searchArea.getName(), true);
        searchAreas.put(searchArea.getName(), searchArea);
        adapter.notifyDataSetChanged();
    }

    void updateSearchArea(SearchArea searchArea) {
        // Only redraws the rows. The map and the spinner are left as they are.
        adapter.notifyDataSetChanged();
    }

    void onLocationItemSelected(Uri uri) {
        // Pushed before the loader restarts, so swapCursor and bind see the new level when its
        // rows arrive.
        backStack.push(uri);
        animationDirection = Direction.Forward;

        Bundle bundle = new Bundle();
        bundle.putString("data", uri.toString());
        getSupportLoaderManager().restartLoader(0, bundle, this);
    }

    void done (int activityResult) {
        if (activityResult == Activity.RESULT_OK) {
            // The result is a JSON array of the map's values, so its order follows HashMap
            // iteration, not the order the areas were picked. It is returned under "searchAreas".
            SearchArea[] array = new SearchArea[searchAreas.size()];
            String jsonstring = GsonUtil.getSharedInstance().toJson(searchAreas.values().toArray(array), SearchArea[].class);

            Intent intent = new Intent();
            intent.putExtra("searchAreas", jsonstring);
            setResult(Activity.RESULT_OK, intent);
        } else {
            // Any result other than RESULT_OK is set with no Intent, so no areas are passed back.
            setResult(activityResult);
        }

        finish();
    }

//--------------------------------------------------------------------------------------------------

    static final String[] RECENT_LOCATIONS_PROJECTION = new String[] {
            "_id",
            "name",
            "url",
            "area",
            "category_set_id"
    };

    /**
     * RECENT_LOCATIONS_PROJECTION holds only the first five of these columns, in the same order,
     * so the shared column indexes below stay valid for both.
     */
    static final String[] LOCATIONS_PROJECTION = new String[] {
            "_id",
            "name",
            "url",
            "area",
            "category_set_id",
            "child_count",
            "lat",
            "long",
            "_parentid"
    };

    /**
     * Indexes into the projections above. Indexes 0 to 4 are valid for both. CHILDCOUNT, LAT and
     * LONG exist only in LOCATIONS_PROJECTION, and _parentid at index 8 has no constant.
     */
    static final int COLUMN_ID = 0;
    static final int COLUMN_NAME = 1;
    static final int COLUMN_URL = 2;
    static final int COLUMN_AREA = 3;
    static final int COLUMN_CATEGORY_SET = 4;
    static final int COLUMN_CHILDCOUNT = 5;
    static final int COLUMN_LAT = 6;
    static final int COLUMN_LONG = 7;

//--------------------------------------------------------------------------------------------------

    class LocationViewHolder extends RecyclerView.ViewHolder implements GenericSelector.OnCheckedChangeListener {
        /**
         * The URI for this row's own children, used only when the row has children.
         */
        Uri contentUri;
        long childCount;
        SearchArea searchArea;

        public LocationViewHolder(View itemView) {
            super(itemView);
        }

        public void bind (Cursor cursor) {
            String title = cursor.getString(COLUMN_NAME);
            String distStr = "";

            // Built from the row id. A row with _id 42 gives CONTENT_URI followed by "/42".
            contentUri = Uri.parse(ClappContract.Locations.CONTENT_URI + "/" + cursor.getInt(COLUMN_ID));
            ClappContentProvider.UriContentType type = ClappContentProvider.getUriType(backStack.peek());
            childCount = 0;

            // The recent-locations projection has no child_count column, so its rows keep
            // childCount 0 and behave as leaves.
            if (type != ClappContentProvider.UriContentType.RECENTLOCATIONS) {
                 childCount = cursor.getLong(COLUMN_CHILDCOUNT);
            }

            String url = cursor.getString(COLUMN_URL);
            // A non-empty url is what makes a row a selectable search area. Rows without one are
            // only navigation nodes.
            boolean isSearchArea = !TextUtils.isEmpty(url);

            if (isSearchArea) {
                searchArea = new SearchArea()
                        .setName(cursor.getString(COLUMN_NAME))
                        .setHostName(cursor.getString(COLUMN_URL))
                        .setArea(cursor.getString(COLUMN_AREA))
                        .setCategorySet(cursor.getInt(COLUMN_CATEGORY_SET));
            } else {
                searchArea = null;
            }

            GenericSelector selector = (GenericSelector)itemView;

            // A distance label is shown only for search-area rows outside the recent list, since
            // the recent projection lacks lat and long.
            if ((type != ClappContentProvider.UriContentType.RECENTLOCATIONS) && isSearchArea) {
                distStr = DeviceLocation.greatCircleDistance(cursor.getFloat(COLUMN_LAT), cursor.getFloat(COLUMN_LONG));
            }

            selector.setShowHasChildren(childCount > 0);

            if (searchArea != null) {
                selector.setCheckable(true, this);
                // The check is read from the map by name, so a row shown again after navigating
                // back reflects areas chosen or removed elsewhere.
                selector.setChecked(searchAreas.containsKey(searchArea.getName()));
            }else {
                selector.setCheckable(false, this);
                selector.setChecked(false);
            }

            selector.setLabel(title);
            selector.setValue(distStr);

            selector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows with children open the next level. Leaf rows toggle their check; while
                    // five areas are held only a checked row can be unticked.
                    if (childCount == 0) {
                        if (searchAreas.size() != 5 || selector.isChecked())
                            selector.toggle();
                    } else {
                        onLocationItemSelected(contentUri);
                    }
                }
            });
        }

        @Override
        public void onCheckedChanged(GenericSelector selector, boolean isChecked) {
            // Rows that are not search areas never change the map. When a tick would make a sixth
            // area, it is undone and nothing is added, so the count stays at five.
            if (searchArea != null) {
                if (isChecked) {
                    if (searchAreas.size() == 5) {
                        selector.setChecked(false);
                    } else {
                        addSearchArea(searchArea);
                    }
                } else {
                    removeSearchArea(searchArea);
                }
            }
        }
    }

//--------------------------------------------------------------------------------------------------

    class LocationCursorAdapter extends CursorAdapter<LocationViewHolder> {
        public LocationCursorAdapter (Context context, Cursor c) {
            super(context, c, android.widget.CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // bind casts itemView to GenericSelector, so this layout's root view must be a
            // GenericSelector.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.criteria_select, parent, false);
            return new LocationViewHolder(v);
        }

        @Override
        public void onBindViewHolder(LocationViewHolder holder, Cursor cursor) {
            holder.bind(cursor);
        }

        @Override
        protected void onContentChanged() {

        }
    }

//--------------------------------------------------------------------------------------------------

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = null;
        // The URI comes from the "data" string that onCreate, onLocationItemSelected and
        // onBackPressed put into the bundle.
        Uri uri = Uri.parse(args.getString("data"));
        String sortOrder = null;

        ClappContentProvider.UriContentType type = ClappContentProvider.getUriType(uri);

        switch (type) {
            case ROOTLOCATIONS:
            case LOCATIONS:
                projection = LOCATIONS_PROJECTION;
                // Root and child levels are ordered by _id ascending. Close and recent lists keep
                // the order the provider returns.
                sortOrder = BaseColumns._ID + " ASC";
                break;
            case CLOSE_LOCATIONS:
                projection = LOCATIONS_PROJECTION;
                sortOrder = null;
                break;
            case RECENTLOCATIONS:
                projection = RECENT_LOCATIONS_PROJECTION;
                sortOrder = null;
                break;
            // Any other URI type leaves projection and sort order null, which the content resolver
            // takes as all columns in default order.
            default:
                break;
        }

        return new CursorLoader(this, uri, projection, null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Routed through swapCursor so the animation and the visibility of the shortcut rows
        // follow the last navigation step.
        swapCursor (data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the cursor is cleared directly, with no animation and no change to the shortcut
        // rows.
        adapter.swapCursor(null);
    }
}
