/*
 * Retrofit interface for a geolocation lookup service, returning the full HTTP response wrapped in
 * an RxJava Observable.
 */
package com.drabetix.clapplib.network;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Http client for freegeoip.net
 */

public interface FreeGeoIP {
  @GET("json")
  Observable<Response<LocationInfo>> getLocation();

  /**
   * Looks up a given host name or IP address instead of the caller's own address.
   */
  @GET("json/{name_or_ip}")
  Observable<Response<LocationInfo>> getLocation(@Path("name_or_ip") String nameOrIp);
}
