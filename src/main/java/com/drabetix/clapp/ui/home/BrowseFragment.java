/*
 * Drives a drill-down list of categories that ends in a search. backStack holds the BrowseItem
 * whose list is on screen, on top of a null entry that stands for the root list. onResume redraws
 * the top entry, a row click pushes its item only when fillFromItem showed a new list, and
 * shouldGoBack pops one level. The chosen search areas come from saved preferences or the default
 * area, or arrive from the location activity's result; search() combines them with the item into
 * SearchCriteria for the parent listener. The stack survives recreation as JSON in the saved
 * state.
 */
package com.drabetix.clapp.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.gson.reflect.TypeToken;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;
import com.squareup.otto.Subscribe;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.SearchAreas;
import com.drabetix.clapp.ui.searcharea.LocationSelectionActivity;
import com.drabetix.clapp.ui.searcharea.SearchLocationActivity;
import com.drabetix.clapp.ui.util.FragmentUtils;
import com.drabetix.clapp.ui.widgets.GenericSelector;
import com.drabetix.clapp.ui.widgets.TabFragmentInterface;
import com.drabetix.clapplib.ArrayUtils;
import com.drabetix.clapplib.Categories;
import com.drabetix.clapplib.Category;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.GsonUtil;
import com.drabetix.clapplib.SearchArea;
import com.drabetix.clapplib.SearchCriteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import timber.log.Timber;

public class BrowseFragment extends Fragment implements TabFragmentInterface
{
	/**
	 * Replaced by searchAreaChanged with an Arrays.asList view, which is fixed in size, so code
	 * must not add to or remove from it.
	 */
	List<SearchArea> searchAreas;
	View rootView;
	RecyclerView recyclerView;
	BrowseAdapter adapter;
	/**
	 * The bottom entry is always null and stands for the root list. The top entry is the level
	 * currently shown.
	 */
	Stack<BrowseItem> backStack;
	/**
	 * Request code that onActivityResult matches to read back the areas chosen in the location
	 * screen.
	 */
	private static final int LOCATION_REQUEST = 2;

