/*
 * Keeps one process-wide cached Location in a static field and fills it from LocationManager
 * callbacks to the singleton listener, from a scan of every provider's last known fix, and from an
 * observable chain that falls back to an IP lookup. Each change to the cache is pushed to
 * SearchAreas and ClappApp. enableLocationUpdates on the singleton clears any earlier
 * registration, subscribes to the passive and network providers and then seeds the cache.
 * Geocoding and a text distance from the cached fix complete it.
 */
package com.drabetix.clapp.service;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.ClappApp;
import com.drabetix.clapp.dataAccess.SearchAreas;
import com.drabetix.clapp.ui.util.PermissionHelper;
import com.drabetix.clapplib.network.FreeGeoIPService;

import java.util.ArrayList;
import java.util.List;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * DeviceLocation
 * Provides historical and real-time location information from the local
 * device, or defers to a third-party IP lookup service if nothing else is available.
 */
public class DeviceLocation implements LocationListener
{
    static final double EARTH_RADIUS_KM = 6371;

    /**
     * Minimum interval and distance for update requests: 1000*60*30 = 1,800,000 ms (30 minutes)
     * and 1000*5 = 5000 metres.
     */
    private static final int UPDATE_FREQ = 1000 * 60 * 30;
    private static final int UPDATE_DISTANCE = 1000 * 5;

    /**
     * Created lazily by getLocationProvider and then shared by the last-known lookup and
     * geocoding.
     */
    private static ReactiveLocationProvider locationProvider;

    private static DeviceLocation ourInstance = new DeviceLocation();
    /**
     * Shared cache read by getLocation and greatCircleDistance; null until a fix arrives, and
     * reset to null when a provider scan finds none.
     */
    private static Location location = null;


    public static DeviceLocation getInstance()
    {
        return ourInstance;
    }


    private DeviceLocation()
    {
    }


