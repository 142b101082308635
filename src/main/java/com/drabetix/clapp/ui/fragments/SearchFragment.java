/*
 * Builds a themed, scrollable form for editing one SearchCriteria and reports edits, search
 * requests and form height to the nearest parent implementing OnSearchListener. onInflate may set
 * the mode from layout attributes; onCreateView picks the theme, inflates the root, watches the
 * criteria holder's height and calls createViews, which binds the fixed widgets and builds the
 * reusable category selector and recurring checkbox. onViewCreated then supplies a default
 * criteria if none was set and calls updateViews, which rebuilds the category-dependent rows
 * through the new* factories, each registering its row in viewTable, before setFieldValues pushes
 * the criteria into them through the matching set* methods. Widget listeners write straight into
 * the shared searchCriteria and call onContentChanged, which stays silent while blockChanged is
 * set during a rebuild. Category and location pickers run as separate activities whose results
 * update the criteria and trigger another rebuild.
 */
package com.drabetix.clapp.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapp.ui.activities.CategoryListActivity;
import com.drabetix.clapp.ui.dialog.PromptAction;
import com.drabetix.clapp.ui.searcharea.LocationSelectionActivity;
import com.drabetix.clapp.ui.searcharea.SearchLocationActivity;
import com.drabetix.clapp.ui.util.FragmentUtils;
import com.drabetix.clapp.ui.widgets.ClearableEditText;
import com.drabetix.clapp.ui.widgets.GenericSelector;
import com.drabetix.clapp.ui.widgets.TabFragmentInterface;
import com.drabetix.clapp.ui.widgets.TintImageView;
import com.drabetix.clapplib.Categories;
import com.drabetix.clapplib.Category;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.GsonUtil;
import com.drabetix.clapplib.SearchArea;
import com.drabetix.clapplib.SearchCriteria;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Hashtable;
import java.util.List;

import org.joda.time.format.ISODateTimeFormat;

/**
 * The editor-action callback moves focus or starts a search, and the scroll callback drops focus
 * once a list starts being touch-scrolled.
 */
public class SearchFragment extends Fragment implements TextView.OnEditorActionListener, AbsListView.OnScrollListener, TabFragmentInterface {
    /**
     * Mode steers several choices: Search and Edit use the app theme while Refine uses the dark
     * theme and primary colour, only Search inflates the options menu, Edit hides the search
     * button, and only Edit shows the notification row with its recurring checkbox.
     */
    public enum Mode {
        Search(0), Edit(1), Refine(2);

        int value;

        public int getValue() {
            return value;
        }

        /**
         * Any value other than 0 or 1 falls through to Refine, so toMode(7) gives Refine.
         */
        public static Mode toMode(int mode) {
            return mode == 0 ? Search : mode == 1 ? Edit : Refine;
        }

        Mode(int value) {
            this.value = value;
        }
    };

    /**
     * Found through FragmentUtils.getParent rather than held as a field, so it is looked up again
     * on each report.
     */
    public interface OnSearchListener {
        public void onContentChanged(SearchCriteria searchCriteria);

        public void onSearch(SearchCriteria searchCriteria);

        public void onContentSizeChanged(int height);
    };

    /**
     * These ids double as view tags and viewTable keys and are compared ignoring case, so a
     * category attribute whose id matches one of them, e.g. "Today", is routed to the fixed
     * criteria setter instead of being stored as an attribute.
     */
    final String ID_RECURRING = "recurring";
    final String ID_SORT = "sort";
    final String ID_VALUE_LOW = "lowValue";
    final String ID_VALUE_HIGH = "highValue";
    final String ID_IMAGES = "images";
    final String ID_TITLES = "titles";
    final String ID_TODAY = "today";

    protected Mode mode = Mode.Search;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private final int CATEGORY_REQUEST = 1;
    private final int LOCATION_REQUEST = 2;
    LayoutInflater layoutInflater;
    Context contextThemeWrapper;
    protected SearchCriteria searchCriteria;
    /**
     * Maps each criteria id to its row view; filled by the new* factories and read by the set*
     * methods, which skip ids that have no entry. A later put for the same id replaces the earlier
     * row.
     */
    protected Hashtable<String, View> viewTable;
    private LinearLayout criteriaViewHolder;
    ScrollView root;