	public BrowseFragment()
	{
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Without this, onCreateOptionsMenu would not be called to install the empty menu.
		setHasOptionsMenu(true);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflator)
	{
		menuInflator.inflate(R.menu.empty_menu, menu);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// A missing key makes Gson return null, and any parse failure is swallowed. In both cases
		// backStack stays as it was, which is null on a new instance, and the fallback below
		// applies.
		if (savedInstanceState != null)
		{
			try
			{
				backStack = GsonUtil.getSharedInstance()
					.fromJson(savedInstanceState.getString("categoryStack"), new TypeToken<Stack<BrowseItem>>()
					{
					}.getType());
			} catch (Exception ex)
			{
			}
		}

		// With nothing restored, the stack starts as [null], so onResume shows the root list.
		if (backStack == null)
		{
			backStack = new Stack<>();
			backStack.push(null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		try
		{
			outState.putString("categoryStack", GsonUtil.getSharedInstance().toJson(backStack));
		} catch (Exception ex)
		{
			Timber.e(ex, "onSavedInstanceState");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The areas are taken, in this order, from saved criteria that have at least one area,
		// then from the default area, and otherwise an empty list is used, which makes the label
		// read "Select Location".
		SearchCriteria searchCriteria = SearchCriteria.fromPreferences(getActivity());

		if (searchCriteria.getSearchAreaCount() > 0)
		{
			this.searchAreas = searchCriteria.getSearchAreas();
		}
		else if (SearchAreas.getDefaultSearchArea() != null)
		{
			this.searchAreas = new ArrayList<>();
			this.searchAreas.add(SearchAreas.getDefaultSearchArea());
		}
		else
		{
			this.searchAreas = new ArrayList<>();
		}

		this.rootView = inflater.inflate(R.layout.fragment_browse, container, false);

		GenericSelector locationSelector = (GenericSelector) rootView.findViewById(R.id.location_selector);
		locationSelector.setLabel(getLocationsName());
		locationSelector.setShowHasChildren(true);

		locationSelector.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				lookupLocation();
			}
		});

		// The list gets its adapter later, in onResume, through fillFromItem.
		this.recyclerView = (RecyclerView) rootView.findViewById(android.R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
		recyclerView.setHasFixedSize(true);
		return rootView;
	}

	/**
	 * Joins the area names with ", ". For example, areas A and B give "A, B", and an empty list
	 * gives "Select Location".
	 */
	String getLocationsName()
	{
		String locationsName;

		if (this.searchAreas.size() > 0)
		{
			locationsName = "";

			for (SearchArea sa : this.searchAreas)
			{
				if (locationsName.length() > 0)
				{
					locationsName += ", ";
				}

				locationsName += sa.getName();
			}
		}
		else
		{
			locationsName = "Select Location";
		}

		return locationsName;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();

	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Redraws the top level with forward set to true. For the root (null) this gives no
		// animation; for a category it slides in from the left.
		fillFromItem(backStack.peek(), true);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

	}

	@Subscribe
	public void searchAreaChanged(SearchArea[] searchAreas)
	{
		this.searchAreas = Arrays.asList(searchAreas);
		GenericSelector locationSelector = (GenericSelector) rootView.findViewById(R.id.location_selector);
		locationSelector.setLabel(getLocationsName());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		SearchArea[] responseSearchAreas;

		// Only LOCATION_REQUEST with RESULT_OK is handled. The new areas come back as a JSON array
		// under "searchAreas", and any other code or result is ignored.
		switch (requestCode)
		{
			case LOCATION_REQUEST:
				if (resultCode == Activity.RESULT_OK)
				{
					responseSearchAreas = GsonUtil.getSharedInstance()
						.fromJson(data.getExtras().getString("searchAreas"), SearchArea[].class);
					searchAreaChanged(responseSearchAreas);
				}
		}
	}

	protected void lookupLocation()
	{
		// Clapp.getUseNewLocationSelection() picks which of the two location screens to open. The
		// current areas are sent as a JSON array only when there are any, so with none the screen
		// receives no "searchAreas" extra.
		Intent intent = new Intent(getActivity(), Clapp.getUseNewLocationSelection() ? SearchLocationActivity.class : LocationSelectionActivity.class);
		intent.setData(ClappContract.Locations.CONTENT_URI);

		if (this.searchAreas.size() > 0)
		{
			SearchArea[] array = new SearchArea[this.searchAreas.size()];
			intent.putExtra("searchAreas",
				GsonUtil.getSharedInstance().toJson(searchAreas.toArray(array), SearchArea[].class));
		}

		startActivityForResult(intent, LOCATION_REQUEST);
	}

	/**
	 * One row of the list. A null category is the "Recent Categories" entry, a category alone is a
	 * category row, and a category plus a Category.Search is one of that category's searches.
	 * Instances are serialized with Gson inside the back stack.
	 */
	public static class BrowseItem
	{
		Category mCategory;
		Category.Search mSearch;

		BrowseItem(Category cat)
		{
			mCategory = cat;
			mSearch = null;
		}

		BrowseItem(Category cat, Category.Search search)
		{
			mCategory = cat;
			mSearch = search;
		}

		public Category category()
		{
			return mCategory;
		}

		public Category.Search search()
		{
			return mSearch;
		}
	}

	/**
	 * With no areas it only shows a prompt to select a location. Otherwise it builds criteria from
	 * the item's category, the current areas and, for search rows, the search's query, and hands
	 * them to the OnBrowseFragmentListener that FragmentUtils.getParent returns.
	 */
	protected void search(BrowseItem item)
	{
		if (this.searchAreas == null || this.searchAreas.size() == 0)
		{
			Snackbar.with(Clapp.getApplicationContext())
				.type(SnackbarType.MULTI_LINE)
				.text(getText(R.string.select_location))
				.show(getActivity());
		}
		else
		{
			SearchCriteria criteria = new SearchCriteria();
			criteria.setCategory(item.category());
			criteria.setSearchAreas(searchAreas);

			if (item.search() != null)
			{
				criteria.setSearchTerms(item.search().query());
			}

			FragmentUtils.getParent(this, OnBrowseFragmentListener.class).onBrowse(criteria);
		}
	}

	public interface OnBrowseFragmentListener
	{
		public void onBrowse(SearchCriteria criteria);
	}

	// returns true when a new list was shown, false when a search was started
	private boolean fillFromItem(BrowseItem item, boolean forward)
	{
		// The checks run in order, so a category with children always opens its children before
		// its search or searches are looked at. Only the branches that show a list set handled;
		// the two search() branches leave it false.
		boolean handled = false;

		if (item == null)
		{
			// no parent set, fill top level
			fillList(forward);
			handled = true;
		}
		else if (item.category() == null)
		{
			// fill recent
			fillList(Categories.getRecentCategories(getActivity()), forward);
			handled = true;
		}
		else if (item.category().hasChildren())
		{
			// fill child categories
			fillList(Categories.getCategories(getActivity(), item.category().categoryClass(), 0), forward);
			handled = true;
		}
		else if (item.search() != null)
		{
			search(item);
		}
		else if (!ArrayUtils.isEmpty(item.category().searches()))
		{
			// fill searches
			fillList(item.category(), forward);
			handled = true;
		}
		else
		{
			// no searches, search
			search(item);
		}

		return handled;
	}

	/**
	 * Builds the root list: a "Recent Categories" row (BrowseItem(null)) first, but only when
	 * recent categories exist, followed by every root category. Going forward to the root shows it
	 * without animation, while coming back to it slides in from the right.
	 */
	void fillList(boolean forward)
	{
		ArrayList<BrowseItem> items = new ArrayList<>();
		List<Category> categories = Categories.getRootCategories();
		List<Category> recentCategories = Categories.getRecentCategories(getActivity());

		if (recentCategories != null && recentCategories.size() > 0)
		{
			items.add(new BrowseItem(null));
		}

		for (Category cat : categories)
		{
			items.add(new BrowseItem(cat));
		}

		// no animation for root
		if (forward)
		{
			adapter = new BrowseAdapter(getActivity(), items);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			fillAndAnimate(items, forward);
		}
	}

	/**
	 * Turns each category into a row with no search.
	 */
	void fillList(List<Category> categories, boolean forward)
	{
		List<BrowseItem> items = new ArrayList<>();

		for (Category cat : categories)
		{
			items.add(new BrowseItem(cat));
		}

		fillAndAnimate(items, forward);
	}

	/**
	 * Turns each of the category's searches into a row that carries both the category and the
	 * search.
	 */
	void fillList(Category category, boolean forward)
	{
		List<BrowseItem> items = new ArrayList<>();

		for (Category.Search search : category.searches())
		{
			items.add(new BrowseItem(category, search));
		}

		fillAndAnimate(items, forward);
	}

	/**
	 * Forward navigation uses slide_in_left and backward navigation uses slide_in_right. Each call
	 * replaces the adapter with a new BrowseAdapter instead of changing the old one's items.
	 */
	void fillAndAnimate(List<BrowseItem> items, boolean forward)
	{
		int animationId;

		if (!forward)
		{
			animationId = R.anim.slide_in_right;
		}
		else
		{
			animationId = R.anim.slide_in_left;
		}

		adapter = new BrowseAdapter(getActivity(), items);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), animationId);

