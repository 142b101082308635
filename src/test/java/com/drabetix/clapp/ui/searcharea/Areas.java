package com.drabetix.clapp.ui.searcharea;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.dataAccess.SearchAreas;
import com.drabetix.clapp.service.DeviceLocation;
import com.drabetix.clapplib.StubSite;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the search-area tests. */
public class Areas {

    /** The stub server's geo-IP place, near San Francisco. */
    public static Location sanFrancisco() {
        Location fix = new Location("network");
        fix.setLatitude(37.78);
        fix.setLongitude(-122.41);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /**
     * A fresh start: the stub server (the geo-IP place) up, location permission granted, the picker setting as given, and no device
     * place, default area or location provider (bound to an earlier test's app) left over from an
     * earlier test in this JVM.
     */
    public static void start(boolean newPicker) throws Exception {
        StubSite.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ExperimentalLocationSelection", newPicker).commit();
        Clapp.getUpdatedPreferences();
        forget();
    }

    /** Drops the device place and default area, which outlive a test, so later tests start without them. */
    public static void forget() throws Exception {
        setStatic(DeviceLocation.class, "location", null);
        setStatic(DeviceLocation.class, "locationProvider", null);
        setStatic(SearchAreas.class, "mDefault", null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The first fragment of the type that the activity holds. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getClass() == type) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The label of each row on screen: a location list's GenericSelector label or a tree row's name. */
    public static List<String> labels(ViewGroup list) {
        settle();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(label(list.getChildAt(i)));
        }
        return labels;
    }

    static String label(View row) {
        TextView label = row.findViewById(R.id.criteria_label);
        return (label != null ? label : (TextView) row.findViewById(R.id.node_value)).getText().toString();
    }

    /** The row on screen with the label. */
    public static View row(ViewGroup list, String label) {
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label(list.getChildAt(i)).equals(label)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + label);
    }
}
