/*
 * Drives FitstActivity's page-facing behaviour through its WebView client and JavaScript bridge.
 * The tests cover the launch image, which URLs stay in the app, the data handed to loaddata and
 * loadcachedata, and exiting on back or on request. Each test starts from a loaded core page, and
 * answer() plays the result the page gives back to a script the app evaluated.
 */
package com.renbera.core;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.haimian.paipai.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FitstActivityTest extends AppTestBase {

    @Test
    public void firstPageLoadHidesTheLaunchImage() throws Exception {
        startLoaded();
        assertTrue(shows(R.id.loading_launch));
        web.getWebViewClient().onPageFinished((WebView) FitstActivity.webView.getView(), web.getLastLoadedUrl());
        assertFalse(shows(R.id.loading_launch));
        assertTrue(shows(R.id.web_filechooser));
    }

    @Test
    public void onlyTheCoresPagesOpenInTheApp() throws Exception {
        startLoaded();
        String core = web.getLastLoadedUrl();
        WebView view = (WebView) FitstActivity.webView.getView();
        web.getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/");
        assertEquals(core, web.getLastLoadedUrl());
        // Any other URL stays out of the WebView and goes to an outside activity; only URLs that
        // begin with the core's own page load in place.
        assertEquals("https://example.org/", shadowOf(activity).getNextStartedActivity().getDataString());
        web.getWebViewClient().shouldOverrideUrlLoading(view, core + "?p=2");
        assertEquals(core + "?p=2", web.getLastLoadedUrl());
    }

    @Test
    public void loaddataGivesTheKeptUserAndTheClipboardCode() throws Throwable {
        startLoaded();
        call("{\"what\":6,\"uid\":\"u1\",\"session\":\"s'1\"}");
        // What 15 takes the text between the two # marks, with its space turned into +; text
        // without # marks gives an empty second argument, as the next check shows.
        call("{\"what\":15,\"text\":\"#a b#\"}");
        call("{\"what\":7}");
        assertEquals("loaddata(\"paipai\",\"a+b\",\"u1\",\"s'1\",\"stubconfig\")", js());
        call("{\"what\":15,\"text\":\"a b\"}");
        call("{\"what\":7}");
        assertEquals("loaddata(\"paipai\",\"\",\"u1\",\"s'1\",\"stubconfig\")", js());
    }

    @Test
    public void pageDataIsKeptByUid() throws Throwable {
        startLoaded();
        call("{\"what\":13,\"uid\":5}");
        assertEquals("loadcachedata(\"{}\")", js());
        // What 12 keeps the whole call JSON under its uid, and what 13 returns it escaped inside a
        // string, or {} for a uid that was never stored.
        call("{\"what\":12,\"uid\":5,\"list\":[\"it's\"]}");
        call("{\"what\":13,\"uid\":6}");
        assertEquals("loadcachedata(\"{}\")", js());
        call("{\"what\":13,\"uid\":5}");
        assertEquals("loadcachedata(\"{\\\"what\\\":12,\\\"uid\\\":5,\\\"list\\\":[\\\"it's\\\"]}\")", js());
    }

    @Test
    public void backTwiceWhenThePageSaysExitExits() throws Exception {
        startLoaded();
        // Key code 4 is the back key; the app asks the page through app_back() and acts on its
        // answer.
        activity.onKeyDown(4, null);
        assertEquals("app_back()", js());
        // The answer arrives JSON-encoded, hence the inner quotes. The first exit answer only
        // warns with a toast, and the second ends the process with status 0.
        answer("\"exit\"");
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        activity.onKeyDown(4, null);
        assertExits(() -> answer("\"exit\""));
    }

    @Test
    public void call8Exits() throws Exception {
        startLoaded();
        assertExits(() -> call("{\"what\":8}"));
    }

    @SuppressWarnings("unchecked")
    private void answer(String value) {
        ((ValueCallback<String>) web.getLastEvaluatedJavascriptCallback()).onReceiveValue(value);
    }
}
