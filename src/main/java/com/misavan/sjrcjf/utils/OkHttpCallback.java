/*
 * A base OkHttp callback that stores the response body as text for subclasses.
 */
package com.misavan.sjrcjf.utils;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Keeps the answer's body in result; subclasses read it their own way. Failures are logged. */
public class OkHttpCallback implements Callback {
    private static final String TAG = "OkHttpCallback";
    /**
     * Written on OkHttp's worker thread; a subclass calls super.onResponse before reading it.
     */
    public String result;

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(TAG, "request failed: " + call.request().url(), e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try (ResponseBody body = response.body()) {
            // string() reads the whole body into memory, and the try block closes the body
            // afterwards.
            result = body.string();
        }
        Log.d(TAG, call.request().url() + " -> " + response.code() + " " + result);
    }
}
