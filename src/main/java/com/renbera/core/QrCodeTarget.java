/*
 * Once Glide delivers the cover, generates a QR bitmap of qrText at width by height and draws it
 * onto the cover at x, y. The result always goes to WeChat image sharing with 1 as the second
 * argument; unlike the cover flow, there is no save choice.
 */
package com.renbera.core;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.share.Watermarker;
import com.share.sdk.utils.QrCodeGenerator;
import app.share.wechat.ShareHelper;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class QrCodeTarget extends SimpleTarget<Drawable> {

    public final String qrText;
    public final int width;
    public final int height;
    public final int x;
    public final int y;
    public final MessageHandler handler;

    public QrCodeTarget(MessageHandler handler, String qrText, int width, int height, int x, int y) {
        this.handler = handler;
        this.qrText = qrText;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        // The cast assumes a BitmapDrawable; any other drawable type throws ClassCastException and
        // nothing is shared.
        BitmapDrawable baseDrawable = (BitmapDrawable) resource;
        Bitmap codeBit = QrCodeGenerator.getInstance().generate(this.qrText, this.width, this.height);
        Bitmap reBit = Watermarker.getInstance().overlayBitmap(baseDrawable.getBitmap(), codeBit, this.x, this.y);
        // wxApi is null unless a WeChat app id came with the config, in which case the share has
        // no registered API to use.
        ShareHelper.init(FitstActivity.getWxApi(this.handler.activity)).shareImage(reBit, 1);
    }
}
