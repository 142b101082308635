/*
 * Runs the home screen: a lockable pager holding four tab fragments, a drawer whose rows either
 * switch pages or launch actions, and either a top tab strip or a bottom bar, chosen by a Clapp
 * setting. Whether a page change starts in the drawer, tab strip, bottom bar or back key, it ends
 * in viewPager.setCurrentItem. The pager listener then calls cancelActions on the tab getActiveTab
 * returns, saves the index under "CurrentTab" in default shared preferences, and syncs the bottom
 * bar and options menu. Fragment callbacks for searching, browsing, editing and locking lead to
 * AdCollectionActivity, SearchDetailActivity or the pager's enabled flag. onCreate must run
 * setupDrawer before onPostCreate or menu preparation, because those read drawerToggle,
 * drawerLayout and drawerView.
 */
package com.drabetix.clapp.ui.home;

import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapp.ui.activities.AboutActivity;
import com.drabetix.clapp.ui.activities.SearchDetailActivity;
import com.drabetix.clapp.ui.adapters.FragmentAdapter;
import com.drabetix.clapp.ui.adlist.AdCollectionActivity;
import com.drabetix.clapp.ui.fragments.SearchFragment;
import com.drabetix.clapp.ui.settings.SettingsActivity;
import com.drabetix.clapp.ui.widgets.LockableViewPager;
import com.drabetix.clapp.ui.widgets.TabFragmentInterface;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.SearchCriteria;

/**
 * Main screen: toolbar, navigation drawer and a pager with the
 * search, bookmarks, favorites and browse tabs.
 */
