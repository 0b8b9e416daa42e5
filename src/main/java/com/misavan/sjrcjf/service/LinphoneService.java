/*
 * Wraps a Linphone Core for one SIP account and hands call events to CallActivity. A client binds
 * to the service, which creates and starts the core once. The client must then call
 * setActivityContext, because the ringtone and every activity launch depend on that context, and
 * after that register. Core call-state callbacks open CallActivity with a "command" extra. When a
 * call arrives while the app is in the background, a high-priority notification is shown and the
 * ringtone plays. The matching intent is kept until popPendingCallIntent takes it or the call is
 * released.
 */
package com.misavan.sjrcjf.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.misavan.sjrcjf.BuildConfig;
import com.misavan.sjrcjf.CallActivity;
import com.misavan.sjrcjf.R;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Config;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

public class LinphoneService extends Service {
    public static final String SIP_DOMAIN = BuildConfig.PBX_SERVER;
    public static final String TAG = "LinphoneService";
    /**
     * Handed to binding clients so that they can reach this instance through getService.
     */
    public final IBinder mBinder = new LinphoneService.LocalBinder();
    private Context mContext = null;
    private Core mCore = null;
    private String mUserId = null;
    private String mUsername = null;
    /**
     * Holds the incoming-call intent that was prepared while the app was in the background. It is
     * cleared by popPendingCallIntent or by the Released state.
     */
    private Intent mPendingCallIntent = null;
    private Ringtone mRingtone;
    public class LocalBinder extends Binder {
        public LinphoneService getService() {
            return LinphoneService.this;
        }
    }
    @Override public IBinder onBind(Intent intent) {

        try{
            // Any failure while creating the core is only logged, so a client can get a binder
            // while getCore still returns null.
            init(this);
        }catch (Exception e){
                Log.i(TAG,"初始化音视频service异常");
        }

        return mBinder;
    }