    @BindView(R.id.search_criteria_term) ClearableEditText searchTerm;
    @BindView(R.id.action_search) TintImageView searchButton;
    @BindView(R.id.location_selector) TextView locationSelector;

    @BindView(R.id.searchterm_header) View searchTermHeading;
    @BindView(R.id.misc_header) View notificationHeading;
    @BindView(R.id.category_header) View categoryHeading;
    @BindView(R.id.common_header) View commonHeading;
    @BindView(R.id.today_header) View todayHeading;
    @BindView(R.id.filter_header) View filterHeading;

    private View recurringCriteria;

    private GenericSelector categoryCriteria;

    ViewTreeObserver.OnPreDrawListener criteriaViewListener;
    /**
     * Starts at -1 so the first pre-draw pass, whose measured height is at least 0, always reports
     * a size.
     */
    int stashedHeight = -1;

    /**
     * Passing root as parent gives the new view layout params for the ScrollView, while
     * attachToRoot false leaves the caller to add it into the right container; when root is still
     * null, as for the root layout itself, no parent params apply.
     */
    View inflate(int resId) {
        return layoutInflater.inflate(resId, root, false);
    }

    public void cancelActions() {
        // nothing
    }

    /**
     * Goes through onSearch, so the missing-location check applies here as well.
     */
    public void defaultAction() {
        onSearch(searchCriteria);
    }

    public boolean shouldGoBack() {
        return true;
    }

    /**
     * Throws ClassCastException when no parent implements OnSearchListener; since every change
     * report and height report comes through here, such a fragment fails on its first pre-draw
     * pass.
     */
    OnSearchListener getListener() {
        OnSearchListener listener = FragmentUtils.getParent(this, OnSearchListener.class);
        if (listener == null) {
            throw new ClassCastException(getClass().getSimpleName() + " must implement OnSearchListener");
        }

        return listener;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Reads index 0 of the SearchFragment styleable, defaulting to Search's value 0 when the
        // attribute is absent; recycle returns the array and must follow the read.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SearchFragment);
        mode = Mode.toMode(styledAttributes.getInt(0, Mode.Search.getValue()));
        styledAttributes.recycle();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only Search mode adds the menu carrying the save action.
        if (mode == Mode.Search) {
            inflater.inflate(R.menu.search_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Only action_save is consumed; any other item returns false so the activity or other
        // fragments can handle it.
        switch (item.getItemId()) {
                case R.id.action_save:
                    onSaveSearch(searchCriteria);
                    handled = true;
                    break;
        }
        return handled;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Mode must be set before the view is created, because the theme chosen here is baked into
        // the inflater used for every row.
        if (mode == Mode.Edit || mode == Mode.Search) {
            contextThemeWrapper = new ContextThemeWrapper(getActivity(), Clapp.getAppThemeResId());
        } else {
            contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Dark);
        }
        // Every later inflate() call uses this cloned inflater, so all criteria rows pick up the
        // chosen theme.
        layoutInflater = inflater.cloneInContext(contextThemeWrapper);
        root = (ScrollView) inflate(R.layout.fragment_search);
        if (mode == Mode.Edit || mode == Mode.Search) {
            root.setBackgroundColor(Clapp.getThemeBackgroundColor());
        } else {
            root.setBackgroundColor(Clapp.getThemePrimaryColor(contextThemeWrapper));
        }
        criteriaViewHolder = (LinearLayout) root.findViewById(R.id.search_criteria_viewholder);

        viewTable = new Hashtable<>();

        /*
         * Report height changes of the criteria viewholder to the listener.
         */
        criteriaViewListener = new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Runs before every frame; comparing with stashedHeight means the listener hears
                // only real changes, e.g. 480 then 480 reports once, and returning true lets the
                // frame draw.
                int newHeight = criteriaViewHolder.getMeasuredHeight();
                if (newHeight != stashedHeight) {
                    stashedHeight = newHeight;
                    getListener().onContentSizeChanged(stashedHeight);
                }
                return true;
            }
        };

