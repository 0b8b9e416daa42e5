/*
 * Runs a repeating heartbeat on the main thread for as long as the service is started, using one
 * Handler and one self-rescheduling Runnable. Subclasses supply the delays and the work, and a few
 * preference helpers give access to shared state.
 */
package com.misavan.sjrcjf.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * A started service that calls onStartService() once, onHeartBeat() after getDelayExecutedMillis() and then every
 * getHeartBeatMillis(), and onStopService() when it is destroyed.
 */
public abstract class AbsHeartBeatService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started = false;
    private final Runnable heartBeat = new Runnable() {
        @Override
        public void run() {
            onHeartBeat();
            // Rescheduled only after onHeartBeat returns, so each gap counts from the end of a
            // beat, and a changed getHeartBeatMillis() applies from the next one.
            handler.postDelayed(this, getHeartBeatMillis());
        }
    };

    public abstract void onStartService();

    public abstract void onStopService();

    public abstract long getDelayExecutedMillis();

    public abstract long getHeartBeatMillis();

    public abstract void onHeartBeat();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs for every startService call; the flag keeps repeat starts from
        // calling onStartService again or queueing a second chain of beats.
        if (!started) {
            started = true;
            onStartService();
            handler.postDelayed(heartBeat, getDelayExecutedMillis());
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removed first, so no beat runs after onStopService.
        handler.removeCallbacks(heartBeat);
        if (started) {
            onStopService();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private SharedPreferences getData() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public void writeLongData(String key, long value) {
        getData().edit().putLong(key, value).apply();
    }

    public boolean getBooleanData(String key) {
        return getData().getBoolean(key, false);
    }

    public String getStringData(String key) {
        return getData().getString(key, "");
    }
}
