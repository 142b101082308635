/*
 * Keeps app-wide state in static fields: saved settings, the cache folder, theme, list layouts,
 * screen metrics and network status, plus helpers for distances, colors and version text. Most
 * methods read mApplicationContext, so setApplicationContext has to run first.
 * getUpdatedPreferences then loads the saved settings into the fields. initializeCaches comes
 * after that, because getCacheDir locks in its folder choice from mFavoredCacheLocation on its
 * first call. The cache folder, form factor, density and tablet check are each worked out once and
 * then served from a static field.
 */
package com.drabetix.clapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.drabetix.clapp.data.AdCacheLocation;
import com.drabetix.clapp.data.AdCollectionCache;
import com.drabetix.clapp.ui.dialog.AppRater;
import com.drabetix.clapp.ui.onboarding.OnboardingActivity;
import com.drabetix.clapplib.AdCollection;
import com.drabetix.clapplib.AdFeedSource;
import com.drabetix.clapplib.HttpConnectionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.InvalidParameterException;
import java.util.Locale;

import timber.log.Timber;

/**
 * Static holder that is never meant to be instantiated from outside its package; every member is
 * static, so all callers share one set of state.
 */
public final class Clapp {
    private static final String PACKAGE_OLD_SERVICE = "com.drabetix.clappservice";
    private static final String HTTP_CACHE_DIRECTORY = "http";
    private static final String IMAGE_CACHE_DIRECTORY = "images";
    private static final int IMAGE_CACHE_SIZE_EXTERNAL_DEFAULT = 32 * 1024 * 1024;
    private static final int IMAGE_CACHE_SIZE_INTERNAL_DEFAULT = 8 * 1024 * 1024;

    static final int IMAGE_CACHE_SIZE_MEMORY = 4 * 1024 * 1024;
    /**
     * In-memory store of ad collections keyed by an int id; the put and get helpers below read and
     * write it directly.
     */
    static AdCollectionCache cache = new AdCollectionCache(4);
    static boolean mShowOptimizedAd = false;
    /**
     * Starts as external storage and keeps that value until getUpdatedPreferences reads the saved
     * choice.
     */
    static AdCacheLocation mFavoredCacheLocation = AdCacheLocation.ExternalStorage;
    /**
     * Zero makes initializeCaches pick a size that depends on the cache location; any other value
     * makes it use the internal default.
     */
    static int mCacheMax;
    static NetworkInfo mNetworkInfo;
    /**
     * Stays null until the first getCacheDir call picks a folder; from then on that folder is
     * returned even if the favored location changes.
     */
    private static File mCacheDir = null;
    /**
     * Must be set through setApplicationContext before any method that reads resources,
     * preferences or storage runs.
     */
    static Context mApplicationContext;
    private static AdFeedSource mFeedSource = AdFeedSource.RSS;
    private static boolean mHistoryEnabled = false;
    static ViewAs mResultsLayout = Settings.RESULTS_LAYOUT_DEFAULT;
    static ViewAs mFavoritesLayout = Settings.FAVORITES_LAYOUT_DEFAULT;
    static ViewAs mFoundLayout = Settings.FOUND_LAYOUT_DEFAULT;
    private static boolean showTabsOnTheBottom = false;
    private static boolean useNewLocationSelection = false;
    static DistanceUnit mDistanceUnit = DistanceUnit.Miles;
    static AppTheme mTheme = AppTheme.Grey_Light;
    /**
     * Holds the style last applied by setActivityTheme, not the style matching mTheme; the two
     * agree only once setActivityTheme has run.
     */
    static int appThemeResId = R.style.AppTheme_GreyLight;
    /**
     * UnknownForm marks "not yet measured"; getFormFactor replaces it on its first call.
     */
    static DeviceForm mFormFactor = DeviceForm.UnknownForm;
    /**
     * A value of zero or less means the density has not been read yet; the dp conversion helpers
     * fill it in from the first context they get.
     */
    static float mDensity = -1;
    static boolean mConnected = false;
    /**
     * Set to true once isTabletSized has measured the screen, so later calls reuse mIsTabletSized.
     */
    static boolean mTabletChecked = false;
    static boolean mIsTabletSized = false;
    static GoogleApiClient googleApiClient;

