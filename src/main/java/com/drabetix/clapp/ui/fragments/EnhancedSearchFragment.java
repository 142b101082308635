/*
 * Keeps a list of saved searches in sync with the content provider: the adapter reads every row of
 * Searches.getSearches() into SearchCriteria objects, then registers a ContentObserver on the
 * Searches URI. Each change sends a message to a Handler, which reloads the whole list and
 * notifies the adapter. Every observer is recorded in the fragment's mObservers so that onDestroy
 * can unregister it. An adapter must be built while the fragment is attached, because its
 * constructor calls getActivity().
 */
package com.drabetix.clapp.ui.fragments;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.SearchCriteria;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class EnhancedSearchFragment extends Fragment
{
	String LOG_TAG = "EnhancedSearchFragment";
	/**
	 * Filled by each EnhancedSearchAdapter constructor. onDestroy unregisters every observer in it
	 * so that none stays registered with the resolver after the fragment is gone.
	 */
	List<ContentObserver> mObservers = new ArrayList<ContentObserver>();

	@Override
	public void onDestroy()
	{
		for (ContentObserver observer : mObservers)
		{
			getActivity().getContentResolver().unregisterContentObserver(observer);
		}
		super.onDestroy();
	}

	public class EnhancedSearchAdapter extends BaseAdapter
	{
		List<SearchCriteria> mSearchHistory = new ArrayList<SearchCriteria>();
		ContentObserver mObserver;

		void updateSearchHistory()
		{
			// Cleared first so that repeated reloads replace the entries instead of appending
			// duplicates.
			mSearchHistory.clear();
			Cursor c = Searches.getSearches();

			try
			{
				// On an empty cursor, moveToFirst leaves it after the last row, so the loop adds
				// nothing and the list stays empty.
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					mSearchHistory.add(SearchCriteria.fromCursor(c));
				}
			}
			finally
			{
				// Closed in finally so that the cursor is released even when
				// SearchCriteria.fromCursor throws partway through.
				c.close();
			}
		}

		public EnhancedSearchAdapter()
		{
			super();

			updateSearchHistory();
			createSearchFields();

			// Handler(Callback) binds to the looper of the thread running this constructor, so
			// reloads and notifyDataSetChanged run on that thread, not on the thread that reports
			// the change.
			Handler contentUpdateHandler = new Handler(new Handler.Callback()
			{
				@Override
				public boolean handleMessage(Message msg)
				{
					Timber.d("ContentUpdateHandler.handleMessage( %s)", msg.toString());
					updateSearchHistory();
					notifyDataSetChanged();
					return true;
				}
			});

			mObserver = new ContentObserver(contentUpdateHandler)
			{
				@Override
				public boolean deliverSelfNotifications()
				{
					return true;
				};

				@Override
				public void onChange(boolean selfChange)
				{
					Timber.d("ContentObserver.onChange(%s)", Boolean.toString(selfChange));
					// The observer posts a runnable, which the handler's callback never sees, so
					// the update is sent to it as a message.
					contentUpdateHandler.sendEmptyMessage(0);
				}
			};

			// Passing true for notifyForDescendants makes changes to URIs under the Searches URI
			// trigger the observer as well.
			getActivity().getContentResolver().registerContentObserver(ClappContract.Searches.CONTENT_URI, true, mObserver);
			mObservers.add(mObserver);
		}

		void createSearchFields()
		{
		}

		@Override
		public int getCount()
		{
			return 0;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return null;
		}
	}
}
