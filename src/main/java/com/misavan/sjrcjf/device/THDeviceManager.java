package com.misavan.sjrcjf.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class THDeviceManager {
    private final Context context;

    public THDeviceManager(Context context) {
        this.context = context;
    }

    /** The maker and model, such as "Xiaomi M2012K11AC". */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getAndroidID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