    public static String getPackageName() {
        return getApplicationContext().getPackageName();
    }

    public static void addCollectionToCache(int id,
                                            AdCollection ads) {
        cache.put(id, ads);
    }

    public static boolean isCollectionCached(int id) {
        return cache.get(id) != null;
    }

    public static AdCollection getCollectionFromCache(int id) {
        return cache.get(id);
    }

    public static boolean getShowOptimizedAd() {
        return mShowOptimizedAd;
    }

    public static AdCacheLocation getFavoredCacheLocation() {
        return mFavoredCacheLocation;
    }

    public static int getCacheMax() {
        return mCacheMax;
    }

    /**
     * On the first call, chooses external app storage when it is mounted and favored, and internal
     * cache storage otherwise. Whichever location loses has its http and images subfolders
     * emptied, so cached files never sit in both places. The result is kept in mCacheDir, and
     * later calls return it without looking at storage again.
     */
    public static File getCacheDir() {
        File cacheDir;

        if (mCacheDir != null) {
            cacheDir = mCacheDir;
        } else {
            File externalCacheDir = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                externalCacheDir = mApplicationContext.getExternalFilesDir(null);
            }
            if (externalCacheDir != null && mFavoredCacheLocation == AdCacheLocation.ExternalStorage) {
                // Delete any files from internal storage
                clearCache(mApplicationContext.getCacheDir());
                cacheDir = externalCacheDir;
                mCacheDir = cacheDir;
            } else {
                if (externalCacheDir != null) {
                    // Delete any files from external storage
                    clearCache(externalCacheDir);
                }
                cacheDir = mApplicationContext.getCacheDir();
                mCacheDir = cacheDir;
            }
        }

