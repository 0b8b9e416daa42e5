/*
 * Drives the app's screens under Robolectric, with Host.Page registered as a shadow class so the
 * test can record and answer the scripts the app evaluates in its web page. Each test starts from
 * an activity, plays page commands through Host, and checks the preferences, started intents,
 * dialogs, toasts and scripts that result. Several tests rely on Robolectric's queued list of
 * started activities, so a test that checks a later intent must first consume or clear the earlier
 * ones.
 */
package com.misavan.sjrcjf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.misavan.sjrcjf.customwebview.x5webview.X5WebView;
import com.misavan.sjrcjf.location.CheckPermissionsActivity;
import com.misavan.sjrcjf.location.LocationBackGroundActivity;
import com.misavan.sjrcjf.service.LinphoneService;
import com.misavan.sjrcjf.utils.AppConstant;

import org.linphone.core.RegistrationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class AppShellTest {

    /**
     * Returns false both when the key is missing and when it is stored false.
     */
    private static boolean agreed() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean(AppConstant.HAS_AGREE_PRIVACY, false);
    }

    @Test
    public void firstStartAsksConsentThenAgreeOpensMainAndNextStartSkipsTheDialog() {
        Host.bindLinphoneService();
        PrivacyAgreeActivity activity = Robolectric.setupActivity(PrivacyAgreeActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        TextView content = dialog.findViewById(R.id.tv_content);
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        // Characters 27 to 31 of the dialog text must read the service-agreement title, so editing
        // the text ahead of it shifts this check.
        assertEquals("服务协议", content.getText().subSequence(27, 31).toString());
        // The span order is asserted: the first link opens PrivacyActivity and the second opens
        // UserPrivacyActivity.
        links[0].onClick(content);
        assertEquals(PrivacyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        links[1].onClick(content);
        assertEquals(UserPrivacyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        dialog.findViewById(R.id.btn_agree).performClick();
        assertTrue(agreed());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // A second start after agreement skips the dialog, goes straight to MainActivity and
        // finishes itself.
        PrivacyAgreeActivity again = Robolectric.setupActivity(PrivacyAgreeActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void disagreeSavesFalseAndEndsTheApp() {
        PrivacyAgreeActivity activity = Robolectric.setupActivity(PrivacyAgreeActivity.class);
        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into a SecurityException so the test JVM survives the app's exit.
        // checkPermission allows everything else, including restoring the previous manager below.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        String exit = null;
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        } catch (RuntimeException e) {
            // The exception may arrive wrapped by the click dispatch, so the cause chain is walked
            // to find it.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof SecurityException) exit = t.getMessage();
            }
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals("exit 0", exit);
        assertFalse(agreed());
        // The key must exist, which proves that false was written rather than left unset.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains(AppConstant.HAS_AGREE_PRIVACY));
    }

    @Test
    public void documentPagesShowTheirText() {
        PrivacyActivity service = Robolectric.setupActivity(PrivacyActivity.class);
        assertEquals("服务协议", ((TextView) service.findViewById(R.id.tv_title)).getText().toString());
        UserPrivacyActivity privacy = Robolectric.setupActivity(UserPrivacyActivity.class);
        assertEquals("隐私政策", ((TextView) privacy.findViewById(R.id.tv_title)).getText().toString());
        assertNotNull(((TextView) privacy.findViewById(R.id.tv_content)).getText());
    }

    @Test
    public void launchActivityOpensMain() {
        LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    private static int script(String part) {
        // Scans newest first, so the index returned is that of the latest matching script. The
        // same index is used on Host.Page.callbacks, so the two lists must stay in step.
        for (int i = Host.Page.scripts.size() - 1; i >= 0; i--) {
            if (Host.Page.scripts.get(i).contains(part)) return i;
        }
        throw new AssertionError("no script with " + part + " in " + Host.Page.scripts);
    }

    /**
     * A depth-first search for the first view whose whole text equals the given string; it returns
     * null if none matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void loginSavesTheUserAndTokenWatermarksAndLogoutUndoesIt() throws Exception {
        MainActivity main = Host.main();
        assertEquals(BuildConfig.REQUEST_URL, shadowOf(Host.webView(main)).getLastLoadedUrl());
        Host.page(main, "onClickLogin");
        // The page's answer arrives JSON-quoted, and the app must strip the quotes and split on
        // commas into user id, department id and name.
        Host.Page.callbacks.get(script("xy_userId")).onReceiveValue("\"u1,d1,张三\"");
        Host.Page.callbacks.get(script("xy_token")).onReceiveValue("\"tok-1\"");
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("u1", data.getString("userId", null));
        assertEquals("d1", data.getString("deptId", null));
        assertEquals("张三", data.getString("username", null));

        Host.page(main, "setWatermark");
        View content = main.findViewById(R.id.mainContainer);
        // The watermark is a view holding the user name somewhere inside mainContainer.
        assertNotNull(findText(content, "张三"));

        Host.page(main, "initSdks");
        LinphoneService sip = main.linphoneService;
        // After initSdks, the SIP account must be registered.
        assertEquals(RegistrationState.Ok, sip.getCore().getDefaultAccount().getState());

        try (MockWebServer server = new MockWebServer()) {
            // With the property set to the mock server, requests to BuildConfig.SERVER_IP reach it
            // instead. The finally block clears the property because system properties are shared
            // by every test in the JVM.
            System.setProperty("sjrcjf.server", server.url("/").toString());
            server.enqueue(new MockResponse().setBody("apk-bytes"));
            Host.page(main, "updateAPP/" + URLEncoder.encode(server.url("/other.apk").toString(), "UTF-8"));
            Host.page(main, "updateAPP/" + URLEncoder.encode(BuildConfig.REQUEST_URL + "/app.apk", "UTF-8"));
            RecordedRequest request = server.takeRequest();
            // The token received at login must reach the download request's Authorization header.
            assertEquals("tok-1", request.getHeader("Authorization"));
            List<Intent> started = new ArrayList<>();
            // The download and the installer launch are asynchronous, so this polls until a VIEW
            // intent appears, skipping any other started intents.
            Host.await(() -> {
                Intent next = shadowOf(main).getNextStartedActivity();
                if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) started.add(next);
                return !started.isEmpty();
            });
            assertEquals("application/vnd.android.package-archive", started.get(0).getType());
            // The package is handed to the installer as a content URI, not as a file path.
            assertEquals("content", started.get(0).getData().getScheme());

            // A 404 must surface as a toast carrying the HTTP code, which appears only after the
            // asynchronous call returns, hence the await.
            server.enqueue(new MockResponse().setResponseCode(404));
            Host.page(main, "updateAPP/" + URLEncoder.encode(BuildConfig.REQUEST_URL + "/missing.apk", "UTF-8"));
            Host.await(() -> ShadowToast.showedToast("更新失败：HTTP 404"));
            assertTrue(ShadowToast.showedToast("更新失败：HTTP 404"));
            // Only two of the three update commands may reach the mock server.
            assertEquals(2, server.getRequestCount());
        } finally {
            System.clearProperty("sjrcjf.server");
        }

        // Cleared so that the next started intent read is the one caused by logout.
        shadowOf(main).clearNextStartedActivities();
        Host.page(main, "onClickLoginout");
        assertNull(findText(content, "张三"));
        Intent stop = shadowOf(main).getNextStartedActivity();
        assertEquals(LocationBackGroundActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals("stop", stop.getStringExtra("command"));
        assertNull(sip.getCore().getDefaultAccount());
    }

    @Test
    public void pageCommandsOpenUrlsAndAnswerVersions() {
        MainActivity main = Host.main();
        // The expected URL keeps its own '#' fragment, so only the first '#' may separate the
        // command from the URL.
        Host.page(main, "openUrl#https://example.org/#/page");
        assertEquals("https://example.org/#/page", shadowOf(Host.webView(main)).getLastLoadedUrl());
        Host.page(main, "getVersion");
        // Both version commands answer through a javascript: URL, each calling a different page
        // function with the same version name.
        assertEquals("javascript:setAppVersion('1.1.0')", Host.lastScript());
        Host.page(main, "getVersionName");
        assertEquals("javascript:nativeCallJsWithVersionName('1.1.0')", Host.lastScript());
        Host.page(main, "Integrated");
        assertEquals(Uri.parse("https://beian.miit.gov.cn/#/home"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void cameraAndStorageAskFirstAndAnswerOnceGranted() {
        MainActivity main = Host.main();
        // Without granted permissions, the command first shows the rationale dialog; its positive
        // button requests them, and the denial ends in a toast.
        Host.page(main, "camertAndreadStorage");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.permissions_camertAndreadStorage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("没有权限无法上传图片", ShadowToast.getTextOfLatestToast());

        // Once all three are granted, no dialog appears and the page receives two scripts in this
        // order: first the localStorage flag, then the answer.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.page(main, "camertAndreadStorage");
        assertEquals("window.localStorage.setItem('havaRead', true)", Host.Page.scripts.get(Host.Page.scripts.size() - 2));
        assertEquals("javascript:camertAndreadStorage('true')", Host.lastScript());
    }

    @Test
    public void missingPermissionsLeadToTheirScreenAndItsSettingsDialog() {
        MainActivity main = Host.main();
        Host.page(main, "checkPermissions");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent check = shadowOf(main).getNextStartedActivity();
        assertEquals(CheckPermissionsActivity.class.getName(), check.getComponent().getClassName());

        CheckPermissionsActivity activity = Robolectric.buildActivity(CheckPermissionsActivity.class, check).setup().get();
        // None of the six permissions are granted here, so onResume asks for all of them.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(6, asked.length);
        // A new int array is all 0, which is PERMISSION_GRANTED, so only the first result is a
        // refusal, and that is enough to open the settings dialog.
        int[] results = new int[asked.length];
        results[0] = android.content.pm.PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(0, asked, results);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The positive button opens this app's details screen in Settings and finishes the
        // activity.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileUploadsReachTheirChooserAndComeBackToThePage() {
        MainActivity main = Host.main();
        X5WebView x5 = main.findViewById(R.id.x5WebView);
        List<Object> received = new ArrayList<>();

        // A null params argument still opens a multi-select gallery chooser.
        x5.getX5WebChromeClient().onShowFileChooser(x5, value -> received.add(value), null);
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent chosen = new Intent();
        // Two items in the ClipData must come back as a Uri array of length 2.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        chosen.setClipData(clip);
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, chosen);
        assertEquals(2, ((Uri[]) received.get(0)).length);

        // The older single-file path delivers one Uri instead of an array.
        x5.getX5WebChromeClient().openFileChooser(value -> received.add(value), "", "");
        Intent single = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(single, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/3")));
        assertEquals(Uri.parse("content://media/3"), received.get(1));

        Host.bridge(main).takePicture();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The request codes 1, 2222 and 3333 are asserted, so changing them in the app breaks this
        // test.
        assertEquals(1, camera.requestCode);

        // A fresh chooser callback is left pending and its gallery intent consumed, so the
        // cancelled file pick below must answer that callback with null.
        x5.getX5WebChromeClient().onShowFileChooser(x5, value -> received.add(value), null);
        shadowOf(main).getNextStartedActivityForResult();
        Host.bridge(main).chooseFile2();
        ShadowActivity.IntentForResult file = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2222, file.requestCode);
        shadowOf(main).receiveResult(file.intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(2));

        Host.bridge(main).openRecord();
        assertEquals(3333, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
