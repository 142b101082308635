/*
 * Turns an Address or a LatLng into a one-line string for display.
 */
package com.drabetix.clapp.data;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

public class LocationFormatter {

    public static String toString(Address address) {

        StringBuilder sb = new StringBuilder();

        // Address lines are joined with spaces only when there are at least two (max index above
        // 0). An address with one line or none falls back to locality, admin area, country code
        // and postal code, each skipped when null and followed by a space.
        if (address.getMaxAddressLineIndex() > 0) {
            for (int n = 0; n <= address.getMaxAddressLineIndex(); n++) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(address.getAddressLine(n));
            }
        } else {
            if (address.getLocality() != null) {
                sb.append(address.getLocality());
                sb.append(" ");
            }

            if (address.getAdminArea() != null) {
                sb.append(address.getAdminArea());
                sb.append(" ");
            }

            if (address.getCountryCode() != null) {
                sb.append(address.getCountryCode());
                sb.append(" ");
            }

            if (address.getPostalCode() != null) {
                sb.append(address.getPostalCode());
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    public static String toString(LatLng location) {
        return location.toString();
    }
}
