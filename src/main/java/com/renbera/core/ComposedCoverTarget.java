/*
 * Glide target for the second half of the cover flow. It receives the QR image that
 * ShareCoverTarget asked for and draws it, with three title lines, onto the cover bitmap that
 * ShareCoverTarget already holds. It then saves or shares the result according to the page's
 * choice. It runs only after both images have arrived, because ShareCoverTarget starts this load
 * from its own onResourceReady.
 */
package com.renbera.core;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.share.Watermarker;
import com.share.sdk.utils.ImageSaver;
import app.share.wechat.ShareHelper;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class ComposedCoverTarget extends SimpleTarget<Drawable> {

    public final ShareCoverTarget shareTarget;
    public final BitmapDrawable baseDrawable;

    public ComposedCoverTarget(ShareCoverTarget shareTarget, BitmapDrawable baseDrawable) {
        this.shareTarget = shareTarget;
        this.baseDrawable = baseDrawable;
    }

    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        // The cast assumes Glide delivered a BitmapDrawable; any other drawable type throws
        // ClassCastException here and nothing is saved or shared.
        BitmapDrawable qrDrawable = (BitmapDrawable) resource;
        final Bitmap re_bit = Watermarker.getInstance().addTextWatermark(
                this.baseDrawable.getBitmap(),
                qrDrawable.getBitmap(),
                this.shareTarget.imgX,
                this.shareTarget.imgY,
                this.shareTarget.title1,
                this.shareTarget.title2,
                this.shareTarget.title3,
                this.shareTarget.titleX,
                this.shareTarget.titleY
        );

        // Choices 1 and 4 save, passing the choice on to the saver; 2 and 3 share through WeChat
        // with 1 and 2 as the second argument. Any other value builds the bitmap and then drops
        // it.
        if (this.shareTarget.choice == 1 || this.shareTarget.choice == 4) {
            ImageSaver.getInstance().saveImage(this.shareTarget.choice,
                    System.currentTimeMillis() + ".png",
                    re_bit,
                    this.shareTarget.handler.activity);
        }
        if (this.shareTarget.choice == 2) {
            ShareHelper.init(FitstActivity.getWxApi(this.shareTarget.handler.activity))
                    .shareImage(re_bit, 1);
        }
        if (this.shareTarget.choice == 3) {
            ShareHelper.init(FitstActivity.getWxApi(this.shareTarget.handler.activity))
                    .shareImage(re_bit, 2);
        }
    }
}
