/*
 * Static entry points that look up location data through the FreeGeoIP Retrofit client and turn it
 * into Android Location objects. A single Retrofit service and OkHttp client are created lazily
 * and shared by every call. The parameterless lookup keeps the last Location in a static field and
 * reuses it for an hour.
 */
package com.drabetix.clapplib.network;

import android.location.Location;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

public class FreeGeoIPService {
  /**
   * Built on first use by getService and reused afterwards.
   */
  private static FreeGeoIP service;
  private static OkHttpClient unauthenticatedClient;

  // simple caching to prevent repeat calls
  static Location lastLocation = null;

  public static Observable<LocationInfo> getLocationInfo() {
    return getService().getLocation().map(new ResponseMapper<>());
  }

  public static Observable<LocationInfo> getLocationInfo(String nameOrIpAddress) {
    return getService().getLocation(nameOrIpAddress).map(new ResponseMapper<>());
  }

  /**
   * Wrapped in defer so the cache check runs at each subscription, not once when the Observable is
   * created.
   */
  public static Observable<Location> getLocation() {
    return Observable.defer(() -> {
      // preliminary caching
      if (lastLocation != null && new DateTime(lastLocation.getTime()).plusHours(1).isAfter(DateTime.now())) {
        // A location stamped at 10:00 is returned without a network call until 11:00.
        return Observable.just(lastLocation);
      }

      return getLocationInfo().map(locationInfo -> {
        Location location = new Location("FreeGeoIP");
        location.setLatitude(locationInfo.getLatitude());
        location.setLongitude(locationInfo.getLongitude());
        // The timestamp set here is what the cache check later compares against the current time.
        location.setTime(DateTime.now().getMillis());
        location.setAccuracy(8047.0f);

        // Stored only after a successful response, so failures leave the previous cached value in
        // place.
        lastLocation = location;

        return location;
      });
    });
  }

  /**
   * Neither reads nor updates the cache, and leaves the Location's time unset.
   */
  public static Observable<Location> getLocation(String nameOrIpAddress) {
    return getLocationInfo(nameOrIpAddress).map(locationInfo -> {
      Location location = new Location("FreeGeoIP");
      location.setLatitude(locationInfo.getLatitude());
      location.setLongitude(locationInfo.getLongitude());

      return location;
    });
  }

  private static FreeGeoIP getService() {
    if (service == null) {
      service = new Retrofit.Builder()
          .baseUrl("https://freegeoip.net/")
          .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
          .addConverterFactory(GsonConverterFactory.create())
          .client(getUnauthenticatedClient())
          .build()
          .create(FreeGeoIP.class);
    }

    return service;
  }

  private static OkHttpClient getUnauthenticatedClient() {
    if (unauthenticatedClient == null) {
      OkHttpClient.Builder builder = new OkHttpClient.Builder();

      unauthenticatedClient = builder.build();
    }
    return unauthenticatedClient;
  }

  /**
   * Unwraps the response body, so subscribers get the parsed data or an error instead of a raw
   * Response.
   */
  private static class ResponseMapper<T> implements Func1<Response<T>, T> {

    @Override
    public T call(Response<T> userResponse) {
      if (!userResponse.isSuccessful()) {
        // propagate wraps the checked IOException in an unchecked exception so it can leave call
        // and reach the subscriber's onError.
        throw Exceptions.propagate(new IOException("Call Failed to Free Geo IP"));
      }
      return userResponse.body();
    }
  }
}
