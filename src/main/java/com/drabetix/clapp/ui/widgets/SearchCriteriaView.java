/*
 * A clickable tile that shows a search criteria's text summary, a badge with the unseen count, and
 * an image loaded from the criteria's image URL with Picasso, or else an icon chosen by search
 * type. The view is its own Picasso Target, so the three callbacks at the end swap the summary
 * image during loading, on success and on failure. Activation hides the summary image and shows
 * the selected-state image in its place. Whole-view clicks, long clicks and clicks on either image
 * all go to a single OnClickedListener, and init must have looked up the child views before
 * setSearchCriteria or setActivated runs.
 */
package com.drabetix.clapp.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapplib.SearchCriteria;

public class SearchCriteriaView extends FrameLayout implements Target {
    public interface OnClickedListener {
        public void onSearchViewClicked(SearchCriteriaView scv);
        public void onSearchViewLongClicked(SearchCriteriaView scv);
        public void onSearchImageClicked(SearchCriteriaView scv);
    }

    int unseenCount = 0;
    RoundedImageView searchSummaryImage;
    RoundedImageView searchSelectedImage;
    TextView searchSummary;
    TextView   unseenCountView;
    SearchCriteria searchCriteria;
	OnClickedListener listener;

    public SearchCriteriaView(Context context) {
        super(context);
        init(null);
    }

    public SearchCriteriaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SearchCriteriaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        if (activated) {
            searchSummaryImage.setVisibility(View.GONE);
            searchSelectedImage.setVisibility(View.VISIBLE);
        } else {
            searchSummaryImage.setVisibility(View.VISIBLE);
            searchSelectedImage.setVisibility(View.GONE);
        }
    }

	public void setOnClickedListener(OnClickedListener listener) {
		this.listener = listener;
	}

    public SearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    /**
     * Null criteria are replaced with Searches.getDefault(), so the later calls on
     * this.searchCriteria and getImageResourceForSearchType can dereference it.
     */
    public void setSearchCriteria(SearchCriteria searchCriteria, int unSeenCount) {
        this.unseenCount = unSeenCount;
        this.searchCriteria = searchCriteria == null ? Searches.getDefault() : searchCriteria;

        // A count of zero or less hides the badge; a count of 3 shows the text "3".
        if (unSeenCount <= 0) {
            unseenCountView.setVisibility(GONE);
        } else {
            unseenCountView.setVisibility(VISIBLE);
            unseenCountView.setText(Integer.toString(unSeenCount));
        }
        if (this.searchCriteria.getImageUrl() != null) {
            // Loads asynchronously; the image arrives through onPrepareLoad, onBitmapLoaded or
            // onBitmapFailed on this view.
            Picasso.with(null).load(this.searchCriteria.getImageUrl().toString()).into(this);
        } else {
            // Icons use CENTER so they keep their size, while loaded bitmaps use CENTER_CROP.
            searchSummaryImage.setScaleType(ImageView.ScaleType.CENTER);
            searchSummaryImage.setImageResource(getImageResourceForSearchType());
        }

        searchSummary.setText(this.searchCriteria.toString());
    }

    /**
     * Any search type not listed in the switch keeps the plain search icon.
     */
    int getImageResourceForSearchType() {
        int result = R.drawable.ic_action_search;
        switch (searchCriteria.getSearchType()) {
            case HISTORY:
                result = R.drawable.ic_action_history;
                break;
            case RECURRING:
                result = R.drawable.ic_action_refresh;
                break;
            case SAVED:
                result = R.drawable.ic_action_bookmark;
                break;
        }
        return result;
    }
	
	void init(AttributeSet attrs) {
		getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SearchCriteriaView, 0, 0).recycle();

        LayoutInflater.from(getContext()).inflate(R.layout.search_criteria_view, this, true);

        // One rounded grey background drawable is shared by the summary and selected images.
        Drawable background = RoundedDrawable.fromDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.mid_grey)));

        searchSummary = (TextView) findViewById(R.id.search_summary);
        searchSummaryImage = (RoundedImageView) findViewById(R.id.search_summary_image);
        searchSummaryImage.setBackgroundDrawable(background);
        // A gallery placeholder stays until setSearchCriteria sets a real image or icon.
        searchSummaryImage.setImageResource(R.drawable.ic_action_gallery);
        searchSummaryImage.setScaleType(ImageView.ScaleType.CENTER);
        searchSummaryImage.setClickable(true);
        searchSummaryImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSearchImageClicked(SearchCriteriaView.this);
                }
            }
        });

        searchSelectedImage = (RoundedImageView) findViewById(R.id.selected_state);
        searchSelectedImage.setBackgroundDrawable(background);
        searchSelectedImage.setClickable(true);
        searchSelectedImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSearchImageClicked(SearchCriteriaView.this);
                }
            }
        });

        this.setClickable(true);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSearchViewClicked(SearchCriteriaView.this);
                }
            }
        });
        this.setLongClickable(true);
        // The long press is consumed only when a listener exists; without one it returns false and
        // the press is not treated as handled.
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onSearchViewLongClicked(SearchCriteriaView.this);
                    return true;
                }
                return false;
            }
        });

        // setSearchCriteria writes to this badge, so it must not be called before init has run.
        unseenCountView = (TextView)findViewById(R.id.unread_count);
	}

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        searchSummaryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        searchSummaryImage.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        searchSummaryImage.setScaleType(ImageView.ScaleType.CENTER);
        searchSummaryImage.setImageResource(getImageResourceForSearchType());
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        searchSummaryImage.setScaleType(ImageView.ScaleType.CENTER);
        searchSummaryImage.setImageResource(getImageResourceForSearchType());
    }
}
