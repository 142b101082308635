/*
 * Schedules and runs background searches over every saved search flagged as recurring, stores ads
 * newer than the previous cutoff as found items, and raises one notification per run. The static
 * setupAlarmReceiver overloads register or cancel an inexact repeating wakeup alarm that
 * broadcasts to AlarmReceiver, with settings taken from default shared preferences or from the
 * caller. doWakefulWork first checks connectivity, the Wi-Fi-only setting and quiet times, then
 * walks the search rows, collecting new ads into one list and updating each search row's dates.
 * After all searches it bulk-inserts the list and, if anything was inserted, calls notifyUser,
 * which reads the same preferences for sound, vibration and lights.
 */
package com.drabetix.clapp.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.Settings;
import com.drabetix.clapp.ui.adlist.FoundItemsActivity;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.AdCollection;
import com.drabetix.clapplib.AdSearchInterface;
import com.drabetix.clapplib.AdSearchParserFactory;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.HtmlUtils;
import com.drabetix.clapplib.NetworkUtils;
import com.drabetix.clapplib.SearchCriteria;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;

import timber.log.Timber;

/**
 * This class runs in the background to search for new ads.
 *
 */
@SuppressWarnings("SpellCheckingInspection")
public class ClappService extends WakefulIntentService {
    public static final String SERVICE_NAME = "ClappService";

    /**
     * Request code of the alarm PendingIntent; scheduling and cancelling both use it with the same
     * intent, which is what lets cancel find the alarm set earlier.
     */
    static final int BROADCAST_ID = 2020;
    /**
     * Scales the minute-based frequency and the one-minute initial delay to milliseconds.
     */
    private static final int MILLIS_IN_MINUTE = (60 * 1000);
    /**
     * Fixed id, so each run's notification replaces the one posted before rather than stacking.
     */
    private static final int NOTIFICATION_ID = 1001001;

    public ClappService() {
        super(SERVICE_NAME);
    }

    /**
     * Reads BackgroundUpdates (default on) and UpdateFrequency, which is stored as a string and
     * parsed here, so a non-numeric value throws NumberFormatException; then delegates to the
     * explicit overload.
     */
    public static void setupAlarmReceiver(Context context) {
        boolean enableAlarm = true;
        int updateFrequency = Settings.DEFAULT_PERIOD;

        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (app_preferences != null) {
            enableAlarm = app_preferences.getBoolean("BackgroundUpdates", true);
            updateFrequency = Integer.parseInt(app_preferences.getString("UpdateFrequency", Settings.DEFAULT_PERIOD_STRING));
        }

        ClappService.setupAlarmReceiver(context, enableAlarm, updateFrequency);
    }

    /**
     * @param context                 the application context
     * @param enableBackgroundUpdates true is background updates are enabled, false if disabled
     * @param updateFrequencyInMinutes time interval in minutes between updates
     */
    public static void setupAlarmReceiver(Context context,
                                          boolean enableBackgroundUpdates,
                                          int updateFrequencyInMinutes) {
        // The PendingIntent is built the same way whether enabling or disabling, so cancel matches
        // the alarm an earlier call registered with this request code and target.
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context,
                BROADCAST_ID,
                alarmIntent,
                0);

