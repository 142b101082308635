// Stand-in for the ReactiveLocation library (pl.charmas.android.reactivelocation, the device's location service): plain stand-in.
// Hands on to android.location: the last known fix from LocationManager, and Geocoder look-ups,
// each as an rx.Observable.
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

import rx.Observable;

public class ReactiveLocationProvider {
    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context;
    }

    /**
     * Emits the newest of the last known fixes of the device's location providers and completes;
     * completes without an item when there is none.
     */
    public Observable<Location> getLastKnownLocation() {
        return Observable.defer(() -> {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
            return best == null ? Observable.<Location>empty() : Observable.just(best);
        });
    }

    /**
     * Emits the Geocoder's matches for the place name, at most maxResults, within the bounds
     * (any place when bounds is null).
     */
    public Observable<List<Address>> getGeocodeObservable(String locationName, int maxResults, LatLngBounds bounds) {
        return Observable.fromCallable(() -> {
            Geocoder geocoder = new Geocoder(context);
            if (bounds == null) {
                return geocoder.getFromLocationName(locationName, maxResults);
            }
            return geocoder.getFromLocationName(locationName, maxResults,
                    bounds.southwest.latitude, bounds.southwest.longitude,
                    bounds.northeast.latitude, bounds.northeast.longitude);
        });
    }
}
