/*
 * Wraps an AMap location client. startLocation builds one with AppConstant's mode and address
 * lookup, onLocationChanged forwards each result with a running count, and stopLocation destroys
 * the client. The once flag decides whether the client stops after the first callback.
 */
package com.misavan.sjrcjf.utils;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * One AMap fix, handed to the listener; the listener may be set after startLocation(). A failed fix gives a null
 * location.
 */
public class LocationUtils implements AMapLocationListener {
    private static final String TAG = "LocationUtils";
    private final Context context;
    private final boolean once;
    private AMapLocationClient client;
    private OnItemClickListener listener;
    /**
     * Counts every callback, failed ones included; it is never reset, so a restarted instance
     * keeps counting.
     */
    private int count = 0;

    public interface OnItemClickListener {
        void onItemClick(double longitude, double latitude, AMapLocation location, String count, String address);
    }

    public LocationUtils(Context context) {
        this(context, true);
    }

    LocationUtils(Context context, boolean once) {
        this.context = context.getApplicationContext();
        this.once = once;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        // Repeat starts while a client exists are ignored.
        if (client != null) {
            return;
        }
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AppConstant.aMapLocationMode);
        option.setOnceLocation(once);
        option.setNeedAddress(true);
        client = new AMapLocationClient(context);
        client.setLocationOption(option);
        client.setLocationListener(this);
        client.startLocation();
    }

    public void stopLocation() {
        if (client != null) {
            client.stopLocation();
            client.onDestroy();
            // Nulling the field lets a later startLocation() build a fresh client.
            client = null;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        count++;
        if (once) {
            // Stopped before the listener runs, so a listener may call startLocation() again to
            // get a new fix.
            stopLocation();
        }
        if (listener == null) {
            return;
        }
        // An AMap error code other than 0 means the fix failed. The listener then gets 0, 0, a
        // null location and an empty address.
        if (location == null || location.getErrorCode() != 0) {
            Log.i(TAG, "location failed: " + (location == null ? "null" : location.getErrorCode() + " " + location.getErrorInfo()));
            listener.onItemClick(0, 0, null, String.valueOf(count), "");
        } else {
            listener.onItemClick(location.getLongitude(), location.getLatitude(), location, String.valueOf(count), location.getAddress());
        }
    }
}
