/*
 * Lets the user pick a category in two levels. A spinner lists the root categories, and the list
 * below shows the categories of the chosen class with letter fast-scroll. The incoming
 * categoryCode extra decides the starting class and the row scrolled into view. Tapping a row
 * returns RESULT_OK with that row's code through done, and the cancel icon finishes without
 * setting a result. setCategoryClass uses recyclerView, so onCreate assigns it before the first
 * call.
 */
package com.drabetix.clapp.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.l4digital.fastscroll.FastScroller;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.ui.widgets.GenericSelector;
import com.drabetix.clapplib.Categories;
import com.drabetix.clapplib.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryListActivity extends AppCompatActivity {
    private static final int CATEGORIES_ACTIVITY = 2;

    FastScrollRecyclerView recyclerView;
    /**
     * Loaded once when the activity is constructed; spinner positions index straight into this
     * list.
     */
    List<Category> rootCategories;

    public CategoryListActivity() {
        rootCategories = Categories.getRootCategories();
    }

    /**
     * Swaps in a new adapter for the given class, passing 1 through as the third argument. When a
     * starting category is given, it scrolls to the row whose code matches case-insensitively. If
     * several rows match, the last one wins. If none matches, select stays -1.
     */
    protected void setCategoryClass(int categoryClass, Category startingCategory) {
        List<Category> categories = Categories.getCategories(this, categoryClass, 1);
        recyclerView.setAdapter(new CategoryAdapter(categories));

        if (startingCategory != null) {
            int select = -1;

            for (int ii = 0; ii < categories.size(); ii++){
                // Example: starting code "abc" matching a row "ABC" at index 3 sets select to 3,
                // and the list scrolls there.
                if (startingCategory.code().equalsIgnoreCase(categories.get(ii).code())) {
                    select = ii;
                }
            }

            recyclerView.scrollToPosition(select);
        }
    }

    @Override
	public void onCreate(final Bundle icicle) {
		Clapp.setActivityTheme(this);
		super.onCreate(icicle);

        Bundle extras = getIntent().getExtras();
        // Extras are read without a null check, so the caller must always supply categoryCode.
        String categoryCode = extras.getString("categoryCode");
        Category category = Categories.getCategory(categoryCode);

		setContentView(R.layout.activity_category_select);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Select Category");
        // The cancel icon only finishes, so the caller gets the platform default RESULT_CANCELED
        // unless something else set a result.
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
        toolbar.setNavigationContentDescription("Cancel");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });

        final Intent intent = getIntent();
		assert intent.getExtras() != null;

	    final Spinner spinner = (Spinner) findViewById(R.id.category_spinner);

        List<String> categoryLabels = new ArrayList<>();
        // Set to the last root category whose class equals the incoming category's class, or left
        // at -1 if none does.
        int startingIndex = -1;

        // Example: roots with classes 1, 2 and 3 and an incoming class of 2 give startingIndex 1,
        // and the labels hold all three names in order.
        for (int ii = 0; ii < rootCategories.size(); ii++) {
            if (rootCategories.get(ii).categoryClass() == category.categoryClass()) {
                startingIndex = ii;
            }

            categoryLabels.add(rootCategories.get(ii).name());
        }

        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<> (
                this,
                android.R.layout.simple_spinner_item,
                categoryLabels );

        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(categoryAdapter);
        spinner.setSelection(startingIndex);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a class in the spinner reloads the list with nothing preselected. The
                // spinner also reports its starting class once laid out; that keeps the incoming
                // category.
                int categoryClass = rootCategories.get(position).categoryClass();
                setCategoryClass(categoryClass, categoryClass == category.categoryClass() ? category : null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        // Must be assigned before setCategoryClass runs below; the spinner's first selection
        // callback comes after layout, so it also finds it set.
        recyclerView = (FastScrollRecyclerView) findViewById(android.R.id.list);
        RecyclerView.LayoutManager recyclerLayout = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(recyclerLayout);
        recyclerView.setHasFixedSize(true);

        // The initial fill shows the incoming category's class with that category scrolled into
        // view.
        setCategoryClass(category.categoryClass(), category);
	}

    void done(int activityResult, String categoryCode) {
        Intent intent = new Intent();
        // The chosen code goes back to the caller under the same extra name this screen reads on
        // entry.
        intent.putExtra("categoryCode", categoryCode);
        setResult(activityResult, intent);
        finish();
    }

    /**
     * Sets only a result code, with no data intent.
     */
    void done(int activityResult) {
        setResult(activityResult);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    /**
     * Adapter over one fixed list per class. A class change replaces the adapter rather than
     * mutating this list.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> implements FastScroller.SectionIndexer {
        List<Category> categories;

        public CategoryAdapter(List<Category> categories) {
            this.categories = categories;
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.criteria_select, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            holder.bind(categories.get(position));
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public String getSectionText(int i) {
            // The fast-scroll bubble shows the first character of the name, e.g. "Antiques" gives
            // "A"; the name must be non-empty.
            return categories.get(i).name().substring(0, 1);
        }
    }

    /**
     * Each item view must itself be a GenericSelector. The click listener is created once per
     * holder and reads the category field, so it reports whichever row was bound most recently.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        GenericSelector selector;
        Category category;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            selector = (GenericSelector) itemView;
            selector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    done(RESULT_OK, category.code());
                }
            });
        }

        public void bind(Category category) {
            selector.setLabel(category.name());
            selector.setShowHasChildren(category.hasChildren());

            // Stored so the listener set up in the constructor returns the code of the row
            // currently shown, even after the holder is recycled.
            this.category = category;
        }
    }
}
