package com.drabetix.clapp.ui.adlist;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.FoundItems;
import com.drabetix.clapp.tasks.UpdateFoundTask;
import com.drabetix.clapp.ui.activities.FoundAdActivity;
import com.drabetix.clapp.ui.adapters.recyclerview.CursorAdapter;
import com.drabetix.clapp.ui.home.FavoritesFragment;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.ClappContract;

/**
 * Lists the ads the background service found: with "searchId" -1 every found ad once (unique by
 * url), otherwise those of one search. New ones are marked; leaving the list marks them seen.
 * Pull-to-refresh runs UpdateFoundTask, and the menu switches the found-items layout.
 */
public class FoundItemsActivity extends AppCompatActivity implements
    OnAdViewEvent,
    SwipeRefreshLayout.OnRefreshListener,
    UpdateFoundTask.UpdateFoundTaskListener {
    int searchId;
    FoundItemsAdapter adapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    View emptyListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Clapp.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_found_items);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.found_items_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchId = getIntent().getIntExtra("searchId", -1);

        emptyListView = findViewById(R.id.found_empty_text);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.found_refresh);
        swipeRefresh.setOnRefreshListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.found_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, Clapp.getFoundLayout().getOptimumColumns(this)));
        adapter = new FoundItemsAdapter(this, Clapp.getFoundLayout());
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list has been seen, so its ads are no longer new.
        if (searchId >= 0) {
            FoundItems.markFoundAsSeen(searchId);
        } else {
            FoundItems.markAllFoundAsSeen();
        }
    }

    @Override
    protected void onDestroy() {
        Cursor cursor = adapter.swapCursor(null);
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    void load() {
        Cursor cursor;

        if (searchId >= 0) {
            String selection = String.format("%s = %d", "_searchId", searchId);
            cursor = getContentResolver().query(ClappContract.FoundItems.CONTENT_URI, null, selection, null, null);
        } else {
            cursor = FoundItems.getAllFoundItems(true);
        }

        Cursor old = adapter.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
        adapter.notifyDataSetChanged();
        emptyListView.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {
        new UpdateFoundTask(this).execute();
    }

    /**
     * Called by UpdateFoundTask when it finishes; the ads it removed drop out of the list.
     */
    @Override
    public void onCompleted() {
        swipeRefresh.setRefreshing(false);
        load();
    }

    @Override
    public void onAdClicked(AdViewHolder holder) {
        startActivity(new Intent(this, FoundAdActivity.class)
            .putExtra("searchId", searchId)
            .putExtra("adUrl", holder.ad.url().toString()));
    }

    @Override
    public void onAdLongClicked(AdViewHolder holder) {

    }

    @Override
    public void onFavoriteChanged(AdViewHolder holder, boolean isFavorite) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favorites_menu, menu);
        FavoritesFragment.showViewAs(menu, Clapp.getFoundLayout());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Clapp.ViewAs viewAs = FavoritesFragment.viewAsFor(item, Clapp.getFoundLayout());

        if (viewAs == Clapp.getFoundLayout()) {
            return super.onOptionsItemSelected(item);
        }

        Clapp.setFoundLayout(viewAs);

        // View holders are built for one layout, so the cursor moves to a new adapter.
        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(viewAs.getOptimumColumns(this));
        Cursor cursor = adapter.getCursor();
        adapter = new FoundItemsAdapter(this, viewAs);
        adapter.swapCursor(cursor);
        recyclerView.setAdapter(adapter);
        invalidateOptionsMenu();
        return true;
    }

    class FoundItemsAdapter extends CursorAdapter<AdViewHolder> {
        final Clapp.ViewAs layout;

        FoundItemsAdapter(Context context, Clapp.ViewAs layout) {
            super(context, null, android.widget.CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            this.layout = layout;
        }

        @Override
        public AdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AdViewHolder(parent, layout, FoundItemsActivity.this);
        }

        @Override
        public void onBindViewHolder(AdViewHolder holder, Cursor cursor) {
            holder.bind(Ad.fromCursor(cursor, Ad.Source.FoundItem));
        }

        /**
         * The list is reloaded in onResume and after a refresh instead.
         */
        @Override
        protected void onContentChanged() {
        }
    }
}