        criteriaViewHolder.getViewTreeObserver().addOnPreDrawListener(criteriaViewListener);

        createViews();

        // Keeps the soft keyboard hidden when the form first appears, even though the search term
        // field can take focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Removing the listener stops the observer calling into the old holder and listener after
        // the view is gone.
        criteriaViewHolder.getViewTreeObserver().removeOnPreDrawListener(criteriaViewListener);
        super.onDestroyView();
    }

    String getLocationsName() {
        String locations;

        // Joins area names with ", ", so areas named A and B give "A, B"; with no areas the
        // selector shows the prompt text.
        if (searchCriteria.getSearchAreas().size() > 0) {
            locations = "";
            for (SearchArea searchArea : searchCriteria.getSearchAreas()) {
                if (locations.length() > 0) {
                    locations += ", ";
                }
                locations += searchArea.getName();
            }
        } else {
            locations = "Select Location";
        }
        return locations;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Criteria given earlier through setSearchCriteria are kept; this is the first updateViews
        // call, and it needs createViews from onCreateView to have built categoryCriteria and the
        // headings.
        if (searchCriteria == null) {
            searchCriteria = Searches.getDefault();
        }
        updateViews();
    }

    /**
     * May be called before the view exists, in which case the values are only stored; afterwards
     * the rows are rebuilt, but the theme and search button chosen at view creation stay.
     */
    public void setSearchCriteria(SearchCriteria searchCriteria, Mode mode) {
        this.mode = mode;
        this.searchCriteria = searchCriteria == null ? Searches.getDefault() : searchCriteria;
        if (getView() != null) {
            updateViews();
        }
    }

    public SearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void cancelEdit() {
        // Needs the view to exist, since getView() is dereferenced; it falls back to the
        // activity's focus when no focused view lies inside this fragment.
        View v = getView().findFocus();
        if (v == null) {
            v = getActivity().getCurrentFocus();
        }

        if (null != v) {
            v.clearFocus();
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /*
     * Called when the category and/or location are changed. Also creates the entire layout.
     */
    boolean blockChanged = false;

    /**
     * Rebuilds every category-dependent row and refills all values; blockChanged is held true
     * throughout so the setText and setChecked calls made while refilling do not reach the
     * listener as user edits.
     */
    protected void updateViews() {
        blockChanged = true;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup categoryContainer = (ViewGroup) categoryHeading.findViewById(R.id.criteria_header);
        ViewGroup commonContainer = (ViewGroup) commonHeading.findViewById(R.id.criteria_header);
        ViewGroup todayContainer = (ViewGroup) todayHeading.findViewById(R.id.criteria_header);
        ViewGroup filterContainer = (ViewGroup) filterHeading.findViewById(R.id.criteria_header);

        if (mode == Mode.Edit) {
            notificationHeading.setVisibility(View.VISIBLE);
        } else {
            notificationHeading.setVisibility(View.GONE);
        }

        searchTermHeading.setVisibility(View.VISIBLE);

        locationSelector.setText(getLocationsName());

        // categoryCriteria is one view reused across rebuilds; it must be detached by
        // removeAllViews first, because addView rejects a child that still has a parent.
        categoryContainer.removeAllViews();
        categoryContainer.addView(categoryCriteria, layoutParams);

        Category category = searchCriteria.getCategory();

        commonContainer.removeAllViews();
        // The pictures-only row appears only for categories with images, so its viewTable entry
        // may point to a row from an earlier category.
        if (category.hasImages()) {
            View v = newBoolean("Pictures Only", ID_IMAGES);
            commonContainer.addView(v, layoutParams);
        }
        View v = newBoolean("Search in Title", ID_TITLES);
        commonContainer.addView(v, layoutParams);

        todayContainer.removeAllViews();
        v = newBoolean("Posted Today", ID_TODAY);
        todayContainer.addView(v, layoutParams);

        filterContainer.removeAllViews();
        if (category.hasValue()) {
            // Labels combine with the category's valueName, e.g. "Low " followed by that name.
            v = newNumber("Low " + category.valueName(), ID_VALUE_LOW);
            filterContainer.addView(v, layoutParams);

            v = newNumber("High " + category.valueName(), ID_VALUE_HIGH);
            filterContainer.addView(v, layoutParams);
        }

        // Unknown or non-searchable attribute types add nothing; the continue matters because v
        // still holds the previous row, which would otherwise be added a second time.
        for (Category.Attribute attribute : category.attributes()) {

            if (attribute.isSearchable()) {
                if (attribute.type().equalsIgnoreCase("int")) {
                    v = newNumber(attribute.name(), attribute.id());
                } else if (attribute.type().equalsIgnoreCase("select")) {
                    v = newSelection(attribute.name(), attribute.options(), attribute.id());
                } else if (attribute.type().equalsIgnoreCase("boolean")) {
                    v = newBoolean(attribute.name(), attribute.id());
                } else if (attribute.type().equalsIgnoreCase("text")) {
                    v = newText(attribute.name(), attribute.id());
                } else if (attribute.type().equalsIgnoreCase("date")) {
                    v = newDate(attribute.name(), attribute.id());
                } else {
                    continue;
                }

                filterContainer.addView(v, layoutParams);
            }
        }

        // Must follow row creation, because the set* methods ignore ids with no row in viewTable.
        setFieldValues();
        blockChanged = false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // NEXT moves focus to the next view on the right and reports false when there is none, so
        // the default handling applies; DONE is consumed with no action.
        boolean handled = true;
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT: {
                View tmpView = v.getParent().focusSearch(v, View.FOCUS_RIGHT);
                if (tmpView != null) {
                    tmpView.requestFocus();
                    break;
                }
                handled = false;
                break;
            }

            case EditorInfo.IME_ACTION_SEARCH:
                onSearch(searchCriteria);
                break;

            case EditorInfo.IME_ACTION_DONE:
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    View newBoolean(final String labelString, final String id) {
        View v = inflate(R.layout.criteria_material_checkbox);

        TextView tv = (TextView) v.findViewById(R.id.criteria_label);
        tv.setText(labelString);

        CompoundButton check = (CompoundButton) v.findViewById(R.id.criteria_checkbox);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fixed ids go to their dedicated setters; any other id is stored as "1" when
                // checked and removed when unchecked, the form setFieldValues reads back through
                // Integer.parseInt.
                String thisId = (String) buttonView.getTag();
                if (thisId.equalsIgnoreCase(ID_IMAGES)) {
                    searchCriteria.setHasImages(isChecked);
                } else if (thisId.equalsIgnoreCase(ID_RECURRING)) {
                    searchCriteria.setRecurring(isChecked);
                } else if (thisId.equalsIgnoreCase(ID_TITLES)) {
                    searchCriteria.setInTitle(isChecked);
                } else if (thisId.equalsIgnoreCase(ID_TODAY)) {
                    searchCriteria.setOnlyToday(isChecked);
                } else {
                    if (isChecked) {
                        searchCriteria.setSearchAttribute(thisId, "1");
                    } else {
                        searchCriteria.clearSearchAttribute(thisId);
                    }
                }
                onContentChanged(searchCriteria);
            }
        });
        // The listener reads this tag, so it has to be set before any programmatic setChecked from
        // setBoolean.
        check.setTag(id);

        viewTable.put(id, v);

        return v;
    }

    void setBoolean(final String id, boolean value) {
        if (viewTable.containsKey(id)) {
            View v = viewTable.get(id);
            CompoundButton check = (CompoundButton) v.findViewById(R.id.criteria_checkbox);
            check.setChecked(value);
        }
    }

    View newSelection(final String labelString, List<Category.Option> options, final String id) {
        // Item positions match option positions, which onItemSelected relies on when it maps a
        // position back through attribute.option(position).
        String[] items = new String[options.size()];

        for (int i = 0; i < items.length; i++) {
            items[i] = options.get(i).display();
        }

        return newSelection(labelString, items, id);
    }

    View newSelection(String labelString, String[] items, final String id) {
        View v = inflate(R.layout.criteria_material_dropdown);

        TextView tv = (TextView) v.findViewById(R.id.criteria_label);
        tv.setText(labelString);

        Spinner s = (Spinner) v.findViewById(R.id.criteria_dropdownlist);
        s.setPrompt(labelString);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(contextThemeWrapper, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        s.setAdapter(adapter);
        s.setTag(id);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String thisId = (String) parent.getTag();
                // For sort the position itself becomes the sort value; for attributes position 0
                // clears the attribute, so the first option means no filter, and any other
                // position stores that option's value.
                if (thisId.equalsIgnoreCase(ID_SORT)) {
                    searchCriteria.setSort(SearchCriteria.Sort.getValue(position));
                } else {
                    if (position == 0) {
                        searchCriteria.clearSearchAttribute(thisId);
                    } else {
                        Category category = searchCriteria.getCategory();
                        Category.Attribute attribute = category.findAttributeById(thisId);
                        searchCriteria.setSearchAttribute(thisId, attribute.option(position).value());
                    }
                }
                onContentChanged(searchCriteria);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                String thisId = (String) parent.getTag();
                searchCriteria.clearSearchAttribute(thisId);
            }
        });
        viewTable.put(id, v);

        return v;
    }

    void setSelected(final String id, int selectedIndex) {
        if (viewTable.containsKey(id)) {
            View v = viewTable.get(id);
            Spinner s = (Spinner) v.findViewById(R.id.criteria_dropdownlist);
            s.setSelection(selectedIndex);
        }
    }

    View newDate(String labelString, final String id) {
        View v = inflate(R.layout.criteria_material_date);

        TextView tv = ButterKnife.findById(v, R.id.criteria_label);
        tv.setText(labelString);

        GenericSelector selectorView = ButterKnife.findById(v, R.id.criteria_select);
        selectorView.setShowHasChildren(true);
        selectorView.setLabel("Any");

        selectorView.setTag(id);
        selectorView.setOnClearClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked selector's tag is the attribute id; its row is found again through
                // viewTable to reset the label to "Any".
                String clickedId = (String) v.getTag();
                GenericSelector selectorView = ButterKnife.findById(viewTable.get(clickedId), R.id.criteria_select);

                selectorView.setLabel("Any");
                searchCriteria.clearSearchAttribute(clickedId);

                onContentChanged(searchCriteria);
            }
        });

        selectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String clickedId = (String) v.getTag();
                DatePickerDialog newFragment = new DatePickerDialog();
                newFragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog calendarDatePickerDialog, int year, int month, int dayOfMonth) {
                        // The picker reports months from zero, hence month + 1, so month 0 is
                        // written as 01; the zero-padded year-month-day form is the ISO date that
                        // setDate accepts when refilling.
                        String date = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth);
                        GenericSelector selectorView = ButterKnife.findById(viewTable.get(clickedId), R.id.criteria_select);
                        selectorView.setLabel(date);
                        searchCriteria.setSearchAttribute(clickedId, date);
                        onContentChanged(searchCriteria);
                    }
                });

                // Shown through the activity's platform FragmentManager, not the support one used
                // by this fragment.
                newFragment.show(getActivity().getFragmentManager(), "datePicker");
            }
        });

        viewTable.put(id, v);

        return v;
    }

    /**
     * Like the other setters, this does nothing for an id with no registered view. A null, empty
     * or non-ISO date shows "Any"; only a parseable date is shown as is.
     */
    void setDate(final String id, String date) {
        if (!viewTable.containsKey(id)) {
            return;
        }
        GenericSelector gs = ButterKnife.findById(viewTable.get(id), R.id.criteria_select);
        if (TextUtils.isEmpty(date)) {
            date = "Any";
        } else {
            try {
                // The parse only checks the format; its result is discarded and the original
                // string is shown.
                ISODateTimeFormat.date().parseDateTime(date);
            } catch (IllegalArgumentException e) {
                date = "Any";
            }
        }

        gs.setLabel(date);
    }

    View newText(String labelString, final String id) {
        View v = inflate(R.layout.criteria_material_text);

        TextInputLayout etp = ButterKnife.findById(v, R.id.criteria_value_layout);
        etp.setHint(labelString);

        final EditText et = ButterKnife.findById(v, R.id.criteria_value);
        et.setTag(id);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text removes the attribute; any other text is stored exactly as typed.
                String thisId = (String) et.getTag();
                if (s.length() == 0) {
                    searchCriteria.clearSearchAttribute(thisId);
                } else {
                    searchCriteria.setSearchAttribute(thisId, s.toString());
                }
                onContentChanged(searchCriteria);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        viewTable.put(id, v);

        return v;
    }

    void setText(final String id, String text) {
        if (viewTable.containsKey(id)) {
            View v = viewTable.get(id);

            EditText numberEdit = ButterKnife.findById(v, R.id.criteria_value);
            numberEdit.setText(text);
        }
    }

    View newNumber(final String labelString, final String id) {
        View v = inflate(R.layout.criteria_material_number);

        final TextInputEditText et = ButterKnife.findById(v, R.id.criteria_value);
        TextInputLayout etp = ButterKnife.findById(v, R.id.criteria_value_layout);
        etp.setHint(labelString);
        et.setTag(id);

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Low and high values are parsed to int, with empty text stored as -1 for no
                // limit; other number attributes are stored as raw text. A failed parse returns
                // before onContentChanged, so the listener is not told.
                String thisId = (String) et.getTag();
                String thisValue = s.toString();
                try {
                    if (thisId.equalsIgnoreCase(ID_VALUE_HIGH)) {
                        if (!TextUtils.isEmpty(thisValue)) {
                            // Integer.parseInt throws NumberFormatException for text outside int
                            // range, for example 2147483648, and also for anything that is not
                            // digits; the last value that fitted then stays.
                            searchCriteria.setMax(Integer.parseInt(thisValue));
                        } else {
                            searchCriteria.setMax(-1);
                        }
                    } else if (thisId.equalsIgnoreCase(ID_VALUE_LOW)) {
                        if (!TextUtils.isEmpty(thisValue)) {
                            searchCriteria.setMin(Integer.parseInt(thisValue));
                        } else {
                            searchCriteria.setMin(-1);
                        }
                    } else {
                        if (!TextUtils.isEmpty(thisValue)) {
                            searchCriteria.setSearchAttribute(thisId, thisValue);
                        } else {
                            searchCriteria.clearSearchAttribute(thisId);
                        }
                    }
                } catch (NumberFormatException e) {
                    return;
                }
                onContentChanged(searchCriteria);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        viewTable.put(id, v);

        return v;
    }

    /**
     * Negative values mean unset and show an empty field, so -1 gives "" and 250 gives "250".
     */
    void setNumber(final String id, int value) {
        if (viewTable.containsKey(id)) {
            View v = viewTable.get(id);
            EditText numberEdit = (EditText) v.findViewById(R.id.criteria_value);
            if (value < 0) {
                numberEdit.setText("");
            } else {
                numberEdit.setText(Integer.toString(value));
            }
        }
    }

    /**
     * The selector itself is the inflated view and is not registered in viewTable; its tag is an
     * int, unlike the string tags of the criteria rows.
     */
    GenericSelector newSelector(String labelString, int tag, View.OnClickListener clickListener) {
        GenericSelector selector = (GenericSelector) inflate(R.layout.criteria_select);
        selector.setOnClickListener(clickListener);
        selector.setTag(tag);
        selector.setLabel(labelString);
        selector.setValue("");

        return selector;
    }

    /*
     * One-time initialization of views (not category/location dependent).
     */
    protected void createViews() {
        // Assigns the @BindView fields; the six headings are then looked up again from root by the
        // same ids.
        ButterKnife.bind(this, root);

        locationSelector.setTextColor(Clapp.getThemeAccentColor(contextThemeWrapper));

        searchTermHeading = ButterKnife.findById(root, R.id.searchterm_header);
        notificationHeading = ButterKnife.findById(root, R.id.misc_header);
        categoryHeading = ButterKnife.findById(root, R.id.category_header);
        commonHeading = ButterKnife.findById(root, R.id.common_header);
        todayHeading = ButterKnife.findById(root, R.id.today_header);
        filterHeading = ButterKnife.findById(root, R.id.filter_header);

        // Built once and placed under the notification heading, whose visibility updateViews sets
        // from the mode.
        recurringCriteria = newBoolean("Notify me of new items", ID_RECURRING);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup notificationContainer = (ViewGroup) notificationHeading.findViewById(R.id.criteria_header);
        notificationContainer.addView(recurringCriteria, layoutParams);

        // In Edit mode the button is hidden, leaving IME search and defaultAction as the ways to
        // search.
        if (mode != Mode.Edit) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSearch(searchCriteria);
                }
            });
        } else {
            searchButton.setVisibility(View.GONE);
        }

        // Every keystroke writes the terms and reports a change; the setText in setFieldValues
        // also fires this watcher, which blockChanged silences during a rebuild.
        final EditText et = searchTerm.getEditText();

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String thisValue = s.toString();
                searchCriteria.setSearchTerms(thisValue);
                onContentChanged(searchCriteria);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearch(searchCriteria);
                    handled = true;
                }

                return handled;
            }
        });

        locationSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookupLocation();
            }
        });

        // Created once with an empty label and reused by every updateViews; its click opens the
        // category picker.
        categoryCriteria = newSelector("", -1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookupCategory();
            }
        });
        categoryCriteria.setShowHasChildren(true);
        categoryCriteria.setLabelColor(Clapp.getThemeAccentColor(contextThemeWrapper));
    }

    /*
     * Category/location dependent views.
     */
    protected void setFieldValues() {
        // Recurring is refilled only in Edit mode, where its row is visible; the other fixed
        // criteria are refilled in every mode.
        searchTerm.getEditText().setText(searchCriteria.getSearchTerms());

        if (mode == Mode.Edit) {
            setBoolean(ID_RECURRING, searchCriteria.isRecurring());
        }

        categoryCriteria.setLabel(searchCriteria.getCategoryName());

        Category category = searchCriteria.getCategory();

        setBoolean(ID_IMAGES, searchCriteria.hasImages());
        setBoolean(ID_TITLES, searchCriteria.inTitle());
        setBoolean(ID_TODAY, searchCriteria.onlyToday());
        setSelected(ID_SORT, searchCriteria.getSort().getValue());

        // Min and max are refilled only when the category has value rows, matching when
        // updateViews creates them.
        if (category.hasValue()) {
            setNumber(ID_VALUE_HIGH, searchCriteria.getMax());
            setNumber(ID_VALUE_LOW, searchCriteria.getMin());
        }

        // Values are stored as strings. Int attributes show the stored text as typed, which may lie
        // outside int range; boolean ones go through Integer.parseInt, so a non-numeric stored
        // value throws here. A missing value resets the row to its empty state.
        for (Category.Attribute attribute : category.attributes()) {
            String value = searchCriteria.getSearchAttribute(attribute.id());
            if (attribute.type().equalsIgnoreCase("int")) {
                if (value != null) {
                    setText(attribute.id(), value);
                } else {
                    setNumber(attribute.id(), -1);
                }
            } else if (attribute.type().equalsIgnoreCase("boolean")) {
                if (value != null) {
                    int intValue = Integer.parseInt(value);
                    setBoolean(attribute.id(), intValue != 0);
                } else {
                    setBoolean(attribute.id(), false);
                }
            } else if (attribute.type().equalsIgnoreCase("select")) {
                if (value != null) {
                    // The found index goes straight to the spinner, whose item positions match the
                    // option list.
                    int selection = attribute.findOptionIndexByValue(value);
                    setSelected(attribute.id(), selection);
                } else {
                    setSelected(attribute.id(), 0);
                }
            } else if (attribute.type().equalsIgnoreCase("text")) {
                if (value != null) {
                    setText(attribute.id(), value);
                } else {
                    setText(attribute.id(), "");
                }
            } else if (attribute.type().equalsIgnoreCase("date")) {
                if (value != null) {
                    setDate(attribute.id(), value);
                } else {
                    setDate(attribute.id(), null);
                }
            }
        }
    }

    protected void lookupCategory() {
        // The current code lets the picker start at the current category; the picker's result
        // comes back under the same "categoryCode" key.
        Intent intent = new Intent(getActivity(), CategoryListActivity.class);
        intent.putExtra("categoryCode", searchCriteria.getCategoryCode());
        startActivityForResult(intent, CATEGORY_REQUEST);
    }

    protected void lookupLocation() {
        List<SearchArea> area = searchCriteria.getSearchAreas();
        SearchArea[] array = new SearchArea[area.size()];
        // Areas travel as a JSON array under "searchAreas" and come back under the same key; a
        // Clapp flag picks which location activity opens.
        Intent intent = new Intent(getActivity(), Clapp.getUseNewLocationSelection() ? SearchLocationActivity.class : LocationSelectionActivity.class).setData(ClappContract.Locations.CONTENT_URI).putExtra("searchAreas", GsonUtil.getSharedInstance().toJson(area.toArray(array), SearchArea[].class));
        startActivityForResult(intent, LOCATION_REQUEST);
    }


    /*
     * Warn if location has not been set.
     */
    void onSaveSearch(SearchCriteria searchCriteria) {
        // With no search area a snackbar asks for a location and nothing is saved; otherwise the
        // save prompt takes over.
        if (searchCriteria.getSearchAreaCount() == 0) {
            SnackbarManager.show(
                    Snackbar.with(getActivity()).type(SnackbarType.MULTI_LINE)
                            .text(getText(R.string.select_location)));

        } else {
            PromptAction.askSaveSearch(getActivity(), searchCriteria);
        }
    }

    /*
     * Warn if location has not been set.
     */
    void onSearch(SearchCriteria searchCriteria) {
        // The listener's onSearch is reached only when at least one search area is set.
        if (searchCriteria.getSearchAreaCount() == 0) {
            SnackbarManager.show(
                    Snackbar.with(getActivity()).type(SnackbarType.MULTI_LINE)
                            .text(getText(R.string.select_location)));

        } else {
            getListener().onSearch(searchCriteria);
        }
    }

    void onContentChanged(SearchCriteria searchCriteria) {
        // Suppressed while updateViews refills the form, so programmatic refills are not reported
        // as edits.
        if (!blockChanged) {
            getListener().onContentChanged(searchCriteria);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored; an OK result is expected to carry extras.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // User has chosen a new category. Rebuild the views and refresh the list.
                case CATEGORY_REQUEST: {
                    Bundle bundle = data.getExtras();
                    // The criteria change comes first so updateViews builds rows for the new
                    // category's attributes; the change is reported after updateViews, whose
                    // blockChanged would otherwise swallow it.
                    searchCriteria.setCategory(Categories.getCategory(bundle.getString("categoryCode")));
                    categoryCriteria.setLabel(searchCriteria.getCategoryName());
                    updateViews();
                    onContentChanged(searchCriteria);

                    break;
                }

                // User has chosen a new location. Rebuild the views and refresh the list.
                case LOCATION_REQUEST: {
                    Bundle bundle = data.getExtras();
                    // Deserialises the same JSON array form that lookupLocation sends and replaces
                    // the criteria's areas with it.
                    SearchArea[] searchAreas = GsonUtil.getSharedInstance().fromJson(bundle.getString("searchAreas"), SearchArea[].class);
                    searchCriteria.setSearchAreas(searchAreas);
                    updateViews();
                    onContentChanged(searchCriteria);

                    break;
                }

                default:
                    break;
            }

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // clear focus when search results scroll
        if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
            View currentFocus = getActivity().getCurrentFocus();
            if (null != currentFocus) {
                currentFocus.clearFocus();
            }
        }
    }
}
