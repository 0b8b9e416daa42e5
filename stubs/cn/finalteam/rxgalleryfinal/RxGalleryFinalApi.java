/*
 * Stand-in for RxGalleryFinal's RxGalleryFinalApi (not served on Maven Central): open() shows the system picker
 * for several images, or videos once a video event is set; the app keeps the callbacks it hands in.
 */
package cn.finalteam.rxgalleryfinal;

import android.app.Activity;
import android.content.Intent;

import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageMultipleResultEvent;

public class RxGalleryFinalApi {
    private final Activity activity;
    private String mimeType = "image/*";
    private RxBusResultDisposable<ImageMultipleResultEvent> resultEvent;

    private RxGalleryFinalApi(Activity activity) {
        this.activity = activity;
    }

    public static RxGalleryFinalApi getInstance(Activity activity) {
        return new RxGalleryFinalApi(activity);
    }

    public static void openMultiSelectVD(Activity activity, RxBusResultDisposable<ImageMultipleResultEvent> event) {
        getInstance(activity).setVDMultipleResultEvent(event).open();
    }

    public static void openMultiSelectImage(Activity activity, RxBusResultDisposable<ImageMultipleResultEvent> event) {
        getInstance(activity).setImageMultipleResultEvent(event).open();
    }

    public RxGalleryFinalApi setType(int type, int mode) {
        return this;
    }

    public RxGalleryFinalApi setVDMultipleResultEvent(RxBusResultDisposable<ImageMultipleResultEvent> event) {
        mimeType = "video/*";
        resultEvent = event;
        return this;
    }

    public RxGalleryFinalApi setImageMultipleResultEvent(RxBusResultDisposable<ImageMultipleResultEvent> event) {
        mimeType = "image/*";
        resultEvent = event;
        return this;
    }

    /**
     * The kept event never receives the chosen files in this stub, whereas RxGalleryFinal delivers
     * them to its onEvent.
     */
    public void open() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivity(intent);
    }
}
