package com.misavan.sjrcjf;

import android.app.Application;

import com.igexin.sdk.PushManager;

public class THApplication extends Application {
    private static THApplication context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static THApplication getContext() {
        return context;
    }

    /**
     * Starts the SDKs once the user has agreed to the privacy terms: the push SDK, so that the page can bind its
     * client id.
     */
    public void init() {
        PushManager.getInstance().initialize(this);
    }
}
