/*
 * Reads the device's cached last-known position without requesting a new fix, so the result may be
 * old.
 */
package com.misavan.sjrcjf.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GPSUtils {
    private static GPSUtils instance;
    private final LocationManager locationManager;

    private GPSUtils(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized GPSUtils getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the singleton from holding on to an Activity.
            instance = new GPSUtils(context.getApplicationContext());
        }
        return instance;
    }

    /** The last known GPS location, else the network one; null without either or without permission. */
    public Location getLocation() {
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
