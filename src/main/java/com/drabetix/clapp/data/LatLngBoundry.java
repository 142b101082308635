package com.drabetix.clapp.data;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class LatLngBoundry {
    // .0145 latitude per mile; longitude per mile is that divided by the cosine of the latitude
    final static double MAPS_E6 = 1000000.0;
    final static double MILES_PER_DEGREE = 69.0;
    private double mLowerLeftLatitude;
    private double mLowerLeftLongitude;
    private double mUpperRightLatitude;
    private double mUpperRightLongitude;
    private LatLng mCenterPoint;
    private double mRadiusMiles;

    public LatLngBoundry(LatLng centerPoint, float distanceMiles) {
        // One degree of latitude is taken as 69 miles, so 10 miles gives 10 / 69 ≈ 0.145 degrees.
        // A degree of longitude spans that times the cosine of the latitude.
        double distanceDegrees = distanceMiles * (1 / MILES_PER_DEGREE);
        double longitudeDegrees = distanceDegrees / Math.cos(Math.toRadians(centerPoint.latitude));
        mCenterPoint = centerPoint;
        mRadiusMiles = distanceMiles;
        // These corners form a box, but containsPoint tests a circle, so points near the box
        // corners fall outside it.
        mLowerLeftLatitude = centerPoint.latitude - distanceDegrees;
        mLowerLeftLongitude = centerPoint.longitude - longitudeDegrees;
        mUpperRightLatitude = centerPoint.latitude + distanceDegrees;
        mUpperRightLongitude = centerPoint.longitude + longitudeDegrees;
    }

    public boolean containsPoint(LatLng pLatLng) {
        float[] distanceResults = new float[1];
        Location.distanceBetween(mCenterPoint.latitude, mCenterPoint.longitude, pLatLng.latitude, pLatLng.longitude, distanceResults);
        // distanceBetween reports meters, and 1609 meters per mile converts the radius. A point
        // exactly at the radius counts as outside.
        return distanceResults[0] < (mRadiusMiles * 1609.0);
    }


    public double getLowerLeftLatitude() {
        return mLowerLeftLatitude;
    }

    public double getLowerLeftLongitude() {
        return mLowerLeftLongitude;
    }

    public double getUpperRightLatitude() {
        return mUpperRightLatitude;
    }

    public double getUpperRightLongitude() {

        return mUpperRightLongitude;
    }
}