    @Override
    public void onLocationChanged(@Nullable Location loc)
    {
        if (loc != null)
        {
            location = loc;
            // The SearchAreas and ClappApp updates are posted to the current thread's Handler, so
            // they run after this callback has returned.
            new Handler().post(() ->
            {
                SearchAreas.setDefaultFromLocation(location);
                ClappApp.setLocation(location);
            });
        }
    }


    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        // A provider status change re-registers both providers and rescans last known fixes
        // through enableLocationUpdates.
        enableLocationUpdates();
    }


    public static boolean hasLocationPermission()
    {
        return PermissionHelper.selfPermissionGranted(Clapp.getApplicationContext(),
            Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static ReactiveLocationProvider getLocationProvider()
    {
        if (DeviceLocation.locationProvider == null)
        {
            DeviceLocation.locationProvider = new ReactiveLocationProvider(Clapp.getApplicationContext());
        }

        return DeviceLocation.locationProvider;
    }


    /**
     * Give a best estimate for location: the cached location if there is one, otherwise
     * the last known device location (when permitted) followed by an IP-based lookup.
     * @return Latest location object.
     */
    public static Observable<Location> getRecentLocation()
    {
        // defer makes the cache check run at each subscription rather than when the observable is
        // built, so a fix cached in between is picked up.
        return Observable.defer(() -> {
            Observable<Location> observable;

            if (DeviceLocation.location != null)
            {
                observable = Observable.just(DeviceLocation.location);
            }
            else
            {
                List<Observable<Location>> streams = new ArrayList<>();

                if (hasLocationPermission())
                    streams.add(getLocationProvider().getLastKnownLocation().map(loc -> {
                        DeviceLocation.location = loc;
                        return loc;
                    }));

                // A failed IP lookup emits null instead of an error, so the stream completes
                // normally; concat emits the device fix first and the IP result after it.
                streams.add(FreeGeoIPService.getLocation().onErrorReturn(err -> null).subscribeOn(Schedulers.io()));
                observable = Observable.concat(streams).subscribeOn(Schedulers.io());
            }
            return observable;
        });
    }


    public void enableLocationUpdates()
    {
        // Removing the listener first keeps repeated calls from stacking duplicate registrations.
        cancelLocationUpdates();

        ArrayList<String> locationProviders = new ArrayList<>();

        locationProviders.add(LocationManager.PASSIVE_PROVIDER);
        locationProviders.add(LocationManager.NETWORK_PROVIDER);

        for (String locationProvider : locationProviders)
        {
            try
            {
                // LocationManager throws IllegalArgumentException for a provider it does not know;
                // it is swallowed so the other provider is still registered.
                getManager().requestLocationUpdates(locationProvider, UPDATE_FREQ, UPDATE_DISTANCE, this);
            }
            catch (IllegalArgumentException ex)
            {
            }
        }

        // Seeds the cache now instead of waiting up to the update interval for the first callback.
        findInitialLocation();
    }


    private LocationManager getManager()
    {
        return (LocationManager)Clapp.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void findInitialLocation()
    {
        Location recentLoc = null;

        try
        {
            LocationManager locationManager = getManager();
            List<String> providers = locationManager.getAllProviders();

            for (String locProvider : providers)
            {
                Location loc = getManager().getLastKnownLocation(locProvider);
                if (loc != null)
                {
                    // Keeps the newest fix by timestamp: a network fix at time 1000 and a GPS fix
                    // at time 2000 leave the GPS fix.
                    if (recentLoc == null || recentLoc.getTime() < loc.getTime())
                    {
                        recentLoc = loc;
                    }
                }
            }
        }
        catch (IllegalArgumentException ex)
        {
        }

        // Unlike setLocation this replaces the cache outright, with null when no provider had a
        // fix; SearchAreas and ClappApp are told only of a non-null result.
        location = recentLoc;
        if (location != null)
        {
            SearchAreas.setDefaultFromLocation(location);
            ClappApp.setLocation(location);
        }
    }


    public static Observable<Address> geocodeAddress(String addr, LatLngBounds bounds)
    {
        // Asks for at most 5 geocoder matches inside the bounds and maps the list to one Address,
        // which may be null.
        return getLocationProvider()
            .getGeocodeObservable(addr, 5, bounds)
            .map(loc -> fromNearestAddress(bounds, loc));
    }

    @Nullable
    private static Address fromNearestAddress(LatLngBounds within, List<Address> addresses)
    {
        // Returns the first address, in the geocoder's order, whose coordinates lie inside the
        // bounds; a null or empty list, or no match, gives null.
        for (int ii = 0; addresses != null && ii < addresses.size(); ii++)
        {
            Address addr = addresses.get(ii);
            if (addr.hasLatitude() && addr.hasLongitude())
            {
                LatLng loc = new LatLng(addr.getLatitude(), addr.getLongitude());
                if (within.contains(loc))
                {
                    return addr;
                }
            }
        }

        return null;
    }

    private void cancelLocationUpdates()
    {
        getManager().removeUpdates(this);
    }


    public static Location getLocation()
    {
        return location;
    }

    public static void setLocation(@Nullable Location loc)
    {
        if (loc != null)
            Timber.d("set Location %s", loc.toString());

        if (loc != null)
        {
            // A newer timestamp replaces the cache and an older one is dropped, but the default
            // search area and ClappApp are refreshed with the passed fix on every non-null call.
            if (DeviceLocation.location == null)
            {
                DeviceLocation.location = loc;
            }
            else if (loc.getTime() > DeviceLocation.location.getTime())
            {
                DeviceLocation.location = loc;
            }

            SearchAreas.setDefaultSearchArea();
            ClappApp.setLocation(loc);
        }
    }


    static double toRad(double latlng)
    {
        // Degrees to radians: 180 gives π.
        return Math.PI * latlng / 180;
    }


    public static String greatCircleDistance(double lat, double lng)
    {
        String result = "";
        Location me = getLocation();
        if (me == null)
        {
        }
        else
        {
            double RLat = lat;
            double RLon = lng;

            RLat = toRad(RLat);
            RLon = toRad(RLon);
            double MyLat = toRad(me.getLatitude());
            double MyLon = toRad(me.getLongitude());
            double deltaLon = MyLon - RLon;
            // Spherical law of cosines: the central angle times the earth radius in km. A point
            // one degree of latitude due north gives acos(cos 1°) = 0.01745 rad, times 6371 ≈
            // 111.2 km.
            double Dist = EARTH_RADIUS_KM * Math.acos(Math.sin(RLat) * Math.sin(MyLat) + Math.cos(RLat) * Math.cos(MyLat) * Math.cos(deltaLon));
            // The distance is truncated to a whole number: 111.2 km prints "~111km", or 111.2 ×
            // 0.62137 ≈ 69.1 prints "~69mi"; with no cached fix the result stays an empty string.
            if (Clapp.getDistanceUnit() == Clapp.DistanceUnit.Miles)
                result = String.format("~%dmi", (int)(Dist * 0.62137));
            else
                result = String.format("~%dkm", (int) Dist);
        }
        return result;
    }
}
