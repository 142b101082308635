/*
 * Checks how the device's location feeds the app's default search area, using Robolectric's shadow
 * LocationManager to plant a last known network fix. Every test starts and ends through the Areas
 * helper. deviceFix must run before the code under test reads the location, so the first test
 * calls it before re-running the application's onCreate. The other tests check the list of recent
 * locations, where the device fix comes before a geo-IP place, and check that with no usable
 * location rows no default area is chosen.
 */
package com.drabetix.clapp.service;

import static com.drabetix.clapp.ui.searcharea.Areas.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.SearchAreas;
import com.drabetix.clapp.ui.home.BrowseFragment;
import com.drabetix.clapp.ui.home.HomeActivity;
import com.drabetix.clapp.ui.searcharea.Areas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The device's place: the default search area it gives, and the picker's best guess of it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLocationTest {

    @Before
    public void setUp() throws Exception {
        // Paired with tearDown's Areas.forget(), so each test is bracketed by the same start and
        // forget calls.
        Areas.start(true);
    }

    @After
    public void tearDown() throws Exception {
        Areas.forget();
    }

    /** A last known fix of the device (network provider) at the given place. */
    static Location deviceFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // A new Location's time is 0; stamping the current time dates the fix now instead of at
        // the epoch.
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both shadow calls are needed: the provider has to be enabled and must hold this fix as
        // its last known location, so that getLastKnownLocation(NETWORK_PROVIDER) returns it.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        return fix;
    }

    @Test
    public void aKnownDevicePlaceSetsTheDefaultAreaThatBrowseUses() throws Exception {
        deviceFix(37.78, -122.41);
        // the app starting with location permission granted
        RuntimeEnvironment.getApplication().onCreate();
        // The fix planted before onCreate is what startup turns into a default area, and for this
        // place the expected area is named "san francisco".
        assertEquals("san francisco", SearchAreas.getDefaultSearchArea().getName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(3);
        // The pager is moved to index 3 (the fourth page) and settled before the row is looked up
        // inside BrowseFragment's view, which must then show the same default area.
        Areas.settle();
        TextView row = fragment(home, BrowseFragment.class).getView().findViewById(R.id.location_selector).findViewById(R.id.criteria_label);
        assertEquals("san francisco", row.getText().toString());
    }

    @Test
    public void recentLocationIsTheDeviceFixThenTheGeoIpPlace() {
        Location fix = deviceFix(47.61, -122.33);
        // toList gathers every emitted location into one list, and toBlocking().single() waits for
        // the sequence to complete and returns that list.
        List<Location> places = DeviceLocation.getRecentLocation().toList().toBlocking().single();
        assertEquals(2, places.size());
        assertEquals(fix.getLatitude(), places.get(0).getLatitude(), 0);
        // The second entry is told apart by its provider string and coordinates, checked here in
        // one string: "FreeGeoIP 37.78 -122.41".
        assertEquals("FreeGeoIP 37.78 -122.41", places.get(1).getProvider() + " " + places.get(1).getLatitude() + " " + places.get(1).getLongitude());
    }

    @Test
    public void noSiteNearAPlaceLeavesNoDefaultArea() {
        SearchAreas.getRecentSearchAreas(); // opens the database
        // Opens the app's craigslist.sqlite file directly in read-write mode, bypassing
        // SearchAreas, so the test can change rows the app will read afterwards.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("craigslist.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Every row of the locations table gets a blank url, so no site can be matched to any
        // place.
        db.execSQL("UPDATE locations SET url = ''");
        db.close();

        assertNull(SearchAreas.closestToLocation(Areas.sanFrancisco()));
        SearchAreas.setDefaultFromLocation(Areas.sanFrancisco());
        // With no match, setDefaultFromLocation sets no default, and the getter returns null.
        assertNull(SearchAreas.getDefaultSearchArea());
    }
}
