/*
 * Runs the recurring-search alert path end to end against StubSite's listings. Each test bookmarks
 * a search as recurring, which schedules an alarm, then runAlarm fires that alarm and runs
 * ClappService on the intent it started. The results are then read from the FoundItems content
 * provider and from the notifications posted. runAlarm only works after a bookmark or a control
 * broadcast has scheduled an alarm. Tests that add listings write the extra file, and tests that
 * fix Joda's clock rely on the @After method to delete the file and restore the system clock.
 */
package com.drabetix.clapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.FoundItems;
import com.drabetix.clapp.dataAccess.Searches;
import com.drabetix.clapp.ui.activities.FoundAdActivity;
import com.drabetix.clapp.ui.adlist.FoundItemsActivity;
import com.drabetix.clapplib.Categories;
import com.drabetix.clapplib.ClappContract;
import com.drabetix.clapplib.SearchArea;
import com.drabetix.clapplib.SearchCriteria;
import com.drabetix.clapplib.StubSite;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * New-ad alerts on the stub site's listings (stubs/server/data/listings.json): a recurring search
 * for bikes in Portland and Seattle, which have one each (7012340014, 7012340011).
 */
@RunWith(RobolectricTestRunner.class)
public class NewAdAlertsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A JSON file of extra listings. Writing it between runs makes the stub serve a listing that
     * was not there before, as nextRunStoresOnlyTheListingAddedSince shows.
     */
    private final File extra = new File("stubs/server/data/test-alerts.json");

    @BeforeClass
    public static void startServer() throws Exception {
        StubSite.start();
    }

    @After
    public void dropExtraListing() {
        // File.delete just returns false when the file is absent, so tests that never wrote it are
        // unaffected.
        extra.delete();
        // Undoes at(), so a fixed time never carries into the next test.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static SearchCriteria bikes() {
        SearchCriteria search = new SearchCriteria(new SearchArea(-1, "portland", "portland.craigslist.org", "", 1))
                .addSearchArea(new SearchArea(-1, "seattle", "seattle.craigslist.org", "see", 1));
        return search.setCategory(Categories.getCategory("bia"));
    }

    /** As the search screen's "Bookmark as a recurring search?" Yes does. */
    private static void bookmark(SearchCriteria search) {
        Searches.saveSearch(search, true);
        // Idling runs the work the save posted to the main looper. After this call an alarm is
        // scheduled, as the bookmarking test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm goes off; the service it starts does its work (the IntentService's own call). */
    private void runAlarm() {
        // Fires whatever alarm is due next. Later runs in a test reuse this, so the alarm must
        // still be scheduled after each run.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Calling onHandleIntent directly runs the service's work synchronously on the test
        // thread, so checks made right after runAlarm see its results.
        Robolectric.buildService(ClappService.class, started).create().get().onHandleIntent(started);
    }

    private List<String> foundUrls() {
        List<String> urls = new ArrayList<>();
        // Queries every found item with no selection. The cursor is closed once its url column has
        // been copied out.
        Cursor found = app.getContentResolver().query(ClappContract.FoundItems.CONTENT_URI, null, null, null, null);
        while (found.moveToNext()) {
            urls.add(found.getString(found.getColumnIndex("url")));
        }
        found.close();
        return urls;
    }

    private Notification notification() {
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Requiring exactly one notification means that a second run in the same test must update
        // the notification rather than add another.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void firstRunStoresTheMatchingListingsAndNotifies() {
        bookmark(bikes());
        runAlarm();

        List<String> urls = foundUrls();
        // The first run stores both matching listings, one per area, giving the plural title and
        // the count 2 below.
        assertEquals(2, urls.size());
        assertTrue(urls.contains("https://portland.craigslist.org/bia/7012340014.html"));
        assertTrue(urls.contains("https://seattle.craigslist.org/see/bia/7012340011.html"));
        Notification notification = notification();
        assertEquals("New Ads", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bikes(2) ", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void nextRunStoresOnlyTheListingAddedSince() throws Exception {
        bookmark(bikes());
        runAlarm();
        // The extra listing is a Portland bike, so it matches the bookmarked search on the next
        // run.
        Files.write(extra.toPath(), ("{\"listings\": [{\"id\": 7012349101, \"site\": \"portland\", \"category\": \"bia\","
                + " \"title\": \"Schwinn Sting-Ray\", \"price\": 150, \"hood\": \"st johns\", \"posted\": \"1h\","
                + " \"body\": \"Orange Krate, restored.\"}]}").getBytes(StandardCharsets.UTF_8));
        runAlarm();

        List<String> urls = foundUrls();
        // Worked example: 2 rows from the first run plus 1 from the second gives 3 rows. The title
        // is singular because this run found only one ad.
        assertEquals(3, urls.size());
        assertTrue(urls.contains("https://portland.craigslist.org/bia/7012349101.html"));
        Notification notification = notification();
        assertEquals("New Ad", notification.extras.getString(Notification.EXTRA_TITLE));
        // the count is of all unseen ads of the search
        assertEquals("Bikes(3) ", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void notificationListsTheFoundAdsMarkedNewAndOpeningOneMarksItSeen() {
        bookmark(bikes());
        runAlarm();
        // The notification's PendingIntent saves its intents; the last one is taken as the screen
        // a tap opens.
        Intent[] tap = shadowOf(notification().contentIntent).getSavedIntents();

        ActivityController<FoundItemsActivity> list = Robolectric.buildActivity(FoundItemsActivity.class, tap[tap.length - 1]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = list.get().findViewById(R.id.found_list);
        assertEquals(2, rows.getChildCount());
        // The first row is checked to show its new marker before anything is opened.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.new_image).getVisibility());

        rows.getChildAt(0).performClick();
        Intent opened = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(FoundAdActivity.class.getName(), opened.getComponent().getClassName());
        // The opened ad screen gets searchId -1 and an adUrl that must be one of the stored found
        // items.
        assertEquals(-1, opened.getIntExtra("searchId", 0));
        assertTrue(foundUrls().contains(opened.getStringExtra("adUrl")));
        list.pause().stop();
        // Once the list is paused and stopped, no found item counts as new any more.
        assertEquals(0, FoundItems.getNewFoundItems().getCount());

        list.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Restarting reloads the rows, and the first row's new marker is then hidden.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.new_image).getVisibility());
    }

    /** The service's clock (Joda's) reads this time of today. */
    private static void at(int hour, int minute) {
        // Builds today's date at the given wall-clock time in the default time zone and freezes
        // Joda's clock there until the @After reset.
        DateTimeUtils.setCurrentMillisFixed(new LocalTime(hour, minute).toDateTimeToday().getMillis());
    }

    @Test
    public void aRunInQuietTimesOrWithoutWifiWhenWifiOnlyStoresNothing() {
        bookmark(bikes());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Robolectric's device is on mobile data, not Wi-Fi
        prefs.edit().putBoolean("WiFi", true).commit();
        // With the Wi-Fi-only preference set while on mobile data, the run stores nothing.
        runAlarm();
        assertEquals(0, foundUrls().size());

        // a quiet time over midnight, then one within the day
        prefs.edit().putBoolean("WiFi", false).putBoolean("QuietTimes", true)
                .putInt("QuietTimeBegin", 22 * 60).putInt("QuietTimeEnd", 6 * 60).commit();
        at(23, 30);
        runAlarm();
        assertEquals(0, foundUrls().size());
        // The range 780 to 900 (13:00 to 15:00) lies within one day, and 14:00 (840) falls inside
        // it.
        prefs.edit().putInt("QuietTimeBegin", 13 * 60).putInt("QuietTimeEnd", 15 * 60).commit();
        at(14, 0);
        runAlarm();
        assertEquals(0, foundUrls().size());

        // 16:00 (960) is outside both ranges, and Wi-Fi-only is off, so this run finally stores
        // both listings.
        at(16, 0);
        runAlarm();
        assertEquals(2, foundUrls().size());
        assertEquals("New Ads", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bookmarkingAsRecurringASearchAlreadyInTheHistoryTurnsTheServiceOnAndReadsNeverSearched() {
        SearchCriteria search = bikes();
        ContentValues history = search.asContentValues();
        history.put("flags", 1);
        history.put("last_search_date", System.currentTimeMillis());
        // Inserts the same search straight into the history through the provider, with flags 1 and
        // a last search time of now, before it is bookmarked.
        app.getContentResolver().insert(ClappContract.Searches.CONTENT_URI, history);

        bookmark(search);
        assertNotNull(alarms().peekNextScheduledAlarm());
        Cursor saved = Searches.getSearches();
        saved.moveToFirst();
        // The bookmarked search reads back with last_search_date 0, so it counts as never searched
        // and the next run treats it as new.
        assertEquals(0, saved.getLong(saved.getColumnIndex("last_search_date")));
        saved.close();
    }

    @Test
    public void aServiceControlBroadcastWithoutExtrasStillSetsUpTheAlarm() {
        // The broadcast carries only its action, and that is enough for the receiver to schedule
        // the alarm.
        app.sendBroadcast(new Intent("com.drabetix.clapp.CONTROL_RECEIVER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void aRolledBackBulkInsertReportsNothingInserted() {
        ContentValues good = new ContentValues();
        good.put("_searchId", 1);
        good.put("url", "https://portland.craigslist.org/bia/7012340014.html");
        // The copy constructor duplicates the good row. Adding a column the table lacks makes only
        // this second row invalid.
        ContentValues bad = new ContentValues(good);
        bad.put("no_such_column", 1);

        // The call returns 0, and not even the valid first row remains, so the bulk insert is
        // all-or-nothing.
        assertEquals(0, app.getContentResolver().bulkInsert(ClappContract.FoundItems.CONTENT_URI, new ContentValues[] {good, bad}));
        assertEquals(0, foundUrls().size());
    }
}
