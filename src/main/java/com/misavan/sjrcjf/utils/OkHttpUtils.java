/*
 * Sends every request through one shared OkHttpClient. request() builds each one, redirecting the
 * address when the override property is set and adding the stored token.
 */
package com.misavan.sjrcjf.utils;

import com.misavan.sjrcjf.BuildConfig;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Asynchronous requests with the login token. The system property sjrcjf.server (such as http://127.0.0.1:8080),
 * when set, receives the requests addressed to BuildConfig.SERVER_IP.
 */
public class OkHttpUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpUtils instance;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Null until setToken is called; while it is null, requests carry no Authorization header. The
     * value is sent unchanged, with no prefix.
     */
    private String token;

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void get(String url, Callback callback) {
        client.newCall(request(url).get().build()).enqueue(callback);
    }

    public void post(String url, String json, Callback callback) {
        client.newCall(request(url).post(RequestBody.create(JSON, json)).build()).enqueue(callback);
    }

    private Request.Builder request(String url) {
        HttpUrl httpUrl = HttpUrl.get(url);
        // Read on every request, so setting or clearing the property affects the next call. Only
        // the scheme, host and port are swapped: a call to SERVER_IP with path /a.apk, with the
        // property naming host h and port p, goes to h:p/a.apk.
        String server = System.getProperty("sjrcjf.server");
        if (server != null && httpUrl.host().equals(BuildConfig.SERVER_IP)) {
            HttpUrl target = HttpUrl.get(server);
            httpUrl = httpUrl.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
        }
        Request.Builder builder = new Request.Builder().url(httpUrl);
        if (token != null) {
            builder.header("Authorization", token);
        }
        return builder;
    }
}
