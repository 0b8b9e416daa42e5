/* Stand-in for PictureSelector's PictureMimeType: the kinds of media to choose. */
package com.luck.picture.lib.config;

public final class PictureMimeType {
    public static int ofAll() {
        return 0;
    }

    public static int ofImage() {
        return 1;
    }

    public static int ofVideo() {
        return 2;
    }

    public static String mimeOf(int mimeType) {
        return mimeType == ofImage() ? "image/*" : mimeType == ofVideo() ? "video/*" : "*/*";
    }
}
