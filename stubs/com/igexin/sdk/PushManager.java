/*
 * Stand-in for the Getui push SDK's PushManager (not served on Maven Central; its push service is outside).
 * initialize gives this install a client id, kept in the app's own preferences; openNotification opens the
 * system's notification settings of the app.
 */
package com.igexin.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private String clientId;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
        String id = preferences.getString("cid", null);
        // Here the id is made at random and kept in preferences, whereas the Getui SDK obtains it
        // by registering with its push service.
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("cid", id).apply();
        }
        clientId = id;
    }

    /** Null until initialize has run in this process. */
    public String getClientid(Context context) {
        return clientId;
    }

    public void openNotification(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
