/*
 * Runs one audio or video call screen on the TRTC SDK. onCreate reads the call parameters from the
 * launching Intent and gets the shared TRTCCloud with an event listener. It then asks for
 * microphone and camera permissions, and resolveIntent lays out the screen for the "call_out",
 * "call_in", "ongoing" or "hangup" command. The room is entered when the callee taps accept, or
 * when a "trtcAnswerResult" broadcast arrives. The inner listener then starts the microphone, the
 * local preview, the remote view and the elapsed-time counter. Answer, reject, cancel and
 * video-to-audio requests go out as JavaScript calls on the shared web view, and ringtones are
 * started and stopped through TrtcService.
 */
package com.misavan.sjrcjf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.misavan.sjrcjf.customwebview.x5webview.X5WebViewJSInterface;
import com.misavan.sjrcjf.service.TrtcService;
import com.misavan.sjrcjf.utils.OkHttpCallback;
import com.misavan.sjrcjf.utils.OkHttpUtils;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class TrtcDemoCallActivity extends AppCompatActivity {
    private final static String TAG = "TrtcDemo";
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it only delivers
     * commands while this activity exists.
     */
    private BroadcastReceiver trtcBroadcastReceiver;
    private TRTCCloud mTRTCCloud;
    private TXDeviceManager mTXDeviceManager;
    /**
     * Only created for "call_out", so it is null for every other command and each use is
     * null-checked. exitRoom cancels it and sets it to null, so a later exitRoom skips it.
     */
    private CountDownTimer countDownTimer;
    /**
     * resolveIntent moves currentCommand into lastCommand before storing the new command, and the
     * "hangup" case reads lastCommand to pick its prompt.
     */
    public String lastCommand = "";
    public String currentCommand = "";

    /**
     * Both views are assigned only in showVideoView and stay null until then. Any preview or
     * remote-view call that passes them must run after showVideoView.
     */
    private TXCloudVideoView remoteVideoView = null;
    private TXCloudVideoView localVideoView = null;
    
    /**
     * Each Timer and TimerTask pair is set by startSessionTimer and cleared by stopCounterTimer;
     * one pair drives the audio clock, the other the video clock.
     */
    private Timer audioTimer = null;
    private TimerTask audioTimerTask = null;
    private Timer videoTimer = null;
    private TimerTask videoTimerTask = null;

    /**
     * Filled from Intent extras in parseParams. sdkAppId must hold a decimal integer, because
     * enterRoom passes it to Integer.parseInt.
     */
    String sdkAppId = null;
    String strRoomId = null;
    String userSig   = null;
    String callType  = null;
    String command   = null;
    String ownerId = null;
    String ownerName = null;
    String receiverUserId = null;
    String receiverName = null;
    /**
     * parseParams always overwrites this with the callType extra, so this initial value is never
     * read. The many media.equals checks need callType to be present.
     */
    String media = "audio";  // 或 video

    /**
     * Flipped by toggleCameraClick and passed to every startLocalPreview call, so a later preview
     * uses the last chosen camera.
     */
    private boolean mIsFrontCamera = true;
    /**
     * Starts true, so the first toggleSpeaker call switches to the earpiece.
     */
    private boolean mIsHandsFree = true;
    /**
     * false means local video draws in localVideoView and remote video in remoteVideoView;
     * switchPerspectiveClick flips it and swaps the two.
     */
    private boolean videoViewSwitched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("onCreate ====> ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trtcdemo_call);

        // 解析参数
        parseParams();

        // 初始化组件
        initTrtc();

        // 权限
        checkPermissions();

        Log.d(TAG, "Create MediaPlayer ..." + command);

        createTimer();

        resolveIntent();

        // 注册广播
        trtcBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String trtcCommand = intent.getStringExtra("trtcCommand");

                if("cancelWaiting".equals(trtcCommand)){
                    exitRoom();
                    closeActivity();
                }

                if("video2Audio".equals(trtcCommand)){
                    doSwitchClick();
                }

                if("trtcAnswerResult".equals(trtcCommand)){
                    enterRoom();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.cyou.cyoubike.trtc");
        registerReceiver(trtcBroadcastReceiver, intentFilter);
    }

    /**
     * Only outgoing calls get this 30,000 ms countdown with 1,000 ms ticks, which is thirty ticks.
     * If nobody enters the room first, onFinish leaves the room, tells the web page to cancel the
     * call for strRoomId, and closes the screen with a toast.
     */
    private void createTimer(){
        if("call_out".equals(command)) {
            countDownTimer = new CountDownTimer(1000 * 30, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    System.out.println("millisUntilFinished = " + millisUntilFinished);
                }
                @Override
                public void onFinish() {
                    exitRoom();
                    X5WebViewJSInterface.getX5WebView().evaluateJavascript("cancelCall('"+strRoomId+"')",null);
                    promptText("对方无应答", true);
                }
            };
        }
    }

    /**
     * The listener holds this activity through a weak reference. The device manager taken here is
     * used only for camera switching.
     */
    private void initTrtc(){
        Log.i(TAG,"初始化Trtc...");

        mTRTCCloud = TRTCCloud.sharedInstance(getApplicationContext());
        mTRTCCloud.setListener(new TRTCCloudImplListener(this));

        mTXDeviceManager = mTRTCCloud.getDeviceManager();
    }

    // 解析参数
    private void parseParams(){
        Intent intent = getIntent();
        sdkAppId = intent.getStringExtra("sdkAppId");
        strRoomId = intent.getStringExtra("strRoomId");
        userSig = intent.getStringExtra("userSig");
        callType = intent.getStringExtra("callType");
        command = intent.getStringExtra("command");
        ownerId = intent.getStringExtra("ownerId");
        ownerName = intent.getStringExtra("ownerName");
        receiverUserId = intent.getStringExtra("receiverUserId");
        receiverName = intent.getStringExtra("receiverName");

        // media mirrors callType, so every later audio/video decision follows the callType extra.
        media = callType;
    }

    // 进入房间
    private void enterRoom(){
        Log.i(TAG,"进入房间");
        TRTCCloudDef.TRTCParams trtcParams = new TRTCCloudDef.TRTCParams();

        trtcParams.sdkAppId = Integer.parseInt(this.sdkAppId);
        if(command.equals("call_out")) {
            trtcParams.userId = ownerId;
        }
        if(command.equals("call_in")) {
            trtcParams.userId = receiverUserId;
        }
        trtcParams.roomId = 0;// 使用字符串房间号
        trtcParams.strRoomId = this.strRoomId;
        trtcParams.userSig = this.userSig;

        if(media.equals("video")){
            // 视频通话
            Log.i(TAG,"进入视频房间");
            mTRTCCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        }

        if(media.equals("audio")){
            // 语音通话
            Log.i(TAG,"进入音频房间");
            mTRTCCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
        }

    }

    // 离开房间
    private void exitRoom(){
        Log.i(TAG,"退出房间");

        if(Objects.nonNull(countDownTimer)){
            Log.i(TAG,"clear timer ...");
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if(media.equals("video")) {
            mTRTCCloud.stopAllRemoteView();
            mTRTCCloud.stopLocalAudio();
            mTRTCCloud.stopLocalPreview();
        }else{
            mTRTCCloud.stopLocalAudio();
            mTRTCCloud.stopLocalPreview();
        }

        mTRTCCloud.exitRoom();

        stopCounterTimer();
        stopCallingRing();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(trtcBroadcastReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            Toast.makeText(getApplicationContext(), "请先挂断通话", Toast.LENGTH_SHORT).show();
            return false;
        }
        return false;
    }

    /**
     * Looks through this app's active notifications and cancels the first one titled "通话请求", then
     * stops. An exception while reading one notification's extras is swallowed, so the loop goes
     * on to the next one.
     */
    private void cancelNotification(){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification statusBarNotification : statusBarNotifications) {
            int notificationId = statusBarNotification.getId();
            Notification notification = statusBarNotification.getNotification();
            try {
                String title = notification.extras.getString(Notification.EXTRA_TITLE);
                if (title != null && statusBarNotification.getPackageName().equals(getPackageName())) {
                    if(title.equals("通话请求")){
                        notificationManager.cancel(notificationId);
                        return;
                    }
                }
            }catch (Exception e){
            }
        }
    }

    /**
     * The connected audio layout: status text, timer, hang-up, video-switch and speaker icons are
     * shown, and accept/reject and the video container are hidden. It is also the fallback when
     * video is dropped.
     */
    private void showAudioView(){
        findViewById(R.id.titleContainerTrtc).setVisibility(View.VISIBLE);
        TextView statusTextTrtc = findViewById(R.id.statusTextTrtc);
        statusTextTrtc.setText("正在通话中");
        findViewById(R.id.iconContainerTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.audioTimerContainerTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.callIconContainerTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.calleeRejectIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.hangUpAudioIconTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.switchVideoIconTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.videoContainerTrtc).setVisibility(View.GONE);
    }

    /**
     * Hides every audio control and shows the video container. It also captures the local and
     * remote video views that the listener later passes to the SDK.
     */
    private void showVideoView(){
        findViewById(R.id.titleContainerTrtc).setVisibility(View.GONE);
        findViewById(R.id.iconContainerTrtc).setVisibility(View.GONE);
        findViewById(R.id.audioTimerContainerTrtc).setVisibility(View.GONE);
        findViewById(R.id.callIconContainerTrtc).setVisibility(View.GONE);
        findViewById(R.id.calleeRejectIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.hangUpAudioIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.videoContainerTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.speaker_open_IconTrtc).setVisibility(View.GONE);

        remoteVideoView = findViewById(R.id.remoteVideoTrtc);
        localVideoView = findViewById(R.id.localVideoTrtc);
    }

    /**
     * The notification is cancelled and full screen is applied even when command is null; the
     * method returns only after that.
     */
    private void resolveIntent() {
        cancelNotification();
        setFullScreen();
        if(Objects.isNull(this.command)) return;

        lastCommand = currentCommand;
        currentCommand = this.command;

        switch (this.command) {
            // Restarts the counter and picks the layout from media.
            case "ongoing" : {
                checkPermissions();
                startCounterTimer();
                if(media.equals("audio")){
                    showAudioView();
                }else{
                    showVideoView();
                }
                break;
            }
            // Starts the calling ring and the 30-second countdown, and shows receiverName with a
            // waiting status. The switch and speaker icons stay invisible until showAudioView
            // reveals them once the call connects.
            case "call_out":
                startCallingRing();
                if(Objects.nonNull(countDownTimer)) {
                    Log.i(TAG,"start timer ...");
                    countDownTimer.start();
                }

                findViewById(R.id.titleContainerTrtc).setVisibility(View.VISIBLE);
                TextView targetTextTrtc = findViewById(R.id.targetTextTrtc);
                targetTextTrtc.setText(receiverName);
                TextView statusTextTrtc1 = findViewById(R.id.statusTextTrtc);
                statusTextTrtc1.setText((this.media.equals("audio")?"等待接听语音":"等待接听视频") + "通话");
                findViewById(R.id.iconContainerTrtc).setVisibility(View.INVISIBLE);
                findViewById(R.id.audioTimerContainerTrtc).setVisibility(View.INVISIBLE);
                findViewById(R.id.callIconContainerTrtc).setVisibility(View.VISIBLE);
                findViewById(R.id.calleeRejectIconTrtc).setVisibility(View.GONE);
                findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.GONE);
                findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.GONE);
                findViewById(R.id.hangUpAudioIconTrtc).setVisibility(View.VISIBLE);
                findViewById(R.id.switchVideoIconTrtc).setVisibility(View.INVISIBLE);
                findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.INVISIBLE);
                findViewById(R.id.audio_speaker_open_IconTrtc).setVisibility(View.GONE);
                findViewById(R.id.videoContainerTrtc).setVisibility(View.GONE);
                break;
            // Shows ownerName and a reject icon, plus the one accept icon that matches media. Its
            // click handler shows the right layout before entering the room.
            case "call_in":
                startBackRing();

                findViewById(R.id.titleContainerTrtc).setVisibility(View.VISIBLE);
                TextView targetTextTrtc1 = findViewById(R.id.targetTextTrtc);
                targetTextTrtc1.setText(ownerName);
                TextView statusTextTrtc = findViewById(R.id.statusTextTrtc);
                statusTextTrtc.setText((this.media.equals("audio")?"邀请语音":"邀请视频") + "通话");
                findViewById(R.id.iconContainerTrtc).setVisibility(View.INVISIBLE);
                findViewById(R.id.audioTimerContainerTrtc).setVisibility(View.INVISIBLE);
                findViewById(R.id.callIconContainerTrtc).setVisibility(View.VISIBLE);
                findViewById(R.id.calleeRejectIconTrtc).setVisibility(View.VISIBLE);
                findViewById(R.id.switchVideoIconTrtc).setVisibility(View.GONE);
                findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.GONE);
                findViewById(R.id.audio_speaker_open_IconTrtc).setVisibility(View.GONE);
                if(this.media.equals("audio")) {
                    findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.VISIBLE);
                    findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.GONE);
                }else{
                    findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.VISIBLE);
                    findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.GONE);
                }
                findViewById(R.id.hangUpAudioIconTrtc).setVisibility(View.GONE);
                findViewById(R.id.videoContainerTrtc).setVisibility(View.GONE);
                break;
            // With "outgoing" or "ongoing" in lastCommand, the screen closes after a toast through
            // promptText. Any other value finishes at once. In every branch the removal request
            // below is still sent.
            case "hangup":
                if(lastCommand.equals("outgoing")) {
                    currentCommand = "";
                    promptText("对方已拒绝通话", true);
                }else if(lastCommand.equals("ongoing")) {
                    currentCommand = "";
                    promptText("对方已挂断通话", true);
                }else{
                    currentCommand = "";
                    finish();
                }

                // 通知后台移除房间信息
                OkHttpUtils.getInstance().post(BuildConfig.REQUEST_URL + "/web/sipcall/removeEstablishUser","{}",new OkHttpCallback()
                );
                break;
            // Only asks for permissions again; the layout and room state stay as they are.
            case "togglevideo":
                // 切换成视频通话
                checkPermissions();
                break;
            // Any unknown command closes the screen at once.
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Every time the screen comes to the front, it sends a broadcast whose command extra is
     * "onshow".
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent();
        intent.setAction("com.cyou.cyoubike.sip");
        intent.putExtra("command","onshow");
        sendBroadcast(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The task runs every 1,000 ms from time zero on the Timer's own thread. It posts the text
     * update through runOnUiThread because a TextView must be changed on the main thread. cnt
     * belongs to each new task, so every start shows 00:00:00 again.
     */
    private void startSessionTimer(int timerTextId) {
        TextView textView = findViewById(timerTextId);
        TimerTask timerTask = new TimerTask() {
            int cnt = 0;
            @Override
            public void run() {
                runOnUiThread(() -> {
                    textView.setText(getStringTime(cnt++));
                });
            }
        };
        Timer timer = new Timer();
        timer.schedule(timerTask, 0, 1000);
        if(timerTextId == R.id.audioTimerTextTrtc){
            audioTimer = timer;
            audioTimerTask = timerTask;
        }else if(timerTextId == R.id.videoTimerTextTrtc){
            videoTimer = timer;
            videoTimerTask = timerTask;
        }
    }

    /**
     * Stops the old timers first. startSessionTimer overwrites the timer fields, so starting again
     * without stopping would leave the old timers running with no reference to cancel them.
     */
    private void startCounterTimer(){
        stopCounterTimer(); // 先停止。
        startSessionTimer(R.id.audioTimerTextTrtc);
        startSessionTimer(R.id.videoTimerTextTrtc);
    }

    /**
     * Cancels each task, then purges and cancels its Timer and sets it to null. Calling this again
     * only re-cancels the tasks, which changes nothing.
     */
    private void stopCounterTimer(){
        // 计时器停止
        if (audioTimerTask != null) {
            audioTimerTask.cancel();
        }
        if (audioTimer != null) {
            audioTimer.purge();
            audioTimer.cancel();
            audioTimer = null;
        }
        if (videoTimerTask != null) {
            videoTimerTask.cancel();
        }
        if (videoTimer != null) {
            videoTimer.purge();
            videoTimer.cancel();
            videoTimer = null;
        }
    }

    /**
     * requestPermissions returns at once and the user answers later, so the callers keep running
     * before the permission is granted or refused.
     */
    private void checkPermissions(){

        PackageManager pm = this.getPackageManager();
        boolean permission = (PackageManager.PERMISSION_GRANTED
                == pm.checkPermission("android.permission.RECORD_AUDIO", this.getPackageName()));
        // One request asks for both: a second request while the first is pending would be cancelled.
        List<String> permissions = new ArrayList<>();
        if(!permission) permissions.add(Manifest.permission.RECORD_AUDIO);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if(!permissions.isEmpty()) ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);
    }

    /**
     * Public with a single View parameter, the form that android:onClick handlers take. It stops
     * the ring, tells the web page to cancel the call for strRoomId, leaves the room, then closes
     * after one second.
     */
    public void onHangUpClick(View view){
        Log.i(TAG,"主动挂断...");
        stopCallingRing();

        X5WebViewJSInterface.getX5WebView().evaluateJavascript("cancelCall('"+strRoomId+"')",null);

        exitRoom();
        closeActivity();
    }

    /**
     * The flag is flipped before use, so the first tap passes false and asks for the rear camera.
     */
    public void toggleCameraClick(View view){
        Log.i(TAG,"切换摄像头...");
        promptText("切换摄像头", false);
        mIsFrontCamera = !mIsFrontCamera;
        mTXDeviceManager.switchCamera(mIsFrontCamera);
    }

    /**
     * Tells the web page the call was answered and shows the audio layout. The microphone starts
     * later, in onEnterRoom, once entry succeeds.
     */
    public void onCalleeAcceptClick(View view){
        // 通知接通电话
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("answerCall('"+strRoomId+"')",null);

        promptText("接听语音通话", false);
        showAudioView();

        // 进入房间
        enterRoom();
    }

    /**
     * showVideoView runs before enterRoom, so the video views are set by the time onEnterRoom
     * starts the preview and the remote view.
     */
    public void onCalleeAcceptVideoClick(View view){
        // 通知接通电话
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("answerCall('"+strRoomId+"')",null);

        Log.i(TAG,"接听视频通话");
        promptText("接听视频通话", false);
        showVideoView();

        // 进入房间
        enterRoom();
    }

    /**
     * Tells the web page the call was rejected and leaves the room. It stops the back ring, which
     * exitRoom does not stop, and closes with a toast.
     */
    public void onCalleeRejectClick(View view){
        // 通知拒绝通话
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("rejectCall('"+strRoomId+"')",null);

        exitRoom();
        stopBackRing();
        promptText("拒绝通话", true);
    }

    /**
     * Only sends the request. The switch itself happens in doSwitchClick, when the "video2Audio"
     * broadcast comes back.
     */
    public void onSwitchClick(View view){
        Log.i(TAG,"onSwitchClick 向后台申请视频转语音...");
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("requestVideo2Audio('"+strRoomId+"')",null);
    }

    /**
     * Stops video but keeps the room and the microphone. media stays "video", so a later exitRoom
     * still takes its video branch.
     */
    public void doSwitchClick(){
        Log.i(TAG,"doSwitchClick 视频转语音...");
        mTRTCCloud.stopLocalPreview();
        mTRTCCloud.stopAllRemoteView();

        showAudioView();
    }

    /**
     * The video-layout speaker pair. Each handler sets the audio route and swaps the two icons, so
     * the visible icon always performs the opposite switch.
     */
    public void onspeakerOpenClick(View view){
        Log.i(TAG,"onspeakerOpenClick...");
        promptText("切换到听筒", false);
        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        findViewById(R.id.speaker_open_IconTrtc).setVisibility(View.GONE);
        findViewById(R.id.speaker_off_IconTrtc).setVisibility(View.VISIBLE);
    }

    public void onspeakerOffClick(View view){
        Log.i(TAG,"onspeakerOffClick...");
        promptText("切换到扬声器", false);
        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        findViewById(R.id.speaker_open_IconTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.speaker_off_IconTrtc).setVisibility(View.GONE);
    }

    /**
     * The audio-layout pair works the same way, using the audio_speaker icons that showAudioView
     * and resolveIntent manage.
     */
    public void onAudioSpeakerOffClick(View view){
        Log.i(TAG,"onAudioSpeakerOffClick...");
        promptText("切换到扬声器", false);
        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        findViewById(R.id.audio_speaker_open_IconTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.GONE);
    }

    public void onAudioSpeakerOpenClick(View view){
        Log.i(TAG,"onAudioSpeakerOpenClick...");
        promptText("切换到听筒", false);
        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        findViewById(R.id.audio_speaker_open_IconTrtc).setVisibility(View.GONE);
        findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.VISIBLE);
    }

    /**
     * Turns a count of seconds into hours, minutes and seconds. For example, 3725 gives 1 h, 2 min
     * and 5 s, shown as "01:02:05". Hours are not wrapped, and %02d is only a minimum width, so
     * 360000 gives "100:00:00".
     */
    private String getStringTime(int cnt) {
        int hour = cnt / 3600;
        int min = (cnt % 3600) / 60;
        int second = cnt % 60;
        return String.format(Locale.CHINA,"%02d:%02d:%02d",hour,min,second);
    }

    /**
     * Applies FLAG_FULLSCREEN through the window attributes and adds FLAG_LAYOUT_NO_LIMITS, so the
     * layout may extend under the system bars.
     */
    private void setFullScreen(){
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attributes);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(View.INVISIBLE);
    }

    /**
     * Stops the counters at once, then finishes after 1,000 ms on a Handler bound to the calling
     * thread's Looper. Callers must therefore run on a thread that has a Looper.
     */
    private void closeActivity() {
        stopCounterTimer();
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                TrtcDemoCallActivity.this.finish();
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    /**
     * A null or empty text shows no toast, so promptText("", false) does nothing. isClose is a
     * boxed Boolean and is unboxed here.
     */
    private void promptText(String closeText, Boolean isClose) {
        if (Objects.nonNull(closeText) && !"".equals(closeText)) {
            Toast.makeText(getApplicationContext(), closeText, Toast.LENGTH_SHORT).show();
        }
        if (isClose) {
            closeActivity();
        }
    }

    /**
     * Flips mIsHandsFree first, then routes audio to the speaker when it is true and to the
     * earpiece when it is false.
     */
    private void toggleSpeaker() {
        mIsHandsFree = !mIsHandsFree;
        if (mIsHandsFree) {
          promptText("切换到免提模式", false);
          mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        }else{
          promptText("切换到听筒模式", false);
          mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        }
    }

    /**
     * The remote user is the opposite of the id used in enterRoom: receiverUserId for "call_out"
     * and ownerId for "call_in". On the first tap videoViewSwitched becomes true, so local video
     * moves into remoteVideoView and the remote stream moves into localVideoView. The second tap
     * puts them back.
     */
    public void switchPerspectiveClick(View view) {
        System.out.println("切换画面");
        videoViewSwitched = !videoViewSwitched;
        String toUserId = null;
        if (command.equals("call_out")) {
            toUserId = receiverUserId;
        }
        if (command.equals("call_in")) {
            toUserId = ownerId;
        }
        if (videoViewSwitched) {
            System.out.println("我的画面变小，对方变大");
            mTRTCCloud.updateLocalView(remoteVideoView);
            mTRTCCloud.updateRemoteView(toUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, localVideoView);
        } else {
            System.out.println("我的画面变大，对方变小");
            mTRTCCloud.updateLocalView(localVideoView);
            mTRTCCloud.updateRemoteView(toUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteVideoView);
        }
    }


    // ring
    private void startCallingRing(){
        Intent startCallingRingIntent = new Intent(this, TrtcService.class);
        startCallingRingIntent.putExtra("ringCommand", "startCallingRing");
        startService(startCallingRingIntent);
    }

    private void stopCallingRing(){
        Intent stopCallingRingIntent = new Intent(this, TrtcService.class);
        stopCallingRingIntent.putExtra("ringCommand", "stopCallingRing");
        startService(stopCallingRingIntent);
    }

    private void startBackRing(){
        Intent startBackRingIntent = new Intent(this, TrtcService.class);
        startBackRingIntent.putExtra("ringCommand", "startBackRing");
        startService(startBackRingIntent);
    }

    private void stopBackRing(){
        Intent stopBackRingIntent = new Intent(this, TrtcService.class);
        stopBackRingIntent.putExtra("ringCommand", "stopBackRing");
        startService(stopBackRingIntent);
    }

    // 通话事件监听。
    private class TRTCCloudImplListener extends TRTCCloudListener {
        private WeakReference<TrtcDemoCallActivity> mContext;

        public TRTCCloudImplListener(TrtcDemoCallActivity activity) {
            super();
            mContext = new WeakReference<>(activity);
        }

        /**
         * 用户视频状态发生变化
         *
         * @param userId    用户 ID
         * @param available true 有效，false 不可用
         */
        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserVideoAvailable userId " + userId + ",available " + available);
            if(available){
                promptText("", false);

                if (mContext.get().command.equals("call_out")) {
                    if(mContext.get().media.equals("video")) {
                        mContext.get().showVideoView();

                        // 打开麦克风
                        mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);

                        // 启动本地预览
                        mTRTCCloud.startLocalPreview(mIsFrontCamera, localVideoView);

                        mTRTCCloud.startRemoteView(receiverUserId,TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteVideoView);
                    }
                }

                if (mContext.get().command.equals("call_in")) {

                }
            }else{
                // close
                promptText("", false);

                mContext.get().mTRTCCloud.stopLocalPreview();
                mContext.get().mTRTCCloud.stopAllRemoteView();
                mContext.get().showAudioView();
            }
        }

        /**
         * 某远端用户的声音可播放
         *
         * @param userId:
         * @param available:
         */
        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserAudioAvailable userId " + userId + ",available " + available);
            if(available) {
                if (mContext.get().command.equals("call_out")) {
                    startCounterTimer();
                    if(mContext.get().media.equals("audio")) {
                        mContext.get().showAudioView();
                        // 打开麦克风
                        mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                    }
                }
            }
        }

        /**
         * 某个远端用户离开了房间
         *
         * @param userId 离开房间用户
         * @param reason 离开原因
         */
        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            mContext.get().exitRoom();
            promptText("对方已挂断", true);
        }

        /**
         * 错误通知
         *
         * @param errCode      错误码
         * @param errMsg       错误信息
         * @param extraInfo    扩展信息字段
         */
        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.d(TAG, "sdk callback onError");
            promptText("出错了(" + errCode + ")", false);
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "Someone is entering my room. userId:" + userId);

            TrtcDemoCallActivity trtcDemoCallActivity = mContext.get();

            if (trtcDemoCallActivity.command.equals("call_out")) {
                Log.i(TAG,"停止播放铃声 -- 拨打电话时");
                stopCallingRing();
                if(Objects.nonNull(trtcDemoCallActivity.countDownTimer)) {
                    System.out.println("取消倒计时...");
                    trtcDemoCallActivity.countDownTimer.cancel();
                }
            }

        }

        @Override
        public void onEnterRoom(long result) {
            Log.d(TAG,"Enter room successfully!!!");
            TrtcDemoCallActivity trtcDemoCallActivity = mContext.get();
            if (trtcDemoCallActivity.command.equals("call_out")) {
            }
            if (trtcDemoCallActivity.command.equals("call_in")) {
                Log.i(TAG,"停止播放铃声 -- 接听电话时");
                stopBackRing();
                // 启动计时器
                startCounterTimer();
                if(trtcDemoCallActivity.media.equals("video")){

                    // 启动本地预览
                    trtcDemoCallActivity.mTRTCCloud.startLocalPreview(trtcDemoCallActivity.mIsFrontCamera, trtcDemoCallActivity.localVideoView);

                    Log.d(TAG, "trtcDemoCallActivity.ownerUserId ==> " + trtcDemoCallActivity.ownerId);

                    trtcDemoCallActivity.mTRTCCloud.startRemoteView(trtcDemoCallActivity.ownerId,TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, trtcDemoCallActivity.remoteVideoView);

                    // 打开麦克风
                    trtcDemoCallActivity.mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                }
                if(trtcDemoCallActivity.media.equals("audio")) {
                    // 打开麦克风
                    trtcDemoCallActivity.mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                }
            }
        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
            // quality 大于 3 时提示网络不佳
            Log.d(TAG, "onNetworkQuality");

            if(Objects.nonNull(localQuality) ){
                if(localQuality.quality > 3){
                    promptText("你的网络不佳", false);
                }
            }

            if(Objects.nonNull(remoteQuality) && remoteQuality.size() > 0){
                for (TRTCCloudDef.TRTCQuality trtcQuality : remoteQuality) {
                    if(Objects.nonNull(trtcQuality) ){
                        if(trtcQuality.quality > 3){
                            promptText("对方网络不佳", false);
                        }
                    }
                }
            }

        }
    }

}
