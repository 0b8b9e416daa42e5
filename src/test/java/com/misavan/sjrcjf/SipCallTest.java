/*
 * Tests SIP calls through the app's LinphoneService: an outgoing call started by the page, an
 * incoming call while the app is in front, and one while it is in the background. registered()
 * stores the user's id and name and runs initSdks, and those values come back as the custom
 * headers of outgoing calls. The call screen is built from the intent MainActivity started. Later
 * intents reach that same instance through newIntent, as singleTop would, and each state the app
 * changes is checked only after its intent is delivered.
 */
package com.misavan.sjrcjf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class SipCallTest {

    /** The app after login and initSdks: u1 (张三) registered with the SIP server. */
    private static MainActivity registered() {
        MainActivity main = Host.main();
        // commit writes synchronously, so the values are in place before initSdks runs.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("userId", "u1").putString("username", "张三").commit();
        Host.page(main, "initSdks");
        return main;
    }

    /** The activity that the app started, created as the system would create it. */
    private static ActivityController<CallActivity> started(MainActivity main) {
        // The idle after setup runs whatever the screen posted while starting, before anything is
        // checked.
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Host.idle();
        return controller;
    }

    /** An intent that the app starts while the call screen is on top reaches it (singleTop). */
    private static void deliverNext(MainActivity main, ActivityController<CallActivity> screen) {
        // Each call consumes one recorded start, so a started intent must be pending or newIntent
        // gets null.
        screen.newIntent(shadowOf(main).getNextStartedActivity());
    }

    private static String text(CallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void outgoingCallCarriesTheHeadersAndHangUpEndsIt() {
        MainActivity main = registered();
        // The command carries the target id, target name and media kind separated by slashes. The
        // call carries the registered user's id and name and the media kind as X-CH headers, while
        // the screen shows the target's name.
        Host.page(main, "sipUserCall/u2/李四/video");
        ActivityController<CallActivity> screen = started(main);
        CallActivity activity = screen.get();
        Call call = main.linphoneService.getCurrentCall();
        assertEquals(Call.State.OutgoingRinging, call.getState());
        assertEquals("u1", call.getParams().getCustomHeader("X-CH-SOURCE-ID"));
        assertEquals("张三", call.getParams().getCustomHeader("X-CH-SOURCE"));
        assertEquals("video", call.getParams().getCustomHeader("X-CH-MEDIA"));
        assertEquals("李四", text(activity, R.id.targetTextTrtc));
        assertEquals("等待接听视频通话", text(activity, R.id.statusTextTrtc));

        // Hanging up releases the call and clears the current call; the app then starts the call
        // screen again, and delivering that intent finishes it.
        activity.findViewById(R.id.hangUpAudioIconTrtc).performClick();
        assertEquals(Call.State.Released, call.getState());
        assertNull(main.linphoneService.getCurrentCall());
        deliverNext(main, screen);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void incomingCallOpensTheScreenAndAcceptedRunsWithVideoToggles() {
        MainActivity main = registered();
        // Params from the core are given the caller's headers, and receiveCall makes the core ring
        // with them. With the app in front, the call screen starts directly, showing the caller's
        // name and the accept button.
        CallParams remote = main.linphoneService.getCore().createCallParams(null);
        remote.addCustomHeader("X-CH-SOURCE-ID", "u3");
        remote.addCustomHeader("X-CH-SOURCE", "王五");
        remote.addCustomHeader("X-CH-MEDIA", "audio");
        main.linphoneService.getCore().receiveCall(remote);
        ActivityController<CallActivity> screen = started(main);
        CallActivity activity = screen.get();
        assertEquals("王五", text(activity, R.id.targetTextTrtc));
        assertEquals("邀请语音通话", text(activity, R.id.statusTextTrtc));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.calleeAcceptIconTrtc).getVisibility());

        // Accepting moves the call to StreamsRunning, and the status text is checked only after
        // the next intent is delivered.
        activity.findViewById(R.id.calleeAcceptIconTrtc).performClick();
        assertEquals(Call.State.StreamsRunning, main.linphoneService.getCurrentCall().getState());
        deliverNext(main, screen);
        assertEquals("正在通话中", text(activity, R.id.statusTextTrtc));

        // sipToggleVideo with on or off switches the call's video and the screen's video container
        // together.
        Host.page(main, "sipToggleVideo/on");
        deliverNext(main, screen);
        assertTrue(main.linphoneService.getCurrentCall().getParams().isVideoEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoContainerTrtc).getVisibility());
        Host.page(main, "sipToggleVideo/off");
        deliverNext(main, screen);
        assertEquals(View.GONE, activity.findViewById(R.id.videoContainerTrtc).getVisibility());

        // Terminating through the core instead of the screen's button produces the toast for a
        // call the other side ended.
        main.linphoneService.getCurrentCall().terminate();
        deliverNext(main, screen);
        assertEquals("对方已挂断通话", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incomingCallInTheBackgroundNotifiesAndWaitsForTheApp() {
        MainActivity main = registered();
        // A process with cached importance makes the app count as in the background, so the
        // incoming call starts no activity and posts a notification instead.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(main.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        CallParams remote = main.linphoneService.getCore().createCallParams(null);
        remote.addCustomHeader("X-CH-SOURCE-ID", "u3");
        remote.addCustomHeader("X-CH-SOURCE", "王五");
        remote.addCustomHeader("X-CH-MEDIA", "video");
        main.linphoneService.getCore().receiveCall(remote);
        assertNull(shadowOf(main).getNextStartedActivity());
        Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("通话请求", notification.extras.getString(Notification.EXTRA_TITLE));

        // Calling onResume directly starts the waiting call screen with command incoming and the
        // caller's id.
        main.onResume();
        Intent pending = shadowOf(main).getNextStartedActivity();
        assertEquals("incoming", pending.getStringExtra("command"));
        assertEquals("u3", pending.getStringExtra("sourceId"));
    }
}
