package com.misavan.sjrcjf.customwebview.x5webview;

import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * Keeps the page's pending file-upload callback and opens the chooser through X5WebViewJSInterface.chooseFile;
 * MainActivity hands the chosen items to the callback.
 */
public class X5WebChromeClient extends WebChromeClient {
    private final X5WebView x5WebView;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    public X5WebChromeClient(X5WebView x5WebView) {
        this.x5WebView = x5WebView;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUploadMessage = uploadMsg;
        X5WebViewJSInterface.getInstance(x5WebView.getContext(), x5WebView).chooseFile();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        mUploadCallbackAboveL = filePathCallback;
        X5WebViewJSInterface.getInstance(x5WebView.getContext(), x5WebView).chooseFile();
        return true;
    }

    public ValueCallback<Uri> getmUploadMessage() {
        return mUploadMessage;
    }

    public void setmUploadMessage(ValueCallback<Uri> mUploadMessage) {
        this.mUploadMessage = mUploadMessage;
    }

    public ValueCallback<Uri[]> getmUploadCallbackAboveL() {
        return mUploadCallbackAboveL;
    }

    public void setmUploadCallbackAboveL(ValueCallback<Uri[]> mUploadCallbackAboveL) {
        this.mUploadCallbackAboveL = mUploadCallbackAboveL;
    }
}
