/*
 * Stand-in for Tencent TRTC's TRTCCloud (com.tencent.liteav:LiteAVSDK_TRTC is native code for a cloud RTC
 * service that cannot run here). One shared instance keeps the listener and the room, audio, preview, view and
 * route state that the app sets; entering a room reports onEnterRoom on the main thread. No remote party exists.
 */
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.Map;

public class TRTCCloud {
    private static TRTCCloud instance;
    private final TXDeviceManager deviceManager = new TXDeviceManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    private TRTCCloudListener listener;
    private TRTCCloudDef.TRTCParams room;
    private int scene = -1;
    private boolean localAudio;
    private TXCloudVideoView localView;
    private int audioRoute = TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) {
            instance = new TRTCCloud();
        }
        return instance;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public TRTCCloudListener getListener() {
        return listener;
    }

    public TXDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        long start = SystemClock.elapsedRealtime();
        room = params;
        this.scene = scene;
        mainHandler.post(() -> {
            if (listener != null && room == params) {
                // Reports success with at least 1 ms. TRTC reads a positive result as the
                // milliseconds taken and a negative one as an error code, and this stub never
                // fails.
                listener.onEnterRoom(Math.max(1, SystemClock.elapsedRealtime() - start));
            }
        });
    }

    public void exitRoom() {
        room = null;
        scene = -1;
        remoteViews.clear();
    }

    /**
     * getRoom and the other getters of state exist only in this stub, so tests can read back what
     * the app set.
     */
    public TRTCCloudDef.TRTCParams getRoom() {
        return room;
    }

    public int getScene() {
        return scene;
    }

    public void startLocalAudio(int quality) {
        localAudio = true;
    }

    public void stopLocalAudio() {
        localAudio = false;
    }

    public boolean isLocalAudioStarted() {
        return localAudio;
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        deviceManager.switchCamera(frontCamera);
        localView = view;
    }

    public void updateLocalView(TXCloudVideoView view) {
        localView = view;
    }

    public void stopLocalPreview() {
        localView = null;
    }

    public TXCloudVideoView getLocalView() {
        return localView;
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    public void updateRemoteView(String userId, int streamType, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    public TXCloudVideoView getRemoteView(String userId) {
        return remoteViews.get(userId);
    }

    public void stopAllRemoteView() {
        remoteViews.clear();
    }

    public void setAudioRoute(int route) {
        audioRoute = route;
    }

    public int getAudioRoute() {
        return audioRoute;
    }
}
