/*
 * Shows the device's MediaStore images in a multiple-choice grid and lets the user pick file paths
 * for the posting, with an optional cap passed in the MAX_IMAGES argument. Two cursor loaders run
 * side by side over the same images: one supplies image IDs that the adapter turns into thumbnails
 * through ImageFetcher, and the other supplies file paths that are read when a cell is tapped.
 * Taps toggle paths in a set and keep a count of free slots. validate copies the set into the
 * PostingItem. A scroll listener stops thumbnail requests during fast scrolling and redraws the
 * grid when scrolling stops.
 */
package com.drabetix.clapp.ui.post;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabetix.clapp.R;
import com.drabetix.clapp.ui.widgets.CheckableFrameLayout;
import com.drabetix.clapplib.PostingItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import timber.log.Timber;

public class PostImagesStep extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>,
		WizardPageEvents {
	public static final String FLURRY_EVENT_ADD_MULTIPLE_IMAGES = "Add multiple images";
	public static final String MAX_IMAGES_KEY = "MAX_IMAGES";
	public static final String COL_WIDTH_KEY = "COL_WIDTH";
	public static final int NOLIMIT = -1;
	private static final int CURSORLOADER_THUMBS = 0;
	private static final int CURSORLOADER_REAL = 1;
	private static final int DEFAULT_COLUMN_WIDTH = 120;
	private static final String TAG = "Collage";
	private Cursor actualImageCursor;
	private int actual_image_column_index;
	private int colWidth;
	private GridView gridView;
	private ImageAdapter ia;
	private Cursor imageCursor;
	private int image_column_index;
	/**
	 * Starts as the cap read from the arguments, then counts down as images are picked, so it
	 * holds the number of slots left.
	 */
	private int maxImages;
	List<String> selectedImages = new ArrayList<>();
	/**
	 * Selected file paths. Because it is a set, each path is counted once.
	 */
	private HashSet<String> fileNames = new HashSet<>();
	private TextView freeLabel = null;
	private boolean unlimitedImages = false;

	private final ImageFetcher fetcher = new ImageFetcher();

	/**
	 * Set by the scroll listener and read by getView to decide whether cells fetch thumbnails.
	 */
	private boolean shouldRequestThumb = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.post_image, container, false);
		// Each new view starts with no selection, while maxImages is read again from the
		// arguments.
		fileNames.clear();

		if (getArguments() != null)
			maxImages = getArguments().getInt(MAX_IMAGES_KEY, NOLIMIT);

		unlimitedImages = maxImages == NOLIMIT;

		if (!unlimitedImages) {
			freeLabel = (TextView) rootView.findViewById(R.id.label_images_left);
			freeLabel.setVisibility(View.VISIBLE);
			updateLabel();
		}
		if (getArguments() != null)
			colWidth = getArguments().getInt(COL_WIDTH_KEY, DEFAULT_COLUMN_WIDTH);

		// on wide screens use a quarter of the screen width per column
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// Example: with a screen width of 1080 and a column width of 120, 1080 / 3 = 360 is
		// greater than 120, so each column becomes 1080 / 4 = 270. With a width of 300, 300 / 3 =
		// 100 is not greater than 120, so the width stays 120.
		int testColWidth = width / 3;
		if (testColWidth > colWidth) {
			colWidth = width / 4;
		}

		gridView = (GridView) rootView.findViewById(R.id.gridview);
		gridView.setColumnWidth(colWidth);
		gridView.setDrawSelectorOnTop(true);
		gridView.setSelector(R.drawable.list_item_selector);
		gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		gridView.setOnItemClickListener(this);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastFirstItem = 0;
			private long timestamp = System.currentTimeMillis();

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					Timber.d("IDLE - Reload!");
					shouldRequestThumb = true;
					// Redraws every visible cell so the cells skipped during fast scrolling now
					// fetch their thumbnails.
					ia.notifyDataSetChanged();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				float dt = System.currentTimeMillis() - timestamp;

				if (firstVisibleItem != lastFirstItem) {
					// Counts one element for each change of the first visible item. Example: a
					// change after 50 ms gives 1 / 50 * 1000 = 20 elements per second.
					double speed = 1.0f / dt * 1000;
					lastFirstItem = firstVisibleItem;
					timestamp = System.currentTimeMillis();
					Timber.d("Speed: %f elements/second", speed);
					// Thumbnails are fetched only while the speed is below the number of visible
					// cells. For example, 20 elements per second with 12 cells visible turns
					// fetching off until the next idle state.
					shouldRequestThumb = speed < visibleItemCount;
				}
			}
		});
		ia = new ImageAdapter(getActivity());
		gridView.setAdapter(ia);
		LoaderManager.enableDebugLogging(false);
		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(CURSORLOADER_THUMBS, null, this);
		// The second loader supplies the file paths that getImageName reads.
		getLoaderManager().initLoader(CURSORLOADER_REAL, null, this);

		setupHeader();

		updateAcceptButton();
		return rootView;
	}

	private void bindDataFields() {
		selectedImages = new ArrayList<>();
		// Copies from the set, so the list follows HashSet iteration order rather than the order
		// of the taps.
		selectedImages.addAll(fileNames);

	}

	private void setupHeader() {
	}

	private void updateLabel() {
		if (freeLabel != null) {
			// Shows the remaining count kept by onItemClick, and turns red when no slot is left.
			String text = String.format("Images left: %d", maxImages);
			freeLabel.setText(text);
			if (maxImages == 0) {
				freeLabel.setTextColor(Color.RED);
			} else {
				freeLabel.setTextColor(Color.WHITE);
			}
		}
	}

	@Override
	public void activate(PostingItem item) {

	}

	@Override
	public boolean validate(PostingItem item) {
		bindDataFields();

		item.setImages(selectedImages);

		// Images are optional: an empty selection still passes and gives the item an empty list.
		return true;
	}

	private String getImageName(int position) {
		// A path cursor not yet loaded or a failed column read returns null, and onItemClick then
		// ignores the tap.
		String name = null;
		try {
			// The grid position is used directly as a row of the path cursor. This relies on both
			// loaders querying the same URI with no selection or sort order, so their rows line
			// up.
			actualImageCursor.moveToPosition(position);
			name = actualImageCursor.getString(actual_image_column_index);
		} catch (Exception e) {

		}
		return name;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String imageName = getImageName(position);
		if (imageName != null) {
			// Each toggle moves maxImages by exactly one, so it stays the remaining count. A new
			// image is taken only while a slot is free. In unlimited mode it still changes, but no
			// label shows it.
			if (fileNames.contains(imageName)) {
				fileNames.remove(imageName);
				maxImages++;
			} else if (unlimitedImages || maxImages > 0) {
				fileNames.add(imageName);
				maxImages--;
			}
			updateAcceptButton();
			updateLabel();
		}
	}

	private void updateAcceptButton() {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int cursorID, Bundle args) {
		// Takes action based on the ID of the Loader that's being created
		ArrayList<String> columns = new ArrayList<>();
		// Each loader asks for a single column: the ID for thumbnails or the DATA path for file
		// names.
		switch (cursorID) {
			case CURSORLOADER_THUMBS:
				columns.add(MediaStore.Images.Media._ID);
				break;
			case CURSORLOADER_REAL:
				columns.add(MediaStore.Images.ImageColumns.DATA);
				break;
		}

		return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				columns.toArray(new String[columns.size()]), null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored, and the previous cursor for that loader stays in use.
		if (cursor == null)
			return;

		switch (loader.getId()) {
			case CURSORLOADER_THUMBS:
				imageCursor = cursor;
				// getColumnIndex returns -1 when the column is absent, which getView checks. The
				// path loader uses getColumnIndexOrThrow instead, so a missing column there
				// throws.
				image_column_index = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
				// The grid size follows the ID cursor, so the grid is refreshed only when this
				// cursor arrives, not when the path cursor does.
				ia.notifyDataSetChanged();
				break;
			case CURSORLOADER_REAL:
				actualImageCursor = cursor;
				actual_image_column_index = actualImageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				break;
			default:
				break;
		}
	}

	// Called when a previously created loader is being reset, and thus
	// making its data unavailable.
	// The application should at this point remove any references it has to the
	// Loader's data.
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == CURSORLOADER_THUMBS) {
			// With the cursor cleared, getCount returns 0 and the grid becomes empty.
			imageCursor = null;
		} else if (loader.getId() == CURSORLOADER_REAL) {
			actualImageCursor = null;
		}
	}

	/**
	 * Adapter for our image files.
	 */
	public class ImageAdapter extends BaseAdapter {

		public ImageAdapter(Context context) {
		}

		@Override
		public int getCount() {
			// Stays 0 until the ID cursor has loaded, so getView is only asked for cells once that
			// cursor exists.
			return imageCursor != null ? imageCursor.getCount() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {  // if it's not recycled, initialize some attributes
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.checkable_image_item, null, false);
			}
			CheckableFrameLayout layout = (CheckableFrameLayout) convertView;

			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview);
			// Clears the old bitmap of a recycled cell, so it shows nothing instead of another
			// image while the fetch runs or while fetching is off.
			imageView.setImageBitmap(null);

			if (imageCursor.moveToPosition(position)) {
				// Get the current value for the requested column
				if (image_column_index != -1) {
					int id = imageCursor.getInt(image_column_index);
					if (shouldRequestThumb) {
						// Requests the thumbnail by MediaStore ID at the column width. When
						// fetching is off, the cell stays blank until the idle redraw.
						fetcher.fetch(id, imageView, colWidth);

					}
				}
			}

			return convertView;
		}
	}
}
