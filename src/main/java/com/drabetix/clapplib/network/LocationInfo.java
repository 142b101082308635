package com.drabetix.clapplib.network;

/**
 * The part of the geo-IP service's JSON answer that the app reads.
 */
public class LocationInfo {
  private double latitude;
  private double longitude;

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }
}
