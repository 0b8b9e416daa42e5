package com.misavan.sjrcjf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.misavan.sjrcjf.service.LinphoneService;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.Factory;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The SIP call screen, on TrtcDemoCallActivity's call layout, driving the core of the LinphoneService that
 * MainActivity binds. Extra command: outgoing, incoming, ongoing, hangup or togglevideo.
 */
public class CallActivity extends AppCompatActivity {
    private final static String TAG = "CallActivity";
    public String lastCommand = "";
    public String currentCommand = "";
    private LinphoneService linphoneService;
    private Timer timer = null;
    private boolean mIsFrontCamera = true;
    private boolean videoViewSwitched = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            linphoneService = ((LinphoneService.LocalBinder) service).getService();
            resolveIntent(getIntent());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            linphoneService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trtcdemo_call);
        bindService(new Intent(this, LinphoneService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (linphoneService != null) {
            resolveIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        stopCounterTimer();
        unbindService(connection);
        super.onDestroy();
    }

    private void resolveIntent(Intent intent) {
        String command = intent.getStringExtra("command");
        if (command == null) return;
        Core core = linphoneService.getCore();
        if (!command.equals("togglevideo")) {
            lastCommand = currentCommand;
            currentCommand = command;
        }
        switch (command) {
            case "outgoing": {
                String media = intent.getStringExtra("media");
                CallParams params = core.createCallParams(null);
                params.addCustomHeader("X-CH-SOURCE-ID", linphoneService.getSipUserId());
                params.addCustomHeader("X-CH-SOURCE", linphoneService.getUsername());
                params.addCustomHeader("X-CH-MEDIA", media);
                params.setVideoEnabled("video".equals(media));
                core.inviteAddressWithParams(Factory.instance().createAddress(
                        "sip:" + intent.getStringExtra("targetId") + "@" + LinphoneService.SIP_DOMAIN), params);
                showInvitation(intent.getStringExtra("target"), ("audio".equals(media) ? "等待接听语音" : "等待接听视频") + "通话", false, media);
                break;
            }
            case "incoming": {
                String media = intent.getStringExtra("media");
                showInvitation(intent.getStringExtra("source"), ("audio".equals(media) ? "邀请语音" : "邀请视频") + "通话", true, media);
                break;
            }
            case "ongoing": {
                startCounterTimer();
                Call call = core.getCurrentCall();
                showCallView(call != null && call.getParams().isVideoEnabled());
                break;
            }
            case "hangup":
                stopCounterTimer();
                if (lastCommand.equals("outgoing")) {
                    currentCommand = "";
                    promptText("对方已拒绝通话", true);
                } else if (lastCommand.equals("ongoing")) {
                    currentCommand = "";
                    promptText("对方已挂断通话", true);
                } else {
                    currentCommand = "";
                    finish();
                }
                break;
            case "togglevideo":
                toggleVideo("on".equals(intent.getStringExtra("toggle")));
                break;
            default:
                finish();
                break;
        }
    }

    private void showInvitation(String name, String status, boolean incoming, String media) {
        boolean audio = "audio".equals(media);
        findViewById(R.id.titleContainerTrtc).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.targetTextTrtc)).setText(name);
        ((TextView) findViewById(R.id.statusTextTrtc)).setText(status);
        findViewById(R.id.iconContainerTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.audioTimerContainerTrtc).setVisibility(View.INVISIBLE);
        findViewById(R.id.callIconContainerTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.calleeRejectIconTrtc).setVisibility(incoming ? View.VISIBLE : View.GONE);
        findViewById(R.id.calleeAcceptIconTrtc).setVisibility(incoming && audio ? View.VISIBLE : View.GONE);
        findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(incoming && !audio ? View.VISIBLE : View.GONE);
        findViewById(R.id.hangUpAudioIconTrtc).setVisibility(incoming ? View.GONE : View.VISIBLE);
        findViewById(R.id.switchVideoIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.GONE);
        findViewById(R.id.audio_speaker_open_IconTrtc).setVisibility(View.GONE);
        findViewById(R.id.videoContainerTrtc).setVisibility(View.GONE);
    }

    /** The running call: its video, or the audio view with the timer. */
    private void showCallView(boolean video) {
        int audioVisibility = video ? View.GONE : View.VISIBLE;
        ((TextView) findViewById(R.id.statusTextTrtc)).setText("正在通话中");
        findViewById(R.id.titleContainerTrtc).setVisibility(audioVisibility);
        findViewById(R.id.iconContainerTrtc).setVisibility(audioVisibility);
        findViewById(R.id.audioTimerContainerTrtc).setVisibility(audioVisibility);
        findViewById(R.id.callIconContainerTrtc).setVisibility(audioVisibility);
        findViewById(R.id.calleeRejectIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.hangUpAudioIconTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.switchVideoIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.videoContainerTrtc).setVisibility(video ? View.VISIBLE : View.GONE);
        Core core = linphoneService.getCore();
        core.setNativeVideoWindowId(video ? findViewById(R.id.remoteVideoTrtc) : null);
        core.setNativePreviewWindowId(video ? findViewById(R.id.localVideoTrtc) : null);
        videoViewSwitched = false;
    }

    /** The current call's parameters with video on or off. */
    private CallParams withVideo(Call call, boolean video) {
        CallParams params = linphoneService.getCore().createCallParams(call);
        params.setVideoEnabled(video);
        return params;
    }

    private void toggleVideo(boolean video) {
        Call call = linphoneService.getCurrentCall();
        if (call == null) return;
        call.update(withVideo(call, video));
        showCallView(video);
    }

    private void accept(boolean video) {
        Call call = linphoneService.getCurrentCall();
        if (call == null) return;
        call.acceptWithParams(withVideo(call, video));
    }

    private void startCounterTimer() {
        stopCounterTimer();
        TextView audioText = findViewById(R.id.audioTimerTextTrtc);
        TextView videoText = findViewById(R.id.videoTimerTextTrtc);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            int cnt = 0;

            @Override
            public void run() {
                String time = String.format(Locale.CHINA, "%02d:%02d:%02d", cnt / 3600, cnt % 3600 / 60, cnt % 60);
                cnt++;
                runOnUiThread(() -> {
                    audioText.setText(time);
                    videoText.setText(time);
                });
            }
        }, 0, 1000);
    }

    private void stopCounterTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void promptText(String text, boolean isClose) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        if (isClose) {
            new Handler().postDelayed(this::finish, 1000);
        }
    }

    public void onHangUpClick(View view) {
        Log.i(TAG, "主动挂断...");
        currentCommand = "";
        Call call = linphoneService.getCurrentCall();
        if (call != null) {
            call.terminate();
        } else {
            finish();
        }
    }

    public void onCalleeAcceptClick(View view) {
        accept(false);
    }

    public void onCalleeAcceptVideoClick(View view) {
        accept(true);
    }

    public void onCalleeRejectClick(View view) {
        onHangUpClick(view);
    }

    public void onSwitchClick(View view) {
        toggleVideo(false);
    }

    public void toggleCameraClick(View view) {
        mIsFrontCamera = !mIsFrontCamera;
        linphoneService.getCore().setVideoDevice(mIsFrontCamera ? "front" : "back");
    }

    public void switchPerspectiveClick(View view) {
        videoViewSwitched = !videoViewSwitched;
        View remote = findViewById(R.id.remoteVideoTrtc);
        View local = findViewById(R.id.localVideoTrtc);
        Core core = linphoneService.getCore();
        core.setNativeVideoWindowId(videoViewSwitched ? local : remote);
        core.setNativePreviewWindowId(videoViewSwitched ? remote : local);
    }

    private void setSpeaker(boolean on, int openId, int offId) {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
        findViewById(openId).setVisibility(on ? View.VISIBLE : View.GONE);
        findViewById(offId).setVisibility(on ? View.GONE : View.VISIBLE);
    }

    public void onspeakerOpenClick(View view) {
        setSpeaker(false, R.id.speaker_open_IconTrtc, R.id.speaker_off_IconTrtc);
    }

    public void onspeakerOffClick(View view) {
        setSpeaker(true, R.id.speaker_open_IconTrtc, R.id.speaker_off_IconTrtc);
    }

    public void onAudioSpeakerOpenClick(View view) {
        setSpeaker(false, R.id.audio_speaker_open_IconTrtc, R.id.audio_speaker_off_IconTrtc);
    }

    public void onAudioSpeakerOffClick(View view) {
        setSpeaker(true, R.id.audio_speaker_open_IconTrtc, R.id.audio_speaker_off_IconTrtc);
    }
}