        if (enableBackgroundUpdates == true) {
            // First fire is one minute from now on the elapsed-realtime clock and wakes the
            // device; the interval is the frequency in ms, e.g. 30 minutes gives 1,800,000 ms, and
            // the inexact repeat lets the system batch it.
            mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + MILLIS_IN_MINUTE,
                    (updateFrequencyInMinutes * MILLIS_IN_MINUTE),
                    pi);
        } else {
            mgr.cancel(pi);
        }
    }

    /**
     * Builds a found-item row from the ad, tagged with its search id, the run's search time in ms
     * (0 when null) and a new flag.
     */
    private ContentValues newFoundValues(Ad item,
                                         int searchId,
                                         DateTime searchDate) {
        ContentValues values = item.toContentValues(Ad.Source.FoundItem);
        values.put("_searchId", searchId);
        values.put("found", (searchDate == null) ? 0 : searchDate.getMillis());
        values.put("new", true);
        return values;
    }

    /**
     * Used after a search yielded new ads: create_date takes the newest ad's date and
     * last_search_date the run time, each 0 when null; image_url is written only when an image was
     * found, so an older one is kept otherwise.
     */
    private void updateSearchDates(int searchId,
                                   HttpUrl image_url,
                                   DateTime postDate,
                                   DateTime searchDate) {
        Uri contentUri;
        ContentValues values;

        values = new ContentValues();

        values.put("create_date", (postDate == null) ? 0 : postDate.getMillis());
        values.put("last_search_date", (searchDate == null) ? 0 : searchDate.getMillis());
        if (image_url != null) {
            values.put("image_url", image_url.toString());
        }

        contentUri = ContentUris.withAppendedId(ClappContract.Searches.CONTENT_URI, searchId);
        getContentResolver().update(contentUri, values, null, null);
    }

    /**
     * Variant for a search that yielded nothing new: it writes only last_search_date and the
     * optional image_url, leaving create_date as it was.
     */
    private void updateSearchDates(int searchId, HttpUrl image_url, DateTime searchDate) {
        Uri contentUri = ContentUris.withAppendedId(ClappContract.Searches.CONTENT_URI, searchId);
        ContentValues values = new ContentValues();
        values.put("last_search_date", (searchDate == null) ? 0 : searchDate.getMillis());
        if (image_url != null) {
            values.put("image_url", image_url.toString());
        }

        getContentResolver().update(contentUri, values, null, null);
    }

    /**
     * Used only for logging: null prints never, otherwise the compact ISO basic date-time form.
     */
    String formatDate(final DateTime formatDate) {
        return formatDate == null ? "never" : ISODateTimeFormat.basicDateTime().print(formatDate);
    }

    /**
     * Runs one pass over all recurring searches; any early exit (no network, Wi-Fi required but
     * absent, quiet time) skips the whole pass until the next alarm.
     */
    @Override
    protected void doWakefulWork(Intent intent) {
        AdSearchInterface parser;
        String newSearchInfo, searchDescription;
        ContentValues[] values;
        ContentValues newestAd;
        List<ContentValues> newFoundItems;
        int newSearchAds, numberInserted;
        HttpUrl searchUrl, newestAdImageUrl;
        Cursor cursor;
        DateTime lastSearchDate, newestAdDate;
        SearchCriteria searchCriteria;
        SharedPreferences servicePrefs;
        Uri contentURI;

        Timber.i("doWakefulWork");

        // Preferences are read once here; the search proceeds when connected and either the WiFi
        // setting is off or the connection is Wi-Fi.
        servicePrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Check to see if we can do anything
        //
        if (NetworkUtils.isConnected(getApplicationContext()) == false) {
            Timber.w("Network unavailable");
        } else if ((servicePrefs.getBoolean("WiFi", false) == false) || (NetworkUtils.isConnectedViaWifi(getApplicationContext()) == true)) {
            // Check for quiet times
            if (servicePrefs.getBoolean("QuietTimes", false) == true) {
                // Begin and end are stored as minutes after midnight and split into hour and
                // minute, e.g. 330 becomes 05:30 on today's date.
                int quietTimeBeginTotalMinutes = servicePrefs.getInt("QuietTimeBegin", Settings.QUIET_TIME_BEGIN_DEFAULT);
                int quietTimeEndTotalMinutes = servicePrefs.getInt("QuietTimeEnd", Settings.QUIET_TIME_END_DEFAULT);

                LocalDateTime currentDateTime = LocalDateTime.now();
                LocalDateTime quietTimeBeginDateTime =
                        new LocalDateTime(currentDateTime.getYear(),
                                currentDateTime.getMonthOfYear(),
                                currentDateTime.getDayOfMonth(),
                                (quietTimeBeginTotalMinutes / 60),
                                (quietTimeBeginTotalMinutes % 60));
                LocalDateTime quietTimeEndDateTime =
                        new LocalDateTime(currentDateTime.getYear(),
                                currentDateTime.getMonthOfYear(),
                                currentDateTime.getDayOfMonth(),
                                (quietTimeEndTotalMinutes / 60),
                                (quietTimeEndTotalMinutes % 60));
                // Quiet means inside the window: before the end or after the start when it spans
                // midnight (with the defaults, 23:30 and 05:00 are both quiet), else both.
                boolean beforeEnd = currentDateTime.isBefore(quietTimeEndDateTime);
                boolean afterBegin = currentDateTime.isAfter(quietTimeBeginDateTime);
                if (quietTimeBeginDateTime.isAfter(quietTimeEndDateTime) ? beforeEnd || afterBegin : beforeEnd && afterBegin) {
                    // Silence prevails, have a cup of decaf.
                    return;
                }
            }

            // Both accumulate across every search in this pass: the text becomes the notification
            // body and the list the rows for one bulk insert.
            newSearchInfo = "";
            newFoundItems = new ArrayList<>();

            contentURI = ClappContract.Searches.CONTENT_URI;

            // Selects only searches whose recurring column is non-zero.
            cursor = getContentResolver().query(contentURI, null,
                    String.format("%s <> 0", "recurring"), null, null);

            if (cursor != null) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    try {
                        newestAdDate = null;
                        newestAdImageUrl = null;
                        // One timestamp per search, used both as the found time of its ads and as
                        // its last_search_date.
                        lastSearchDate = DateTime.now();

                        // A fresh parser per search, for the feed source configured in Clapp.
                        parser = AdSearchParserFactory.createParser(Clapp.getFeedSource());

                        searchCriteria = SearchCriteria.fromCursor(cursor);
                        final int searchId = cursor.getInt(cursor.getColumnIndex("_id"));
                        // Starts from the row's stored newfounditems count, so the figure shown in
                        // the notification is that count plus the ads added now, e.g. 3 stored and
                        // 2 new shows name(5).
                        newSearchAds = cursor.getInt(cursor.getColumnIndex("newfounditems"));

                        final DateTime previousLastPostDate = searchCriteria.getLastFoundPostDate();

                        Timber.i("search for: %s/%s previous last post date: %s", searchCriteria.getSearchTerms(), searchCriteria.getCategoryCode(), formatDate(previousLastPostDate));

                        // Each search area is queried separately with its first-page URL (last
                        // argument 0), and ads from all areas go into the same list.
                        for (int ii = 0; ii < searchCriteria.getSearchAreaCount(); ii++) {
                            searchUrl = searchCriteria.getSearchUrl(Clapp.getFeedSource(), ii, 0);
                            searchCriteria.getSearchArea(ii);

                            AdCollection ads = parser.search(searchUrl);

                            // An empty or null result is only logged, distinguishing a parser
                            // error from no matches; the loop moves on to the next area.
                            if ((ads == null) || (ads.size() == 0)) {
                                if (parser.getError() != null) {
                                    Timber.i("Failure searching with url: %s", searchUrl.toString());
                                } else {
                                    Timber.i("No ads found for url: %s",  searchUrl.toString());
                                }
                            } else {
                                for (Ad oneAd : ads) {
                                    // Stops this area at the first ad not newer than the previous
                                    // cutoff, so it relies on the feed listing ads newest first;
                                    // later areas are still searched.
                                    if (oneAd.dateUpdated().isEqual(previousLastPostDate)
                                            || oneAd.dateUpdated().isBefore(previousLastPostDate)) {
                                        Timber.i("Ad found is older than the newest ad we found when searching last time, quit...");
                                        break;
                                    }

                                    // Tracks the newest date seen across all areas of this search,
                                    // but keeps the first image URL met, not necessarily the
                                    // newest ad's image.
                                    if ((newestAdDate == null) || (oneAd.dateUpdated().isAfter(newestAdDate))) {
                                        newestAdDate = oneAd.dateUpdated();
                                    }
                                    if ((newestAdImageUrl == null) && (oneAd.imageUrl() != null)) {
                                        newestAdImageUrl = oneAd.imageUrl();
                                    }

                                    newFoundItems.add(newFoundValues(oneAd, searchId, lastSearchDate));
                                    newSearchAds++;

                                    Timber.i("Added Ad: %s", oneAd.url());
                                }
                            }
                        }

                        // The summary label is the search terms, or the category name when the
                        // terms are empty.
                        if (searchCriteria.getSearchTerms().length() > 0) {
                            searchDescription = searchCriteria.getSearchTerms();
                        } else {
                            searchDescription = searchCriteria.getCategoryName();
                        }

                        // The logged size is of the list shared by all searches, so it is the
                        // running total for this pass, not for this search alone.
                        Timber.i("search: %s (new): %d", searchDescription, newFoundItems.size());

                        // newestAdDate is set only when this pass added an ad for this search, so
                        // only those searches appear in the summary and get create_date moved
                        // forward.
                        if ((newSearchAds > 0) && (newestAdDate != null)) {
                            newSearchInfo = newSearchInfo.concat(String.format("%s(%d) ", searchDescription, newSearchAds));
                            updateSearchDates(searchId, newestAdImageUrl, newestAdDate, lastSearchDate);
                        } else {
                            updateSearchDates(searchId, newestAdImageUrl, lastSearchDate);
                        }
                    } catch (Exception e) {
                        Timber.e(e, "Exception caught and buried"); // Catch this exception and go on with the next search (don't want service to crash application)
                    }
                }

                // Closed only after the loop, since each row is read while iterating.
                cursor.close();


                if (newFoundItems.size() > 0) {
                    // Go ahead and update the ContentProvider with the new ads
                    values = new ContentValues[newFoundItems.size()];
                    newFoundItems.toArray(values);
                    // The first collected entry comes from the first search in cursor order that
                    // produced ads; only its image_url is used, for the notification picture.
                    newestAd = newFoundItems.get(0);

                    // All rows go in one bulkInsert; the notification depends on the count the
                    // provider reports, and the title turns plural when more than one row was
                    // inserted.
                    numberInserted = getContentResolver().bulkInsert(ClappContract.FoundItems.CONTENT_URI,
                            values);
                    Timber.i("Total new items found in this run %d", numberInserted);

                    if (numberInserted > 0) {
                        String title = "New Ad";
                        if (numberInserted > 1) {
                            title += "s";
                        }
                        notifyUser(title, newSearchInfo, newestAd);
                    }
                }
            }
        }
    }

    private Intent getItemIntent() {
        return null;
    }

    /**
     * Opens FoundItemsActivity with searchId -1 on top of its declared parent stack so Back stays
     * within the app; FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with
     * request code 0.
     */
    private PendingIntent getDefaultPendingIntent() {
        Intent resultIntent = new Intent(this, FoundItemsActivity.class);

        resultIntent.putExtra("searchId", -1);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(FoundItemsActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A custom sound URI is used only when SoundNotify is on and SoundNotifyFile is non-empty; an
     * empty file setting falls back to DEFAULT_SOUND through the defaults mask.
     */
    private void notifyUser(String title, String notifyText, ContentValues newest) {
        SharedPreferences prefs;
        Bitmap image, smallImage;
        Uri soundFileUri;
        String alertFileString, imageUrl;
        NotificationCompat.Builder builder;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int notificationEffects = 0;

        soundFileUri = null;
        if (prefs.getBoolean("SoundNotify", true) == true) {
            alertFileString = prefs.getString("SoundNotifyFile", "");
            if (alertFileString.length() > 0) {
                soundFileUri = Uri.parse(alertFileString);
            } else {
                notificationEffects |= Notification.DEFAULT_SOUND;
            }
        }

        if (prefs.getBoolean("VibrateNotify", true) == true) {
            notificationEffects |= Notification.DEFAULT_VIBRATE;
        }

        image = null;

        // The ad's image is fetched on this worker thread; when it is missing or the fetch yields
        // null, a plain notification is posted without the big-picture style.
        imageUrl = newest.getAsString("image_url");
        if (imageUrl != null && imageUrl.length() > 0) {
            image = HtmlUtils.fetchBitmap(imageUrl, true, 2000);
        }

        // The app icon bitmap serves as the large icon in both the collapsed and expanded views.
        smallImage = BitmapFactory.decodeResource(getResources(), R.drawable.clapp);

        builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(notifyText)
                .setContentIntent(getDefaultPendingIntent())
                .setDefaults(notificationEffects)
                .setLargeIcon(smallImage)
                .setAutoCancel(true);

        if (image != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image)
                    .bigLargeIcon(smallImage)
                    .setBigContentTitle(title)
                    .setSummaryText(notifyText));
        }

        if (soundFileUri != null) {
            builder.setSound(soundFileUri);
        }

        if (prefs.getBoolean("LEDNotify", true) == true) {
            // ARGB colour with the LED 300 ms on and 1000 ms off.
            builder.setLights(0xff8b00cc, 300, 1000);
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
