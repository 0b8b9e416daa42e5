/*
 * Keeps an AMap location client reporting fixes while patrol tracking is switched on.
 * onStartService and onHeartBeat both call getPosition. getPosition builds the client once through
 * init and starts it only when the stored U_TRACK flag is true. Each good fix is turned into a
 * LocationModel, put on AppConstant.myQueue and followed by a report notice. onStopService tears
 * the client down, so the next getPosition builds it again. The location interval comes from the
 * server and may reach the client after it is already running.
 */
package com.misavan.sjrcjf.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.reflect.TypeToken;
import com.misavan.sjrcjf.BuildConfig;
import com.misavan.sjrcjf.R;
import com.misavan.sjrcjf.biz.DataObervable;
import com.misavan.sjrcjf.biz.ReportObserver;
import com.misavan.sjrcjf.data.model.LocationModel;
import com.misavan.sjrcjf.data.model.ResultModel;
import com.misavan.sjrcjf.location.LocationBackGroundActivity;
import com.misavan.sjrcjf.utils.AppConstant;
import com.misavan.sjrcjf.utils.FileUtils;
import com.misavan.sjrcjf.utils.GPSUtils;
import com.misavan.sjrcjf.utils.GsonUtils;
import com.misavan.sjrcjf.utils.OkHttpCallback;
import com.misavan.sjrcjf.utils.OkHttpUtils;
import com.misavan.sjrcjf.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class HeartBeatService extends AbsHeartBeatService {
    private static final String TAG = "HeartBeatService";
    private static final String NOTIFICATION_CHANNEL_NAME = "HeartBeatService";
    /**
     * Bound to the main looper so the option change made in the frequency callback runs on the
     * main thread.
     */
    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    AlarmManager alarmManager;
    AMapLocationClient mLocationClient;
    AMapLocationClientOption mLocationOption;
    Notification notification;
    /**
     * Guards startLocation so the heartbeat, which fires every 30 s, does not restart a client
     * that is already running; stopLocation resets it.
     */
    boolean isRunning = false;
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // A null callback or a non-zero error code only writes a line to the file log and
            // returns, so nothing is queued or reported for it.
            if (amapLocation == null) {
                Log.i(TAG, "amapLocation is null!");
                FileUtils.write2File("定位回调amapLocation is null");
                return;
            }
            if (amapLocation.getErrorCode() != 0) {
                String time = Utils.formatUTC(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                FileUtils.write2File(time + "----获取位置信息失败：" + amapLocation.getErrorCode());
                Log.i(TAG, "amapLocation has exception errorCode:" + amapLocation.getErrorCode());
                return;
            }
            LocationModel locationModel = new LocationModel();
            // Bearing and speed are truncated to int, so a bearing of 12.7 is stored as 12.
            // Latitude and longitude are kept as decimal strings.
            locationModel.setCourse((int) amapLocation.getBearing());
            locationModel.setLatitude(amapLocation.getLatitude() + "");
            locationModel.setLongitude(amapLocation.getLongitude() + "");
            locationModel.setSpeed((int) amapLocation.getSpeed());
            // The timestamp is taken from the device clock when the callback runs, not from the
            // fix itself.
            String time = Utils.formatUTC(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
            locationModel.setTime(time);
            FileUtils.write2File(GsonUtils.objToStr(locationModel));

            // The fix is queued before the report notice goes out, so whatever acts on the notice
            // can already find it in the queue. UPDATE_TIME then records when the last good fix
            // arrived.
            AppConstant.myQueue.enQueue(locationModel);
            Utils.sendReportNotice();
            writeLongData("UPDATE_TIME", System.currentTimeMillis());
            Log.i(TAG, time + ",longitude:" + amapLocation.getLongitude() + ",latitude：" + amapLocation.getLatitude());
        }
    };
    private NotificationManager notificationManager = null;
    boolean isCreateChannel = false;
    /**
     * Subscribed to dataObervable when the service is constructed.
     */
    ReportObserver reportObserver = new ReportObserver("reportData");
    DataObervable dataObervable;

    public HeartBeatService() {
        dataObervable = new DataObervable();
        dataObervable.addObserver(reportObserver);
    }

    @Override public void onStartService() {
        Log.d(TAG, "onStartService()");
        FileUtils.write2File("HeartBeatService-onStartService");
        getPosition();
    }

    @Override public void onStopService() {
        Log.e(TAG, "onStopService()");
        FileUtils.write2File("HeartBeatService-onStopService");
        stopLocation();
    }

    @Override public long getDelayExecutedMillis() {
        // Zero: no extra delay is requested before the first heartbeat.
        return 0;
    }

    @Override public long getHeartBeatMillis() {
        // 30 * 1000 = 30000 ms between onHeartBeat calls.
        return 30 * 1000;
    }

    @Override public void onHeartBeat() {
        Log.d(TAG, "onHeartBeat()");
        FileUtils.write2File("HeartBeatService-onHeartBeat");
        getPosition();
    }

    /**
     * Starts an asynchronous GET and returns AppConstant.LOCATION_INTERVAL as it stands at that
     * moment, which is the previous value and not the one in the response.
     */
    private int getReportFrequency() {
        OkHttpUtils.getInstance().get(BuildConfig.REQUEST_URL + "/app/v1/patrol/frequency", new OkHttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                result = response.body().string();
                ResultModel<Integer> resultModel = GsonUtils.fromJson(result, new TypeToken<ResultModel<Integer>>() {
                }.getType());
                // The server value is read as seconds and turned into milliseconds, so a value of
                // 15 gives 15000 ms.
                AppConstant.LOCATION_INTERVAL = resultModel.getData() * 1000;
                // The answer comes after init built the option, so the new interval is applied here.
                mainThreadHandler.post(() -> {
                    mLocationOption.setInterval(AppConstant.LOCATION_INTERVAL);
                    if (mLocationClient != null) {
                        mLocationClient.setLocationOption(mLocationOption);
                    }
                });
            }
        });
        return AppConstant.LOCATION_INTERVAL;
    }


    private void init() {
        // The frequency request goes out before the option exists. The posted callback later
        // overwrites the interval on the shared mLocationOption.
        getReportFrequency();
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(getApplicationContext());
        }
        // The option is built only once per service instance and survives stopLocation, so a
        // rebuilt client reuses it together with any interval the server pushed in.
        if (mLocationOption == null) {
            FileUtils.write2File("mLocationOption == null");
            // 初始化定位参数
            mLocationOption = new AMapLocationClientOption();
            // 设置定位模式
            mLocationOption.setLocationMode(AppConstant.aMapLocationMode);

            // 设置定位间隔,单位毫秒
            mLocationOption.setInterval(AppConstant.LOCATION_INTERVAL);
            // 设置是否只定位一次
            mLocationOption.setOnceLocation(false);
            mLocationOption.setOnceLocationLatest(false);
            mLocationOption.setHttpTimeOut(60 * 1000);
            mLocationOption.setNeedAddress(false);
            // 设置定位场景
            mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
        }
        // The option and listener are attached to whichever client exists now, including one just
        // recreated after stopLocation.
        if (mLocationClient != null) {
            mLocationClient.setLocationOption(mLocationOption);
            // 设置定位监听
            mLocationClient.setLocationListener(mLocationListener);
        }

        // The wake-up alarm is scheduled only on the first init of this instance, because
        // alarmManager is never cleared again. It fires once, 3000 ms of elapsed realtime later,
        // with the broadcast "location_in_background".
        if (alarmManager == null) {
            // AlarmManager定时唤醒定位程序
            Intent intent = new Intent("location_in_background");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3 * 1000, pendingIntent);
        }
    }

    public void getPosition(){
        // A null client means either the first call or a call after stopLocation; both cases
        // rebuild it.
        if(mLocationClient == null) {
            FileUtils.write2File("mLocationClient == null");
            init();
        }
        // The tracking flag and patrol start time are read again on every call. Switching U_TRACK
        // off therefore stops new starts but does not stop a client that is already running.
        AppConstant.IS_START = getBooleanData("U_TRACK");
        AppConstant.START_TIME = getStringData("PATROL_START_TIME");
        if (AppConstant.IS_START) {
            startLocation();
        }
    }
    private void startLocation() {
        //后台保活服务
        if (notification == null) {
            // The foreground notification is built once and handed to enableBackgroundLocation
            // with id 2001. Later calls skip this block.
            notification = buildNotification();
            mLocationClient.enableBackgroundLocation(2001, notification);
        }

        if (!isRunning) { //确保定位单例，不重复开始
            mLocationClient.startLocation();
            isRunning = true;
        }
    }

    /**
     * 停止定位
     */
    public void stopLocation() {
        FileUtils.write2File("stopLocation");
        // Calling stop before any client exists is a no-op apart from the log lines.
        if (mLocationClient == null) {
            Log.e(TAG, "mLocationClient is null");
            return;
        }
        // Ends background mode, stops updates and destroys the client. Nulling the reference and
        // resetting isRunning makes the next getPosition call init and start from scratch.
        mLocationClient.disableBackgroundLocation(true);
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
        mLocationClient = null;
        isRunning = false;
    }

    /**
     * On Android O and later, builds a channel whose id is the package name and logs the last GPS
     * fix, if there is one. The notification it returns opens LocationBackGroundActivity with the
     * extra command=notification.
     */
    private Notification buildNotification() {
        Notification.Builder builder = null;
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Location location = GPSUtils.getInstance(this.getApplicationContext()).getLocation();
            if(location!=null) {
                FileUtils.write2File("通知栏-GPS:" + location.getLatitude() + "," + location.getLongitude() +
                        ",speed," + location.getSpeed() + "," + location.getAltitude() + "," + location.getAccuracy());
            }else{
                FileUtils.write2File("通知栏: location is null");
            }
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            String channelId = getPackageName();
            // isCreateChannel ensures the channel is created only once per service instance.
            if(!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(true);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                notificationChannel.setVibrationPattern(new long[]{0});

                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }

            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        Intent nfIntent = new Intent(this, LocationBackGroundActivity.class);
        nfIntent.putExtra("command","notification");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        // The parent stack from the manifest is added so that Back from the opened activity goes
        // to its parents. FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent
        // that has request code 0.
        stackBuilder.addParentStack(nfIntent.getComponent());
        stackBuilder.addNextIntent(nfIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent) // 设置PendingIntent
                .setSmallIcon(R.drawable.icon) // 设置状态栏内的小图标
                .setContentTitle(Utils.getAppName(this)) // 设置标题
                .setContentText("定位服务") // 设置上下文内容
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_CALL)
                .setWhen(System.currentTimeMillis());
        // Builders before Jelly Bean only offer getNotification. The result is kept in a local
        // that shadows the field of the same name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        return notification;
    }

}
