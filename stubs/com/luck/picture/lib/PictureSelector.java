/*
 * Stand-in for PictureSelector 2.x (not served on Maven Central): instead of its own camera and gallery screens it
 * opens the system camera or the system picker for the given request code, so the chosen items come back to the
 * activity's onActivityResult.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.engine.ImageEngine;

public class PictureSelector {
    private final Activity activity;
    private Intent intent;
    private int maxSelectNum = 1;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    public PictureSelector openCamera(int mimeType) {
        intent = new Intent(mimeType == PictureMimeType.ofVideo() ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        return this;
    }

    public PictureSelector openGallery(int mimeType) {
        intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(PictureMimeType.mimeOf(mimeType));
        return this;
    }

    /**
     * The engine is ignored in this stub; PictureSelector uses it to draw images in its own
     * gallery screens, which the system picker replaces here.
     */
    public PictureSelector loadImageEngine(ImageEngine engine) {
        return this;
    }

    public PictureSelector maxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    public PictureSelector imageSpanCount(int imageSpanCount) {
        return this;
    }

    public void forResult(int requestCode) {
        if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectNum > 1);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
