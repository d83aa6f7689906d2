/*
 * Checks everything the page asks of WeChat, against a WeChat installed in the shadow package
 * manager and a content provider registered under the authority the SDK queries. Shares are read
 * back from the intent sent to WeChat, and mini program launches from the provider's recorded
 * query. Login is checked through the script the activity evaluates once WeChat's answer has
 * passed through WXEntryActivity.
 */
package com.renbera.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.haimian.paipai.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeChatTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUpWeChat() throws Exception {
        installWeChat();
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
    }

    // WeChat's provider, which the SDK asks to open a mini program
    public static class WeChatProvider extends ContentProvider {
        static String asked;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Keeps the method name from the URI together with the arguments, so a test can
            // compare the whole request as one string.
            asked = uri.getLastPathSegment() + " " + TextUtils.join(" ", args);
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void sharesSendWhatThePageGave() throws Throwable {
        startLoaded();
        String image = png("logo.png", 0xFF00FF00, 400, 300);
        call("{\"what\":1,\"openurl\":\"pages/a\",\"sharetitle\":\"T\",\"webUrl\":\"http://w/\",\"share_wx_gh_id\":\"gh_1\",\"shareimg\":\"" + image + "\",\"sharedesc\":null}");
        SendMessageToWX.Req req = new SendMessageToWX.Req(sent().getExtras());
        WXMiniProgramObject mini = (WXMiniProgramObject) req.message.mediaObject;
        // The app appends @app to the id and .html to the path before sharing.
        assertEquals("gh_1@app pages/a.html http://w/ T", mini.userName + " " + mini.path + " " + mini.webpageUrl + " " + req.message.title);
        // A null sharedesc arrives as an empty description.
        assertEquals("", req.message.description);
        // The 400 x 300 logo is fetched and scaled to 120 x 90, which keeps its data within 32 KB.
        assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 32 * 1024);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);

        // choice 2 sends the webpage to moments.
        call("{\"what\":5,\"url\":\"http://p/\",\"iconurl\":\"" + image + "\",\"title\":\"P\",\"des\":\"D\",\"choice\":2}");
        req = new SendMessageToWX.Req(sent().getExtras());
        assertEquals("http://p/ P D", ((WXWebpageObject) req.message.mediaObject).webpageUrl + " " + req.message.title + " " + req.message.description);
        assertNotNull(req.message.thumbData);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);

        // scene 1 sends the text to a chat.
        call("{\"what\":14,\"text\":\"hello\",\"scene\":1}");
        req = new SendMessageToWX.Req(sent().getExtras());
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
    }

    @Test
    public void launchesWeChatAndMiniProgram() throws Throwable {
        startLoaded();
        call("{\"what\":10}");
        // What 10 opens WeChat through the MAIN intent that installWeChat made resolvable.
        assertEquals(Intent.ACTION_MAIN, sent().getAction());
        call("{\"what\":9,\"share_wx_gh_id\":\"gh_1\",\"wxurl\":\"pages/b\"}");
        // What 9 reaches WeChat as a provider query that carries the id and path from the call.
        assertEquals("launchWXMiniprogram wxstub gh_1 pages/b 0 ", WeChatProvider.asked);
    }

    @Test
    public void grantedLoginGivesThePageItsCode() throws Throwable {
        login(BaseResp.ErrCode.ERR_OK);
        assertEquals("wx_onekey('wxstub','CODE1')", js());
    }

    @Test
    public void refusedLoginLeavesThePageUntold() throws Throwable {
        login(BaseResp.ErrCode.ERR_AUTH_DENIED);
        // A refused login leaves no script evaluated at all.
        assertEquals(null, js());
    }

    private void login(int errCode) throws Throwable {
        startLoaded();
        call("{\"what\":2}");
        SendAuth.Req req = new SendAuth.Req(sent().getExtras());
        // The login request asks for the user-info scope.
        assertEquals("snsapi_userinfo", req.scope);

        // Pausing and resuming around the answer mirrors leaving for WeChat and coming back, and
        // the stored code reaches the page on that resume.
        controller.pause();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "CODE1";
        // The answer carries the request's state and the code CODE1, packed into a bundle by the
        // SDK's own toBundle.
        resp.state = req.state;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = new Bundle();
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        resp.toBundle(args.bundle);
        // MMessageActV2.send starts WXEntryActivity with the packed answer; the test then takes
        // that intent and runs the activity with it.
        MMessageActV2.send(app, args);
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // WXEntryActivity must already be finishing by the end of its own setup.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
        controller.resume();
        // Idling runs the work the resume posted, so js() sees the wx_onekey call if one was made.
        shadowOf(getMainLooper()).idle();
    }
}
