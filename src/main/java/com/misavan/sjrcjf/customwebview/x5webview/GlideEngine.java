package com.misavan.sjrcjf.customwebview.x5webview;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.luck.picture.lib.engine.ImageEngine;

/** The picture loader handed to PictureSelector; it sets the image straight from its Uri. */
public class GlideEngine implements ImageEngine {
    private static GlideEngine instance;

    public static synchronized GlideEngine createGlideEngine() {
        if (instance == null) {
            instance = new GlideEngine();
        }
        return instance;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        imageView.setImageURI(Uri.parse(url));
    }
}