    @Override public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        if (mCore != null) {
            // The listener is removed before stop so that no state callbacks arrive during
            // teardown.
            mCore.removeListener(coreListener);
            mCore.stop();
        }
        super.onDestroy();
    }


    /**
     * Must be called before any call arrives. mContext is used for every startActivity, and
     * mRingtone, which play and stop use, is only assigned here.
     */
    public void setActivityContext(Context context) {
        mContext = context;
        Uri notification = Uri.parse("android.resource://" + getPackageName() + "/raw/ringing");
        mRingtone = RingtoneManager.getRingtone(mContext, notification);
    }

    /**
     * Returns the pending intent at most once, because the field is cleared. The ringtone stops
     * only when an intent was actually waiting.
     */
    public Intent popPendingCallIntent() {
        Intent intent = mPendingCallIntent;
        mPendingCallIntent = null;
        if( intent != null ) {
            stopVoice();
        }
        return intent;
    }

    public void init(Context context) {
        // Returns early once a core exists, so repeated binds do not create a second core.
        if (mCore != null)
            return;

        mCore = Factory.instance().createCore(null,null, context);
        mCore.setIpv6Enabled(false);
        mCore.verifyServerCertificates(true);
        mCore.verifyServerCn(true);
        // At most one call at a time; a second incoming call is not offered to the listener as a
        // new session.
        mCore.setMaxCalls(1);
        mCore.setVideoCaptureEnabled(true);
        mCore.setVideoDisplayEnabled(true);
        mCore.setEchoCancellationEnabled(true);
        mCore.setEchoLimiterEnabled(true);

        Config config = mCore.getConfig();
        config.setBool("video", "auto_resize_preview_to_keep_ratio", true);
        config.setBool("sip", "use_ipv6", false);

        mCore.start();
        // The listener is added after start, so callbacks from start itself are not observed.
        mCore.addListener(coreListener);

        sendLog(String.format("ANDROID|init"));
    }

    public void register(String userId, String username) {
        Factory factory = Factory.instance();

        mUserId = userId;
        mUsername = username;

        // The credentials are derived from userId alone. An id of "1001" gives the identity
        // sip:1001@SIP_DOMAIN and a server address of sip:SIP_DOMAIN over TLS.
        final String password = "<SIP_PASSWORD_PREFIX>"+userId;
        AuthInfo authInfo = factory.createAuthInfo(userId, null, password, null, null, SIP_DOMAIN,null);

        String identityURL = "sip:"+userId+"@"+SIP_DOMAIN;
        String serverURL = "sip:"+SIP_DOMAIN;
        Address identity = factory.createAddress(identityURL);
        Address serverAddr = factory.createAddress(serverURL);
        if( serverAddr != null ) {
            serverAddr.setTransport(TransportType.Tls);
        } else {
            sendLog("ANDROID|createAddress-failed");
        }

        // If createAddress failed, the null server address is still set on the params after the
        // failure has been logged.
        AccountParams accountParams = mCore.createAccountParams();
        accountParams.setIdentityAddress(identity);
        accountParams.setServerAddress(serverAddr);
        accountParams.setRegisterEnabled(true);
        Account account = mCore.createAccount(accountParams);

        mCore.addAuthInfo(authInfo);
        mCore.addAccount(account);
        // Calling register a second time adds another account and auth info and makes the new one
        // the default.
        mCore.setDefaultAccount(account);
        mCore.setUserAgent(BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME);

        sendLog(String.format("ANDROID|register|%s", userId));
    }

    public void unregister()
    {
        try{
            // The stored ids are emptied rather than set to null. Every account and credential is
            // removed from the core, and any exception is swallowed.
            mUserId = "";
            mUsername = "";
            mCore.clearAccounts();
            mCore.clearAllAuthInfo();
            sendLog(String.format("ANDROID|unregister"));
        } catch( Exception ex ) {
        }
    }

    public Core getCore() {
        return mCore;
    }

    public Call getCurrentCall() {
        return mCore.getCurrentCall();
    }

    public String getSipUserId() {
        return mUserId;
    }

    public String getUsername() {
        return mUsername;
    }

    private final CoreListener coreListener = new CoreListenerStub() {
        @Override
        public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
            String id = "address";
            try {
                // The identity string replaces the fallback "address" only when the whole chain of
                // getters succeeds.
                id = account.getParams().getIdentityAddress().asString();
            }catch(Exception e){
            }

            sendLog(String.format("ANDROID|onAccountRegistrationStateChanged|%s|%s|%s", id, state, message));
        }

        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            sendLog(String.format("ANDROID|onCallStateChanged|%s", state.name()));

            if( state == Call.State.OutgoingInit ){

            } else if( state == Call.State.OutgoingProgress ){

            } else if( state == Call.State.OutgoingRinging ) {

            } else if( state == Call.State.Connected ){
                // Echo cancellation is switched on again for each call once it is connected, and
                // then the call screen opens with command "ongoing".
                call.setEchoCancellationEnabled(true);
                call.setEchoLimiterEnabled(true);

                Intent intent = new Intent(mContext, CallActivity.class);
                intent.putExtra("command","ongoing");
                mContext.startActivity(intent);
            } else if( ( state == Call.State.StreamsRunning ) ||
                    ( state == Call.State.Paused ) ||
                    ( state == Call.State.PausedByRemote ) ||
                    ( state == Call.State.Updating ) ||
                    ( state == Call.State.UpdatedByRemote ) ){

            } else if( state == Call.State.Released ){
                // Released dismisses the incoming-call notification, stops the ringtone, drops any
                // pending intent and opens the call screen with command "hangup".
                cancelNotification();
                mPendingCallIntent = null;

                Intent intent = new Intent(mContext, CallActivity.class);
                intent.putExtra("command","hangup");
                mContext.startActivity(intent);
            } else if( state == Call.State.Error ) {

            } else if( state == Call.State.IncomingReceived ) {
                try{
                    // Each of the three custom headers is read separately. A header that throws
                    // keeps its placeholder default, such as "sourceId", so one bad header does
                    // not block the others.
                    CallParams remoteParams = call.getRemoteParams();
                    String sourceId = "sourceId";
                    try{
                        sourceId = remoteParams.getCustomHeader("X-CH-SOURCE-ID");
                    }catch(Exception e){

                    }
                    String source = "source";
                    try{
                        source = remoteParams.getCustomHeader("X-CH-SOURCE");
                    }catch(Exception e){

                    }
                    String media = "media";
                    try{
                        media = remoteParams.getCustomHeader("X-CH-MEDIA");
                    }catch(Exception e){

                    }

                    sendLog(String.format("ANDROID|incoming|%s|%s|%s", sourceId, source, media));

                    Intent intent = new Intent(mContext, CallActivity.class);
                    intent.putExtra("command","incoming");
                    intent.putExtra("sourceId",sourceId);
                    intent.putExtra("source",source);
                    intent.putExtra("media",media);

                    // In the background the call is announced by a notification and the intent is
                    // stored for later. In the foreground the activity opens directly.
                    if( isAppInBackground(LinphoneService.this) ){
                        pushNotification(sourceId, source, media);
                        mPendingCallIntent = intent;
                    }else{
                        mContext.startActivity(intent);
                    }
                }catch (Exception e){}
            }
        }
    };

    /**
     * Looks up the process whose name matches the package. It counts as background unless its
     * importance is IMPORTANCE_FOREGROUND. With no matching process, the method returns false.
     */
    public static boolean isAppInBackground(Context context){
        ActivityManager am =(ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes){
            if(process.processName.equals(context.getPackageName())){
                return (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
            }
        }
        return false;
    }

    public void pushNotification(String sourceId, String source, String media) {
        String CHANNEL_ID = "high_custom_1";

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // The channel is created only when the system does not already have one with this id,
            // so its settings are fixed the first time it is made.
            NotificationChannel mainChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            if( mainChannel == null ) {
                CharSequence name = "音视频通话";
                String description = "";
                int importance = NotificationManager.IMPORTANCE_HIGH;

                mainChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mainChannel.setDescription(description);
                mainChannel.enableVibration(true);
                notificationManager.createNotificationChannel(mainChannel);
            }
        }

        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("command","incoming");
        intent.putExtra("sourceId",sourceId);
        intent.putExtra("source",source);
        intent.putExtra("media",media);

        sendLog(String.format(Locale.CHINA, "ANDROID|nofitication|%s|%s|%s", sourceId, source, media));

        // A random request code keeps each PendingIntent separate. Otherwise a pending one with
        // the same intent would be reused, and being immutable it would keep the previous call's
        // extras.
        int MSG_INTENT_ID = new Random().nextInt();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, MSG_INTENT_ID, intent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("通话请求")
                .setContentText(String.format(Locale.CHINA, "%s 的%s通话邀请", source, "audio".equals(media)?"语音":"视频"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setFullScreenIntent(pendingIntent, true);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            notificationBuilder.setChannelId(CHANNEL_ID);
        }else{
            // Below O there is no channel, so high priority is set on the builder instead.
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is random and is not stored, so cancelNotification later has to find
        // the notification by its title.
        int ONGOING_NOTIFICATION_ID = new Random().nextInt();
        playVoice();
        notificationManager.notify(ONGOING_NOTIFICATION_ID, notification);
    }

    public void playVoice(){
        mRingtone.play();
    }

    public void stopVoice(){
        mRingtone.stop();
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels the first active notification from this package whose title is 通话请求, then always
        // stops the ringtone, even if no notification matched.
        StatusBarNotification[] activeList = notificationManager.getActiveNotifications();
        for(StatusBarNotification bar: activeList){
            int id = bar.getId();
            Notification push = bar.getNotification();
            try{
                String title = push.extras.getString(Notification.EXTRA_TITLE);
                if ("通话请求".equals(title)) {
                    if (bar.getPackageName().equals(getPackageName())) {
                        notificationManager.cancel(id);
                        break;
                    }
                }
            }catch (Exception e){

            }
        }

        stopVoice();
    }

    public void sendLog(String log){
    }

}
