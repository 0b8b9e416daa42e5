/*
 * Runs one audio or video call as a full-screen overlay window over other apps. onCreate obtains
 * the TRTC SDK instance, registers the inner listener and adds the inflated call layout to the
 * window manager. onStartCommand then copies the intent extras into fields and either joins the
 * room at once for an outgoing call or shows an incoming invitation. From then on the SDK
 * callbacks and the click handlers share the command, media, video-view and timer fields to switch
 * between audio and video layouts, start the call timers and start or stop capture. Hanging up,
 * rejecting or the remote user leaving all run exitRoom, which stops the service so onDestroy
 * removes the overlay.
 */
package com.misavan.sjrcjf.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.luck.picture.lib.thread.PictureThreadUtils;
import com.misavan.sjrcjf.R;
import com.misavan.sjrcjf.customwebview.x5webview.X5WebViewJSInterface;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class FloatingWindowService extends Service {

    private static final String TAG = FloatingWindowService.class.getSimpleName();

    // 发起通话
    private static final String CALL_OUT = "call_out";

    // 接听通话
    private static final String CALL_IN = "call_in";

    private WindowManager windowManager;

    private TRTCCloud mTRTCCloud;  // SDK 核心类

    /**
     * Obtained once in initTrtc and used only for camera switching.
     */
    private TXDeviceManager mTXDeviceManager;

    private View floatingView;

    /**
     * Null until showVideoView looks them up; preview and remote-view calls render into them, and
     * switchPerspectiveClick swaps their roles.
     */
    private TXCloudVideoView remoteVideoView = null;

    private TXCloudVideoView localVideoView = null;

    /**
     * Timer and task pairs for the audio and video elapsed-time labels; startSessionTimer fills
     * them and stopCounterTimer cancels them.
     */
    private Timer audioTimer = null;

    private TimerTask audioTimerTask = null;

    private Timer videoTimer = null;

    private TimerTask videoTimerTask = null;

    /**
     * Call parameters from the start intent, all set by parseParams; sdkAppId must hold a decimal
     * integer for enterRoom.
     */
    String sdkAppId = null;

    String strRoomId = null;

    String userSig = null;

    String callType = null;

    /**
     * Role of this side of the call. The callbacks compare it against CALL_OUT and CALL_IN, so it
     * must be non-null once a room is joined; parseParams overwrites this default on each start.
     */
    String command = CALL_IN;

    /**
     * The caller's identity; the callee renders ownerId as its remote stream.
     */
    String ownerId = null;

    String ownerName = null;

    /**
     * The callee's identity; the caller renders this user's stream.
     */
    String receiverUserId = null;

    String receiverName = null;

    /**
     * Either "audio" or "video" in the branches below; parseParams replaces it with the callType
     * extra, so a start without that extra leaves it null.
     */
    String media = "audio";

    // 前置还是后置摄像头
    private boolean mIsFrontCamera = true;

    // 免提按钮状态， true==免提
    private boolean mIsHandsFree = true;

    // 视频切换控制
    private boolean videoViewSwitched = false;

    // 响铃播放器
    MediaPlayer mediaPlayer = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Room entry only happens after onCreate returns, so callbacks that touch floatingView
        // find it already inflated.
        initTrtc();

        // 设置布局
        floatingView = LayoutInflater.from(this).inflate(R.layout.activity_trtcdemo_call, null);

        // 设置LayoutParams
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The view added here is the one onDestroy removes; floatingView stays non-null from here
        // on.
        windowManager.addView(floatingView, layoutParams);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start overwrites every call field, including with null when an extra is absent,
        // and then shows the overlay for that call. A call does not outlive its process, so the
        // system does not restart the service.
        parseParams(intent);
        resolveIntent();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the room and stopping timers here covers a service stopped from outside as well
        // as the stopSelf path in exitRoom, where these calls repeat.
        mTRTCCloud.exitRoom();
        stopCounterTimer();
        // Detaching the listener stops SDK callbacks from reaching this service and its removed
        // view after destruction.
        mTRTCCloud.setListener(null);
        if (floatingView != null) {
            windowManager.removeView(floatingView);
        }
    }

    // TRTC 部分
    private class TRTCCloudImplListener extends TRTCCloudListener {
        private WeakReference<FloatingWindowService> mContext;

        public TRTCCloudImplListener(FloatingWindowService service) {
            super();
            mContext = new WeakReference<FloatingWindowService>(service);
        }

        // 开启了远程用户或者麦上的主播
        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserVideoAvailable userId " + userId + ",available " + available);

            if (available) {
                promptText("", false);

                // For an outgoing video call, the callee's video arriving is what switches to the
                // video layout; showVideoView must run first because it assigns localVideoView and
                // remoteVideoView, which the calls after it render into.
                if (command.equals(CALL_OUT) && media.equals("video")) {
                    showVideoView();
                    mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                    mTRTCCloud.startLocalPreview(mIsFrontCamera, localVideoView);
                    mTRTCCloud.startRemoteView(receiverUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteVideoView);
                }
                if (command.equals(CALL_IN)) {
                }
            } else {
                // When the remote video stops, both preview and remote rendering stop and the
                // layout falls back to audio, the same steps onSwitchClick takes locally.
                promptText("", false);
                mTRTCCloud.stopLocalPreview();
                mTRTCCloud.stopAllRemoteView(); // 停止所有远端视频

                showAudioView();
            }
        }

        // 开启了远程用户或者麦上的主播的声音
        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserAudioAvailable userId " + userId + ",available " + available);
            // On the calling side the timer starts when the callee's audio arrives, and
            // startCounterTimer restarts from zero if this fires again. Incoming calls start their
            // timer in onEnterRoom instead.
            if (available && command.equals(CALL_OUT)) {
                startCounterTimer();
                if (media.equals("audio")) {
                    showAudioView();
                    mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                }
            }
        }

        // 对方退房时回调
        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            // exitRoom stops the service, so the toast is shown through the application context
            // while the service is ending.
            exitRoom();
            promptText("对方已挂断", true);
        }

        // 错误回调
        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.d(TAG, "sdk callback onError");
            promptText("出错了(" + errCode + ")", false);
        }

        // 远端用户进入房间
        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "Someone is entering my room. userId:" + userId);

            // The caller's ring stops as soon as the callee joins; mediaPlayer is checked for null
            // because it may be unset.
            if (command.equals(CALL_OUT)) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    Log.i(TAG, "停止播放铃声 -- 拨打电话时");
                    mediaPlayer.stop();
                }
            }
        }

        @Override
        public void onEnterRoom(long result) {
            Log.d(TAG, "Enter room successfully!!!");

            if (command.equals(CALL_OUT)) {
            }

            // The callee has already accepted by the time it enters the room, so entry itself
            // stops the ring, starts the timer and starts capture. For video,
            // onCalleeAcceptVideoClick assigned the views before enterRoom, and the remote stream
            // rendered is the caller's ownerId.
            if (command.equals(CALL_IN)) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    Log.i(TAG, "停止播放铃声 -- 接听电话时");
                    mediaPlayer.stop();
                }

                startCounterTimer();
                if (media.equals("video")) {
                    mTRTCCloud.startLocalPreview(mIsFrontCamera, localVideoView);

                    Log.d(TAG, "ownerUserId ==> " + ownerId);

                    mTRTCCloud.startRemoteView(ownerId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteVideoView);
                    mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);

                }
                if (media.equals("audio")) {
                    mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                }

            }
        }

        // 网络质量
        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
            Log.d(TAG, "onNetworkQuality");
            // Each quality value above 3, local or for any remote user, shows its own toast, so
            // several poor remote users give several toasts per callback.
            if (Objects.nonNull(localQuality)) {
                if (localQuality.quality > 3) {
                    promptText("你的网络不佳", false);
                }
            }

            if (Objects.nonNull(remoteQuality) && remoteQuality.size() > 0) {
                for (TRTCCloudDef.TRTCQuality quality : remoteQuality) {
                    if (Objects.nonNull(quality)) {
                        if (quality.quality > 3) {
                            promptText("对方网络不佳", false);
                        }
                    }
                }
            }
        }
    }

    // 初始化TRTC
    private void initTrtc() {
        Log.i(TAG, "初始化Trtc...");

        //创建 TRTCCloud 单例
        mTRTCCloud = TRTCCloud.sharedInstance(getApplicationContext());

        //设置 TRTC 回调
        mTRTCCloud.setListener(new TRTCCloudImplListener(this));

        //获取设备管理
        mTXDeviceManager = mTRTCCloud.getDeviceManager();
    }

    /**
     * The intent is dereferenced directly, so it must be non-null. Every extra is read with
     * getStringExtra, so a missing extra stores null over the previous value.
     */
    private void parseParams(Intent intent) {
        sdkAppId = intent.getStringExtra("sdkAppId");
        strRoomId = intent.getStringExtra("strRoomId");
        userSig = intent.getStringExtra("userSig");
        callType = intent.getStringExtra("callType");
        command = intent.getStringExtra("command");

        ownerId = intent.getStringExtra("ownerId");
        ownerName = intent.getStringExtra("ownerName");

        receiverUserId = intent.getStringExtra("receiverUserId");
        receiverName = intent.getStringExtra("receiverName");

        this.media = callType; // 呼叫类型
    }

    /**
     * Builds the join parameters from the fields parseParams set. Integer.parseInt throws
     * NumberFormatException if sdkAppId is null or not a decimal integer, and command and media
     * must be non-null because both are compared with equals. The caller joins as ownerId and the
     * callee as receiverUserId; any other command leaves userId unset.
     */
    private void enterRoom() {
        Log.i(TAG, "进入房间");
        TRTCCloudDef.TRTCParams trtcParams = new TRTCCloudDef.TRTCParams();
        trtcParams.sdkAppId = Integer.parseInt(this.sdkAppId);

        // 发起方
        if (command.equals("call_out")) {
            trtcParams.userId = ownerId;
        }

        // 接听方
        if (command.equals("call_in")) {
            trtcParams.userId = receiverUserId;
        }

        // The numeric room ID is zeroed so the string room ID from the intent names the room.
        trtcParams.roomId = 0;
        trtcParams.strRoomId = strRoomId;
        trtcParams.userSig = userSig;


        // The scene follows media; a value other than "audio" or "video" enters no room at all.
        if (media.equals("video")) {
            Log.i(TAG, "进入视频房间");
            mTRTCCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        }

        if (media.equals("audio")) {
            Log.i(TAG, "进入音频房间");
            mTRTCCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
        }
    }

    /**
     * Tears down a call in one place for hang-up, reject and remote leave: ring, capture, room,
     * timers, then the service itself.
     */
    private void exitRoom() {
        Log.i(TAG, "退出房间");

        if (Objects.nonNull(mediaPlayer)) {
            Log.i(TAG, "退出房间，关闭响铃");
            while (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }

        // Both branches stop local audio and preview; only a video call also stops remote views.
        if (media.equals("video")) {
            mTRTCCloud.stopAllRemoteView(); // 停止所有远端视频的显示，同时不再拉取远端视频数据流
            mTRTCCloud.stopLocalAudio();  // 停止本地音频的采集和上行
            mTRTCCloud.stopLocalPreview(); // 停止摄像头预览
        } else {
            mTRTCCloud.stopLocalAudio();  // 停止本地音频的采集和上行
            mTRTCCloud.stopLocalPreview(); // 停止摄像头预览
        }

        mTRTCCloud.exitRoom();

        stopCounterTimer();

        // The service runs one call: once it ends, the service ends and onDestroy removes the overlay.
        stopSelf();
    }

    private boolean isVoiceCallNotification(String type) {
        return false;
    }

    private void showFloatingWindow() {

    }


    /**
     * Switches the overlay to the in-call audio layout, with status text, timer, hang-up,
     * video-switch and speaker controls shown, and the invitation buttons and video container
     * hidden. It starts or stops no media; callers pair it with enterRoom or with the stop calls
     * in onSwitchClick.
     */
    private void showAudioView() {
        // 音频ui
        floatingView.findViewById(R.id.titleContainerTrtc).setVisibility(View.VISIBLE);

        TextView statusTextTrtcV = floatingView.findViewById(R.id.statusTextTrtc);
        statusTextTrtcV.setText("正在通话中");
        floatingView.findViewById(R.id.iconContainerTrtc).setVisibility(View.VISIBLE);
        floatingView.findViewById(R.id.audioTimerContainerTrtc).setVisibility(View.VISIBLE);
        floatingView.findViewById(R.id.callIconContainerTrtc).setVisibility(View.VISIBLE);

        floatingView.findViewById(R.id.calleeRejectIconTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.GONE);

        floatingView.findViewById(R.id.hangUpAudioIconTrtc).setVisibility(View.VISIBLE);
        floatingView.findViewById(R.id.switchVideoIconTrtc).setVisibility(View.VISIBLE);
        floatingView.findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.VISIBLE);

        floatingView.findViewById(R.id.videoContainerTrtc).setVisibility(View.GONE);  // 画面
    }

    /**
     * Hides every audio and invitation control, shows only the video container and takes its two video views.
     */
    private void showVideoView() {
        floatingView.findViewById(R.id.titleContainerTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.iconContainerTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.audioTimerContainerTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.callIconContainerTrtc).setVisibility(View.GONE);

        floatingView.findViewById(R.id.calleeRejectIconTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.GONE);

        floatingView.findViewById(R.id.hangUpAudioIconTrtc).setVisibility(View.GONE);

        floatingView.findViewById(R.id.videoContainerTrtc).setVisibility(View.VISIBLE);  // 画面

        floatingView.findViewById(R.id.speaker_open_IconTrtc).setVisibility(View.GONE);

        // These fields stay null until the video layout is first shown, so any preview or
        // remote-view call must come after this method.
        remoteVideoView = floatingView.findViewById(R.id.remoteVideoTrtc);
        localVideoView = floatingView.findViewById(R.id.localVideoTrtc);
    }

    /**
     * Reads only command and media, so it must run after parseParams.
     */
    private void resolveIntent() {

        // An outgoing call shows the call controls and joins the room at once, and an incoming call
        // shows its invitation. Any other command leaves the layout as inflated.
        if (command != null) {
            switch (command) {
                case CALL_OUT:
                    showAudioView();
                    enterRoom();
                    break;
                case CALL_IN:
                    // The invitation shows the caller's name, a status naming the media type, and
                    // a reject button plus one accept button chosen by media; in-call controls,
                    // timer and video stay hidden until the user accepts.
                    floatingView.findViewById(R.id.titleContainerTrtc).setVisibility(View.VISIBLE);

                    TextView targetTextTrtcV = floatingView.findViewById(R.id.targetTextTrtc);
                    targetTextTrtcV.setText(ownerName);

                    // 媒体类型
                    TextView statusTextTrtcV = floatingView.findViewById(R.id.statusTextTrtc);
                    statusTextTrtcV.setText(media.equals("audio") ? "邀请语音通话" : "邀请视频通话");

                    floatingView.findViewById(R.id.iconContainerTrtc).setVisibility(View.INVISIBLE);
                    floatingView.findViewById(R.id.audioTimerContainerTrtc).setVisibility(View.INVISIBLE);
                    floatingView.findViewById(R.id.callIconContainerTrtc).setVisibility(View.VISIBLE);

                    floatingView.findViewById(R.id.calleeRejectIconTrtc).setVisibility(View.VISIBLE);

                    floatingView.findViewById(R.id.switchVideoIconTrtc).setVisibility(View.GONE);
                    floatingView.findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.GONE);
                    floatingView.findViewById(R.id.audio_speaker_open_IconTrtc).setVisibility(View.GONE);

                    if (media.equals("audio")) {
                        floatingView.findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.VISIBLE);
                        // The audio accept button is wired here to onCalleeAcceptClick, which
                        // shows the audio layout and joins the room.
                        floatingView.findViewById(R.id.calleeAcceptIconTrtc).setOnClickListener(v -> {
                            onCalleeAcceptClick(v);
                        });

                        floatingView.findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.GONE);
                    } else {
                        floatingView.findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.VISIBLE);
                        floatingView.findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.GONE);
                    }

                    floatingView.findViewById(R.id.hangUpAudioIconTrtc).setVisibility(View.GONE);

                    // 画面
                    floatingView.findViewById(R.id.videoContainerTrtc).setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Starts a one-second ticker for one elapsed-time label. The task counts from 0, so the label
     * reads 00:00:00 at once and 00:00:01 a second later. The Timer thread posts each update to
     * the UI thread because views may only be changed there. Only the audio and video timer IDs
     * are recorded in fields, so stopCounterTimer can cancel only those two.
     */
    private void startSessionTimer(int resourceId) {
        TextView view = floatingView.findViewById(resourceId);

        TimerTask task = new TimerTask() {
            int cnt = 0;

            @Override
            public void run() {
                PictureThreadUtils.runOnUiThread(() -> {
                    // cnt++ runs inside the posted lambda on the UI thread, so each label update
                    // also advances the count.
                    view.setText(getStringTime(cnt++));
                });
            }
        };

        Timer timer = new Timer();
        timer.schedule(task, 0, 1000);
        if (resourceId == R.id.audioTimerTextTrtc) {
            this.audioTimer = timer;
            this.audioTimerTask = task;
        } else if (resourceId == R.id.videoTimerTextTrtc) {
            this.videoTimer = timer;
            this.videoTimerTask = task;
        }
    }

    /**
     * Stopping first keeps at most one timer per label, so repeated audio-available callbacks
     * restart the count from zero instead of stacking timers.
     */
    private void startCounterTimer() {
        stopCounterTimer();

        startSessionTimer(R.id.audioTimerTextTrtc);
        startSessionTimer(R.id.videoTimerTextTrtc);
    }

    private void stopCounterTimer() {
        // Each task is cancelled so it runs no more ticks, then purge drops cancelled tasks and
        // cancel ends the timer thread. Timer fields are nulled so a second call skips them.
        if (this.audioTimerTask != null) {
            this.audioTimerTask.cancel();
        }

        if (this.audioTimer != null) {
            this.audioTimer.purge();
            this.audioTimer.cancel();
            this.audioTimer = null;
        }

        if (this.videoTimerTask != null) {
            this.videoTimerTask.cancel();
        }

        if (this.videoTimer != null) {
            this.videoTimer.purge();
            this.videoTimer.cancel();
            this.videoTimer = null;
        }
    }

    // 把值转成安全的 JS 字符串字面量
    private static String toJsString(String value) {
        // String.valueOf turns null into the text null, and JSONObject.quote wraps the result in
        // double quotes and escapes quotes and backslashes, so a room ID of a"b becomes "a\"b"
        // inside the script.
        return JSONObject.quote(String.valueOf(value));
    }

    // 控制面板
    public void onHangUpClick(View view) {
        Log.i(TAG, "主动挂断...");
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("cancelCall(" + toJsString(strRoomId) + ")", null);
        exitRoom();
    }

    /**
     * The flag is flipped before switching so later startLocalPreview calls open the same camera.
     */
    public void toggleCameraClick(View view) {
        Log.i(TAG, "切换摄像头...");
        mIsFrontCamera = !mIsFrontCamera;
        mTXDeviceManager.switchCamera(mIsFrontCamera);
    }

    /**
     * Notifies the page of the answer, then joins as receiverUserId; the ring, timer and capture
     * are handled in onEnterRoom once entry succeeds.
     */
    public void onCalleeAcceptClick(View view) {
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("answerCall(" + toJsString(strRoomId) + ")", null);
        showAudioView();
        enterRoom();
    }

    /**
     * showVideoView runs before enterRoom so the video views exist when onEnterRoom starts preview
     * and remote rendering into them.
     */
    public void onCalleeAcceptVideoClick(View view) {
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("answerCall(" + toJsString(strRoomId) + ")", null);
        Log.i(TAG, "接听视频通话");
        showVideoView();
        enterRoom();
    }

    /**
     * Rejecting never enters a room; exitRoom still runs its stop calls and then stops the
     * service.
     */
    public void onCalleeRejectClick(View view) {
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("rejectCall(" + toJsString(strRoomId) + ")", null);
        exitRoom();
    }

    /**
     * Converts the call to audio on this side: video rendering stops, local audio keeps running,
     * and the audio layout replaces the video one.
     */
    public void onSwitchClick(View view) {
        Log.i(TAG, "onSwitchClick 视频转语音...");

        mTRTCCloud.stopLocalPreview();
        mTRTCCloud.stopAllRemoteView();

        showAudioView();
    }

    /**
     * Handles the video layout's speaker icons: tapping the open icon routes audio to the earpiece
     * and swaps to the off icon, and onspeakerOffClick does the reverse with the loudspeaker.
     */
    public void onspeakerOpenClick(View view) {
        Log.i(TAG, "onspeakerOpenClick...");

        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);

        floatingView.findViewById(R.id.speaker_open_IconTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.speaker_off_IconTrtc).setVisibility(View.VISIBLE);
    }

    public void onspeakerOffClick(View view) {
        Log.i(TAG, "onspeakerOffClick...");
        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);

        floatingView.findViewById(R.id.speaker_open_IconTrtc).setVisibility(View.VISIBLE);
        floatingView.findViewById(R.id.speaker_off_IconTrtc).setVisibility(View.GONE);
    }

    /**
     * Same toggle for the audio layout's icons; these and the video-layout pair set the route
     * directly and do not update mIsHandsFree.
     */
    public void onAudioSpeakerOffClick(View view) {
        Log.i(TAG, "onAudioSpeakerOffClick...");
        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);

        floatingView.findViewById(R.id.audio_speaker_open_IconTrtc).setVisibility(View.VISIBLE);
        floatingView.findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.GONE);
    }

    public void onAudioSpeakerOpenClick(View view) {
        Log.i(TAG, "onAudioSpeakerOpenClick...");
        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);

        floatingView.findViewById(R.id.audio_speaker_open_IconTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.VISIBLE);
    }

    // 工具
    private String getStringTime(int cnt) {
        int hour = cnt / 3600;
        int min = cnt % 3600 / 60;
        int second = cnt % 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, min, second);
    }

    // 免提
    private void toggleSpeaker() {
        // The route follows the new flag value; since the flag starts true, the first call
        // switches to the earpiece.
        mIsHandsFree = !mIsHandsFree;
        if (mIsHandsFree) {
            mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        } else {
            mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        }
    }

    /**
     * Swaps which view shows whom: on odd clicks the local camera renders into remoteVideoView and
     * the remote user into localVideoView, and even clicks restore the layout. The remote user is
     * receiverUserId for the caller and ownerId for the callee; any other command leaves it null.
     */
    public void switchPerspectiveClick(View view) {
        System.out.println("切换画面");

        videoViewSwitched = !videoViewSwitched;

        String remoteUserId = null;
        if (command.equals(CALL_OUT)) {
            remoteUserId = receiverUserId;
        }

        if (command.equals(CALL_IN)) {
            remoteUserId = ownerId;
        }

        if (videoViewSwitched) {
            System.out.println("我的画面变小，对方变大");
            mTRTCCloud.updateLocalView(remoteVideoView);

            mTRTCCloud.updateRemoteView(remoteUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, localVideoView);
        } else {
            System.out.println("我的画面变大，对方变小");
            mTRTCCloud.updateLocalView(localVideoView);
            mTRTCCloud.updateRemoteView(remoteUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteVideoView);
        }
    }

    private void promptText(String text, Boolean exitRoom) {
        // Shows the text as a short toast through the application context.
        Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
