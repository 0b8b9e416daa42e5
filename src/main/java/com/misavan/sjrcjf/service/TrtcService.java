/*
 * Keeps at most one looping player per tone in its two fields. Each command passes a field to
 * startRing or stopRing and stores the returned player back, so a field is null exactly when that
 * tone is not playing.
 */
package com.misavan.sjrcjf.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the TRTC call tones on the extra ringCommand: startCallingRing / stopCallingRing (the caller's waiting
 * tone) and startBackRing / stopBackRing (the callee's ring), each looping raw/ringing.
 */
public class TrtcService extends Service {
    private static final String TAG = "TrtcService";
    private MediaPlayer callingRing;
    private MediaPlayer backRing;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no command and changes nothing.
        String ringCommand = intent == null ? null : intent.getStringExtra("ringCommand");
        if ("startCallingRing".equals(ringCommand)) {
            callingRing = startRing(callingRing);
        } else if ("stopCallingRing".equals(ringCommand)) {
            callingRing = stopRing(callingRing);
        } else if ("startBackRing".equals(ringCommand)) {
            backRing = startRing(backRing);
        } else if ("stopBackRing".equals(ringCommand)) {
            backRing = stopRing(backRing);
        }
        return START_NOT_STICKY;
    }

    private MediaPlayer startRing(MediaPlayer player) {
        // Starting a tone that already plays keeps the running player instead of layering a second
        // one.
        if (player != null) {
            return player;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/ringing"));
            player.setLooping(true);
            player.prepare();
            player.start();
            return player;
        } catch (IOException e) {
            Log.e(TAG, "ring failed", e);
            // Released and dropped on failure, so the field stays null and a later start tries
            // again.
            player.release();
            return null;
        }
    }

    private MediaPlayer stopRing(MediaPlayer player) {
        if (player != null) {
            player.stop();
            player.release();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Releases both players so that neither keeps playing after the service ends.
        callingRing = stopRing(callingRing);
        backRing = stopRing(backRing);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
