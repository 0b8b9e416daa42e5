/*
 * Tests the location commands and the patrol flow end to end: one-shot and continuous locations
 * reported to the page, patrol start turning tracking on and starting HeartBeatService, the
 * service's reports to a mock server, and the stop on logout. Locations are pushed through the
 * shadow LocationManager by fix(), which the await conditions call on every poll so a location
 * arrives whenever a listener is registered. The location mode is a static field, so it is set
 * before each test and restored after it to keep it from leaking into other tests. The server base
 * goes in the sjrcjf.server system property before the app is started and is cleared in finally.
 */
package com.misavan.sjrcjf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.misavan.sjrcjf.location.LocationBackGroundActivity;
import com.misavan.sjrcjf.service.HeartBeatService;
import com.misavan.sjrcjf.utils.AppConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class PatrolTest {

    /**
     * GPS only: the host has no cell, WiFi or AMap server, so the network half of Hight_Accuracy can only fail (error
     * 12 or 13), and a one-shot fix would be whichever of that failure and the GPS fix comes first.
     */
    @Before
    public void gpsOnly() {
        AppConstant.aMapLocationMode = AMapLocationMode.Device_Sensors;
    }

    @After
    public void defaultMode() {
        // Restores the default so later test classes in the same process see Hight_Accuracy.
        AppConstant.aMapLocationMode = AMapLocationMode.Hight_Accuracy;
    }

    /**
     * Builds a complete GPS location with accuracy, speed, bearing, a satellites extra, and wall
     * and elapsed-realtime stamps from the current clocks. It hands the location to every listener
     * registered with the shadow LocationManager for GPS.
     */
    private static void fix(MainActivity main, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setSpeed(1);
        android.os.Bundle extras = new android.os.Bundle();
        extras.putInt("satellites", 8);
        location.setExtras(extras);
        location.setBearing(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Counts the recorded scripts containing the given text, so an await can wait for one more
     * call than already exists instead of any earlier one.
     */
    private static long scriptsWith(String part) {
        return Host.Page.scripts.stream().filter(s -> s.contains(part)).count();
    }

    @Test
    public void oneShotLocationAnswersThePageOrFails() throws Exception {
        MainActivity main = Host.main();
        // The refusal: Robolectric's GPS asks for no permission, AMap's network half does.
        AppConstant.aMapLocationMode = AMapLocationMode.Hight_Accuracy;
        Host.page(main, "locaResult");
        Host.await(() -> scriptsWith("nativeLocationInfoCallJs") > 0);
        assertEquals("javascript:nativeLocationInfoCallJs('0.0','0.0','')", Host.lastScript());

        // With permission granted and GPS-only mode, the next request is answered from the
        // simulated location. The count must pass 1 because the refusal script is still recorded.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppConstant.aMapLocationMode = AMapLocationMode.Device_Sensors;
        Host.page(main, "locaResult");
        // Longitude comes first in the script: a location at latitude 30.5, longitude 114.3 gives
        // a first argument starting with 114.3.
        Host.await(() -> { fix(main, 30.5, 114.3); return scriptsWith("nativeLocationInfoCallJs") > 1; });
        assertTrue(Host.lastScript(), Host.lastScript().startsWith("javascript:nativeLocationInfoCallJs('114.3"));
    }

    @Test
    public void continuousLocationFeedsThePageUntilStopped() throws Exception {
        MainActivity main = Host.main();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.page(main, "localContinueStart");
        // Locations are sent on every poll until the continuous callback reports them. The second
        // wait uses a new longitude, so the first location's script cannot satisfy it.
        Host.await(() -> { fix(main, 30.5, 114.3); return scriptsWith("nativeLocationInfoContinueCallJs('114.3") > 0; });
        Host.await(() -> { fix(main, 30.6, 114.4); return scriptsWith("nativeLocationInfoContinueCallJs('114.4") > 0; });
        assertTrue(Host.lastScript(), Host.lastScript().startsWith("javascript:nativeLocationInfoContinueCallJs('114.4"));

        // After the stop, locations are fed for the full wait, since the condition is always
        // false, and they must add no continuous scripts.
        Host.page(main, "localContinueStop");
        long before = scriptsWith("nativeLocationInfoContinueCallJs");
        Host.await(() -> { fix(main, 30.7, 114.5); return false; });
        assertEquals(before, scriptsWith("nativeLocationInfoContinueCallJs"));
    }

    @Test
    public void patrolReportsEachFixAndTakesTheServersFrequency() throws Exception {
        // A copy-on-write list, because the dispatcher adds from MockWebServer's thread while the
        // test reads on its own thread.
        List<RecordedRequest> reports = new CopyOnWriteArrayList<>();
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // The frequency endpoint answers 5, which appears below as a 5000 interval;
                    // every other request is recorded as a report.
                    if (request.getPath().equals("/app/v1/patrol/frequency")) {
                        return new MockResponse().setBody("{\"code\":200,\"data\":5}");
                    }
                    reports.add(request);
                    return new MockResponse().setBody("{\"code\":200}");
                }
            });
            // The property is set before Host.main(), so that the app's requests go to this
            // server.
            System.setProperty("sjrcjf.server", server.url("/").toString());
            MainActivity main = Host.main();
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Host.page(main, "startPatrol");
            // startPatrol starts LocationBackGroundActivity, built here as the system would build
            // it; it finishes at once after setting U_TRACK and starting HeartBeatService.
            Intent start = shadowOf(main).getNextStartedActivity();
            LocationBackGroundActivity patrol = Robolectric.buildActivity(LocationBackGroundActivity.class, start).setup().get();
            assertTrue(patrol.isFinishing());
            assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("U_TRACK", false));
            // nextStartedService passes over any other service starts the app made along the way.
            Intent service = Host.nextStartedService(HeartBeatService.class);

            // startCommand with flags 0 and start id 1 runs onStartCommand as the system would
            // after startService.
            ServiceController<HeartBeatService> heartBeat = Robolectric.buildService(HeartBeatService.class, service).create().startCommand(0, 1);
            // Locations are fed until the first report arrives. That report's body is a JSON array
            // whose first point carries the location's latitude, to within 0.01.
            Host.await(() -> { fix(main, 30.5, 114.3); return !reports.isEmpty(); });
            assertEquals("/app/v1/patrol/reportData", reports.get(0).getPath());
            String json = reports.get(0).getBody().readUtf8();
            com.google.gson.JsonObject point = com.google.gson.JsonParser.parseString(json).getAsJsonArray().get(0).getAsJsonObject();
            assertEquals(json, 30.5, point.get("latitude").getAsDouble(), 0.01);
            // The server's frequency has to reach both AppConstant and the service's private AMap
            // option, which is read through reflection. A positive UPDATE_TIME shows a time was
            // stored.
            assertEquals(5000, AppConstant.LOCATION_INTERVAL);
            java.lang.reflect.Field option = HeartBeatService.class.getDeclaredField("mLocationOption");
            option.setAccessible(true);
            assertEquals(5000, ((com.amap.api.location.AMapLocationClientOption) option.get(heartBeat.get())).getInterval());
            assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getLong("UPDATE_TIME", 0) > 0);

            // Logout starts LocationBackGroundActivity again, which turns U_TRACK off and stops
            // HeartBeatService.
            Host.page(main, "onClickLoginout");
            Intent stop = shadowOf(main).getNextStartedActivity();
            LocationBackGroundActivity stopper = Robolectric.buildActivity(LocationBackGroundActivity.class, stop).setup().get();
            assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("U_TRACK", true));
            assertEquals(HeartBeatService.class.getName(), shadowOf(stopper).getNextStoppedService().getComponent().getClassName());
            // Destroying the service runs its stop path, and log.txt in the app's files directory
            // must end with the two lines it writes.
            heartBeat.destroy();
            String log = new String(java.nio.file.Files.readAllBytes(new java.io.File(main.getFilesDir(), "log.txt").toPath()), "UTF-8");
            assertTrue(log, log.endsWith("HeartBeatService-onStopService\nstopLocation\n"));
        } finally {
            // Cleared in finally, so a failing test does not send later tests to a closed server.
            System.clearProperty("sjrcjf.server");
        }
    }

    @Test
    public void mobileMapShowsThePatrolScreenAndOfflineItsReminder() {
        MainActivity main = Host.main();
        // mobileMap opens the same activity, but it stays open and shows the patrol state as the
        // first child of its content view, not yet started and with no dialog. The offline variant
        // opens it with a reminder dialog.
        Host.page(main, "mobileMap");
        LocationBackGroundActivity map = Robolectric.buildActivity(LocationBackGroundActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(map.isFinishing());
        String state = ((TextView) ((android.view.ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(state, state.startsWith("巡查状态：未开始"));
        assertTrue(ShadowDialog.getLatestDialog() == null);

        Host.page(main, "mobileMap/offline");
        Robolectric.buildActivity(LocationBackGroundActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("离线提醒", shadowOf(dialog).getTitle().toString());
    }
}
