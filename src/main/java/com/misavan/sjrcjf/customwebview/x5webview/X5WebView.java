package com.misavan.sjrcjf.customwebview.x5webview;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/** The web app's view: JavaScript and DOM storage on, links kept inside, file uploads through X5WebChromeClient. */
public class X5WebView extends WebView {
    private final X5WebChromeClient x5WebChromeClient;

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        setWebViewClient(new WebViewClient());
        x5WebChromeClient = new X5WebChromeClient(this);
        setWebChromeClient(x5WebChromeClient);
    }

    public X5WebChromeClient getX5WebChromeClient() {
        return x5WebChromeClient;
    }

    public void loadWebUrl(String url) {
        loadUrl(url);
    }
}
