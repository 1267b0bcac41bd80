/*
 * Stand-in for Google Play services' FusedLocationProviderApi: the last location is the newest
 * last known fix of the platform LocationManager's providers (GPS, network, passive, ...).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    /**
     * Returns null when no provider has a fix, or when location permission is not granted.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest;
    }
}
