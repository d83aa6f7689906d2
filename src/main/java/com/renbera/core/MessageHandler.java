/*
 * Runs on the main thread and acts on the codes that FitstActivity's network callbacks and page
 * bridge post. A failure shows the network error dialog, whose retry requests the config again. A
 * ready core is loaded from local files, an update is offered, and the cache and version are
 * refreshed after a download. Image composition and webpage sharing are started from the page's
 * JSON. It always returns false.
 */
package com.renbera.core;

import android.os.Handler;
import android.os.Message;

import app.share.constants.CodeTable;
import app.share.wechat.ShareHelper;

import com.tencent.smtt.sdk.QbSdk;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.widget.dialog.base.UpdateDialog;

import org.json.JSONObject;

public class MessageHandler implements Handler.Callback {

    public final FitstActivity activity;

    public MessageHandler(FitstActivity activity) {
        this.activity = activity;
    }

    public boolean handleMessage(Message msg) {
        if (msg.what != 0) {
            if (msg.what == 1) {
                // An empty app id skips registration and leaves wxApi null for the share and login
                // calls that later use it.
                if (!CodeTable.wxAppId.equals("")) {
                    this.activity.registerWxApp();
                }
                FitstActivity.webView.loadUrl("file://" + FitstActivity.appContext.getFilesDir().getAbsolutePath() + "/core/index.html");
            }
            // The dialog is built with the first url only; later code 6 messages just show it
            // again.
            if (msg.what == 6) {
                if (this.activity.updateDialog == null) {
                    this.activity.updateDialog = new UpdateDialog(this.activity, msg.obj + "");
                }
                if (!this.activity.updateDialog.isShowing()) {
                    this.activity.updateDialog.show();
                }
            }
            if (msg.what == 7) {
                // downloadCore posts this just before 1, so the web cache is cleared and the new
                // version saved as "a" before index.html loads. The next config request sends this
                // version as ve.
                QbSdk.clearAllWebViewCache(FitstActivity.appContext, true);
                FitstActivity.savePreferenceFor(this.activity, "a", CodeTable.coreVersion + "");
            }
            if (msg.what == 3) {
                try {
                    // msg.obj is the bridge's JSONObject, turned back into text and parsed again.
                    // A missing field or a wrong type is only printed and nothing is shared.
                    JSONObject json = new JSONObject(msg.obj + "");
                    // Both Glide caches are skipped, so every request downloads the cover again.
                    Glide.with(FitstActivity.appContext).load(json.getString("cover")).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(new ShareCoverTarget(this, json.getString("cover_qrcode"), json.getInt("img_x"), json.getInt("img_y"), json.getString("title1"), json.getString("title2"), json.getString("title3"), json.getInt("title_x"), json.getInt("title_y"), json.getInt("choice")));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            if (msg.what == 4) {
                try {
                    JSONObject json = new JSONObject(msg.obj + "");
                    // Same as code 3, but the overlay is a QR code built locally from qr_text
                    // instead of a second downloaded image.
                    Glide.with(FitstActivity.appContext).load(json.getString("cover")).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(new QrCodeTarget(this, json.getString("qr_text"), json.getInt("tu_width"), json.getInt("tu_height"), json.getInt("tu_x"), json.getInt("tu_y")));
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
            if (msg.what == 5) {
                try {
                    JSONObject json = new JSONObject(msg.obj + "");
                    String text_url = json.getString("url");
                    String text_iconurl = json.getString("iconurl");
                    String text_title = json.getString("title");
                    String text_des = json.getString("des");
                    // choice is passed through to shareWebpage unchanged.
                    ShareHelper.init(FitstActivity.getWxApi(this.activity)).shareWebpage(FitstActivity.appContext, text_title, text_url, text_des, text_iconurl, json.getInt("choice"));
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
        } else {
            FitstActivity.showNetworkErrorFor(this.activity, 1);
        }
        return false;
    }
}
