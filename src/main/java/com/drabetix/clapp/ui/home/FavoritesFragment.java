/*
 * Shows the favorited ads in a grid: a CursorLoader on the Favorites URI delivers a cursor to
 * onLoadFinished, which swaps it into FavoritesAdapter and shows or hides the empty view.
 * Pull-to-refresh starts an UpdateFavoritesTask that is held only through a weak reference;
 * onResume uses that reference to restore the spinner, and onCompleted hides it. The view-as menu
 * switches layouts by rebuilding the adapter around the same cursor and resetting the grid's
 * column count.
 */
package com.drabetix.clapp.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Favorites;
import com.drabetix.clapp.tasks.UpdateFavoritesTask;
import com.drabetix.clapp.ui.activities.FavoriteAdActivity;
import com.drabetix.clapp.ui.adapters.recyclerview.CursorAdapter;
import com.drabetix.clapp.ui.adlist.AdViewHolder;
import com.drabetix.clapp.ui.adlist.OnAdViewEvent;
import com.drabetix.clapp.ui.widgets.TabFragmentInterface;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.ClappContract;

import java.lang.ref.WeakReference;

public class FavoritesFragment extends Fragment implements
	LoaderManager.LoaderCallbacks<Cursor>,
	OnAdViewEvent,
	TabFragmentInterface,
	SwipeRefreshLayout.OnRefreshListener,
	UpdateFavoritesTask.UpdateFavoritesTaskListener
{
	final static String TAG = "FavoritesFragment";
	final static int LOADER_ID = 103;
	FavoritesAdapter adapter;
	View emptyListView;
	RecyclerView recyclerView;
	SwipeRefreshLayout swipeRefresh;
	/**
	 * A weak reference, so once the task is collected, isAsyncTaskPendingOrRunning reports false
	 * even if no completion was seen.
	 */
	WeakReference<UpdateFavoritesTask> asyncTaskWeakRef;

	@Override
	public boolean shouldGoBack()
	{
		// There are no internal levels, so back is always left to the caller.
		return true;
	}

	@Override
	public void cancelActions()
	{

	}

	@Override
	public void defaultAction()
	{

	}

	@Override
	public void onRefresh()
	{
		refresh();
	}

	@Override
	public void onCompleted()
	{
		swipeRefresh.setRefreshing(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	// show the refresh indicator again if an update is still running
	@Override
	public void onResume ()
	{
		super.onResume();

		if (isAsyncTaskPendingOrRunning() && this.swipeRefresh != null)
		{
			swipeRefresh.setRefreshing(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_favorite_items, container, false);
		emptyListView = v.findViewById(R.id.empty_list_view);
		emptyListView.setVisibility(View.GONE);

		swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.ptr_layout);
		swipeRefresh.setSize(SwipeRefreshLayout.LARGE);
		swipeRefresh.setColorSchemeResources(android.R.color.white);
		swipeRefresh.setProgressBackgroundColorSchemeColor(Clapp.getThemeAccentColor(getContext()));
		swipeRefresh.setOnRefreshListener(this);

		recyclerView = (RecyclerView) v.findViewById(R.id.favorites_view);
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), Clapp.getFavoritesLayout().getOptimumColumns(getActivity())));
		recyclerView.setHasFixedSize(true);
		// The adapter starts with no cursor, and rows appear once the loader delivers one to
		// onLoadFinished.
		adapter = new FavoritesAdapter(getActivity(), recyclerView, Clapp.getFavoritesLayout());
		recyclerView.setAdapter(adapter);

		TextView textView = (TextView) v.findViewById(R.id.empty_list_text);
		textView.setText("You have no favorites");

		// If a loader with this id already exists, initLoader reuses it and redelivers its latest
		// cursor instead of querying again.
		getLoaderManager().initLoader(LOADER_ID, null, this);
		return v;
	}

	@Override
	public void onAdClicked(AdViewHolder holder)
	{
		final Intent intent = new Intent(getActivity(), FavoriteAdActivity.class)
			.putExtras(holder.ad.toBundle())
			.putExtra("favoriteUrl", holder.ad.url().toString());
		startActivity(intent);
	}

	@Override
	public void onAdLongClicked(AdViewHolder holder)
	{

	}

	@Override
	public void onFavoriteChanged(AdViewHolder holder, boolean isFavorite)
	{
		// The isFavorite flag is not read, so any toggle removes the favorite, looked up by the
		// ad's posting id.
		Favorites.removeFavorite(holder.ad.postingId());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflator)
	{
		menuInflator.inflate(R.menu.favorites_menu, menu);
		showViewAs(menu, Clapp.getFavoritesLayout());
	}

	/**
	 * Checks the view-as entry of the given layout and shows its icon; the results and found-items
	 * screens show theirs the same way.
	 */
	public static void showViewAs(Menu menu, Clapp.ViewAs layout)
	{
		// The third argument makes group 0 exclusive, so checking one entry unchecks the others.
		menu.setGroupCheckable(0, true, true);

		MenuItem viewAsMenuItem = menu.findItem(R.id.action_viewas);

		if (viewAsMenuItem != null)
		{
			SubMenu subMenu = viewAsMenuItem.getSubMenu();

			// If the layout matches no case, menuId stays 0, which no resource id equals, so no
			// entry gets checked.
			int menuId = 0;

			switch (layout)
			{
				case GridSmall:
					menuId = R.id.action_viewas_grid_small;
					viewAsMenuItem.setIcon(R.drawable.ic_view_module);
					break;

				case GridLarge:
					menuId = R.id.action_viewas_grid_large;
					viewAsMenuItem.setIcon(R.drawable.ic_view_stream);
					break;

				case List:
					menuId = R.id.action_viewas_list;
					viewAsMenuItem.setIcon(R.drawable.ic_view_list);
					break;

				case ListNoPreview:
					menuId = R.id.action_viewas_none;
					viewAsMenuItem.setIcon(R.drawable.ic_view_headline);
					break;
			}

			for (int ii = 0; ii < subMenu.size(); ii++)
			{
				MenuItem item = subMenu.getItem(ii);
				boolean checked = item.getItemId() == menuId;
				item.setCheckable(true);

				if (checked)
				{
					item.setChecked(true);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// viewAsFor returns the current layout for items that are not view-as entries, so this
		// test sends those items, and a choice of the layout already in use, to super.
		Clapp.ViewAs viewAs = viewAsFor(item, Clapp.getFavoritesLayout());
		boolean handled;

		if (viewAs != Clapp.getFavoritesLayout())
		{
			Clapp.setFavoritesLayout(viewAs);

			GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
			layoutManager.setSpanCount(viewAs.getOptimumColumns(getActivity()));

			// The existing cursor moves to the new adapter so the rows show again without a
			// reload. A new adapter is needed because the layout is fixed when each view holder is
			// created.
			Cursor cursor = this.adapter.getCursor();
			adapter = new FavoritesAdapter(getActivity(), recyclerView, viewAs);
			adapter.swapCursor(cursor);
			recyclerView.setAdapter(adapter);
			// Rebuilds the menu so that showViewAs checks the new entry and sets its icon.
			ActivityCompat.invalidateOptionsMenu(getActivity());
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * The layout that a view-as entry picks, or the given one for any other item; the results and
	 * found-items screens use it too.
	 */
	public static Clapp.ViewAs viewAsFor(MenuItem item, Clapp.ViewAs viewAs)
	{
		// For example, action_viewas_list gives List, and any other id returns the viewAs that was
		// passed in.
		switch (item.getItemId())
		{
			case R.id.action_viewas_none:
				viewAs = Clapp.ViewAs.ListNoPreview;
				break;
			case R.id.action_viewas_list:
				viewAs = Clapp.ViewAs.List;
				break;
			case R.id.action_viewas_grid_small:
				viewAs = Clapp.ViewAs.GridSmall;
				break;
			case R.id.action_viewas_grid_large:
				viewAs = Clapp.ViewAs.GridLarge;
				break;
		}

		return viewAs;
	}

	private void refresh()
	{
		Snackbar.with(Clapp.getApplicationContext())
			.type(SnackbarType.MULTI_LINE)
			.text("Refreshing list, updating ads and removing entries no longer on Craigslist")
			.show(getActivity());
		// Each refresh starts a new task and replaces the weak reference, so only the latest task
		// is tracked.
		UpdateFavoritesTask asyncTask = new UpdateFavoritesTask(this);
		asyncTaskWeakRef = new WeakReference<UpdateFavoritesTask>(asyncTask);
		asyncTask.execute();
	}

	boolean isAsyncTaskPendingOrRunning()
	{
		// False when no refresh has run or the task has been collected. Otherwise true until the
		// task's status is FINISHED.
		return this.asyncTaskWeakRef != null &&
			this.asyncTaskWeakRef.get() != null &&
			!this.asyncTaskWeakRef.get().getStatus().equals(AsyncTask.Status.FINISHED);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// relaunch the app
		if (resultCode == Activity.RESULT_FIRST_USER)
		{
			// Any request code with RESULT_FIRST_USER restarts the app. CLEAR_TOP and NEW_TASK open
			// the launch activity over a cleared stack.
			adapter.notifyDataSetChanged();
			Intent intent = getActivity().getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The null arguments query every column and every row in the provider's default order.
		return new CursorLoader(getActivity(),
			ClappContract.Favorites.CONTENT_URI,
			null,
			null,
			null,
			null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		adapter.swapCursor(cursor);
		adapter.notifyDataSetChanged();

		// The empty view is shown only when the cursor has no rows.
		if (cursor.getCount() == 0)
		{
			emptyListView.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyListView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the cursor so the adapter stops using it once the loader releases it.
		adapter.swapCursor(null);
	}

	class FavoritesAdapter extends CursorAdapter<AdViewHolder>
	{
		final Context context;
		final RecyclerView recyclerView;
		Clapp.ViewAs layout;

		public FavoritesAdapter(Context context, RecyclerView recyclerView, Clapp.ViewAs layout)
		{
			// It starts with no cursor and registers a content observer, but onContentChanged
			// below does nothing, so changed data reaches the list through the loader's
			// onLoadFinished instead.
			super(context, null, android.widget.CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			this.context = context;
			this.recyclerView = recyclerView;
			this.layout = layout;
		}

		@Override
		public AdViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Each holder uses the adapter's current layout and reports clicks and favorite
			// toggles to the fragment.
			return new AdViewHolder(parent, this.layout, FavoritesFragment.this);
		}

		@Override
		public void onBindViewHolder(final AdViewHolder holder, Cursor cursor)
		{
			Ad ad = Ad.fromCursor(cursor, Ad.Source.Favorite);
			holder.bind(ad);
		}

		/**
		 * Affects only holders created afterwards, because onCreateViewHolder is the only place
		 * that reads the layout.
		 */
		public void setViewLayout(Clapp.ViewAs layout)
		{
			this.layout = layout;
		}

		@Override
		protected void onContentChanged ()
		{
			return;
		}
	}
}
