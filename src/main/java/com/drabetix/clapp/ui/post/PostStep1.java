/*
 * First wizard page: collects the reply email, the search area and the category for a new posting.
 * The email defaults to the first device account whose name matches an email pattern, and the area
 * and category come from the saved search criteria. The location and category selectors open
 * picker activities, and their results replace the current choices. validate checks all three
 * values and writes them into the PostingItem only when every check passes.
 */
package com.drabetix.clapp.ui.post;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.SearchAreas;
import com.drabetix.clapp.ui.activities.CategoryListActivity;
import com.drabetix.clapp.ui.searcharea.LocationListActivity;
import com.drabetix.clapp.ui.widgets.GenericSelector;
import com.drabetix.clapplib.Categories;
import com.drabetix.clapplib.Category;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.GsonUtil;
import com.drabetix.clapplib.PostingItem;
import com.drabetix.clapplib.SearchArea;
import com.drabetix.clapplib.SearchCriteria;

import java.util.regex.Pattern;

public class PostStep1 extends Fragment implements WizardPageEvents {
	public PostStep1() {
	}

	private GenericSelector categoryView = null;
	private Category category = null;

	private GenericSelector locationView = null;
	private SearchArea searchArea = null;

	private EditText emailEdit = null;
	private String email = "";

	private final int LOOKUP_CATEGORY_ACTIVITY = 1;
	private final int LOOKUP_LOCATION_REPLACE_ACTIVITY = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.post_step_1, container, false);

		// find default account
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		// Takes the first account whose name matches the email pattern. If no account matches,
		// email stays empty and validate will ask for one.
		Account[] accounts = AccountManager.get(getActivity()).getAccounts();
		for (Account account: accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				email = account.name;
				break;
			}
		}

		emailEdit = (EditText)rootView.findViewById(R.id.email);
		emailEdit.setText(email);

		SearchCriteria searchCriteria = SearchCriteria.fromPreferences(getActivity());

		// With no saved search areas the default area is used; otherwise only the first saved area
		// is taken.
		if (searchCriteria.getSearchAreaCount() == 0) {
			searchArea = SearchAreas.getDefaultSearchArea();
		}
		else {
			searchArea = searchCriteria.getSearchArea(0);
		}

		locationView = (GenericSelector)rootView.findViewById(R.id.select_location);
		locationView.setLabel(searchArea.getName());
		locationView.setShowHasChildren(true);
		locationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lookupLocation();
			}
		});

		categoryView = (GenericSelector)rootView.findViewById(R.id.select_category);
		category = searchCriteria.getCategory();

		// The saved category's name is used directly as the selector label.
		categoryView.setLabel(category.name());

		categoryView.setShowHasChildren(true);
		categoryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lookupCategory();
			}
		});

		return rootView;
	}

	private void bindDataFields() {
		email = emailEdit.getText().toString();
	}

	protected void lookupCategory() {
		Intent intent = new Intent(getActivity(), CategoryListActivity.class);
		// Sends the current category code under "categoryCode", the same key read back from the
		// result in onActivityResult.
		intent.putExtra("categoryCode", category.code());
		startActivityForResult(intent, LOOKUP_CATEGORY_ACTIVITY);
	}

	protected void lookupLocation() {
		Intent intent = new Intent(getActivity(), LocationListActivity.class);
		intent.setData(ClappContract.Locations.CONTENT_URI);
		startActivityForResult(intent, LOOKUP_LOCATION_REPLACE_ACTIVITY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// just set the edit control to the results
		// we'll get the results into our key fields during the validation logic
		// (the location list answers RESULT_FIRST_USER, the category list RESULT_OK)
		if (resultCode == Activity.RESULT_FIRST_USER || resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case LOOKUP_CATEGORY_ACTIVITY:
					// Reads the result extras without a null check, so any OK result is expected
					// to carry the "categoryCode" extra.
					category = Categories.getCategory(data.getExtras().getString("categoryCode"));
					categoryView.setLabel(category.name());
					break;

				case LOOKUP_LOCATION_REPLACE_ACTIVITY:
					// The chosen area arrives as a JSON string under "searchArea" and is decoded
					// with the shared Gson instance.
					searchArea = GsonUtil.getSharedInstance().fromJson(data.getExtras().getString("searchArea"), SearchArea.class);
					locationView.setLabel(searchArea.getName());
					break;
			}
		}
	}

	@Override
	public void activate(PostingItem item) {
	}

	@Override
	public boolean validate(PostingItem item) {
		boolean bres = false;

		bindDataFields();

		// If the area or category is null, validate returns false without setting any error on
		// screen.
		if (searchArea != null && category != null) {
			// An empty email and a badly formed email get different errors, both shown on the
			// email field.
			if (email.length() == 0) {
				emailEdit.setError("An email address is required");
			}
			else {
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				if (!emailPattern.matcher(email).matches()) {
					emailEdit.setError("A VALID email address is required");
				} else {
					// all ok, write the fields to the item and return true
					item.setLocation(searchArea).setCategory(category).setEmailAddress(email);
					bres = true;
				}
			}
		}

		return bres;
	}

}
