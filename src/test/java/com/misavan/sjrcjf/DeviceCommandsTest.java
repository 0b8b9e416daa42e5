/*
 * Drives MainActivity's page bridge one command at a time under Robolectric and checks what each
 * command does on the device side: scripts evaluated back into the page, activities and settings
 * screens started, toasts shown and files written. Every test starts from Host.main(), which
 * clears the recorded scripts and binds the service. Commands go through Host.page(), which idles
 * the main looper so their effects can be asserted at once. Background work such as the download
 * is waited for with Host.await. Shadowed device state (ANDROID_ID, active network, NFC adapter,
 * camera permission) is set before the command that reads it.
 */
package com.misavan.sjrcjf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.igexin.sdk.PushManager;
import com.misavan.sjrcjf.network.NetWorkUtil;
import com.yzq.zxinglibrary.common.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class DeviceCommandsTest {

    /**
     * Presses the positive button of the most recent dialog, here the camera rationale dialog. It
     * then idles so that the permission request the button leads to, and its outcome, are handled
     * before anything is asserted; without the idle the toast or script would not exist yet.
     */
    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void deviceIdAndNetworkTypeReachThePage() {
        MainActivity main = Host.main();
        // Seeding ANDROID_ID with a known value lets the expected bindDeviceId script be written
        // exactly; its first argument is the manufacturer and model joined by one space.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Host.page(main, "getDeviceId");
        assertEquals("javascript:bindDeviceId('" + Build.MANUFACTURER + " " + Build.MODEL + "', 'a1b2c3')", Host.lastScript());

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With WiFi as the active network, the page is answered through nativeCallJs with method
        // deviceResult and param WIFI.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Host.page(main, "netWorkResult");
        assertEquals("javascript:nativeCallJs({'method':'deviceResult','param':'WIFI'})", Host.lastScript());

        // The mobile cases call NetWorkUtil directly instead of going through the page, checking
        // its mapping of subtypes: LTE gives 4G, EDGE gives 2G, and no active network at all gives
        // NONE.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("4G", NetWorkUtil.getNetworkType(main));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        assertEquals("2G", NetWorkUtil.getNetworkType(main));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("NONE", NetWorkUtil.getNetworkType(main));
    }

    @Test
    public void videoDownloadSavesTheFileOrShowsTheError() throws Exception {
        MainActivity main = Host.main();
        // MockWebServer serves the clip locally, and try-with-resources shuts it down even when an
        // assertion fails.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("video-bytes"));
            // The command is downloadVideo, an ampersand, then the URL, and the URL's own query
            // holds ampersands. The asserted request path shows the whole remainder, query
            // included, is fetched, and the saved file is named after the last path segment
            // without the query.
            Host.page(main, "downloadVideo&" + server.url("/v/clip.mp4?a=1&b=2"));
            assertEquals("/v/clip.mp4?a=1&b=2", server.takeRequest().getPath());
            // The download finishes off the main thread and its toast is posted back to the main
            // looper, so the test polls first; the assertion after it fails the test if the wait
            // ran out.
            Host.await(() -> ShadowToast.showedToast("保存成功"));
            assertTrue(ShadowToast.showedToast("保存成功"));
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4");
            // 11 is the byte length of the body "video-bytes", so the file holds exactly what the
            // server sent.
            assertEquals(11, saved.length());

            // A 404 response makes the app show a failure toast carrying the status code instead
            // of saving a file.
            server.enqueue(new MockResponse().setResponseCode(404));
            Host.page(main, "downloadVideo&" + server.url("/v/gone.mp4"));
            Host.await(() -> ShadowToast.showedToast("下载失败：404"));
            assertTrue(ShadowToast.showedToast("下载失败：404"));
        }
    }

    @Test
    public void settingsPagesOpen() {
        MainActivity main = Host.main();
        Host.page(main, "goToSetting");
        // getNextStartedActivity consumes the recorded start, so the second call below sees the
        // notification settings intent rather than this one again.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
        Host.page(main, "notificationSettings");
        Intent notifications = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(main.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void nfcNeedsAnEnabledAdapterThenGivesTheTagIdToThePage() {
        MainActivity main = Host.main();
        // Three adapter states are tried in turn: no NFC hardware gives one toast; hardware
        // present but the adapter disabled gives another; only an enabled adapter leads on to
        // NfcActivity.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Host.page(main, "openNfc");
        assertEquals("设备不支持NFC", ShadowToast.getTextOfLatestToast());
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // The system feature is declared as well, so that NfcAdapter.getDefaultAdapter returns an
        // adapter whose shadow can be switched on and off.
        shadowOf(main.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(false);
        Host.page(main, "openNfc");
        assertEquals("请在系统设置中先启用NFC功能", ShadowToast.getTextOfLatestToast());

        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true);
        Host.page(main, "openNfc");
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(112, open.requestCode);
        // Building NfcActivity from the started intent stands in for the system launching it; the
        // enabled-activity check shows it has put itself in foreground dispatch.
        org.robolectric.android.controller.ActivityController<NfcActivity> nfc = Robolectric.buildActivity(NfcActivity.class, open.intent).setup();
        assertEquals(nfc.get(), shadowOf(NfcAdapter.getDefaultAdapter(main)).getEnabledActivity());
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA2, 0x3F}, new int[0], new Bundle[0], 0);
        // A discovered tag reaches the activity through onNewIntent with EXTRA_TAG; the activity
        // finishes at once and leaves its result for MainActivity.
        nfc.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag));
        NfcActivity reader = nfc.get();
        assertTrue(reader.isFinishing());
        // The result is handed back to MainActivity by hand, as the system would on return. The
        // tag's id bytes reach the page as the uppercase hex string asserted below, with no
        // javascript: prefix, unlike the other commands.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
        assertEquals("nativeCallJs({'method':'nfcResult','param':'04A23F'})", Host.lastScript());
    }

    @Test
    public void scannerAndFaceScanAskForTheCameraFirst() {
        MainActivity main = Host.main();
        // Without camera permission both commands first show the rationale dialog with the
        // camera_contentV2 text. Confirming it leads to a permission request that stays ungranted,
        // so the scanner shows a toast and face scan tells the page false.
        Host.page(main, "openScan");
        assertEquals(main.getString(R.string.camera_contentV2), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        confirmDialog();
        assertEquals("没有权限无法扫描哦", ShadowToast.getTextOfLatestToast());
        Host.page(main, "openFaceScan");
        confirmDialog();
        assertEquals("javascript:openFaceScan('false')", Host.lastScript());

        // Once the permission is granted the dialog is skipped: face scan answers true at once,
        // and the scanner is started for a result.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.page(main, "openFaceScan");
        assertEquals("javascript:openFaceScan('true')", Host.lastScript());
        Host.page(main, "openScan");
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(111, scan.requestCode);
        // A scan result carries the decoded text under Constant.CODED_CONTENT and is passed on to
        // the page as the bike code.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Constant.CODED_CONTENT, "B123"));
        assertEquals("nativeCallJsWithInputBikeCode('B123')", Host.lastScript());

        // The capture screen's manual-entry button sends an empty bike code and closes the screen.
        // The script shows up in Host's record because the record is static and covers every
        // shadowed WebView.
        CaptureExtActivity scanner = Robolectric.buildActivity(CaptureExtActivity.class, scan.intent).setup().get();
        scanner.findViewById(R.id.inputBikeCode).performClick();
        assertEquals("nativeCallJsWithInputBikeCode('')", Host.lastScript());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void pushIdNeedsTheSdksStarted() throws Exception {
        // The push SDK's client id is cleared through reflection, so the first getGTCid runs with
        // no id whatever earlier tests in the process did, and it ends in a failure toast.
        java.lang.reflect.Field clientId = PushManager.class.getDeclaredField("clientId");
        clientId.setAccessible(true);
        clientId.set(PushManager.getInstance(), null);
        MainActivity main = Host.main();
        Host.page(main, "getGTCid");
        assertEquals("cid获取失败", ShadowToast.getTextOfLatestToast());

        // After initSdks a client id exists and getGTCid passes it to the page; the length check
        // makes sure the id is not empty.
        Host.page(main, "initSdks");
        Host.page(main, "getGTCid");
        assertEquals("javascript:bindUserCid('" + PushManager.getInstance().getClientid(main) + "')", Host.lastScript());
        assertTrue(Host.lastScript().length() > "javascript:bindUserCid('')".length());
    }
}
