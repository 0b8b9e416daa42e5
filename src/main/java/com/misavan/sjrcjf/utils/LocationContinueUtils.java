/*
 * Subclasses LocationUtils only to fix its mode and share one instance.
 */
package com.misavan.sjrcjf.utils;

import android.content.Context;

/** The page's continuous location: one instance, and every fix goes to the listener until stopLocation(). */
public class LocationContinueUtils extends LocationUtils {
    private static LocationContinueUtils instance;

    private LocationContinueUtils(Context context) {
        // Passing false keeps the client running after each fix. Because the instance is shared,
        // one caller's stopLocation() stops it for every caller.
        super(context, false);
    }

    public static synchronized LocationContinueUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LocationContinueUtils(context);
        }
        return instance;
    }
}