        return cacheDir;
    }

    static void initializeCaches() {
        // Calling this first fixes the cache folder, so mFavoredCacheLocation needs to be loaded
        // before initializeCaches runs.
        File cacheDir = Clapp.getCacheDir();
        int imageCacheSize = IMAGE_CACHE_SIZE_INTERNAL_DEFAULT;

        // Example: with mCacheMax at 0 and external storage favored, the size is 32 * 1024 * 1024
        // = 33554432 bytes; with internal storage favored it is 8388608. When mCacheMax is nonzero
        // the 8 MiB internal default is kept.
        if (mCacheMax == 0) {
            imageCacheSize = (mFavoredCacheLocation == AdCacheLocation.ExternalStorage) ?
                    IMAGE_CACHE_SIZE_EXTERNAL_DEFAULT :
                    IMAGE_CACHE_SIZE_INTERNAL_DEFAULT;
        }

        // Configure the HTTP client image cache
        // Picasso uses the specified OkHttpDownloader to store any downloaded images
        File httpCacheDir = new File(cacheDir, IMAGE_CACHE_DIRECTORY);
        // The return value of mkdirs is ignored, so if the folder can't be made the helper
        // receives a path that does not exist.
        if (!httpCacheDir.exists()) {
            httpCacheDir.mkdirs();
        }

        HttpConnectionHelper.initialize(httpCacheDir, imageCacheSize, 5000);

        // Picasso accepts a singleton instance only once per process, so this needs to run a
        // single time before any image load. Its downloader uses the caching client that
        // HttpConnectionHelper built just above.
        Picasso.setSingletonInstance(new Picasso.Builder(mApplicationContext)
                .downloader(new OkHttp3Downloader(HttpConnectionHelper.getClient(HttpConnectionHelper.Caching.Enabled)))
                .build());
    }

    /**
     * Copies the app's SQLite database into the public Downloads folder. An IOException is only
     * printed, so the caller never finds out whether the copy succeeded.
     */
    public static void archiveDatabase() {
        File toFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "craigslist.sqlite");
        File fromFile = getApplicationContext().getDatabasePath("craigslist.sqlite");
        try {
            copyFile(fromFile, toFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * FileOutputStream truncates any existing destination, so the file is replaced rather than
     * appended to. The finally block closes whichever channels were opened: if opening the source
     * fails, both are still null and nothing is closed.
     */
    private static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // Copies the source's full size, measured at this moment, starting at position 0 of
            // the destination.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Deletes only the direct children of the folder, not the folder itself. File.delete fails on
     * a non-empty subfolder, so nested folders that still hold files stay behind.
     */
    private static void clearDirectoryContents(File cacheDirectory) {
        if (cacheDirectory.exists() && cacheDirectory.isDirectory()) {
            File[] files = cacheDirectory.listFiles();
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Empties just the http and images subfolders under the given root and leaves other files
     * there alone.
     */
    private static void clearCache(File cacheDir) {
        File httpCacheDirectory = new File(cacheDir, HTTP_CACHE_DIRECTORY);
        clearDirectoryContents(httpCacheDirectory);

        File imageCacheDirectory = new File(cacheDir, IMAGE_CACHE_DIRECTORY);
        clearDirectoryContents(imageCacheDirectory);
    }

    /**
     * Clears both the internal cache root and, when external storage is mounted, the external
     * files root, whichever one getCacheDir picked.
     */
    public static void clearCache() {
        clearCache(mApplicationContext.getCacheDir());

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            clearCache(mApplicationContext.getExternalFilesDir(null));
        }
    }

    public static AdFeedSource getFeedSource() {
        return mFeedSource;
    }

    public static boolean isHistoryEnabled() {
        return mHistoryEnabled;
    }

    /**
     * GridSmall gives 2 base columns and every other layout gives 1; large screens add one more.
     * Example: GridSmall on a LargeForm device gives 2 + 1 = 3.
     */
    public static int getPortraitColumns(ViewAs viewAs) {
        int columns = 1;
        switch (viewAs) {
            case GridLarge:
                columns = 1;
                break;
            case GridSmall:
                columns = 2;
                break;
            case List:
            case ListNoPreview:
                columns = 1;
                break;
        }

        if (getFormFactor() == DeviceForm.LargeForm) {
            columns += 1;
        }

        return columns;
    }

    public static void setResultsLayout(ViewAs resultsLayout) {
        mResultsLayout = resultsLayout;

        // The layout is saved by its ordinal, and getUpdatedPreferences reads it back by indexing
        // ViewAs.values(), so the enum's declaration order must not change.
        PreferenceManager
                .getDefaultSharedPreferences(mApplicationContext)
                .edit()
                .putInt("ResultsLayout", mResultsLayout.ordinal())
                .apply();
    }

    public static ViewAs getResultsLayout() {
        return mResultsLayout;
    }


    public static void setFavoritesLayout(ViewAs favoritesLayout) {
        mFavoritesLayout = favoritesLayout;

        PreferenceManager
                .getDefaultSharedPreferences(mApplicationContext)
                .edit()
                .putInt("FavoritesLayout", mFavoritesLayout.ordinal())
                .apply();
    }

    public static ViewAs getFavoritesLayout() {
        return mFavoritesLayout;
    }


    public static void setFoundLayout(ViewAs foundLayout) {
        mFoundLayout = foundLayout;

        PreferenceManager
                .getDefaultSharedPreferences(mApplicationContext)
                .edit()
                .putInt("FoundLayout", mFoundLayout.ordinal())
                .apply();
    }

    public static ViewAs getFoundLayout() {
        return mFoundLayout;
    }

    public static boolean getOnboardingSeen() {
        return PreferenceManager
                .getDefaultSharedPreferences(mApplicationContext)
                .getBoolean("OnboardingSeen", false);
    }

    public static void setOnboardingSeen(boolean onboardingSeen) {
        PreferenceManager
                .getDefaultSharedPreferences(mApplicationContext)
                .edit()
                .putBoolean("OnboardingSeen", onboardingSeen)
                .apply();
    }

    public static boolean getShowTabsOnTheBottom() {
        return showTabsOnTheBottom;
    }

    public static boolean getUseNewLocationSelection() {
        return useNewLocationSelection;
    }

    /**
     * Reloads every cached setting from the default shared preferences. List settings are stored
     * as strings and go through Integer.parseInt, so a non-numeric stored value throws
     * NumberFormatException. Fields such as mShowOptimizedAd and mHistoryEnabled start false but
     * default to true here, so they hold their real values only after this call.
     */
    public static void getUpdatedPreferences() {
        SharedPreferences pref;
        int layout;

        pref = PreferenceManager
                .getDefaultSharedPreferences(mApplicationContext);

        // The defaults use getValue while the setters save ordinal(); this only works because each
        // ViewAs value equals its ordinal, 0 to 3.
        layout = pref.getInt("ResultsLayout", Settings.RESULTS_LAYOUT_DEFAULT.getValue());
        mResultsLayout = ViewAs.values()[layout];

        layout = pref.getInt("FavoritesLayout", Settings.FAVORITES_LAYOUT_DEFAULT.getValue());
        mFavoritesLayout = ViewAs.values()[layout];

        layout = pref.getInt("FoundLayout", Settings.FOUND_LAYOUT_DEFAULT.getValue());
        mFoundLayout = ViewAs.values()[layout];

        mShowOptimizedAd = pref.getBoolean("ReformattedAds", true);

        mHistoryEnabled = pref.getBoolean("SearchHistory2", true);
        int cacheLocation = Integer.parseInt(pref.getString("CacheLocation", Settings.CACHE_LOCATION_DEFAULT.getStringValue()));
        // Only the exact internal-storage value selects internal storage; any other number falls
        // back to external storage.
        mFavoredCacheLocation = (cacheLocation == AdCacheLocation.InternalStorage.getValue()) ? AdCacheLocation.InternalStorage : AdCacheLocation.ExternalStorage;
        mCacheMax = Integer.parseInt(pref.getString("CacheMax", Settings.CACHE_MAX_DEFAULT));
        int feed = Integer.parseInt(pref.getString("FeedSource2", Settings.FEED_DEFAULT.getStringValue()));
        // Any stored number other than the HTML value gives RSS.
        mFeedSource = (feed == AdFeedSource.HTML.getValue()) ? AdFeedSource.HTML : AdFeedSource.RSS;
        int theme = Integer.parseInt(pref.getString("Theme", Settings.THEME_DEFAULT.getStringValue()));
        // getEnumFromInt throws for a stored number outside 0 to 7. Loading mTheme does not change
        // the style; that happens only through setActivityTheme.
        mTheme = AppTheme.getEnumFromInt(theme);
        int unit = Integer.parseInt(pref.getString("DistanceUnit", Settings.DISTANCE_UNIT_DEFAULT.getStringValue()));
        // Any stored value other than the Miles value gives kilometers.
        mDistanceUnit = (unit == DistanceUnit.Miles.getValue()) ? DistanceUnit.Miles : DistanceUnit.Kilometers;

        showTabsOnTheBottom = pref.getBoolean("ExperimentalBottomTabs", false);
        useNewLocationSelection = pref.getBoolean("ExperimentalLocationSelection", false);
    }

    /**
     * Measures the great-circle distance in meters and rounds it to whole units. Example: 16090 m
     * with miles selected is 16090 / 1609 = 10.0, shown as "10 mi".
     */
    public static String distanceShort(LatLng p, LatLng q) {
        String distance;
        double dist = SphericalUtil.computeDistanceBetween(p, q);

        if (Clapp.getDistanceUnit() == DistanceUnit.Miles) {
            distance = String.format(Locale.getDefault(), "%.0f mi", Clapp.toMiles(dist));
        } else {
            distance = String.format(Locale.getDefault(), "%.0f km", Clapp.toKilometers(dist));
        }

        return distance;
    }

    /**
     * Same distance with one decimal place. Example: 2500 m with kilometers selected is shown as
     * "About 2.5 kilometers away". Because the default locale is used, some locales show a comma
     * as the decimal mark.
     */
    public static String distanceLong(LatLng p, LatLng q) {
        String distance;
        double dist = SphericalUtil.computeDistanceBetween(p, q);

        if (Clapp.getDistanceUnit() == DistanceUnit.Miles) {
            distance = String.format(Locale.getDefault(), "About %.1f miles away", Clapp.toMiles(dist));
        } else {
            distance = String.format(Locale.getDefault(), "About %.1f kilometers away", Clapp.toKilometers(dist));
        }

        return distance;
    }

    /**
     * Uses 1609 m per mile, so 3218 m gives 2.0.
     */
    public static double toMiles(double meters) {
        return meters / 1609.0;
    }

    public static double toKilometers(double meters) {
        return (meters / 1000);
    }

    public static DistanceUnit getDistanceUnit() {
        return mDistanceUnit;
    }

    public static AppTheme getAppTheme() {
        return mTheme;
    }

    public static int getAppThemeResId() {
        return appThemeResId;
    }

    public static void setActivityTheme(Activity activity) {
        setActivityTheme(activity, getAppTheme());
    }

    /**
     * Maps each of the eight themes to its style and stores the choice in appThemeResId so
     * getAppThemeResId reports what was applied. Activity.setTheme only takes effect for views
     * inflated afterward, so call this before setContentView.
     */
    public static void setActivityTheme(Activity activity, AppTheme appTheme) {
        switch (appTheme) {
            case Grey_Light:
                appThemeResId = R.style.AppTheme_GreyLight;
                break;
            case Grey_Dark:
                appThemeResId = R.style.AppTheme_GreyDark;
                break;
            case Purple_Light:
                appThemeResId = R.style.AppTheme_PurpleLight;
                break;
            case Purple_Dark:
                appThemeResId = R.style.AppTheme_PurpleDark;
                break;
            case Indigo_Light:
                appThemeResId = R.style.AppTheme_IndigoLight;
                break;
            case Indigo_Dark:
                appThemeResId = R.style.AppTheme_IndigoDark;
                break;
            case Teal_Light:
                appThemeResId = R.style.AppTheme_TealLight;
                break;
            case Teal_Dark:
                appThemeResId = R.style.AppTheme_TealDark;
                break;
        }
        activity.setTheme(appThemeResId);
    }

    public static int getThemeBackgroundColor() {
        int color;
        // Odd theme values are the dark themes (see AppTheme), so a value like 3 (Purple_Dark)
        // picks the dark background color.
        if (getAppTheme().getValue() % 2 == 1) {
            color = Clapp.getApplicationContext().getResources().getColor(R.color.dark_background);
        } else {
            color = Clapp.getApplicationContext().getResources().getColor(R.color.light_background);
        }
        return color;
    }

    public static int getThemePrimaryColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // Resolves the attribute through the context's current theme, following references, so the
        // color returned matches whatever theme that activity applied.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        return typedValue.data;
    }

    public static int getThemePrimaryDarkColor(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        return typedValue.data;
    }

    public static int getThemeAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    /**
     * Until onboarding has been seen, only the onboarding screen is launched, and neither the
     * rater nor the update check runs on that launch. After that, the update check is skipped
     * whenever AppRater.appLaunched reports that it showed its dialog, so the two dialogs never
     * appear together.
     */
    public static void startupChecks(Activity activity) {
        if (!Clapp.getOnboardingSeen()) {
            Intent onboardingIntent = new Intent(activity, OnboardingActivity.class);
            activity.startActivity(onboardingIntent);
        } else {

            // Only check for updates when the rater dialog was not shown
            if (!AppRater.appLaunched(activity)) {
                new AppUpdater(activity)
                        .setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
                        .setDisplay(Display.DIALOG)
                        .showEvery(12)
                        .start();
            }
        }
    }

    /**
     * enableAutoManage ties the client's connect and disconnect to the activity's lifecycle. The
     * failure listener does nothing, so connection failures make no visible change. Each call
     * replaces the shared googleApiClient.
     */
    public static void checkForGooglePlay(FragmentActivity activity) {
        googleApiClient = new GoogleApiClient.Builder(Clapp.getApplicationContext())
                .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                    }
                }).build();
    }

    /**
     * The numeric value is what is saved in preferences, as text, and getUpdatedPreferences
     * compares against it.
     */
    public enum DistanceUnit {
        Miles(0),
        Kilometers(1);

        int value;

        DistanceUnit(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }

        public String getStringValue() {
            return Integer.toString(value);
        }
    }

    public enum AppTheme {
        Grey_Light(0),
        Grey_Dark(1),
        Purple_Light(2),
        Purple_Dark(3),
        Indigo_Light(4),
        Indigo_Dark(5),
        Teal_Light(6),
        Teal_Dark(7);

        // Even numbers are light themes so that one can use a modulo two to determine a dark/light theme mapping.

        int value;

        AppTheme(int i) {
            value = i;
        }

        /**
         * Parses the stored text and hands the number to getEnumFromInt, so both
         * NumberFormatException and InvalidParameterException can come out of it.
         */
        public static AppTheme getEnumFromString(String stringValue) {
            int intValue = Integer.parseInt(stringValue);
            return getEnumFromInt(intValue);
        }

        public static AppTheme getEnumFromInt(int intValue) {
            // Rejects anything below 0 or above values().length - 1, which is 7 for the eight
            // themes, so the switch below only ever sees 0 to 7.
            if ((intValue > AppTheme.values().length - 1) || (intValue < 0)) {
                throw new InvalidParameterException("enum String value should be an integer");
            }

            AppTheme theme;
            switch (intValue) {
                case 0:
                    theme = Grey_Light;
                    break;
                case 1:
                    theme = Grey_Dark;
                    break;
                case 2:
                    theme = Purple_Light;
                    break;
                case 3:
                    theme = Purple_Dark;
                    break;
                case 4:
                    theme = Indigo_Light;
                    break;
                case 5:
                    theme = Indigo_Dark;
                    break;
                case 6:
                    theme = Teal_Light;
                    break;
                case 7:
                    theme = Teal_Dark;
                    break;
                default:
                    theme = Grey_Light;
                    break;
            }
            return theme;
        }

        public int getValue() {
            return value;
        }

        /**
         * Works because of the even-light, odd-dark numbering: Teal_Dark at 7 gives 7 % 2 = 1, so
         * it is dark.
         */
        public boolean isDark() {
            return value % 2 == 1;
        }

        public String getStringValue() {
            return Integer.toString(value);
        }
    }

    public enum ViewAs {
        List(0),
        ListNoPreview(1),
        GridLarge(2),
        GridSmall(3);

        /**
         * Kept in dp; getOptimumColumns converts it to pixels for the current screen.
         */
        static final int MINIMUM_ITEM_WIDTH = 240; // In dp

        int value;

        ViewAs(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }

        /**
         * Counts how many items of at least MINIMUM_ITEM_WIDTH dp fit across the screen, clamps
         * that to 1 to 3, then adds one for GridSmall, so the result is at most 4. Example: 1080
         * px wide at 3x density gives 240 * 3 = 720 px, 1080 / 720 = 1 column, or 2 for GridSmall.
         */
        public int getOptimumColumns(Context context) {
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MINIMUM_ITEM_WIDTH, context.getResources().getDisplayMetrics());

            int columns = (int) (context.getResources().getDisplayMetrics().widthPixels / px);
            if (columns == 0) columns = 1;
            else if (columns > 3) columns = 3;

            if (this == GridSmall) {
                columns += 1;
            }

            return columns;
        }
    }

    /**
     * UnknownForm is only the "not measured" starting value; getFormFactor always resolves it to
     * LargeForm or SmallForm.
     */
    public enum DeviceForm {
        UnknownForm, LargeForm, SmallForm

    }

    public static void setApplicationContext(Context ctx) {
        mApplicationContext = ctx;
    }

    public static Context getApplicationContext() {
        return mApplicationContext;
    }

    public static void setNetworkState(boolean connected) {
        mConnected = connected;
    }

    public static boolean isNetworkConnected() {
        return mConnected;
    }

    public static NetworkInfo getNetworkInfo() {
        return mNetworkInfo;
    }

    /**
     * The NetworkInfo is logged through toString before it is stored, so callers need to pass a
     * non-null value.
     */
    public static void setNetworkInfo(NetworkInfo networkInfo) {
        Timber.i("Network changed: " + networkInfo.toString());
        mNetworkInfo = networkInfo;
    }

    public static boolean isLandscape() {

        return Clapp.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Turns pixel counts into inches with the display's dpi and measures the diagonal, and
     * anything under 6 inches counts as SmallForm. Example: 1080 x 1920 at 420 dpi gives about
     * 2.57 by 4.57 inches, a diagonal of about 5.24, so SmallForm. The result is cached and never
     * measured again, even when the screen rotates.
     */
    public static DeviceForm getFormFactor() {

        if (mFormFactor == DeviceForm.UnknownForm) {

            DisplayMetrics metrics = Clapp.getApplicationContext().getResources().getDisplayMetrics();
            float height = metrics.heightPixels / metrics.xdpi;
            float width = metrics.widthPixels / metrics.ydpi;

            float diagnalscreenSize = (float) Math.sqrt(height * height + width * width);
            if (diagnalscreenSize < 6)
                mFormFactor = DeviceForm.SmallForm;
            else
                mFormFactor = DeviceForm.LargeForm;
        }

        return mFormFactor;
    }

    /**
     * Density is densityDpi / 160, read once from the first context passed in and reused
     * afterward. Example: 480 dpi gives 3.0, so 16 dp becomes 48 px.
     */
    public static float convertDpToPixel(Context context, float dp) {
        if (mDensity <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            mDensity = metrics.densityDpi / 160f;
        }

        return dp * mDensity;
    }

    /**
     * Shares the cached density with convertDpToPixel, so 48 px at 480 dpi gives back 16 dp.
     */
    public static float convertPixelsToDp(Context context, float px) {
        if (mDensity <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            mDensity = metrics.densityDpi / 160f;
        }

        return px / mDensity;
    }

    /**
     * Sends a broadcast with the given action and an "enable" boolean extra; whatever receiver
     * listens for that action decides what to do with it.
     */
    public static void setServiceState(boolean enable) {
        Intent serviceControlIntent = new Intent("com.drabetix.clapp.CONTROL_RECEIVER");
        serviceControlIntent.putExtra("enable", enable);
        Clapp.getApplicationContext().sendBroadcast(serviceControlIntent);
    }

    public static boolean isPaidVersion() {
        return false;
    }

    /**
     * Returns true only when the secure ANDROID_ID setting reads back as null.
     */
    public static boolean isEmulator() {
        String secId = android.provider.Settings.Secure.getString(mApplicationContext.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        return secId == null;
    }

    /**
     * Both dimensions are divided by densityDpi in integer math before the diagonal is taken, then
     * compared with 6.0. Example: 1080 x 1920 at 420 dpi gives 2 and 4, a diagonal of about 4.47,
     * so false. The answer is cached through mTabletChecked.
     */
    public static boolean isTabletSized() {
        if (!mTabletChecked) {
            WindowManager wm = (WindowManager) mApplicationContext.getSystemService(Context.WINDOW_SERVICE);
            android.view.Display display = wm.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            int width = displayMetrics.widthPixels / displayMetrics.densityDpi;
            int height = displayMetrics.heightPixels / displayMetrics.densityDpi;
            double screenDiagonal = Math.sqrt(width * width + height * height);

            mTabletChecked = true;
            mIsTabletSized = (screenDiagonal >= 6.0);
        }

        return mIsTabletSized;
    }

    /**
     * Returns true only when the package is installed and enabled; a missing package throws
     * NameNotFoundException, which is caught, so the result is false.
     */
    public static boolean isOldServiceInstalled() {
        boolean enabled = false;

        PackageManager packageManager = mApplicationContext.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = packageManager.getApplicationInfo(PACKAGE_OLD_SERVICE, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if (info != null) {
            enabled = info.enabled;
        }

        return enabled;
    }

    /**
     * Builds text such as "Version 1.2 (12)" from the package's version name and code, and keeps
     * "Version unknown" if the package lookup fails.
     */
    public static String getVersion() {
        String version = "Version unknown";
        try {
            PackageManager manager = mApplicationContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            version = "Version " + info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    /**
     * Package-private constructor so outside code can't instantiate this all-static holder.
     */
    Clapp() {
    }
}