public class HomeActivity extends AppCompatActivity implements
        SearchesFragment.OnSearchesFragmentListener, BrowseFragment.OnBrowseFragmentListener, SearchFragment.OnSearchListener {
    /**
     * These negative codes share DrawerItem.TabPosition with the page indexes 0 to 3. The drawer
     * click handler treats any value of 0 or more as a page and matches these values to actions.
     * The -1 given to headings and separators matches none of them.
     */
    static final int ACTION_SETTINGS = -2;
    static final int ACTION_HELP = -3;
    static final int ACTION_CHECK = -4;
    private static final int ACTION_POST = -5;
    /**
     * Request code handed to the Play Services error dialog. onActivityResult has no case for it,
     * so that result goes unhandled.
     */
    static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    TabLayout tabs;
    BottomBar bottomBar;
    DrawerLayout drawerLayout;
    /**
     * Assigned in onCreate after setupDrawer. The drawer click handler and the pager listeners
     * read it.
     */
    LockableViewPager viewPager;
    FragmentAdapter fragmentAdapter;
    ActionBarDrawerToggle drawerToggle;
    View drawerView;
    ListView drawerListView;

    /**
     * Convenience overload that launches an activity of the given class with no extras and no
     * result.
     */
    void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    //Only handle pieces that change based on the current tab.
    void updateToolbarForPage(int page) {
        // Re-runs onPrepareOptionsMenu so menu visibility is recomputed for the new page.
        ActivityCompat.invalidateOptionsMenu(this);
        // The guard skips re-selecting a bottom-bar tab that already shows this page, for example
        // when the change came from the bar itself.
        if (bottomBar.getCurrentTabPosition() != page)
            bottomBar.selectTabAtPosition(page);
    }

    void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerView = findViewById(R.id.left_drawer);
        drawerListView = (ListView) findViewById(R.id.left_drawer_listview);

        drawerListView.setAdapter(new MenuAdapter());
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row is a DrawerItem. Separators are disabled and never reach this handler.
                // The heading keeps TabPosition -1, matches no branch, and only closes the drawer.
                DrawerItem selectedItem = (DrawerItem) parent.getItemAtPosition(position);
                if (selectedItem.TabPosition >= 0) {
                    viewPager.setCurrentItem(selectedItem.TabPosition);
                } else if (selectedItem.TabPosition == ACTION_SETTINGS) {
                    settings();
                } else if (selectedItem.TabPosition == ACTION_HELP) {
                    about();
                } else if (selectedItem.TabPosition == ACTION_CHECK) {
                    checkForUpdate();
                } else if (selectedItem.TabPosition == ACTION_POST) {
                    post();
                }
                drawerLayout.closeDrawers();
            }
        });

        // The two zeros are the open and close description string resources, so none are supplied.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                ActivityCompat.invalidateOptionsMenu(HomeActivity.this);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Re-runs onPrepareOptionsMenu, which hides the action items while the drawer is open.
                ActivityCompat.invalidateOptionsMenu(HomeActivity.this);
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.addDrawerListener(drawerToggle);
        // Not null here because onCreate calls setSupportActionBar before setupDrawer.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Checks for Google Play Services. A user-resolvable error shows the system's own dialog.
        // Any other failure shows a dialog that cannot be cancelled, whose OK button finishes the
        // activity.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(resultCode)) {
                api.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                new MaterialStyledDialog.Builder(this)
                        .setIcon(R.drawable.ic_google_play)
                        .withIconAnimation(false)
                        .setTitle("Device Incompatible")
                        .setCancelable(false)
                        .setDescription("Google Play Services is required for this app to run and isn't available for this device")
                        .setPositiveText("OK")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the drawer is open, hide action items related to the content view
        boolean drawerOpen = drawerLayout.isDrawerOpen(drawerView);
        // Every item, not only the ones this activity adds, is hidden while the drawer is open and
        // shown again once it closes.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(!drawerOpen);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /*
    * When using the ActionBarDrawerToggle, you must call it during
    * onPostCreate() and onConfigurationChanged()...
    */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle refresh its indicator after a configuration change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_search) {
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        Clapp.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = ButterKnife.findById(this, R.id.toolbar);
        tabs = ButterKnife.findById(this, R.id.tabs);
        bottomBar = ButterKnife.findById(this, R.id.bottom_bar);
        setSupportActionBar(toolbar);
        // Comes after setSupportActionBar because setupDrawer configures the support action bar.
        setupDrawer();
        Clapp.startupChecks(this);
        // The saved page index, defaulting to 0 (the search tab), is read before the pager exists
        // so the pager can open on it.
        int currentPage = PreferenceManager.getDefaultSharedPreferences(this).getInt("CurrentTab", 0);
        // Setup the ViewPager with the sections adapter.
        int pagerId = R.id.pager;
        viewPager = (LockableViewPager) findViewById(pagerId);
        // This order fixes the page indexes 0 to 3. Drawer TabPosition values, tab icons and
        // bottom-bar positions all assume it.
        String[] fragments = {SearchFragment.class.getName(), SearchesFragment.class.getName(), FavoritesFragment.class.getName(), BrowseFragment.class.getName()};
        fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), pagerId, fragments);
        viewPager.setAdapter(fragmentAdapter);
        // Keeps up to two pages on each side of the current one alive. From page 0, pages 1 and 2
        // are retained and page 3 may be destroyed.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.page_margin));
        // Set before the page-change listener is added, so restoring the page does not call
        // onPageSelected. updateToolbarForPage is therefore called explicitly at the end of
        // onCreate.
        viewPager.setCurrentItem(currentPage);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                TabFragmentInterface tab = getActiveTab();
                if (tab != null)
                    tab.cancelActions();
                saveActivePagePosition();
                updateToolbarForPage(page);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Creates one tab per adapter page, so getTabAt(0) to getTabAt(3) exist because the
        // adapter has four fragments.
        tabs.setupWithViewPager(viewPager);
        // Tab icons
        tabs.getTabAt(0).setIcon(R.drawable.ic_action_search);
        tabs.getTabAt(1).setIcon(R.drawable.ic_action_bookmark);
        tabs.getTabAt(2).setIcon(R.drawable.ic_action_favorite);
        tabs.getTabAt(3).setIcon(R.drawable.ic_action_browse);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                // A bottom-bar position maps straight to a page index in the same order.
                int position = bottomBar.findPositionForTabWithId(tabId);
                viewPager.setCurrentItem(position);
            }
        });
        bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(@IdRes int tabId) {
                // Tapping the bar's current tab again runs that tab's defaultAction. If the page
                // does not implement TabFragmentInterface, nothing happens.
                TabFragmentInterface tab = getActiveTab();
                if (tab != null)
                    tab.defaultAction();
            }
        });
        // Only one of the two navigation widgets stays visible. onActivityResult re-applies this
        // after settings return.
        if (Clapp.getShowTabsOnTheBottom()) {
            tabs.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
        updateToolbarForPage(currentPage);
    }


    public void post() {
        new MaterialStyledDialog.Builder(this)
                .setIcon(R.drawable.ic_cloud_upload)
                .withIconAnimation(false)
                .setPositiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .setTitle("Post an Ad")
                .setDescription("We have not implemented posting an ad yet, this feature will be added in the future release to much fanfare.")
                .show();
    }

    public void settings() {
        Intent settingsActivity = new Intent(this, SettingsActivity.class);
        // SettingsActivity.REQUEST is matched in onActivityResult. The about screen's request has
        // no case there, so its result is ignored.
        startActivityForResult(settingsActivity, SettingsActivity.REQUEST);
    }

    /**
     * Its REQUEST code has no case in onActivityResult.
     */
    public void about() {
        Intent aboutActivity = new Intent(this, AboutActivity.class);
        startActivityForResult(aboutActivity, AboutActivity.REQUEST);
    }

    /**
     * Checks the Play listing and shows the result in a dialog. showAppUpdated(true) also shows a
     * dialog when the app is already current.
     */
    public void checkForUpdate() {
        new AppUpdater(this)
                .setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
                .setDisplay(Display.DIALOG)
                .showAppUpdated(true)
                .start();
    }

    private Fragment getActiveFragment() {
        // Maps the pager's current index to its fragment through the adapter.
        return fragmentAdapter.getItemAtPosition(viewPager.getCurrentItem());
    }

    private TabFragmentInterface getActiveTab() {
        Fragment frag = getActiveFragment();
        // instanceof is false for null too, so callers get null both when the page lacks the
        // interface and when the adapter returns no fragment.
        if (frag instanceof TabFragmentInterface) {
            return (TabFragmentInterface) frag;
        } else {
            return null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled, not auto-repeats from a held key. Checks run in order:
        // close an open drawer, let the active tab consume the press, then return to page 0.
        // Otherwise the default runs. For example, on Browse (3) one back press goes to Search
        // (0), and the next press reaches super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
                return true;
            } else if (!getActiveTab().shouldGoBack()) {
                // The active tab consumed the back press
                return true;
            } else if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
                // Stores page 0, so the next launch opens on the search tab.
                saveActivePagePosition();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, such as the about screen's or the Play Services resolution,
        // matches no case and is ignored.
        switch (requestCode) {
            case SettingsActivity.REQUEST:
                // RESULT_FIRST_USER from settings rebuilds the activity. The tab-strip visibility
                // below is applied in either case.
                if (resultCode == RESULT_FIRST_USER) {
                    drawerLayout.closeDrawers();
                    recreate();
                }
                // Both visibilities are set, because the setting may have changed in either
                // direction.
                if (Clapp.getShowTabsOnTheBottom()) {
                    bottomBar.setVisibility(View.VISIBLE);
                    tabs.setVisibility(View.GONE);
                } else {
                    bottomBar.setVisibility(View.GONE);
                    tabs.setVisibility(View.VISIBLE);
                }
                break;
            case SearchDetailActivity.REQUEST:
                // This request comes from onEdit. The result goes to whichever fragment is on the
                // current page when it returns.
                Fragment frag = getActiveFragment();
                // The fragment receives the original request and result codes.
                frag.onActivityResult(requestCode, resultCode, data);// forward to the active tab
                break;
        }
    }

    private void saveActivePagePosition() {
        // apply() writes asynchronously. onCreate reads this key to restore the page.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putInt("CurrentTab", viewPager.getCurrentItem())
                .apply();
    }

    @Override
    public void onContentSizeChanged(int contentSize) {

    }

    @Override
    public void onContentChanged(SearchCriteria changedContent) {
        // Makes the changed criteria the default through Searches.
        Searches.setDefault(changedContent);
    }

    @Override
    public void onLockFragment(boolean lock) {
        // A fragment passes true to lock the pager, which disables it. False re-enables it.
        viewPager.setEnabled(!lock);
    }

    @Override
    public void onSearch(SearchCriteria searchCriteria) {
        // Only searches started from a fragment are recorded in history. onBrowse calls search
        // directly and records nothing.
        Searches.saveHistory(searchCriteria);
        search(searchCriteria);
    }

    @Override
    public void onEdit(SearchCriteria searchCriteria) {
        Intent intent = new Intent(this, SearchDetailActivity.class);
        // Builds the row URI from the criteria id. For example, id 42 gives CONTENT_URI with "/42"
        // appended, and SearchDetailActivity reads it through getData.
        Uri data = ContentUris.withAppendedId(ClappContract.Searches.CONTENT_URI, searchCriteria.id());
        intent.setData(data);
        ActivityCompat.startActivityForResult(this, intent, SearchDetailActivity.REQUEST, null);
    }

    @Override
    public void onBrowse(SearchCriteria searchCriteria) {
        search(searchCriteria);
    }

    void search(SearchCriteria searchCriteria) {
        // With no network, a multi-line snackbar shows the no_network text and nothing is
        // launched.
        if (!Clapp.isNetworkConnected()) {
            SnackbarManager.show(com.nispok.snackbar.Snackbar
                    .with(this)
                    .type(SnackbarType.MULTI_LINE)
                    .text(getText(R.string.no_network)));
        } else {
            Intent intent = new Intent(this, AdCollectionActivity.class);
            // The whole criteria object travels to AdCollectionActivity as a Bundle of extras.
            intent.putExtras(searchCriteria.asBundle());
            startActivity(intent);
        }
    }

    /**
     * Each value selects one row layout and one adapter view type: 0, 1 or 2, in declaration
     * order.
     */
    enum DrawerItemType {
        Heading,
        Separator,
        Item
    }

    /**
     * Each constructor builds one kind of row, and every field is set in each of them. TabPosition
     * holds either a page index or one of the ACTION codes.
     */
    static class DrawerItem {
        public DrawerItemType Type;
        public String Text;
        public String TextSub;
        public int ImageId;
        public int TabPosition;

        /**
         * Heading rows get TabPosition -1, so clicking one triggers nothing.
         */
        public DrawerItem(String text, String textSub, int imageId) {
            Type = DrawerItemType.Heading;
            Text = text;
            TextSub = textSub;
            ImageId = imageId;
            TabPosition = -1;
        }

        /**
         * Separator rows have no text and an image id of -1. isEnabled makes them unclickable.
         */
        public DrawerItem() {
            Type = DrawerItemType.Separator;
            Text = null;
            TextSub = null;
            ImageId = -1;
            TabPosition = -1;
        }

        /**
         * The only constructor that sets a real TabPosition.
         */
        public DrawerItem(String text, int resImageId, int tabPosition) {
            Type = DrawerItemType.Item;
            Text = text;
            TextSub = null;
            ImageId = resImageId;
            TabPosition = tabPosition;
        }
    }

    class MenuAdapter extends BaseAdapter {
        /**
         * Array order is drawer order. The tab rows must carry page indexes matching the fragment
         * order in onCreate.
         */
        DrawerItem[] mItems = new DrawerItem[]{
                new DrawerItem("Craigslist Postings", "Best Craigslist Search for Mobile", R.drawable.app_icon_large),
                new DrawerItem("Search", R.drawable.ic_action_search, 0),
                new DrawerItem("Bookmarks", R.drawable.ic_action_bookmark, 1),
                new DrawerItem("Favorites", R.drawable.ic_action_favorite, 2),
                new DrawerItem("Browse", R.drawable.ic_action_browse, 3),
                new DrawerItem("Post", R.drawable.ic_cloud_upload, ACTION_POST),
                new DrawerItem(),
                new DrawerItem("Settings", R.drawable.ic_action_settings, ACTION_SETTINGS),
                new DrawerItem("About & Feedback", R.drawable.ic_notification, ACTION_HELP),
                new DrawerItem("Check for Updates", R.drawable.ic_action_google_play, ACTION_CHECK),
        };
        String email = "";

        public MenuAdapter() {
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. The click handler uses the position, not the id.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of DrawerItemType values, because getItemViewType returns 0 to
            // 2 and ListView needs each result to be below this count.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = -1;
            switch (mItems[position].Type) {
                case Heading:
                    viewType = 0;
                    break;
                case Separator:
                    viewType = 1;
                    break;
                case Item:
                    viewType = 2;
                    break;
            }
            return viewType;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            boolean enabled = true;
            // ListView skips clicks and dividers for disabled rows, so separators never reach the
            // click handler.
            if (mItems[position].Type == DrawerItemType.Separator) {
                enabled = false;
            }
            return enabled;
        }

        private View createReusableView(int position) {
            int resId = -1;
            switch (mItems[position].Type) {
                case Heading:
                    resId = R.layout.list_menu_heading;
                    break;
                case Separator:
                    resId = R.layout.list_menu_seperator;
                    break;
                case Item:
                    resId = R.layout.list_menu_item;
                    break;
            }

            LayoutInflater vi = LayoutInflater.from(HomeActivity.this);
            // Passing the list as parent while not attaching lets the row take layout params from
            // the ListView. The ListView itself attaches the returned view.
            return vi.inflate(resId, drawerListView, false);
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            DrawerItem item = mItems[position];
            View v = view;
            // Because getItemViewType separates the three kinds, a recycled view always has the
            // layout for this row's type and only its content is rebound.
            if (v == null) {
                v = createReusableView(position);
            }
            // The row's position is stored as the view tag.
            v.setTag(position);
            switch (item.Type) {
                case Heading:
                    ImageView iv = ButterKnife.findById(v, R.id.profile_image);
                    // An image id of 0 or less leaves the layout's own image in place.
                    if (mItems[position].ImageId > 0) {
                        iv.setImageResource(mItems[position].ImageId);
                    }
                    if (!TextUtils.isEmpty(email)) {
                        TextView tv = ButterKnife.findById(v, R.id.account_email);
                        tv.setText(email);
                    }
                    break;
                case Separator:
                    break;
                case Item:
                    iv = ButterKnife.findById(v, R.id.menu_icon);
                    TextView tv = ButterKnife.findById(v, R.id.menu_text);
                    // Item rows always carry a drawable resource from the array, so their icon and
                    // label are set unconditionally.
                    iv.setImageResource(mItems[position].ImageId);
                    tv.setText(mItems[position].Text);
                    break;
            }
            return v;
        }
    }
}