		recyclerView.setVisibility(View.GONE);
		recyclerView.setAdapter(adapter);
		recyclerView.setVisibility(View.VISIBLE);
		recyclerView.startAnimation(animation);        // calls View.startAnimation
	}

	/**
	 * Returns false when it has handled back by showing the previous level. For example, [null, A,
	 * B] pops B, redraws A with the backward animation and returns false, while [null] returns
	 * true so the caller handles back.
	 */
	@Override
	public boolean shouldGoBack()
	{
		boolean doBack = true;

		// A null top means the root is showing, so the sentinel entry is never popped.
		if (!backStack.empty() && backStack.peek() != null)
		{
			backStack.pop();
			fillFromItem(backStack.peek(), false);
			doBack = false;
		}

		return doBack;
	}

	@Override
	public void cancelActions()
	{

	}

	@Override
	public void defaultAction()
	{

	}

	public class BrowseAdapter extends RecyclerView.Adapter<BrowseViewHolder>
	{
		List<BrowseItem> items;
		Context context;

		@Override
		public BrowseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.criteria_select, parent, false);
			return new BrowseViewHolder(v);
		}

		@Override
		public void onBindViewHolder(BrowseViewHolder holder, int position)
		{
			// bind stores the item in the view's tag, where the click listener reads it.
			BrowseItem item = items.get(position);
			holder.bind(item);
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}

		public BrowseAdapter(Context context, List<BrowseItem> items)
		{
			this.context = context;
			this.items = items;
		}
	}

	private class BrowseViewHolder extends RecyclerView.ViewHolder
	{

		public BrowseViewHolder(View itemView)
		{
			super(itemView);

			// The item is pushed only after fillFromItem reports that a list was shown. Rows that
			// start a search therefore add no level, and back returns to the list they were on.
			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					BrowseItem item = (BrowseItem) v.getTag();
					boolean handled = fillFromItem(item, true);
					if (handled)
					{
						backStack.push(item);
					}
				}
			});
		}

		public void bind(BrowseItem item)
		{
			// The criteria_select layout's root view must be a GenericSelector for this cast to
			// succeed.
			GenericSelector view = (GenericSelector) itemView;
			view.setTag(item);
			String label;
			boolean hasChild;

			// A null category gives "Recent Categories" with a child arrow. A search row gives
			// "<category> - <search>" with no arrow, for example "A - B". Any other category shows
			// the arrow when it has children or searches.
			if (item.category() == null)
			{
				label = "Recent Categories";
				hasChild = true;
			}
			else
			{
				label = item.category().name();

				if (item.search() != null)
				{
					label = item.category().name() + " - " + item.search().name();
					hasChild = false;
				}
				else
				{
					hasChild = item.category().hasChildren() || item.category().hasSearches();
				}
			}

			view.setLabel(label);
			view.setShowHasChildren(hasChild);
		}
	}
}
