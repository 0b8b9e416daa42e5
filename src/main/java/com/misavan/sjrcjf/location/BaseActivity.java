package com.misavan.sjrcjf.location;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Keeps the app's settings in the default SharedPreferences, the store that AbsHeartBeatService reads too.
 */
public class BaseActivity extends AppCompatActivity {

    private SharedPreferences getData() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public boolean getBooleanData(String key) {
        return getData().getBoolean(key, false);
    }

    public void writeBooleanData(String key, boolean value) {
        getData().edit().putBoolean(key, value).apply();
    }

    public String getStringData(String key) {
        return getData().getString(key, "");
    }

    public void writeStringData(String key, String value) {
        getData().edit().putString(key, value).apply();
    }

    public long getLongData(String key) {
        return getData().getLong(key, 0);
    }
}
