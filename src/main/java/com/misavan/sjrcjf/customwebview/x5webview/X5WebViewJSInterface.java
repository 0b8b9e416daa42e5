/*
 * Bridges JavaScript running in the X5 WebView to native Android features, and sends results back
 * by evaluating named global functions in the page. One shared instance holds the activity context
 * and web view last passed to getInstance, and every entry point and callback uses that pair. The
 * page calls jsCallNative with a command string, which is posted to the view's thread. There,
 * nativeCallWeb matches the command, either exactly or by a prefix followed by arguments separated
 * by '/', '#' or '&'. It then starts activities or services, sends broadcasts, shows permission
 * dialogs, or replies through executeJavascript. Gallery picks go through onResultWithList to the
 * chrome client's pending file-upload callbacks.
 */
package com.misavan.sjrcjf.customwebview.x5webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi;
import cn.finalteam.rxgalleryfinal.bean.MediaBean;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageMultipleResultEvent;
import cn.finalteam.rxgalleryfinal.utils.Logger;

import com.amap.api.location.AMapLocation;
import com.igexin.sdk.PushManager;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.misavan.sjrcjf.BuildConfig;
import com.misavan.sjrcjf.CallActivity;
import com.misavan.sjrcjf.CaptureExtActivity;
import com.misavan.sjrcjf.JumpPermissionManagement;
import com.misavan.sjrcjf.MainActivity;
import com.misavan.sjrcjf.NfcActivity;
import com.misavan.sjrcjf.R;
import com.misavan.sjrcjf.THApplication;
import com.misavan.sjrcjf.TrtcDemoCallActivity;
import com.misavan.sjrcjf.device.THDeviceManager;
import com.misavan.sjrcjf.location.CheckPermissionsActivity;
import com.misavan.sjrcjf.location.LocationBackGroundActivity;
import com.misavan.sjrcjf.network.NetWorkUtil;
import com.misavan.sjrcjf.service.FloatingWindowService;
import com.misavan.sjrcjf.service.LinphoneService;
import com.misavan.sjrcjf.service.TrtcService;
import com.misavan.sjrcjf.utils.LocationContinueUtils;
import com.misavan.sjrcjf.utils.LocationUtils;
import com.misavan.sjrcjf.utils.Utils;
import com.misavan.sjrcjf.utils.VideoUtils;
import com.tencent.smtt.sdk.ValueCallback;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class X5WebViewJSInterface {
    private static final String TAG = "X5WebViewJSInterface";
    /**
     * Created lazily on the first getInstance call and never replaced afterwards; only its two
     * fields change.
     */
    private static X5WebViewJSInterface instance;


    /**
     * Many branches cast this to Activity or MainActivity, so it must be the hosting MainActivity
     * for those commands to work.
     */
    private Context context;
    private X5WebView x5WebView;

    /**
     * Reuses the one instance but overwrites both fields on every call, so the most recent
     * caller's context and view receive all later bridge calls and callbacks.
     */
    public static X5WebViewJSInterface getInstance(Context context, X5WebView x5WebView) {
        if (instance == null) {
            instance = new X5WebViewJSInterface();
        }
        instance.context = context;
        instance.x5WebView = x5WebView;
        return instance;
    }

    /**
     * Reads from the shared instance, so at least one getInstance call must have happened first;
     * before that, instance is null.
     */
    public static X5WebView getX5WebView() {
        return instance.x5WebView;
    }


    /*
     * 调用该方法，拍摄照片
     * 注意：选取照片为权限访问
     * 此处引用的是相机sdk，不是图库sdk
     * */
    @JavascriptInterface
    public void takePicture() {
        // The captured photo is not returned to this class; it arrives in the activity's
        // onActivityResult under REQUEST_SELECT_IMAGES_CODE (1).
        PictureSelector.create((Activity) context)
                .openCamera(PictureMimeType.ofImage())
                .forResult(REQUEST_SELECT_IMAGES_CODE);
    }

    /*
     * 调用该方法，选取文件
     * 注意：选取照片为权限访问
     * 此处引用的是图库sdk，不是相机sdk
     * */
    @JavascriptInterface
    public void chooseFile() {
        // Uses the same request code as takePicture, so the receiving activity cannot tell a
        // camera shot from a gallery pick by the code alone.
        PictureSelector.create((Activity) context)
                .openGallery(PictureMimeType.ofAll())//图片 视频混选：ofAll，仅图片:ofImage，电影:ofVideo,音频:ofAudio
                .loadImageEngine(GlideEngine.createGlideEngine()) // Glide 图片加载引擎
                .maxSelectNum(9) //显示可选中的最大图片数量
                .imageSpanCount(4) //显示列数
                .forResult(REQUEST_SELECT_IMAGES_CODE); //调用的requestcode码
    }

    /**
     * productId selects how the picker is built: 0 uses the default configuration, 1 calls
     * setType(702, 2) first, and 2 uses the library's openMultiSelectVD helper. Any other value
     * opens nothing. Only cases 0 and 1 pass the picked items on to onResultWithList.
     */
    private void openVideoSelectMultiMethod(int productId){
        switch (productId) {
            case 0:
                RxGalleryFinalApi.getInstance((Activity) context)
                        .setVDMultipleResultEvent(new RxBusResultDisposable<ImageMultipleResultEvent>() {
                            @Override
                            protected void onEvent(ImageMultipleResultEvent imageMultipleResultEvent) throws Exception {
                                Logger.i("多选视频的回调");
                                onResultWithList(imageMultipleResultEvent.getResult());
                            }
                        })
                        .open();

                break;
            case 1:
                RxGalleryFinalApi
                    .getInstance((Activity) context)
                    .setType(702, 2)
                    .setVDMultipleResultEvent(new RxBusResultDisposable<ImageMultipleResultEvent>() {
                        @Override
                        protected void onEvent(ImageMultipleResultEvent imageMultipleResultEvent) throws Exception {
                            Logger.i("多选视频的回调");
                            onResultWithList(imageMultipleResultEvent.getResult());
                        }
                    })
                    .open();
                break;
            case 2:
                RxGalleryFinalApi.openMultiSelectVD((Activity) context, new RxBusResultDisposable<ImageMultipleResultEvent>() {
                    @Override
                    protected void onEvent(ImageMultipleResultEvent imageMultipleResultEvent) throws Exception {
                        Logger.i("多选视频的回调");
                    }
                });
                break;
        }
    }
    /**
     * Same selection scheme as the video variant, for images; only case 1 forwards the picked
     * items to onResultWithList, so only that path answers a pending web file input.
     */
    private void openImageSelectMultiMethod(final int productId) {
        switch (productId) {
            case 0:
                RxGalleryFinalApi.getInstance((Activity) context)
                        .setImageMultipleResultEvent(new RxBusResultDisposable<ImageMultipleResultEvent>() {
                            @Override
                            protected void onEvent(ImageMultipleResultEvent imageMultipleResultEvent) throws Exception {
                            }
                        })
                        .open();
                break;
            case 1:
                RxGalleryFinalApi
                        .getInstance((Activity)context)
                        .setType(801, 2)
                        .setImageMultipleResultEvent(new RxBusResultDisposable<ImageMultipleResultEvent>() {
                            @Override
                            protected void onEvent(ImageMultipleResultEvent imageMultipleResultEvent)
                                    throws Exception {
                                List<MediaBean> mediaBeans= imageMultipleResultEvent.getResult();
                                onResultWithList(mediaBeans);
                            }
                        })
                        .open();
                break;
            case 2:
                RxGalleryFinalApi.openMultiSelectImage((Activity) context, new RxBusResultDisposable<ImageMultipleResultEvent>() {
                    @Override
                    protected void onEvent(ImageMultipleResultEvent imageMultipleResultEvent) throws Exception {
                    }
                });
                break;
            default:
                break;
        }
    }
    void onResultWithList(List<MediaBean> mediaBeans) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < mediaBeans.size(); i++) {
            MediaBean mediaBean = mediaBeans.get(i);
            Log.e(TAG, "onEvent: "+mediaBean.getOriginalPath() );
            list.add(mediaBean.getOriginalPath());

        }
        // A non-empty pick only answers the array-style callback; the single-value mUploadMessage
        // callback is left as it is in this branch.
        if (list.size() > 0){
            Uri [] uris = new Uri[list.size()];
            for (int i = 0; i<list.size(); i++) {
                uris[i] = Uri.fromFile(new File(list.get(i)));
            }
            if (x5WebView.getX5WebChromeClient().getmUploadCallbackAboveL() != null) {
                x5WebView.getX5WebChromeClient().getmUploadCallbackAboveL().onReceiveValue(uris);
                // Clearing the callback here means a later result cannot be delivered to a
                // callback that has already answered.
                x5WebView.getX5WebChromeClient().setmUploadCallbackAboveL(null);
            }
        }else{
            // An empty pick answers both pending callbacks with null, which lets the page's file
            // input finish as cancelled instead of staying open.
            if (x5WebView.getX5WebChromeClient().getmUploadMessage() != null) {
                x5WebView.getX5WebChromeClient().getmUploadMessage().onReceiveValue(null);
                x5WebView.getX5WebChromeClient().setmUploadMessage(null);
            }
            if (x5WebView.getX5WebChromeClient().getmUploadCallbackAboveL() != null) {
                x5WebView.getX5WebChromeClient().getmUploadCallbackAboveL().onReceiveValue(null);
                x5WebView.getX5WebChromeClient().setmUploadCallbackAboveL(null);
            }
        }
    }

    @JavascriptInterface
    public void chooseFile2() {
        // Accepts any MIME type through the system chooser; the chosen content comes back to the
        // activity's onActivityResult with request code 2222.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");

        Intent wrapperIntent = Intent.createChooser(intent, "File Browser");
        ((Activity) context).startActivityForResult(wrapperIntent, 2222);
    }

    @JavascriptInterface
    public void openRecord() {
        // Starts the platform's sound-recording action; the recording is returned to the activity
        // under request code 3333.
        Intent recordIntent = new Intent("android.provider.MediaStore.RECORD_SOUND");
        ((Activity) context).startActivityForResult(recordIntent, 3333);
    }

    @JavascriptInterface
    public void getDeviceInfo() {

    }


    /**
     * jsCallNative 事件转发
     */
    public void nativeCallWeb(String param) {
        // When reached through jsCallNative, this runs on the view's thread. It is public, so
        // native code can also send commands through it. Commands that match nothing only log
        // "===".
        Log.d("nativeCallWeb", param);
        // Logout: the background location screen is started with command "stop" to end tracking,
        // then the SIP registration is dropped and the watermark removed. The last two steps need
        // context to be MainActivity.
        if (param.equals("onClickLoginout")) {
            Intent intent = new Intent(context, LocationBackGroundActivity.class);
            intent.putExtra("command", "stop");
            intent.putExtra("finish", "true");
            context.startActivity(intent);
            ((MainActivity) context).linphoneService.unregister();

            ((MainActivity) context).removeWatermark();
        } else if (param.equals("onClickLogin")) {

            // The script's last expression is the joined string, which evaluateJavascript returns
            // as a JSON string literal, for example "\"42,7,Ann\"". A missing localStorage key
            // joins as the word null.
            String jsUserIdAndDeptId = "var a = window.localStorage.getItem('xy_userId');" +
                    "var b = window.localStorage.getItem('xy_deptId');" +
                    "var c = window.localStorage.getItem('xy_userName');" +
                    "a + ',' + b + ',' + c";
            getX5WebView().evaluateJavascript(jsUserIdAndDeptId, userIdAndDeptId -> {
                // Removing the quotes and splitting on commas turns "\"42,7,Ann\"" into userId 42,
                // deptId 7 and username Ann.
                String[] split = userIdAndDeptId.replaceAll("\"", "").split(",");
                String userId = split[0];
                String deptId = split[1];
                String username = split[2];
                // Only real values are written. An empty item, or the text "null" produced by a
                // missing key, leaves whatever was stored before untouched.
                if (userId != null && !userId.equals("") && !userId.equals("null")) {
                    ((MainActivity) context).writeStringData("userId", userId);
                }
                if (deptId != null && !deptId.equals("") && !deptId.equals("null")) {
                    ((MainActivity) context).writeStringData("deptId", deptId);
                }
                if (username != null && !username.equals("") && !username.equals("null")) {
                    ((MainActivity) context).writeStringData("username", username);
                }
            });

            //token相关
            Utils.setContext(context);
            ((MainActivity) context).setToken();


        } else if (param.equals("checkPermissions")) {
            // Checking stops at the first permission that is missing; one gap is enough to show
            // the dialog.
            String[] needPermissions = {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE,
            };
            boolean hasAllPermissions = true;
            for (String permission : needPermissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermissions = false;
                    break;
                }
            }
            if (!hasAllPermissions) {

                // Nothing here requests a permission or reports back to the page; the button only
                // starts CheckPermissionsActivity. When all six are granted, nothing happens at
                // all.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.permissions_jiuan)
                        .setMessage(R.string.permissions_content)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent checkPermissionsActivity = new Intent(context, CheckPermissionsActivity.class);
                                context.startActivity(checkPermissionsActivity);
                            }
                        }).show();
            }
        } else if (param.equals("setWatermark")) {
            ((MainActivity) context).setWatermark();
        } else if (param.equals("camertAndreadStorage")) {
            // This value is always true. The page is called only after the camera permission is
            // held or granted; a denial shows a toast and sends nothing back.
            boolean camertAndreadStorage = true;
            // Only CAMERA decides whether to ask. If it is already granted, storage is not checked
            // before the page is told 'true'.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.permissions_jiuan)
                        .setMessage(R.string.permissions_camertAndreadStorage)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AndPermission.with(context)
                                        .runtime()
                                        .permission(Permission.Group.CAMERA, Permission.Group.STORAGE)
                                        .onGranted(permissions -> {
                                            // The localStorage flag is set before the page
                                            // function is called, so the page can read it when
                                            // camertAndreadStorage('true') runs.
                                            getX5WebView().evaluateJavascript("window.localStorage.setItem('havaRead', true)", null);
                                            executeJavascript("camertAndreadStorage('" + camertAndreadStorage + "')");
                                        })
                                        .onDenied(permissions -> {
                                            Toast.makeText(context, "没有权限无法上传图片", Toast.LENGTH_SHORT).show();
                                        })
                                        .start();
                            }
                        })
                        .show();
            } else {
                getX5WebView().evaluateJavascript("window.localStorage.setItem('havaRead', true)", null);
                executeJavascript("camertAndreadStorage('" + camertAndreadStorage + "')");
            }

        } else if (param.equals("netWorkResult")) {
            // Replies through the page's generic nativeCallJs entry, with method deviceResult and
            // the network type string as param.
            String netStatus = NetWorkUtil.getNetworkType(context);
            executeJavascript("nativeCallJs({'method':'deviceResult','param':'" + netStatus + "'})");
        } else if (param.startsWith("updateAPP/")) {
            String[] pieces = param.split("/");
            String apkUrl = pieces[1];
            apkUrl = URLDecoder.decode(apkUrl);
            Log.i("updateAPP", "apkUrl:" + apkUrl);
            // Only a package on the app's own server is downloaded and installed.
            if (apkUrl.startsWith(BuildConfig.REQUEST_URL + "/")) {
                ((MainActivity) context).updateApp(apkUrl);
            }
        } else if (param.equals("locaResult")) {
            // A fresh helper is made for each one-off request. The listener sends longitude,
            // latitude and address to the page even when location is null; in that case the
            // failure is only logged.
            LocationUtils localUtil = new LocationUtils(context);
            localUtil.startLocation();
            localUtil.setOnItemClickListener(new LocationUtils.OnItemClickListener() {
                @Override
                public void onItemClick(double longitude, double latitude, AMapLocation location, String count, String address) {
                    if (location == null) {
                        Log.d(TAG, "get location failed");
                    }
                    executeJavascript("nativeLocationInfoCallJs('" + longitude + "','" + latitude + "','" + address +  "')");
                }
            });
        } else if (param.equals("localContinueStart")) {
            // Continuous tracking uses the shared helper, so localContinueStop stops the same
            // object that was started here. Each update sends only longitude and latitude to the
            // page.
            LocationContinueUtils localUtil = LocationContinueUtils.getInstance(context);
            localUtil.startLocation();
            localUtil.setOnItemClickListener((longitude, latitude, location, count, address) -> {
                if (location == null) {
                    Log.d(TAG, "get location failed");
                }
                executeJavascript("nativeLocationInfoContinueCallJs('" + longitude + "','" + latitude + "')");

            });
        } else if (param.equals("localContinueStop")) {
            LocationContinueUtils localUtil = LocationContinueUtils.getInstance(context);
            localUtil.stopLocation();
        } else if (param.startsWith("openUrl#")) {
           String [] split =  param.split("#", 2);
            getX5WebView().loadWebUrl(split[1]);
        } else if (param.startsWith("downloadVideo&")) {
            String [] Videos = param.split("&", 2);
            String videoUrl = Videos[1];
            Log.d(TAG, "downloadVideo: "+videoUrl);
            Toast.makeText(context, "正在下载", Toast.LENGTH_SHORT).show();
            // Both listener methods post their toast through runOnUiThread, so the toast appears
            // on the activity's UI thread whatever thread the download reports from.
            VideoUtils.downloadVideo(context, videoUrl, new VideoUtils.VideoDownloadListener() {
                @Override
                public void onDownloadCompleted(String videoFilePath) {
                    Log.i("VideoDownload", "Video downloaded successfully: " + videoFilePath);
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("VideoDownload", "下载成功吗嘞-阿星: " + videoFilePath);
                            Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onDownloadFailed(String errorMessage) {
                    Log.e("VideoDownload", "下载失败吗嘞-阿星: " + errorMessage);
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("VideoDownload", "Failed to download video: " + errorMessage);
                            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else if (param.equals("openFaceScan")) {
            // A holder object is used because the permission lambdas can only capture effectively
            // final locals. String.valueOf of the AtomicReference prints the held string, so the
            // page receives openFaceScan('true') or openFaceScan('false').
            AtomicReference<String> isFaceInput = new AtomicReference<>("false");
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.permissions_jiuan)
                        .setMessage(R.string.camera_content)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AndPermission.with(context)
                                        .runtime()
                                        .permission(Permission.Group.CAMERA, Permission.Group.STORAGE)
                                        .onGranted(permissions -> {
                                            isFaceInput.set("true");
                                            executeJavascript("openFaceScan('" + String.valueOf(isFaceInput) + "')");
                                        })
                                        .onDenied(permissions -> {
                                            // Unlike the camera-and-storage command, a denial here
                                            // still tells the page, with 'false', after the toast.
                                            isFaceInput.set("false");
                                            Toast.makeText(context, "没有权限无法开启刷脸登录", Toast.LENGTH_SHORT).show();
                                            executeJavascript("openFaceScan('" + String.valueOf(isFaceInput) + "')");
                                        })
                                        .start();
                            }
                        })
                        .show();
            } else {
                isFaceInput.set("true");
                executeJavascript("openFaceScan('" + isFaceInput + "')");
            }
        } else if (param.equals("openScan")) {
            // The scanner's result goes to the activity's onActivityResult with request code 111;
            // a denial only shows a toast.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.permissions_jiuan)
                        .setMessage(R.string.camera_contentV2)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AndPermission.with(context)
                                        .runtime()
                                        .permission(Permission.Group.CAMERA, Permission.Group.STORAGE)
                                        .onGranted(permissions -> {
                                            Intent captureIntent = new Intent(context, CaptureExtActivity.class);
                                            ((Activity) context).startActivityForResult(captureIntent, 111);
                                        })
                                        .onDenied(permissions -> {
                                            Toast.makeText(context, "没有权限无法扫描哦", Toast.LENGTH_LONG).show();
                                        })
                                        .start();
                            }
                        })
                        .show();
            } else {
                Intent intent = new Intent(context, CaptureExtActivity.class);
                ((Activity) context).startActivityForResult(intent, 111);
            }
        } else if (param.startsWith("mobileMap")) {
            // Matching is by prefix and a case-sensitive substring. mobileMap/offline opens the
            // map with the offline reminder, while mobileMapOffline does not, because it lacks
            // lowercase "offline".
            if (param.contains("offline")) {
                gotoMapActivity(true);
            } else {
                gotoMapActivity(false);
            }
        } else if (param.equals("getVersion")) {
            // getVersion and getVersionName send the same version name, each to a different page
            // function.
            String version = BuildConfig.VERSION_NAME;
            executeJavascript("setAppVersion('" + version + "')");
        } else if (param.equals("getVersionName")) {
            String version = BuildConfig.VERSION_NAME;
            executeJavascript("nativeCallJsWithVersionName('" + version + "')");
        } else if (param.equals("getDeviceId")) {
            // The device name comes from a static call, while the Android ID needs a manager
            // instance built with the context.
            THDeviceManager deviceManager = new THDeviceManager(context);
            String deviceName = THDeviceManager.getDeviceName();
            String androidId = deviceManager.getAndroidID();
            executeJavascript("bindDeviceId('" + deviceName +"', '"+ androidId + "')");
        } else if (param.equals("Integrated")) {
            // Opens a fixed page in an external browser with NEW_TASK set. If no app can open it,
            // the exception is logged and the page gets no reply.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://beian.miit.gov.cn/#/home"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                if (context instanceof Activity) {
                    ((Activity) context).startActivity(intent);
                } else {
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                Log.e("BrowserOpenError", "无法打开浏览器: " + e.getMessage());
            }
        } else if (param.equals("getGTCid")) {
            // Polls the push client id up to five times with a 500 ms pause after each miss, so it
            // waits about 2.5 seconds at most. An interrupted pause is ignored and polling goes
            // on.
            String cid = null;
            for (int i = 0; i < 5; i++) {
                cid = PushManager.getInstance().getClientid(context);
                if (cid != null) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
            // 判断 cid 是否获取成功
            if (cid == null) {
                Toast.makeText(context, "cid获取失败", Toast.LENGTH_LONG).show();
                return;
            }
            executeJavascript("bindUserCid('" + cid +  "')");
        } else if ("openNfc".equals(param)) {
            // checkNfcStatus has already shown the reason when it returns false. When it returns
            // true, the NFC screen's result comes back under request code 112.
            boolean result = checkNfcStatus();
            if (result) {//nfc正常
                Intent intent = new Intent(context, NfcActivity.class);
                ((Activity) context).startActivityForResult(intent, 112);
            }
        } else if (param.startsWith("sipUserCall/")) {
            // Expected form is sipUserCall/targetId/target/media. For example,
            // sipUserCall/1001/alice/video gives targetId 1001, target alice and media video.
            String[] pieces = param.split("/");
            String targetId = pieces[1];
            String target = pieces[2];
            String media = pieces[3];
            Intent cxIntent = new Intent(context, CallActivity.class);
            cxIntent.putExtra("command", "outgoing");
            cxIntent.putExtra("targetId", targetId);
            cxIntent.putExtra("target", target);
            cxIntent.putExtra("media", media);
            ((Activity) context).startActivity(cxIntent);
        } else if (param.startsWith("sipToggleVideo/")) {
            // Expected form is sipToggleVideo/<toggle>; the toggle text is passed to CallActivity
            // unchanged.
            String[] pieces = param.split("/");
            String toggle = pieces[1];
            Intent cxIntent = new Intent(context, CallActivity.class);
            cxIntent.putExtra("command", "togglevideo");
            cxIntent.putExtra("toggle", toggle);
            ((Activity) context).startActivity(cxIntent);
        }  else if (param.equals("initSdks")) {
            // Order: application-level SDK setup first, then the GPS check, then SIP startup, all
            // on the hosting MainActivity.
            THApplication.getContext().init();
            ((MainActivity) context).isGps();
            ((MainActivity) context).initSip();
        } else if (param.equals("notificationSettings")) {
            PushManager.getInstance().openNotification(context);
        } else if (param.equals("goToSetting")) {
            JumpPermissionManagement.GoToSetting((MainActivity) context);
        } else if (param.equals("startPatrol")) {
            // Starts the same screen that logout stops, here with command "start".
            Intent intent = new Intent(context, LocationBackGroundActivity.class);
            intent.putExtra("command", "start");
            intent.putExtra("finish", "true");
            context.startActivity(intent);
        } else if (param.startsWith("nativeTrtc")) {
            // Expected form is
            // nativeTrtc/sdkAppId/roomId/userSig/callType/command/ownerId/ownerName/receiverUserId/receiverName:
            // ten pieces, with index 0 being the prefix. Any prefix that starts with nativeTrtc
            // matches, and pieces[0] itself is not read.
            String[] pieces = param.split("/");
            String sdkAppId = pieces[1];
            String strRoomId = pieces[2];
            String userSig = pieces[3];
            String callType = pieces[4];
            String command  = pieces[5];
            String ownerId  = pieces[6];
            String ownerName  = pieces[7];
            String receiverUserId  = pieces[8];
            String receiverName  = pieces[9];
            System.out.println("sdkAppId = "+sdkAppId);
            System.out.println("strRoomId = "+strRoomId);
            System.out.println("callType = "+callType);
            System.out.println("command = "+command);
            System.out.println("ownerId = "+ownerId);
            System.out.println("ownerName = "+ownerName);
            System.out.println("receiverUserId = "+receiverUserId);
            System.out.println("receiverName = "+receiverName);
            // 后台来电且可悬浮显示时，由悬浮窗接听
            boolean overlay = command.equals("call_in") && LinphoneService.isAppInBackground(context) && Settings.canDrawOverlays(context);
            // The same nine extras are attached whichever target is chosen, so the floating window
            // and the call screen receive identical call data.
            Intent traIntent = new Intent(context, overlay ? FloatingWindowService.class : TrtcDemoCallActivity.class);
            traIntent.putExtra("sdkAppId", sdkAppId);
            traIntent.putExtra("strRoomId", strRoomId);
            traIntent.putExtra("userSig", userSig);
            traIntent.putExtra("callType", callType);
            traIntent.putExtra("command", command);
            traIntent.putExtra("ownerId", ownerId);
            traIntent.putExtra("ownerName", ownerName);
            traIntent.putExtra("receiverUserId", receiverUserId);
            traIntent.putExtra("receiverName", receiverName);
            if (overlay) {
                // A service is started for the floating window; the call screen is launched as an
                // activity.
                context.startService(traIntent);
            } else {
                context.startActivity(traIntent);
            }
        } else if (param.startsWith("trtcCancel")) {
            System.out.println("trtcCancel ===> ");
            // The three trtc commands send the same broadcast action and differ only in the
            // trtcCommand extra. Cancel also asks TrtcService to stop its background ring.
            Intent intent = new Intent("com.cyou.cyoubike.trtc");
            intent.putExtra("trtcCommand","cancelWaiting");
            context.sendBroadcast(intent);
            Intent intentService = new Intent(context, TrtcService.class);
            intentService.putExtra("ringCommand", "stopBackRing");
            context.startService(intentService);
        } else if (param.startsWith("trtcVideo2Audio")) {
            System.out.println("trtcVideo2Audio ===> ");
            Intent intent = new Intent("com.cyou.cyoubike.trtc");
            intent.putExtra("trtcCommand", "video2Audio");
            context.sendBroadcast(intent);
        } else if (param.startsWith("trtcAnswerResult")) {
            System.out.println("trtcAnswerResult ===> ");
            Intent intent = new Intent("com.cyou.cyoubike.trtc");
            intent.putExtra("trtcCommand", "trtcAnswerResult");
            context.sendBroadcast(intent);
        }  else {
            Log.d(TAG, "===");
        }

    }

    /**
     * Replies to the page without caring about the result; the default callback below only logs
     * what the script returns.
     */
    private void executeJavascript(String code) {
        executeJavascript(code, null);
    }

    /**
     * Prefixes every script with "javascript:". When no callback is given, a logging one is used,
     * so every reply's return value shows up in the log.
     */
    private void executeJavascript(String code, ValueCallback<String> callback) {
        if (callback == null) {
            callback = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.d(TAG, "onReceiveValue value=" + s);
                }
            };
        }
        x5WebView.evaluateJavascript("javascript:" + code, callback);
    }

    /**
     * Without the offline flag, the intent carries no command extra at all.
     */
    private void gotoMapActivity(boolean offlineRemind) {
        Intent intent = new Intent(context, LocationBackGroundActivity.class);
        if (offlineRemind) {
            intent.putExtra("command", "offlineRemind");
        }
        ((Activity) context).startActivity(intent);
    }

    @JavascriptInterface
    public void getNetworkStatus() {
        // The network type is only logged; nothing is returned to the calling script.
        String netStatus = NetWorkUtil.getNetworkType(context);
        Log.d("getNetworkStatus", netStatus);
    }

    //JS调用Android
    @JavascriptInterface
    public void jsCallNative(final String param) {
        // The bridge calls this method off the UI thread. Posting to the view runs nativeCallWeb
        // on the UI thread, where its web view calls, dialogs and activity starts take place.
        Log.d("jsCallNative", param);
        x5WebView.post(new Runnable() {
            @Override
            public void run() {
                nativeCallWeb(param);
            }
        });
    }

    /**
     * Shared by takePicture and chooseFile for their PictureSelector results.
     */
    private final static int REQUEST_SELECT_IMAGES_CODE = 1;

    public static String mCurrentPhotoPath = null;

    private String X5param;

    /**
     * A null adapter means the device has no NFC. Both failures explain themselves with a toast,
     * so callers only need the boolean.
     */
    private boolean checkNfcStatus() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter == null) {
            Toast.makeText(context, "设备不支持NFC", Toast.LENGTH_LONG).show();
            return false;
        }
        if (!nfcAdapter.isEnabled()) {
            Toast.makeText(context, "请在系统设置中先启用NFC功能", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
