/*
 * Downloads a video through OkHttpUtils, so the stored token and the server redirect apply, and
 * streams it to a file. Both listener methods are called on OkHttp's worker thread, not the main
 * thread.
 */
package com.misavan.sjrcjf.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class VideoUtils {

    public interface VideoDownloadListener {
        void onDownloadCompleted(String videoFilePath);

        void onDownloadFailed(String errorMessage);
    }

    /** Downloads the video into the device's movies folder and reports the saved file's path or the error. */
    public static void downloadVideo(Context context, String url, VideoDownloadListener listener) {
        OkHttpUtils.getInstance().get(url, new OkHttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                listener.onDownloadFailed("下载失败：" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    // A non-2xx status, e.g. 404, reports the code instead of saving the error
                    // page.
                    if (!response.isSuccessful()) {
                        listener.onDownloadFailed("下载失败：" + response.code());
                        return;
                    }
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    dir.mkdirs();
                    String name = Uri.parse(url).getLastPathSegment();
                    // The file name comes from the URL's last path segment; when there is no path,
                    // a timestamped .mp4 name is used instead. An existing file with the same name
                    // is overwritten.
                    File file = new File(dir, name == null || name.isEmpty() ? "video_" + System.currentTimeMillis() + ".mp4" : name);
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    listener.onDownloadCompleted(file.getAbsolutePath());
                } catch (IOException e) {
                    listener.onDownloadFailed("下载失败：" + e.getMessage());
                }
            }
        });
    }
}
