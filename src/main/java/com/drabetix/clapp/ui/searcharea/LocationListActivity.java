/*
 * Shows a list of locations from the content provider and returns the one the user picks to the
 * caller as a SearchArea JSON extra. The intent's data URI sets the content type. That type picks
 * the loader's projection and sort order, and it decides what a tap does. Tapping a location that
 * has children opens another instance of this activity for a result. Picking a leaf or recent
 * entry sets RESULT_FIRST_USER and finishes. Each stacked instance passes that result on in
 * onActivityResult and finishes too, so the whole chain closes back to the caller.
 */
package com.drabetix.clapp.ui.searcharea;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.data.ClappContentProvider;
import com.drabetix.clapp.service.DeviceLocation;
import com.drabetix.clapp.ui.adapters.recyclerview.CursorAdapter;
import com.drabetix.clapp.ui.widgets.GenericSelector;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.SearchArea;

import timber.log.Timber;

public class LocationListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
  private static final String TAG = LocationListActivity.class.getSimpleName();
  private static final int LOCATIONS_ACTIVITY = 1;
  /**
   * Recent rows carry only the first five columns, so child_count, lat and long must never be read
   * from a recent-locations cursor; every read of them is guarded by contentType.
   */
  private static final String[] RECENT_LOCATIONS_PROJECTION = new String[]{
      "_id",
      "name",
      "url",
      "area",
      "category_set_id"};
  private static final String[] LOCATIONS_PROJECTION = new String[]{
      "_id",
      "name",
      "url",
      "area",
      "category_set_id",
      "child_count",
      "lat",
      "long"};
  /**
   * Positions into the projection arrays: indices 0 to 4 are valid for both, 5 to 7 only for
   * LOCATIONS_PROJECTION.
   */
  private static final int COLUMN_ID = 0;
  private static final int COLUMN_NAME = 1;
  private static final int COLUMN_URL = 2;
  private static final int COLUMN_AREA = 3;
  private static final int COLUMN_CATEGORY_SET = 4;
  private static final int COLUMN_CHILDCOUNT = 5;
  private static final int COLUMN_LAT = 6;
  private static final int COLUMN_LONG = 7;
  RecyclerView recyclerView;
  CursorAdapter adapter;
  /**
   * Set once in onCreate from the intent URI; onLocationItemClick and the view holder's bind both
   * branch on it.
   */
  ClappContentProvider.UriContentType contentType;

  @Override
  public void onCreate(Bundle icicle) {
    Clapp.setActivityTheme(this);
    super.onCreate(icicle);
    setContentView(R.layout.activity_lookup_list);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayOptions(
        ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    actionBar.setTitle("Select Location");

    // Default result, so leaving by back or up reports a cancel to the caller unless a selection
    // later overwrites it.
    setResult(Activity.RESULT_CANCELED);

    recyclerView = (RecyclerView) findViewById(android.R.id.list);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setHasFixedSize(true);
    adapter = new LocationCursorAdapter(this, null);
    recyclerView.setAdapter(adapter);

    contentType = ClappContentProvider.getUriType(getIntent().getData());

    // The nearest-locations selector is set up only at the top level of the hierarchy.
    if (contentType == ClappContentProvider.UriContentType.ROOTLOCATIONS) {
      GenericSelector selectClosest = (GenericSelector) findViewById(R.id.select_closest);
      selectClosest.setLabel("Nearest Locations");
      // An empty value when a device fix exists, or a notice when it does not.
      selectClosest.setValue(DeviceLocation.getLocation() == null ? "Location Unknown" : "");
      selectClosest.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent data = new Intent();
          // choose closest locations
          if (DeviceLocation.getLocation() != null) {
            Location loc = DeviceLocation.getLocation();
            data.setClass(LocationListActivity.this, LocationListActivity.class);
            // For a fix at 51.5, -0.12 this builds the locations URI followed by close/51.5/-0.12
            // and opens it in a nested instance of this list.
            Uri uri = ClappContract.Locations.CONTENT_URI.buildUpon()
                .appendPath("close")
                .appendPath(Double.toString(loc.getLatitude()))
                .appendPath(Double.toString(loc.getLongitude()))
                .build();
            data.setData(uri);

            startActivityForResult(data, LOCATIONS_ACTIVITY);
          }
        }
      });
    }
    Bundle args = new Bundle();
    // The loader gets the URI as a string in its args bundle, and onCreateLoader parses it back.
    args.putString("data", getIntent().getDataString());
    getLoaderManager().initLoader(0, args, this);
  }

  /**
   * Handles a tap on the row the cursor is currently positioned at, either drilling down or
   * returning the row as the selection.
   */
  void onLocationItemClick(Cursor c) {
    Intent data = new Intent();

    switch (contentType) {
      case LOCATIONS:
      case CLOSE_LOCATIONS:
      case ROOTLOCATIONS:
        // A row with children opens a nested list on the locations URI plus the row id, so id 42
        // gives CONTENT_URI/42.
        if (c.getLong(COLUMN_CHILDCOUNT) > 0) {
          data.setClass(this, LocationListActivity.class);
          data.setData(Uri.parse(ClappContract.Locations.CONTENT_URI + "/" + c.getInt(COLUMN_ID)));
          startActivityForResult(data, LOCATIONS_ACTIVITY);
        } else {
          // A leaf becomes the selection: name, url as host name, area and category set id are
          // packed into JSON.
          data.putExtra("searchArea", new SearchArea()
              .setName(c.getString(COLUMN_NAME))
              .setHostName(c.getString(COLUMN_URL))
              .setArea(c.getString(COLUMN_AREA))
              .setCategorySet(c.getInt(COLUMN_CATEGORY_SET))
              .toJson());
          setResult(Activity.RESULT_FIRST_USER, data);
          finish();
        }
        break;
      // Recent rows have no child count, so they are always returned directly.
      case RECENTLOCATIONS:
        data.putExtra("searchArea", new SearchArea()
            .setName(c.getString(COLUMN_NAME))
            .setHostName(c.getString(COLUMN_URL))
            .setArea(c.getString(COLUMN_AREA))
            .setCategorySet(c.getInt(COLUMN_CATEGORY_SET))
            .toJson());
        setResult(Activity.RESULT_FIRST_USER, data);
        finish();
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case LOCATIONS_ACTIVITY:
        // Only a selection is passed on; a cancelled child leaves this list open so the user can
        // choose again.
        if (resultCode == Activity.RESULT_FIRST_USER) {
          // propagate all the way back to the calling activity (or starting point)
          setResult(Activity.RESULT_FIRST_USER, data);
          finish();
        }
        break;
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }
    return false;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Uri uri = Uri.parse(args.getString("data"));
    ClappContentProvider.UriContentType type = ClappContentProvider.getUriType(uri);
    String[] projection = null;
    String sortOrder = null;

    // CLOSE_LOCATIONS and RECENTLOCATIONS pass a null sort order, leaving row order to the
    // provider. Any other type leaves the projection null, which asks for all columns.
    switch (type) {
      case ROOTLOCATIONS:
      case LOCATIONS:
        projection = LOCATIONS_PROJECTION;
        sortOrder = "_id ASC";
        break;
      case CLOSE_LOCATIONS:
        projection = LOCATIONS_PROJECTION;
        break;
      case RECENTLOCATIONS:
        projection = RECENT_LOCATIONS_PROJECTION;
        break;
    }
    return new CursorLoader(this, uri, projection, null, null, sortOrder);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    Timber.i("LocationActivity: onLoadFinished");
    adapter.swapCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    Timber.i("LocationActivity: onLoaderReset");
    adapter.swapCursor(null);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  class LocationCursorAdapter extends CursorAdapter<LocationViewHolder> {
    public LocationCursorAdapter(Context context, Cursor c) {
      // The content-observer flag is passed while onContentChanged below does nothing, so data
      // changes are not acted on by the adapter itself; new data arrives through the loader.
      super(context, c, android.widget.CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.criteria_select, parent, false);
      return new LocationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder
        , Cursor cursor) {
      // Binding is delegated to the holder, which reads from the cursor already moved to this row.
      holder.bind(cursor);
    }

    @Override
    protected void onContentChanged() {
    }
  }

  private class LocationViewHolder extends RecyclerView.ViewHolder {
    /**
     * The row this holder was last bound to. The click handler needs it because the shared cursor
     * has moved on by the time a tap happens.
     */
    int pos;

    public LocationViewHolder(View itemView) {
      super(itemView);
    }

    public void bind(Cursor c) {
      pos = c.getPosition();
      String name = c.getString(COLUMN_NAME);
      String summary = "";
      boolean showHasChildren = true;

      final GenericSelector cv = (GenericSelector) itemView;

      // The recent projection has no child_count, lat or long columns, so they are read only for
      // the other content types.
      if (contentType != ClappContentProvider.UriContentType.RECENTLOCATIONS) {
        // if a location, show if it has children
        showHasChildren = (c.getLong(COLUMN_CHILDCOUNT) > 0);

        // if a location, calculate distance
        if (c.getLong(COLUMN_CHILDCOUNT) == 0)
          summary = DeviceLocation.greatCircleDistance(c.getFloat(COLUMN_LAT), c.getFloat(COLUMN_LONG));
      } else {
        // if a recently searched location, don't show children
        showHasChildren = false;
      }

      // A fresh listener is set on every bind, so a recycled view always refers to its current
      // row.
      cv.setShowHasChildren(showHasChildren);
      cv.setLabel(name);
      cv.setValue(summary);
      cv.setOnClickListener(new View.OnClickListener() {
        @Override
        // open item
        public void onClick(View v) {
          // The adapter's cursor is moved back to the saved row before it is handed over, because
          // its position reflects whichever row was bound last.
          adapter.getCursor().moveToPosition(pos);
          onLocationItemClick(adapter.getCursor());
        }
      });
    }
  }
}
