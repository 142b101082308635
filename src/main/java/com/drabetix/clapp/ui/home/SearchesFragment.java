/*
 * Lists saved searches from the Searches content provider and manages a multi-selection over them.
 * A CursorLoader feeds SearchesAdapter, which binds each row to a SearchCriteriaView whose taps
 * come back to this fragment. The set of selected search ids drives the rest: rows show it as
 * their activated state, and a non-empty set locks the pager, turns taps into selection toggles
 * and turns Back into a clear, while the options menu is rebuilt from its size. Actions leave the
 * fragment through the parent listener found by FragmentUtils.
 */
package com.drabetix.clapp.ui.home;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapp.ui.adapters.recyclerview.CursorAdapter;
import com.drabetix.clapp.ui.dialog.PromptAction;
import com.drabetix.clapp.ui.util.FragmentUtils;
import com.drabetix.clapp.ui.widgets.SearchCriteriaView;
import com.drabetix.clapp.ui.widgets.TabFragmentInterface;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.SearchCriteria;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The Bookmarks tab: the recurring, saved and history searches, each a SearchCriteriaView card with
 * its count of unseen found ads. A tap runs the search. A long tap (or a tap on the card's image)
 * selects cards; while some are selected the pager is locked and the menu offers Edit (one card)
 * and Delete.
 */
public class SearchesFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SearchCriteriaView.OnClickedListener,
        TabFragmentInterface {

    /**
     * Implemented by a parent and found through getListener; the fragment hands it searches to run
     * or edit and asks it to lock paging while a selection is open.
     */
    public interface OnSearchesFragmentListener {
        void onSearch(SearchCriteria searchCriteria);
        void onEdit(SearchCriteria searchCriteria);
        void onLockFragment(boolean lock);
    }

    final static int LOADER_ID = 104;
    SearchesAdapter adapter;
    RecyclerView recyclerView;
    View emptyListView;
    /**
     * Ids of the selected searches, as given by SearchCriteria.id(); empty means no selection
     * mode. It outlives cursor swaps, so a row keeps its highlight across reloads.
     */
    final Set<Integer> selected = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_searches, container, false);
        emptyListView = v.findViewById(R.id.empty_list_text);
        emptyListView.setVisibility(View.GONE);
        recyclerView = (RecyclerView) v.findViewById(R.id.searches_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SearchesAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        getLoaderManager().initLoader(LOADER_ID, null, this);
        return v;
    }

    /**
     * May return null, and every caller checks for that before use.
     */
    OnSearchesFragmentListener getListener() {
        return FragmentUtils.getParent(this, OnSearchesFragmentListener.class);
    }

    /**
     * Back first ends selection mode: with ids selected it clears them and returns false, so only
     * a second Back leaves.
     */
    @Override
    public boolean shouldGoBack() {
        if (selected.isEmpty()) {
            return true;
        }
        cancelActions();
        return false;
    }

    @Override
    public void cancelActions() {
        // Skips the refresh when nothing is selected, so a cancel with no selection neither
        // rebinds rows nor rebuilds the menu.
        if (!selected.isEmpty()) {
            selected.clear();
            selectionChanged();
        }
    }

    @Override
    public void defaultAction() {
        recyclerView.smoothScrollToPosition(0);
    }

    void toggleSelection(SearchCriteriaView scv) {
        int id = scv.getSearchCriteria().id();
        // Set.remove returns false when the id was absent, so this one test toggles: a first long
        // tap on id 7 adds it, the next removes it.
        if (!selected.remove(id)) {
            selected.add(id);
        }
        selectionChanged();
    }

    /**
     * Every selection change goes through here: all rows are rebound to redraw their activated
     * state, the pager is locked while any id is selected, and the menu is invalidated so
     * onPrepareOptionsMenu recounts.
     */
    void selectionChanged() {
        adapter.notifyDataSetChanged();
        OnSearchesFragmentListener listener = getListener();
        if (listener != null) {
            listener.onLockFragment(!selected.isEmpty());
        }
        ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    @Override
    public void onSearchViewClicked(SearchCriteriaView scv) {
        // While a selection is open a plain tap extends or shrinks it instead of running the
        // search.
        if (!selected.isEmpty()) {
            toggleSelection(scv);
        } else {
            OnSearchesFragmentListener listener = getListener();
            if (listener != null) {
                listener.onSearch(scv.getSearchCriteria());
            }
        }
    }

    @Override
    public void onSearchViewLongClicked(SearchCriteriaView scv) {
        toggleSelection(scv);
    }

    @Override
    public void onSearchImageClicked(SearchCriteriaView scv) {
        toggleSelection(scv);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.searches_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem edit = menu.findItem(R.id.action_edit);
        MenuItem delete = menu.findItem(R.id.action_delete);
        // Edit needs exactly one id and Delete at least one: with two selected only Delete shows,
        // with none neither does.
        if (edit != null && delete != null) {
            edit.setVisible(selected.size() == 1);
            delete.setVisible(!selected.isEmpty());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                // Edit is only visible with one id selected, so the iterator's first id is the
                // single one; the search is looked up before cancelActions empties the set.
                SearchCriteria search = Searches.getSavedSearch(selected.iterator().next());
                cancelActions();
                OnSearchesFragmentListener listener = getListener();
                if (search != null && listener != null) {
                    listener.onEdit(search);
                }
                return true;
            case R.id.action_delete:
                // Copies the ids now, because the set may change or be cleared before the prompt
                // is answered; e.g. three ids give the message about 3 selected searches.
                final ArrayList<Integer> ids = new ArrayList<>(selected);
                Runnable delete = new Runnable() {
                    @Override
                    public void run() {
                        for (int id : ids) {
                            Searches.removeSearch(id);
                        }
                        // Clears the selection once the ids are removed, which also unlocks the
                        // pager and hides the actions.
                        cancelActions();
                    }
                };
                PromptAction.askYesNo(getActivity(),
                        R.drawable.ic_action_warn,
                        "Delete Searches",
                        ids.size() == 1 ? "Delete the selected search?" : "Delete the " + ids.size() + " selected searches?",
                        PromptAction.DELETE_SEARCHES,
                        delete,
                        null,
                        delete);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Recurring first, then saved, then history (flags 1), the newest of each first.
        return new CursorLoader(getActivity(),
                ClappContract.Searches.CONTENT_URI,
                null,
                null,
                null,
                "recurring DESC, flags ASC, _id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
        // An empty cursor shows the empty-list text in place of rows.
        emptyListView.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    static class SearchViewHolder extends RecyclerView.ViewHolder {
        final SearchCriteriaView view;

        SearchViewHolder(SearchCriteriaView view) {
            super(view);
            this.view = view;
        }
    }

    class SearchesAdapter extends CursorAdapter<SearchViewHolder> {

        SearchesAdapter(Context context) {
            // Starts without a cursor; onLoadFinished supplies one.
            super(context, null, android.widget.CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SearchCriteriaView view = new SearchCriteriaView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setOnClickedListener(SearchesFragment.this);
            return new SearchViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SearchViewHolder holder, Cursor cursor) {
            SearchCriteria search = SearchCriteria.fromCursor(cursor);
            // The second argument is the row's newfounditems column, the count shown on the card.
            holder.view.setSearchCriteria(search, cursor.getInt(cursor.getColumnIndex("newfounditems")));
            // Activated marks rows whose id is in the selection set.
            holder.view.setActivated(selected.contains(search.id()));
        }

        /**
         * The loader delivers a fresh cursor on every change.
         */
        @Override
        protected void onContentChanged() {
        }
    }
}
