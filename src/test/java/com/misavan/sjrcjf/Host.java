/*
 * Test support shared by the Robolectric tests: it starts MainActivity with a bound
 * LinphoneService, sends the page's commands to the app through the JavaScript interface, and
 * records every script the app evaluates through the Page shadow. main() must come first in each
 * test, because it clears the static script record left by the previous test and registers the
 * service binder before the activity binds. page() and idle() run the main looper until it is
 * empty, so command effects can be checked straight away. await() also lets background threads and
 * delayed messages run.
 */
package com.misavan.sjrcjf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.misavan.sjrcjf.customwebview.x5webview.X5WebView;
import com.misavan.sjrcjf.customwebview.x5webview.X5WebViewJSInterface;
import com.misavan.sjrcjf.service.LinphoneService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * What the device and the web page do for the app under Robolectric: the one LinphoneService that its activities
 * bind, and the page, which calls the bridge "android" and records the scripts that the app runs in it.
 */
public final class Host {
    /** Also lets the media player play the app's raw/ringing. */
    public static LinphoneService bindLinphoneService() {
        Application app = RuntimeEnvironment.getApplication();
        Uri ringing = Uri.parse("android.resource://" + app.getPackageName() + "/raw/ringing");
        // Registers a 500 ms duration with no preparation delay for the raw ringing URI; the
        // shadow media player needs this before it will accept that data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringing), new ShadowMediaPlayer.MediaInfo(500, 0));
        Intent intent = new Intent(app, LinphoneService.class);
        // The service is only created, not started. Its onBind binder is registered as the answer
        // to any bindService for its component, so every binding activity gets this same instance.
        LinphoneService service = Robolectric.buildService(LinphoneService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** MainActivity started, with its LinphoneService bound. */
    public static MainActivity main() {
        // The Page lists are static and outlive a test; clearing them here keeps lastScript from
        // returning a script from an earlier test.
        Page.scripts.clear();
        Page.callbacks.clear();
        bindLinphoneService();
        // setup takes the activity through create, start and resume. The idle then runs the
        // messages those steps posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    public static WebView webView(MainActivity main) {
        // The X5WebView is found by id and unwrapped to the WebView it returns from getView, which
        // is the view the Page shadow records for.
        return (WebView) ((X5WebView) main.findViewById(R.id.x5WebView)).getView();
    }

    /** The page's object "android". */
    public static X5WebViewJSInterface bridge(MainActivity main) {
        return (X5WebViewJSInterface) shadowOf(webView(main)).getJavascriptInterface("android");
    }

    /** The page's android.jsCallNative(command). */
    public static void page(MainActivity main, String command) {
        // The command string is passed unchanged, and the idle afterwards runs whatever the
        // command posted to the main thread.
        bridge(main).jsCallNative(command);
        idle();
    }

    /** The next start of the given service, passing over the others. */
    public static Intent nextStartedService(Class<?> service) {
        Intent intent;
        do {
            // Each call removes the next recorded start from the queue, so starts of other
            // services are consumed and lost; null means no matching start is left.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    public static String lastScript() {
        // Null when nothing has been evaluated since the last main().
        return Page.scripts.isEmpty() ? null : Page.scripts.get(Page.scripts.size() - 1);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to five seconds for a background answer (OkHttp, AMap) to arrive, letting the main looper and the
     * clock run on by 100 ms each 10 ms.
     */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 polls, each sleeping 10 ms of real time and moving the looper clock on by 100
        // ms. That gives the condition at least five seconds of real time and fifty seconds of
        // looper time. On timeout it returns quietly and leaves failure to the caller's assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        public static final List<String> scripts = new ArrayList<>();
        public static final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script and its callback are stored at matching indexes before the usual shadow
            // behaviour runs.
            scripts.add(script);
            callbacks.add(callback);
            super.evaluateJavascript(script, callback);
        }
    }
}
