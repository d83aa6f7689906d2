/*
 * Covers what happens before the page loads. On a first start the app downloads and unpacks the
 * core, and a later start reuses it. The app must update when the server requires a newer version,
 * and after a network failure it retries through the error dialog.
 */
package com.renbera.core;

import android.app.AlertDialog;
import android.content.Intent;

import app.share.constants.CodeTable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends AppTestBase {

    @Test
    public void firstStartDownloadsTheCoreAndTheNextReusesIt() throws Exception {
        startLoaded();
        File files = activity.getFilesDir();
        String page = "file://" + files.getAbsolutePath() + "/core/index.html";
        assertEquals(page, web.getLastLoadedUrl());
        assertTrue(new File(files, "core/index.html").isFile());
        // The kept preference a holds the core version the server gave, and the request sent the
        // package name under pa.
        assertEquals("1", activity.readPreference("a"));
        assertEquals("com.haimian.paipai", server.lastRequest.get("pa"));
        assertEquals("paipai", server.lastRequest.get("ai"));

        // v1 is removed before the restart. Its absence afterwards, with the page still loaded and
        // ve sent as 1, shows the kept core was reused rather than fetched again.
        assertTrue(new File(files, "v1").delete());
        start();
        idleUntil(() -> web.getLastLoadedUrl() != null);
        assertEquals(page, web.getLastLoadedUrl());
        assertEquals("1", server.lastRequest.get("ve"));
        assertFalse(new File(files, "v1").exists());
    }

    @Test
    public void anAppBelowTheMinimumMustUpdate() throws Exception {
        // A minimum app version of 2 is above this app's, so only the update dialog appears and no
        // page loads.
        serve("1", 2);
        start();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "update", view.getDataString());
        assertEquals(null, web.getLastLoadedUrl());
    }

    @Test
    public void networkErrorRetriesUntilTheServerAnswers() throws Exception {
        serve("1", 1);
        // With the server stopped the first request fails, which brings up the error dialog.
        server.stop();
        start();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络连接失败", shadowOf(dialog).getMessage());

        serve("1", 1);
        // The new server answers this path with something other than a config, so the retry fails
        // again: the dialog hides and then comes back.
        CodeTable.configUrl = server.url() + "core.zip?q=";
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !dialog.isShowing());
        idleUntil(dialog::isShowing);

        // Pointing back at the config path lets the next retry succeed, load the page and leave
        // the dialog closed.
        CodeTable.configUrl = server.url() + "config?q=";
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> web.getLastLoadedUrl() != null);
        assertFalse(dialog.isShowing());
    }
}
