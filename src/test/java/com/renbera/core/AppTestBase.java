/*
 * Shared Robolectric setup for the app tests. serve() starts a ConfigServer and points
 * CodeTable.configUrl at it, start() launches FitstActivity and keeps the shadow of its WebView,
 * and call() invokes the page's JavaScript bridge the way the page would. Helpers serve coloured
 * PNGs over local HTTP, register WeChat as an installed package, collect what is sent to it, and
 * catch process exits. The app's own threads post their work to the main looper, so tests advance
 * it with idleUntil() or idle() before checking results. Both servers are stopped after each test.
 */
package com.renbera.core;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import app.share.constants.CodeTable;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.ConfigServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Starts the app as its launcher does, against the config server stand-in, and plays the page
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String WECHAT = "com.tencent.mm";
    ConfigServer server;
    HttpServer pictures;
    ActivityController<FitstActivity> controller;
    FitstActivity activity;
    ShadowWebView web;

    /**
     * Must run before start(), because the activity fetches its config from CodeTable.configUrl
     * while it starts.
     */
    void serve(String coreVersion, int minAppVersion) throws Exception {
        server = new ConfigServer(coreVersion, minAppVersion);
        CodeTable.configUrl = server.url() + "config?q=";
    }

    @After
    public void stopServers() {
        // A test may never have made either server, hence the null checks; stop(0) closes the
        // picture server without waiting.
        if (server != null) server.stop();
        if (pictures != null) pictures.stop(0);
    }

    void start() {
        // setup() drives the activity through create, start, resume and visible, so its startup
        // fetch begins here.
        controller = Robolectric.buildActivity(FitstActivity.class).setup();
        activity = controller.get();
        // The app's static webView wraps an Android WebView, whose shadow records loaded URLs,
        // evaluated scripts and bridge objects.
        web = shadowOf((WebView) FitstActivity.webView.getView());
    }

    // A first start against the stand-in, until the downloaded core's page is loaded
    void startLoaded() throws Exception {
        serve("1", 1);
        start();
        // A loaded URL shows that the config request, the download and the unpacking have all
        // finished.
        idleUntil(() -> web.getLastLoadedUrl() != null);
    }

    // Runs the main looper, to which the app's threads post, until the condition holds (at most 400 rounds)
    void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // After 400 rounds, about 40 s of looper time and 8 s of real waiting, the test fails
            // instead of hanging.
            assertTrue(i < 400);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives background threads time for their network and file work, which
            // advancing looper time alone does not provide.
            Thread.sleep(20);
        }
    }

    // The page's appframe.callMethod(json)
    void call(String json) throws Throwable {
        Object bridge = web.getJavascriptInterface("appframe");
        Method callMethod = bridge.getClass().getMethod("callMethod", String.class);
        // setAccessible lets the call through even when the bridge's class is not public.
        callMethod.setAccessible(true);
        try {
            callMethod.invoke(bridge, json);
        } catch (InvocationTargetException e) {
            // Unwrapping lets tests see the app's own exception, which assertExits relies on to
            // catch the exit.
            throw e.getCause();
        }
        // Runs what the bridge posted to the main thread before the test looks at the result.
        shadowOf(getMainLooper()).idle();
    }

    String js() {
        return web.getLastEvaluatedJavascript();
    }

    boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // Serves a picture of one colour as a PNG from 127.0.0.1; gives its URL
    String png(String name, int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The picture is encoded once, so every request for this path gets the same bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        if (pictures == null) {
            // Port 0 takes any free port, and one server is shared by all pictures of a test.
            pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            pictures.start();
        }
        pictures.createContext("/" + name, exchange -> {
            exchange.sendResponseHeaders(200, bytes.size());
            try (OutputStream out = exchange.getResponseBody()) {
                bytes.writeTo(out);
            }
        });
        return "http://127.0.0.1:" + pictures.getAddress().getPort() + "/" + name;
    }

    // WeChat stands in as an installed package with its signature and a launcher
    void installWeChat() throws Exception {
        // The signature is read from the SDK's own field, so the installed package carries exactly
        // the signature the SDK holds.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = WECHAT;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WECHAT;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ComponentName launcher = new ComponentName(WECHAT, WECHAT + ".ui.LauncherUI");
        // A launcher activity with a MAIN/LAUNCHER filter lets launchWeChat resolve an intent that
        // starts WeChat.
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);
    }

    // What WeChat was sent next, waiting for what goes from another thread
    Intent sent() throws Exception {
        Intent[] intent = new Intent[1];
        // The one-element array carries the intent out of the lambda; polling is needed because
        // shares with a thumbnail are sent from a background thread.
        idleUntil(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Started activities are taken in order, so an intent aimed at another package fails here
        // instead of being skipped.
        assertEquals(WECHAT, intent[0].getComponent().getPackageName());
        return intent[0];
    }

    // Runs what ends the process, with the exit caught
    static void assertExits(ThrowingRunnable run) {
        // checkPermission allows everything, so installing and later removing this manager is
        // itself permitted; only exit is trapped, as an exception that names its status.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Requires exit status 0; the finally removes the manager even when the assertion
            // fails, so it never outlives this call.
            assertEquals("exit 0", assertThrows(SecurityException.class, run).getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }
}
