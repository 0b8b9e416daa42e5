/*
 * Holds process-wide settings and the shared queue of patrol points as static fields.
 */
package com.misavan.sjrcjf.utils;

import com.amap.api.location.AMapLocationClientOption;
import com.misavan.sjrcjf.data.model.LocationModel;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AppConstant {
    /** Preference key: whether the user agreed to the privacy terms. */
    public static final String HAS_AGREE_PRIVACY = "HAS_AGREE_PRIVACY";

    /** Patrol points waiting to be reported; HeartBeatService queues them and ReportObserver drains them. */
    public static final LocationQueue myQueue = new LocationQueue();

    /** Patrol location interval in milliseconds; the server's frequency replaces it. */
    public static int LOCATION_INTERVAL = 30 * 1000;

    /**
     * Read by LocationUtils.startLocation, so a change affects only clients started afterwards.
     */
    public static AMapLocationClientOption.AMapLocationMode aMapLocationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy;

    public static boolean IS_START = false;

    public static String START_TIME = "";

    /**
     * A lock-free, thread-safe queue, so producers and the draining consumer can use it from
     * different threads; enQueue is plain add.
     */
    public static class LocationQueue extends ConcurrentLinkedQueue<LocationModel> {
        public void enQueue(LocationModel locationModel) {
            add(locationModel);
        }
    }
}
