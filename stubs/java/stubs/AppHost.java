/*
 * Boots the manifest's launcher activity under Robolectric against a local ConfigServer, pumps the
 * main looper in 100 ms steps until a URL is loaded or a dialog appears, then prints the resulting
 * screen state.
 */
package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import app.share.constants.CodeTable;
import com.renbera.core.FitstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

// Stand-in for the Android device that hosts the app, run by the README's start command (not a test):
// starts the config server stand-in, launches the manifest's launcher activity, runs its main looper
// until the page has loaded or a dialog shows (at most 400 rounds of 100 ms) and prints what a user would see.
// -Dcore and -DminApp set the server's core version and minimum app version.
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        ConfigServer server = new ConfigServer(System.getProperty("core", "1"), Integer.getInteger("minApp", 1));
        CodeTable.configUrl = server.url() + "config?q=";
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();
        WebView view = (WebView) FitstActivity.webView.getView();
        ShadowWebView web = shadowOf(view);
        for (int i = 0; i < 400 && web.getLastLoadedUrl() == null && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(context.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        if (web.getLastLoadedUrl() != null) {
            // the page loads: what the web engine tells its client
            web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        }
        shadowOf(context.getMainLooper()).idle();
        System.out.println("web view: " + web.getLastLoadedUrl());
        System.out.println("launch image: " + (FitstActivity.webView.getRootView().findViewById(com.haimian.paipai.R.id.loading_launch).getVisibility() == View.VISIBLE ? "showing" : "hidden"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + ((ShadowAlertDialog) shadowOf(dialog)).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        server.stop();
    }
}
