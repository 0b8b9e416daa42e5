/*
 * Drives the call flow through page commands given by Host.page and checks what each step leaves
 * behind: the call screen's labels, the ringCommand extras sent to TrtcService, the script strings
 * the page receives, and the state held by the shared TRTCCloud. Because every screen and service
 * reads and writes that one TRTCCloud instance, each check reads it right after the step that
 * changed it. When the app looks backgrounded, the same command goes to FloatingWindowService
 * instead of the activity. Ring tones are checked with Robolectric's MediaPlayer shadow.
 */
package com.misavan.sjrcjf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.misavan.sjrcjf.service.FloatingWindowService;
import com.misavan.sjrcjf.service.TrtcService;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class TrtcCallTest {

    /**
     * The stubbed sharedInstance ignores its context and always returns one object, so this reads
     * the state the app left there.
     */
    private static TRTCCloud cloud() {
        return TRTCCloud.sharedInstance(RuntimeEnvironment.getApplication());
    }

    /** The page asks for a call; the call screen starts as the system would start it. */
    private static TrtcDemoCallActivity call(MainActivity main, String media, String command) {
        // The segments after the media and command name two users. For call_in the screen shows 张三
        // as its target and joins the room as u2. For call_out it shows 李四, and the overlay's
        // call_out joins as u1. room9 is the name the page scripts later carry.
        Host.page(main, "nativeTrtc/1400000001/room9/sig/" + media + "/" + command + "/u1/张三/u2/李四");
        // Consumes the intent MainActivity started, so a later call in the same test gets its own
        // intent and not this one.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TrtcDemoCallActivity.class, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Tones are switched by starting TrtcService with a ringCommand extra; this reads that extra
     * from the next such start.
     */
    private static String nextRing() {
        return Host.nextStartedService(TrtcService.class).getStringExtra("ringCommand");
    }

    @Test
    public void callOutWaitsWithItsToneAndGivesUpAfterThirtySeconds() {
        MainActivity main = Host.main();
        TrtcDemoCallActivity activity = call(main, "audio", "call_out");
        assertEquals("李四", text(activity.getWindow().getDecorView(), R.id.targetTextTrtc));
        assertEquals("等待接听语音通话", text(activity.getWindow().getDecorView(), R.id.statusTextTrtc));
        assertEquals("startCallingRing", nextRing());

        // No remote party exists in the stub, so the test calls the app's own listener as if the
        // callee had joined. The app must answer that by stopping the calling tone.
        cloud().getListener().onRemoteUserEnterRoom("u2");
        assertEquals("stopCallingRing", nextRing());

        TrtcDemoCallActivity unanswered = call(main, "video", "call_out");
        // Moves the main looper 32 seconds ahead, past the thirty-second wait that the test's name
        // gives. This lets the unanswered call send cancelCall to the page and finish.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertTrue(Host.Page.scripts.contains("cancelCall('room9')"));
        assertTrue(unanswered.isFinishing());
    }

    @Test
    public void callInAcceptsIntoTheRoomOrRejects() throws Exception {
        MainActivity main = Host.main();
        TrtcDemoCallActivity activity = call(main, "audio", "call_in");
        View screen = activity.getWindow().getDecorView();
        assertEquals("张三", text(screen, R.id.targetTextTrtc));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.calleeAcceptIconTrtc).getVisibility());
        assertEquals("startBackRing", nextRing());

        // The media segment here is audio, so accepting must enter with the audio-call scene. The
        // room is entered as u2, the second user in the command.
        screen.findViewById(R.id.calleeAcceptIconTrtc).performClick();
        assertEquals("answerCall('room9')", Host.lastScript());
        assertEquals("u2", cloud().getRoom().userId);
        assertEquals(TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL, cloud().getScene());
        // The stub reports onEnterRoom through a main-thread post. For that reason the stop of the
        // back ring and the start of local audio are checked only after Host.idle.
        Host.idle();
        assertEquals("stopBackRing", nextRing());
        assertTrue(cloud().isLocalAudioStarted());
        Host.await(() -> text(screen, R.id.audioTimerTextTrtc).length() > 0);
        // The timer starts near zero, so for its first ten seconds the first seven characters read
        // as shown: 00:00:03 gives 00:00:0.
        assertEquals("00:00:0", text(screen, R.id.audioTimerTextTrtc).substring(0, 7));

        TrtcDemoCallActivity second = call(main, "video", "call_in");
        second.findViewById(R.id.calleeRejectIconTrtc).performClick();
        assertEquals("rejectCall('room9')", Host.lastScript());
        // Rejecting leaves no room at once, but the screen finishes only after a delay; hence the
        // two-second idle below.
        assertNull(cloud().getRoom());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(second.isFinishing());
    }

    @Test
    public void pageCommandsAndButtonsDriveTheCall() throws Exception {
        MainActivity main = Host.main();
        TrtcDemoCallActivity activity = call(main, "video", "call_in");
        Host.page(main, "trtcAnswerResult");
        // The stub changes its scene only in enterRoom and exitRoom, so VIDEOCALL here shows that
        // the page's answer result entered the room for the video call.
        assertEquals(TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL, cloud().getScene());

        Host.page(main, "trtcVideo2Audio");
        assertEquals(View.GONE, activity.findViewById(R.id.videoContainerTrtc).getVisibility());
        assertEquals("正在通话中", text(activity.getWindow().getDecorView(), R.id.statusTextTrtc));

        // The speaker and earpiece icons alternate: the off icon selects the speaker and brings up
        // the open icon, and the open icon goes back to the earpiece.
        activity.findViewById(R.id.audio_speaker_off_IconTrtc).performClick();
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER, cloud().getAudioRoute());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_speaker_open_IconTrtc).getVisibility());
        activity.findViewById(R.id.audio_speaker_open_IconTrtc).performClick();
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, cloud().getAudioRoute());
        activity.findViewById(R.id.speaker_off_IconTrtc).performClick();
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER, cloud().getAudioRoute());
        // The handler is called with a null view. The stub's camera starts as front, so false
        // proves a switch took place.
        activity.toggleCameraClick(null);
        assertFalse(cloud().getDeviceManager().isFrontCamera());
        activity.findViewById(R.id.localVideoTrtc).performClick();
        // After tapping the local preview, the stub keeps no local view. Only stopLocalPreview or
        // a null updateLocalView leaves it null.
        assertEquals(null, cloud().getLocalView());

        activity.findViewById(R.id.hangUpAudioIconTrtc).performClick();
        assertEquals("cancelCall('room9')", Host.lastScript());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());

        TrtcDemoCallActivity waiting = call(main, "audio", "call_in");
        // Clears the back-ring start of this call so that nextRing sees the stop that trtcCancel
        // must send.
        shadowOf(main.getApplication()).clearStartedServices();
        Host.page(main, "trtcCancel");
        assertEquals("stopBackRing", nextRing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(waiting.isFinishing());

        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{}"));
            // The app sends its request to the address in this property. The finally block clears
            // it so that no later test reaches the closed server.
            System.setProperty("sjrcjf.server", server.url("/").toString());
            Intent hangup = new Intent(main, TrtcDemoCallActivity.class).putExtra("command", "hangup");
            // A hangup command alone, with no call set up, must post removeEstablishUser and
            // finish during setup.
            assertTrue(Robolectric.buildActivity(TrtcDemoCallActivity.class, hangup).setup().get().isFinishing());
            assertEquals("/web/sipcall/removeEstablishUser", server.takeRequest().getPath());
        } finally {
            System.clearProperty("sjrcjf.server");
        }
        assertEquals(View.VISIBLE, call(main, "video", "ongoing").findViewById(R.id.videoContainerTrtc).getVisibility());
        // Robolectric's PackageManager grants the app every permission that its manifest asks for.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).requestedPermissions = new String[0];
        // Started with no command and, after the line above, with no permission granted, the
        // screen has to ask for two permissions.
        TrtcDemoCallActivity bare = Robolectric.setupActivity(TrtcDemoCallActivity.class);
        assertEquals(2, shadowOf(bare).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void ringServiceLoopsAndStopsItsTones() {
        Host.bindLinphoneService();
        java.util.List<MediaPlayer> players = new java.util.ArrayList<>();
        // Collects every MediaPlayer the service creates, in creation order: the back ring first,
        // then the calling ring.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ServiceController<TrtcService> ring = Robolectric.buildService(TrtcService.class).create();
        ring.withIntent(new Intent().putExtra("ringCommand", "startBackRing")).startCommand(0, 1);
        ring.withIntent(new Intent().putExtra("ringCommand", "startCallingRing")).startCommand(0, 2);
        assertEquals(2, players.size());
        assertTrue(shadowOf(players.get(0)).isReallyPlaying());
        assertTrue(players.get(0).isLooping());

        ring.withIntent(new Intent().putExtra("ringCommand", "stopBackRing")).startCommand(0, 3);
        // END is the state after release: stopping the back ring releases only its player, while
        // the calling ring keeps playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(shadowOf(players.get(1)).isReallyPlaying());
        // Destroying the service must release the player still playing.
        ring.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void incomingCallInTheBackgroundShowsTheOverlayWithItsMediaAndGoesWhenItEnds() {
        MainActivity main = Host.main();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(main.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // A cached process and overlay permission make the app look backgrounded, so the call must
        // go to the overlay service and start no activity.
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        ShadowSettings.setCanDrawOverlays(true);
        Host.page(main, "nativeTrtc/1400000001/room9/sig/video/call_in/u1/张三/u2/李四");
        assertNull(shadowOf(main).getNextStartedActivity());
        Intent intent = Host.nextStartedService(FloatingWindowService.class);
        // Robolectric records started services without running them, so the overlay is built by
        // hand from the recorded intent.
        ServiceController<FloatingWindowService> overlay = Robolectric.buildService(FloatingWindowService.class, intent).create().startCommand(0, 1);
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        java.util.List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        // The overlay is the view added last to the window manager.
        View view = views.get(views.size() - 1);
        assertEquals("张三", text(view, R.id.targetTextTrtc));
        assertEquals("邀请视频通话", text(view, R.id.statusTextTrtc));
        assertEquals(View.VISIBLE, view.findViewById(R.id.calleeAcceptVideoIconTrtc).getVisibility());

        // Robolectric gives a service's inflater the app's context, where a device gives the service itself, so
        // the buttons' android:onClick handlers are called on the service here.
        overlay.get().onCalleeAcceptVideoClick(view.findViewById(R.id.calleeAcceptVideoIconTrtc));
        // The overlay wraps the room in double quotes, where the call screen uses single quotes,
        // so the expected scripts differ.
        assertEquals("answerCall(\"room9\")", Host.lastScript());
        assertEquals("u2", cloud().getRoom().userId);
        Host.idle();
        assertEquals(view.findViewById(R.id.localVideoTrtc), cloud().getLocalView());
        // After entering the room, the overlay shows its own preview locally and renders u1, the
        // other party, in the remote view.
        assertEquals(view.findViewById(R.id.remoteVideoTrtc), cloud().getRemoteView("u1"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.speaker_off_IconTrtc).getVisibility());
        overlay.get().onspeakerOffClick(null);
        overlay.get().onspeakerOpenClick(null);
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, cloud().getAudioRoute());
        overlay.get().onHangUpClick(view.findViewById(R.id.hangUpAudioIconTrtc));
        assertEquals("cancelCall(\"room9\")", Host.lastScript());
        // Hanging up sends cancelCall and makes the service stop itself; the overlay view leaves
        // the window only when the service is destroyed.
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
        overlay.destroy();
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(view));

        // The same intent with a call_out command enters the room as u1 at once, with no click.
        // Destroying the service must then exit the room and clear the listener.
        ServiceController<FloatingWindowService> out = Robolectric.buildService(FloatingWindowService.class, intent.putExtra("command", "call_out")).create().startCommand(0, 2);
        assertEquals("u1", cloud().getRoom().userId);
        out.destroy();
        assertNull(cloud().getRoom());
        assertNull(cloud().getListener());
    }
}
